/*
 * Builds a desktop BufferedImage as the FFT filter's image: setHeight makes an RGB image as wide
 * as the current FFT size, hands its raw pixel array to changeParam and keeps the image.
 */
package lorvoro.sdr.javasdr;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import lorvoro.sdr.javasdr.exceptions.SDRException;

public class SDRFilter_fft_Java extends SDRFilter_fft {
    private int lastfftsize = 0; // used to create new image in case of fft resize

    SDRFilter_fft_Java(String name) {
        super(name);
    }

    SDRFilter_fft_Java(String name, int fft_average) {
        super(name, fft_average);
    }

    @Override
    void setHeight(int size) throws SDRException {
        if (size > 0 && (size != height || lastfftsize != getFFTSize())) {
            lastfftsize = getFFTSize();
            BufferedImage image = new BufferedImage(lastfftsize, size, BufferedImage.TYPE_INT_RGB);
            // This int array is the image's backing store, so pixels written into it show up
            // directly in the image.
            int[] image_pixels = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
            changeParam(5, image_pixels);
            this.image = image;
            height = size;
        }
    }

    @Override
    boolean isAndroid() {
        return false;
    }
}
