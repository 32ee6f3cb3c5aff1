/*
 * Turns a string into a barcode bitmap with ZXing. The constructor fixes the text, the format name
 * and a square size. encodeAsBitmap encodes with MultiFormatWriter, adding a UTF-8 character-set
 * hint only for non-ASCII text, then copies the bit matrix into ARGB pixels.
 */
package com.belleria.workoutplus.view.qrcode;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a barcode of the given text as a square black-on-white bitmap. Only plain text
 * ("TEXT_TYPE") is encoded; the bundle, which other content types would read, is not used.
 */
public class QRCodeEncoder {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    private final String mContents;
    private final BarcodeFormat mFormat;
    private final int mDimension;

    public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension) {
        mContents = data;
        // Enum.valueOf throws IllegalArgumentException for a name that is not a BarcodeFormat
        // constant, so a bad format fails in the constructor, not at encode time.
        mFormat = BarcodeFormat.valueOf(format);
        mDimension = dimension;
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        Map<EncodeHintType, Object> hints = null;
        if (!isAscii(mContents)) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        }
        BitMatrix result = new MultiFormatWriter().encode(mContents, mFormat, mDimension, mDimension, hints);
        // The size is read from the matrix, not taken from mDimension, so the bitmap matches what
        // the writer produced.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Pixels are stored row by row: (x, y) is at y * width + x, which is what setPixels
            // reads with a stride of width.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static boolean isAscii(String contents) {
        for (int i = 0; i < contents.length(); i++) {
            // Any char above 0x7F, such as 'é' (0xE9), makes the text non-ASCII. An empty string
            // counts as ASCII.
            if (contents.charAt(i) > 0x7F) {
                return false;
            }
        }
        return true;
    }
}
