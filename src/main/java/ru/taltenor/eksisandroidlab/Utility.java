/*
 * Stateless static helpers shared across the app. They parse text into numbers and dates with
 * fallbacks, convert strings to and from Windows-1251 or UTF-8 bytes, and decode two binary device
 * timestamp layouts. They also show a simple dialog and prepare bitmaps for ESCPOS printing by
 * scaling, rotating and packing them to one bit per pixel. Each method stands alone, so none
 * depends on another being called first.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import androidx.appcompat.app.AlertDialog;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Utility {

    /**
     * Indexes at or past the end of the resource array come back as the number itself: element 5
     * of a three-item array returns "5".
     */
    public static String GetArrayElement(Context ctx, int element, int array) {

        final String[] arr = ctx.getResources().getStringArray(array);

        if (element < arr.length)
            return arr[element];
        else
            return Integer.toString(element);
    }

    /**
     * Clamps into [min, max]: "150" with 0..100 gives 100 and "-5" gives 0. Text that is not a
     * number, null included, returns onerror.
     */
    public static Integer ParseInteger(String bufferedData, int min, int max, int onerror) {
        Integer i;
        try {
            i = Integer.parseInt(bufferedData);
            if (i < min) i = min;
            if (i > max) return max;
            return i;
        } catch (NumberFormatException nfe) {
            return onerror;
        }
    }

    /**
     * Offset in hours at the current instant, so daylight saving is counted: UTC+5:30 is 19800 s,
     * which gives 330 minutes and then 5.5.
     */
    public static float GetTimezoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        int offsetFromUtc = tz.getOffset(now.getTime()) / 1000;
        return (float) (offsetFromUtc / 60 / 60.0);
    }

    /**
     * Strips only trailing zero bytes: {0x41, 0, 0} becomes {0x41}, zeros in the middle stay, and
     * an all-zero array becomes empty.
     */
    public static byte[] Trim(byte[] bytes) {
        int i = bytes.length - 1;
        while (i >= 0 && bytes[i] == 0) {
            --i;
        }

        return Arrays.copyOf(bytes, i + 1);
    }

    /**
     * If the encoding name is not supported, the platform default charset is used.
     */
    public static byte[] FromString(String bufferedString, String encoding) {
        try {
            return bufferedString.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            return bufferedString.getBytes();
        }
    }

    /**
     * Trims zero padding first, so fixed-size buffers do not decode into trailing NUL characters.
     */
    public static String FromBytes1251(byte bytes[]) {
        try {
            return new String(Trim(bytes), "Windows-1251");
        } catch (UnsupportedEncodingException e) {
            return "error";
        }
    }

    public static byte[] ToBytes1251(String str) {
        try {
            return str.getBytes("Windows-1251");
        } catch (UnsupportedEncodingException e) {
            return str.getBytes();
        }
    }

    public static String FromBytesUTF(byte bytes[]) {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "error";
        }
    }

    public static void MessageBox(Context context, String title, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(text);
        // A null listener means OK just closes the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Byte order is second, minute, hour, day, 1-based month, and year minus 2000, so
     * {0,30,12,15,6,24} becomes 15 June 2024 12:30:00 local time. Milliseconds stay at the current
     * time's value because the calendar is not cleared.
     */
    public static Date ParseTaltenor6DateTime(byte[] bytes) {
        if (bytes.length != 6)
            return null;

        Calendar calendar = GregorianCalendar.getInstance();
        calendar.set(Calendar.SECOND, bytes[0]);
        calendar.set(Calendar.MINUTE, bytes[1]);
        calendar.set(Calendar.HOUR_OF_DAY, bytes[2]);
        calendar.set(Calendar.DAY_OF_MONTH, bytes[3]);
        calendar.set(Calendar.MONTH, bytes[4] - 1);
        calendar.set(Calendar.YEAR, bytes[5] + 2000);

        return calendar.getTime();
    }

    public static Date ParseTaltenorTDateTime(byte[] bytes) {
        if (bytes.length != 4)
            return null;

        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // Four little-endian bytes read as unsigned seconds; the mask keeps counts of 2^31 and
        // above positive, so {0x3C,0,0,0} is 60 s past the baseline.
        long timeInSeconds = byteBuffer.getInt() & 0xFFFFFFFFL;

        Calendar calendar = Calendar.getInstance();
        // Set calendar time to baseline for Taltenor-T time system incremented by timeInSeconds converted to milliseconds
        // baseline is 2000-01-01 00:00 at UTC+3
        calendar.setTimeInMillis(946674000000L + timeInSeconds * 1000);

        return calendar.getTime();
    }

    /**
     * Parses in the default time zone, and any failure, including null input, returns null.
     */
    public static Date ParseUniversalEALDateTime(String str) {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        try {
            return format.parse(str);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hours do not wrap at 24: 3725 gives "01:02:05" and 90000 gives "25:00:00".
     */
    public static String SecondsToTime(Long seconds) {
        if (seconds == null) return "---";
        return String.format("%02d:%02d:%02d", (seconds / 3600), ((seconds % 3600) / 60), (seconds % 60));
    }

    /**
     * Rows are packed one after another and each is padded to whole bytes, with the leftmost pixel
     * in the high bit. A width of 10 gives 2 bytes per row, and x = 9 sets bit 1<<6 of the second
     * byte. Only opaque white 0xFFFFFFFF stays blank, so any other value, fully transparent
     * included, is printed.
     */
    public static ESCPOS.Image DecodeBitmap(Bitmap bmp) {
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();

        int widthBytes = bmpWidth / 8;
        if (bmpWidth % 8 != 0) {
            ++widthBytes;
        }

        byte[] bits = new byte[widthBytes * bmpHeight];
        for (int y = 0; y < bmpHeight; y++) {
            for (int x = 0; x < bmpWidth; x++) {
                int pixel = bmp.getPixel(x, y);
                if (pixel != 0xFFFFFFFF) {
                    // set the bit of every non-white pixel, eight pixels per byte
                    bits[y * widthBytes + (x / 8)] |= 1 << (7 - (x % 8));
                }
            }
        }

        // The image gets its width in bytes, not pixels.
        return new ESCPOS.Image(widthBytes, bmpHeight, bits);
    }


    /**
     * Fits the source inside width×height and keeps its aspect ratio. Example: 400×200 into
     * 200×200 gives wRatio 2 and hRatio 1, so the height becomes 100 and the result is 200×100.
     */
    public static Bitmap ScaleBitmap(Bitmap source, int width, int height) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        float wRatio = sourceWidth / (float) width;
        float hRatio = sourceHeight / (float) height;

        if (wRatio >= hRatio) {
            height = (int) ((width / (float) sourceWidth) * sourceHeight);
        } else {
            width = (int) ((height / (float) sourceHeight) * sourceWidth);
        }

        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        float scaleX = width / (float) source.getWidth();
        float scaleY = height / (float) source.getHeight();
        float pivotX = width / 2.f;
        float pivotY = height / 2.f;
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, pivotX, pivotY);
        Canvas canvas = new Canvas(bm);
        canvas.setMatrix(matrix);
        // Drawing the source centred on the pivot that the matrix scales around makes the scaled
        // image exactly fill the new bitmap.
        canvas.drawBitmap(source, pivotX - (source.getWidth() / 2), pivotY - (source.getHeight() / 2), new Paint(Paint.FILTER_BITMAP_FLAG));

        return bm;
    }

    public static Integer StringToInteger(String str, Integer defval) {
        // Accepts only an optional minus followed by digits, so "+5" or " 5" returns defval.
        if (str.matches("-?\\d+")) {
            return Integer.parseInt(str);
        }
        return defval;
    }

    public static Bitmap RotateBitmap(Bitmap source, float angle) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        Matrix mtx = new Matrix();
        mtx.postRotate(angle);
        // createBitmap with a rotation matrix sizes the result to the rotated bounds, so 90° turns
        // 100×50 into 50×100; filter false keeps nearest-pixel sampling.
        return Bitmap.createBitmap(source, 0, 0, sourceWidth, sourceHeight, mtx, false);
    }

    /**
     * Accepts a comma as the decimal separator: " 3,5 " gives 3.5. Text that still cannot be
     * parsed throws NumberFormatException.
     */
    public static Float ParseFloat(String str) {
        if (str != null) {
            str = str.trim();
            str = str.replace(',', '.');
            return Float.valueOf(str);
        } else {
            return null;
        }
    }
}
