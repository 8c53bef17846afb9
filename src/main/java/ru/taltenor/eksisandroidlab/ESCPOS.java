package ru.taltenor.eksisandroidlab;

/**
 * ESC/POS commands for receipt printers.
 */
public class ESCPOS {

    /**
     * A raster image: mWidth bytes per row (8 pixels each, the high bit leftmost), mHeight rows.
     */
    public static class Image {
        public int mWidth;
        public int mHeight;
        public byte[] mData;

        public Image(int width, int height, byte[] data) {
            mWidth = width;
            mHeight = height;
            mData = data;
        }
    }

    // ESC t n: выбор кодовой страницы
    public static byte[] Codepage(byte codepage) {
        return new byte[]{0x1B, 0x74, codepage};
    }

    public static byte[] Text(String text) {
        return Utility.ToBytes1251(text);
    }

    public static byte[] Newline() {
        return new byte[]{0x0A};
    }

    // GS v 0 m xL xH yL yH: заголовок растрового изображения
    public static byte[] ImageHeader(Image image) {
        return new byte[]{0x1D, 0x76, 0x30, 0x00,
                (byte) image.mWidth, (byte) (image.mWidth >> 8),
                (byte) image.mHeight, (byte) (image.mHeight >> 8)};
    }
}
