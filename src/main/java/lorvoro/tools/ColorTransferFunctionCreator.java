/*
 * Builds colour lookup tables for the drawing code: colour stops given as packed RGB with a
 * position in 0..1 are held as HSV, createCTF fills each table index by blending hue, saturation
 * and value between stops and converts back to ARGB, and createCTFRGB_565 packs that result into
 * 16-bit RGB 565.
 */
package lorvoro.tools;

public class ColorTransferFunctionCreator {

    /**
     * Takes hue in degrees [0,360) and saturation and value in [0,1], and returns packed 0xRRGGBB
     * with no alpha. Saturation of zero or less returns the gray of the value.
     */
    public static int hsvtorgb(float h, final float s, final float v) {
        float r = 0, g = 0, b = 0;
        if (s <= 0) {
            r = g = b = v * 255;
        } else {
            if (h >= 360) {
                h = 0;
            }
            h /= 60.0f;
            // i is the 60-degree sector; h=120, s=1, v=1 gives i=2, f=0, p=0, t=0 and so pure
            // green 0x00FF00.
            final int i = (int) h;
            final float f = h - i;
            final float p = v * (1 - s);
            final float q = v * (1 - s * f);
            final float t = v * (1 - s * (1 - f));

            switch (i) {
                case 0:
                    r = v * 255;
                    g = t * 255;
                    b = p * 255;
                    break;
                case 1:
                    r = q * 255;
                    g = v * 255;
                    b = p * 255;
                    break;
                case 2:
                    r = p * 255;
                    g = v * 255;
                    b = t * 255;
                    break;
                case 3:
                    r = p * 255;
                    g = q * 255;
                    b = v * 255;
                    break;
                case 4:
                    r = t * 255;
                    g = p * 255;
                    b = v * 255;
                    break;
                default:		// case 5:
                    r = v * 255;
                    g = p * 255;
                    b = q * 255;
                    break;
            }
        }
        int ir = (int) r;
        int ig = (int) g;
        int ib = (int) b;
        ir = ir > 255 ? 255 : ir < 0 ? 0 : ir;
        ig = ig > 255 ? 255 : ig < 0 ? 0 : ig;
        ib = ib > 255 ? 255 : ib < 0 ? 0 : ib;
        return colorFromRGB(ir, ig, ib);
    }

    /**
     * A colour stop: pos is its place in the table from 0 to 1, kept as HSV so createCTF can blend
     * in that space.
     */
    public static class ColorIndexPair
    {
        private final double pos;
        private final float hue;
        private final float saturation;
        private final float value;
        public ColorIndexPair(int color, double pos)
        {
            this((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, pos);
        }
        public  ColorIndexPair(int r, int g, int b, double pos)
        {
            double R = r / 255.0;
            double G = g / 255.0;
            double B = b / 255.0;
            double min, max, delta;
            min = Math.min(R, Math.min(G, B));
            max = Math.max(R, Math.max(G, B));
            delta = max - min;
            double H, S, V;
            // Example: 0xFF8000 gives R=1, G about 0.502, B=0 and delta=1, so H is about 30.1, S=1
            // and V=1.
            if( R >= G && R >= B ) // Red >= Green and Blue
                H = 60 * ( 0 + ( G - B ) / delta );
            else if( G >= R && G >= B ) // Green >= Red and Blue
                H = 60 * ( 2 + ( B - R ) / delta );
            else // Blue >= Red and Green
                H = 60 * ( 4 + ( R - G ) / delta );

            if( H < 0 )
                H = H + 360;

            V = max;
            S = (max != 0) ? delta / max : 0;
            // For a gray delta is zero, so the hue above came from 0/0; hue and saturation are
            // reset to 0 here.
            if( delta == 0 ) // gray
            {
                H = 0;
                S = 0;
            }
            this.pos = pos;
            this.hue = (float)H;
            this.saturation = (float)S;
            this.value = (float)V;
        }
    }

    /**
     * Built as ARGB ints of the same length, then each entry is reduced to 565, dropping alpha and
     * the low colour bits.
     */
    public static void createCTFRGB_565(short[] ctf, ColorIndexPair... colors)
    {
        final int[] result = new int[ctf.length];
        createCTF(result, colors);
        for (int i = 0; i < ctf.length; i++)
            ctf[i] = toRGB_565(result[i]);
    }


    /**
     * colors needs at least one stop when ctf is not empty, and stops are walked in the order
     * given.
     */
    public static void createCTF(int[] ctf, ColorIndexPair... colors)
    {
        int nextColorIndex = 0;
        final int lastColorIndex = colors.length - 1;
        for (int i = 0; i < ctf.length; i++)
        {
            ColorIndexPair colorStart = colors[nextColorIndex];
            // A stop's table index is pos times the length; with length 10, pos 0 and pos 1 map to
            // 0 and 10.
            int startIndex = (int) (colorStart.pos * ctf.length);
            int endColorIndex = i > startIndex ? nextColorIndex + 1 : nextColorIndex;
            if (endColorIndex > lastColorIndex)
                endColorIndex = lastColorIndex;
            ColorIndexPair colorEnd = colors[endColorIndex];
            int endIndex =(int) (colorEnd.pos * ctf.length);
            if (i > endIndex)
            {
                // Once i is past the end stop's index, the start moves on to the next stop, held
                // at the last one.
                nextColorIndex++;
                if (nextColorIndex > lastColorIndex)
                    nextColorIndex = lastColorIndex;
                colorStart = colors[nextColorIndex];
                colorEnd = colors[endColorIndex];
            }
            float distance = endIndex - startIndex;
            // Two stops at 0 and 1 over length 10: index 0 has distance 0 and gets the first stop,
            // index 1 gets (1-0-1)/10 = 0, index 5 gets 0.4 and index 9 gets 0.8.
            float interpolator = distance == 0 ? 0 : (i - startIndex - 1) / distance;
            float inverseInterpolator = 1 - interpolator;
            float saturation = colorStart.saturation * inverseInterpolator + colorEnd.saturation * interpolator;
            float value = colorStart.value * inverseInterpolator + colorEnd.value * interpolator;
            float hue = angularInterpolation(colorStart.hue, colorEnd.hue, interpolator);
            if (hue > 360)
                hue -= 360;
            if (hue < 0)
                hue += 360;
            ctf[i] = (0xFF << 24) | hsvtorgb(hue, saturation, value);
        }
    }

    /**
     * Blends hues the short way round the circle: h1=350, h2=10, f=0.5 gives dh=-340 corrected to
     * 20, then h=360, wrapped to 0.
     */
    public static float angularInterpolation(float h1, float h2, float f)
    {
        float dh = h2 - h1;
        if(dh < -180)
            dh += 360;
        else if(dh >= 180)
            dh -= 360;
        float h = h1 + f * dh;
        if(h < 0)
            h += 360;
        else if(h >= 360)
            h -= 360;
        return h;
    }

    /**
     * Each channel is masked to its low 8 bits and packed as 0xRRGGBB.
     */
    public static int  colorFromRGB(int R, int G, int B) {
        int color = 0;
        color = R & 0xFF;
        color = color << 8;
        color = color | (G & 0xFF);
        color = color << 8;
        color = color | (B & 0xFF);
        return color;
    }

    public static final short toRGB_565(int colour)
    {
        // Keeps the top 5, 6 and 5 bits: 0xFF8000 gives r=31, g=32, b=0, packed 0xFC00, which as a
        // short is -1024.
        final int r = ((colour >> 16) & 0xFF) >> 3;
        final int g = ((colour >> 8) & 0xFF) >> 2;
        final int b = ((colour >> 0) & 0xFF) >> 3;
        return  (short) ((r << 11) | (g << 5) | b);
    }

}
