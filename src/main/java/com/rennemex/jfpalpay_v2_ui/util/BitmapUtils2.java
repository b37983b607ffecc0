/*
 * Static helpers that draw a View, a gesture signature or a QR code into a Bitmap, decode bytes
 * into a downscaled Bitmap, and write a Bitmap out as a JPEG file or as PNG bytes. The methods
 * share no state, and each works only on its arguments.
 */
package com.rennemex.jfpalpay_v2_ui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.gesture.GestureOverlayView;
import android.os.Environment;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;

/**
 * Bitmap相关工具方法
 * <p/>
 */
public final class BitmapUtils2 {

    /**
     * 通过View创建标Bitmap
     * @param v
     * @param bgPoint
     * @param contentHeight 内容实际高度,滚动视图在使用此方法时,需要根据内容填充规定区域,否则截取的内容不全
     * @return
     */
    public static Bitmap captureView(View v, Point bgPoint, int viewWidth,int contentHeight) {
        // A negative size falls back to the view's current one, so (-1, -1) uses getWidth() and
        // getHeight(). Both are 0 before layout, which makes createBitmap throw.
        if (viewWidth < 0) {
            viewWidth = v.getWidth();
        }
        if (contentHeight < 0) {
            contentHeight = v.getHeight();
        }
        // Width is forced exactly, while height is only an upper bound; the bitmap itself is still
        // contentHeight tall.
        v.measure(View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.AT_MOST));
        // RGB_565 has no alpha channel and uses 2 bytes per pixel.
        Bitmap screenshot = Bitmap.createBitmap(viewWidth,
                contentHeight, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(screenshot);
        if (bgPoint != null) {
            c.translate(bgPoint.x, bgPoint.y);
        }
        // drawColor fills the whole canvas regardless of the translate, so only the view drawing
        // is shifted by bgPoint.
        c.drawColor(Color.WHITE);
        v.draw(c);
        return screenshot;
    }
    /**
     * 创建二维码
     *
     * @param content
     * @return
     */
    public static Bitmap createQrCode(String content) {
        Map<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H); // 指定纠错等级
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.MARGIN, 1);
        Bitmap bitmap = null;
        try {
            // Requested at 500 by 500, with a margin of 1 module and error correction level H.
            BitMatrix bitMatrix = new MultiFormatWriter().encode(content,
                    BarcodeFormat.QR_CODE, 500, 500, hints);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Unset pixels stay 0, which in ARGB_8888 is fully transparent. The result is
                    // opaque black on a transparent background, not on white.
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    }
                }
            }

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // Returns null when encoding fails, for example when the content is too long for a QR code
        // at level H.
        return bitmap;
    }

    /**
     * 解析字节码为二进制图片流
     *
     * @param bytes
     * @return
     */
    public static Bitmap decodeBitmap(byte[] bytes) {
        Bitmap bitmap = null;
        if (bytes != null) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Each side is decoded at a quarter of its size, so an 800x600 image gives a 200x150
            // bitmap, one sixteenth of the pixels. Returns null for null bytes or for data
            // BitmapFactory cannot decode.
            opt.inSampleSize = 4;
            InputStream is = new ByteArrayInputStream(bytes);
            bitmap = BitmapFactory.decodeStream(is, null, opt);
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * 保存位图到外部存储的SalesSlip目录
     * @param bitmap
     * @param filename 文件名
     * @return 新文件路径；未挂载存储或文件已存在时为null；出错时为空串
     */
    public static String saveBitmap(Bitmap bitmap, String filename) {
        String result = null;
        File file = null;
        FileOutputStream output = null;
        try {
            // A filename "slip01" is written to the SalesSlip folder as slip01.jpg at JPEG quality
            // 25, and an existing file is never overwritten.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                 file = new File(Environment.getExternalStorageDirectory() + File.separator + "SalesSlip");
                if (!file.exists()) {
                    file.mkdirs();
                }
                File imageFile = new File(file, filename + ".jpg");
                if (!imageFile.exists()) {
                    result = imageFile.getAbsolutePath();
                    output = new FileOutputStream(result);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 25, output);
                    output.flush();
                    output.close();
                    return result;
                }
            }
            return result;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 图片转为PNG字节
     */
    public static byte[] toByteArray(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }

    /**
     * 签名手势绘制到白底位图
     */
    public static Bitmap getGestureBitmap(GestureOverlayView gestureView) {
        // Uses the view's current size, so the view must already be laid out; a width or height of
        // 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(gestureView.getWidth(), gestureView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        gestureView.draw(canvas);
        return bitmap;
    }
}
