/*
 * Turns a bitmap into ESC/POS raster data: it scales the bitmap to the target width, computes a
 * grey level for each pixel, then sets one bit per black dot, optionally passing each pixel's
 * rounding error on to its neighbours. bytesOfWidth and getBitmapHeight give the row size and row
 * count that a raster header must carry.
 */
package com.zebra.zq110.print;

import android.graphics.Bitmap;

public final class BitmapManager {

    /** Bytes of one raster row of width dots. */
    public static int bytesOfWidth(int width) {
        // Rounds up to whole bytes: 384 dots give 48 bytes, and 10 dots give 2.
        return (width + 7) / 8;
    }

    /** Height after scaling to width with the aspect ratio kept, at least 1. */
    public static int getBitmapHeight(Bitmap bitmap, int width) {
        // The long product avoids int overflow; a 200 x 100 bitmap scaled to 384 dots gets 192
        // rows.
        return Math.max(1, (int) ((long) bitmap.getHeight() * width / bitmap.getWidth()));
    }

    /**
     * Scales the bitmap to width and turns it into 1-bit raster rows of bytesOfWidth(width)
     * bytes, top row first, leftmost dot in the high bit, 1 for black. Transparent pixels are
     * white.
     *
     * @param delflag 0 prints pixels darker than middle grey black; any other value dithers
     *                (error diffusion) so grey shades come out as dot patterns
     * @param unused  0
     */
    public static byte[] bitmap2printerData(Bitmap bitmap, int width, int delflag, int unused) {
        int height = getBitmapHeight(bitmap, width);
        Bitmap scaled = bitmap.getWidth() == width && bitmap.getHeight() == height
                ? bitmap : Bitmap.createScaledBitmap(bitmap, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        // The scaled copy is recycled once its pixels are copied; the caller's bitmap is left
        // untouched.
        if (scaled != bitmap) scaled.recycle();

        int[] grey = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // Alpha below 128 counts as white; otherwise grey is a weighted sum in thousandths, so
            // opaque pure red gives 255 * 299 / 1000 = 76, which prints black.
            grey[i] = (c >>> 24) < 128 ? 255
                    : (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
        }
        int bytesOfWidth = bytesOfWidth(width);
        byte[] data = new byte[bytesOfWidth * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                boolean black = grey[i] < 128;
                if (black) data[y * bytesOfWidth + x / 8] |= (byte) (0x80 >> (x % 8));
                if (delflag != 0) {
                    // Floyd-Steinberg: pass the rounding error on to the unprinted neighbours
                    int err = grey[i] - (black ? 0 : 255);
                    if (x + 1 < width) grey[i + 1] += err * 7 / 16;
                    if (y + 1 < height) {
                        if (x > 0) grey[i + width - 1] += err * 3 / 16;
                        grey[i + width] += err * 5 / 16;
                        if (x + 1 < width) grey[i + width + 1] += err / 16;
                    }
                }
            }
        }
        return data;
    }

    private BitmapManager() {
    }
}
