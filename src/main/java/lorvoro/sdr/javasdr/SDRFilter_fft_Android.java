/*
 * Builds an Android Bitmap as the FFT filter's image: setHeight makes an ARGB_8888 bitmap as wide
 * as the current FFT size, hands it to changeParam and keeps it as image.
 */
package lorvoro.sdr.javasdr;

import android.graphics.Bitmap;

import lorvoro.sdr.javasdr.exceptions.SDRException;

public class SDRFilter_fft_Android extends SDRFilter_fft {
    private int lastfftsize = 0; // used to create new image in case of fft resize

    SDRFilter_fft_Android(String name) {
        super(name);
    }

    SDRFilter_fft_Android(String name, int fft_average) {
        super(name, fft_average);
    }

    @Override
    void setHeight(int size) throws SDRException {
        // Sizes of zero or less are ignored; a changed FFT size also forces a new bitmap at the
        // same height.
        if (size > 0 && (size != height || lastfftsize != getFFTSize())) {
            lastfftsize = getFFTSize();
            Bitmap image = Bitmap.createBitmap(lastfftsize, size, Bitmap.Config.ARGB_8888);
            changeParam(5, image);
            this.image = image;
            height = size;
        }
    }

    @Override
    boolean isAndroid() {
        return true;
    }
}
