// Stand-in for the mylhyl zxing-scanner library: QREncode (builder + encodeQR), with only the members
// the app calls, encoding through ZXing core's QRCodeWriter.
package com.mylhyl.zxing.scanner.encode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

public final class QREncode {
    private final String contents;
    private final int color;
    private final int size;

    private QREncode(Builder b) {
        contents = b.contents;
        color = b.color;
        size = b.size;
    }

    /** Renders the builder's contents as a QR code bitmap (modules in the given colour on white). */
    public static Bitmap encodeQR(QREncode encode) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix m;
        try {
            m = new QRCodeWriter().encode(encode.contents, BarcodeFormat.QR_CODE, encode.size, encode.size, hints);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        int w = m.getWidth(), h = m.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = m.get(x, y) ? encode.color : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    public static class Builder {
        private String contents = "";
        private int color = Color.BLACK;
        private int size;

        public Builder(Context context) {
            // the library sizes the code to 3/4 of the screen's shorter side
            android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
            size = Math.max(200, Math.min(dm.widthPixels, dm.heightPixels) * 3 / 4);
        }

        public Builder setColor(int color) { this.color = color; return this; }

        public Builder setContents(String contents) { this.contents = contents; return this; }

        public QREncode build() { return new QREncode(this); }
    }
}
