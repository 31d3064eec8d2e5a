/*
 * Replacement server (stand-in) for the service's gone servers; not part of the app.
 * Small PNG images drawn by the server: avatars, captcha, service icons, emoticons; scaling.
 */
package stubs.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import javax.imageio.ImageIO;

/** Drawn pixel by pixel with a built-in 5x7 font, so no fonts are needed on the host. */
final class Images {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private static final String GLYPHS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ?";
    /** 7 rows of 5 bits per glyph, top row first. */
    private static final int[][] FONT = {
        {14, 17, 19, 21, 25, 17, 14}, {4, 12, 4, 4, 4, 4, 14}, {14, 17, 1, 2, 4, 8, 31}, {31, 2, 4, 2, 1, 17, 14},
        {2, 6, 10, 18, 31, 2, 2}, {31, 16, 30, 1, 1, 17, 14}, {6, 8, 16, 30, 17, 17, 14}, {31, 1, 2, 4, 8, 8, 8},
        {14, 17, 17, 14, 17, 17, 14}, {14, 17, 17, 15, 1, 2, 12},
        {14, 17, 17, 31, 17, 17, 17}, {30, 17, 17, 30, 17, 17, 30}, {14, 17, 16, 16, 16, 17, 14}, {28, 18, 17, 17, 17, 18, 28},
        {31, 16, 16, 30, 16, 16, 31}, {31, 16, 16, 30, 16, 16, 16}, {14, 17, 16, 23, 17, 17, 15}, {17, 17, 17, 31, 17, 17, 17},
        {14, 4, 4, 4, 4, 4, 14}, {7, 2, 2, 2, 2, 18, 12}, {17, 18, 20, 24, 20, 18, 17}, {16, 16, 16, 16, 16, 16, 31},
        {17, 27, 21, 21, 17, 17, 17}, {17, 17, 25, 21, 19, 17, 17}, {14, 17, 17, 17, 17, 17, 14}, {30, 17, 17, 30, 16, 16, 16},
        {14, 17, 17, 17, 21, 18, 13}, {30, 17, 17, 30, 20, 18, 17}, {15, 16, 16, 14, 1, 1, 30}, {31, 4, 4, 4, 4, 4, 4},
        {17, 17, 17, 17, 17, 17, 14}, {17, 17, 17, 17, 17, 10, 4}, {17, 17, 17, 21, 21, 21, 10}, {17, 17, 10, 4, 10, 17, 17},
        {17, 17, 10, 4, 4, 4, 4}, {31, 1, 2, 4, 8, 16, 31}, {14, 17, 1, 2, 4, 0, 4},
    };

    private Images() {
    }

    static String contentType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) return "image/jpeg";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        return "application/octet-stream";
    }

    /** Fits the picture into w x h (aspect kept) as PNG; the original bytes if it cannot be read. */
    static byte[] scaled(byte[] data, int w, int h) {
        if (w <= 0 || h <= 0) return data;
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
            if (src == null) return data;
            double f = Math.min((double) w / src.getWidth(), (double) h / src.getHeight());
            if (f >= 1 && contentType(data).equals("image/png")) return data;
            int nw = Math.max(1, (int) Math.round(src.getWidth() * Math.min(f, 1)));
            int nh = Math.max(1, (int) Math.round(src.getHeight() * Math.min(f, 1)));
            BufferedImage dst = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
            // box-average each target pixel over its source area
            for (int y = 0; y < nh; y++) {
                for (int x = 0; x < nw; x++) {
                    int x0 = x * src.getWidth() / nw, x1 = Math.max(x0 + 1, (x + 1) * src.getWidth() / nw);
                    int y0 = y * src.getHeight() / nh, y1 = Math.max(y0 + 1, (y + 1) * src.getHeight() / nh);
                    long a = 0, r = 0, g = 0, b = 0, n = 0;
                    for (int sy = y0; sy < y1; sy++) {
                        for (int sx = x0; sx < x1; sx++) {
                            int p = src.getRGB(sx, sy);
                            a += p >>> 24;
                            r += (p >> 16) & 255;
                            g += (p >> 8) & 255;
                            b += p & 255;
                            n++;
                        }
                    }
                    dst.setRGB(x, y, (int) (a / n) << 24 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n));
                }
            }
            return png(dst);
        } catch (IOException | RuntimeException e) {
            return data;
        }
    }

    /** A coloured square with the user's initial (for users without a display picture). */
    static byte[] avatar(String name, int size) {
        size = clamp(size, 12, 128);
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int h = name.toLowerCase(Locale.ROOT).hashCode();
        int bg = 0x404040 | (h & 0x7F7F7F) | 0x303030;
        fill(img, 0, 0, size, size, bg);
        String ch = name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(Locale.ROOT);
        int scale = Math.max(1, size / 10);
        int tw = 5 * scale, th = 7 * scale;
        text(img, ch, (size - tw) / 2, (size - th) / 2, scale, 0xFFFFFF);
        return png(img);
    }

    /** The captcha: the code in large digits over a speckled background. */
    static byte[] captcha(String code) {
        int scale = 3, w = code.length() * 7 * scale + 12, h = 7 * scale + 12;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        fill(img, 0, 0, w, h, 0xF0F0E0);
        for (int i = 0; i < w * h / 6; i++) {
            img.setRGB(Store.RANDOM.nextInt(w), Store.RANDOM.nextInt(h), 0x808080 + Store.RANDOM.nextInt(0x404040));
        }
        for (int i = 0; i < code.length(); i++) {
            int dy = Store.RANDOM.nextInt(7) - 3;
            text(img, code.substring(i, i + 1), 6 + i * 7 * scale, 6 + dy, scale, 0x202060 + Store.RANDOM.nextInt(0x40) * 0x10000);
        }
        return png(img);
    }

    /** An IM service icon (12x12): variant 0 normal, 1 disabled, 2 active, 3 pressed. */
    static byte[] serviceIcon(String name, int variant) {
        int[] colours = {0x3366CC, 0x999999, 0x33AA33, 0x224488};
        BufferedImage img = new BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB);
        fill(img, 0, 0, 12, 12, 0xFF000000 | colours[variant]);
        text(img, name.substring(0, 1).toUpperCase(Locale.ROOT), 4, 3, 1, 0xFFFFFFFF);
        return png(img);
    }

    /** A 14x14 face; the mouth and eyes follow the emoticon's name. */
    static byte[] emoticon(String name) {
        int s = 14;
        BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
        int face = name.equals("heart") ? 0xFFE02040 : 0xFFFFD020;
        for (int y = 0; y < s; y++) {
            for (int x = 0; x < s; x++) {
                double dx = x - 6.5, dy = y - 6.5;
                boolean in = name.equals("heart")
                        ? Math.pow(dx * dx / 36 + dy * dy / 30 - 1, 3) - dx * dx * Math.pow(-dy, 3) / (36 * 30 * 2.5) <= 0
                        : dx * dx + dy * dy <= 42;
                if (in) img.setRGB(x, y, face);
            }
        }
        if (name.equals("heart")) return png(img);
        int ink = 0xFF000000;
        img.setRGB(4, 4, ink);
        if (name.equals("wink")) {
            img.setRGB(8, 5, ink);
            img.setRGB(9, 5, ink);
        } else {
            img.setRGB(9, 4, ink);
        }
        switch (name) {
            case "sad":
                for (int x = 4; x <= 9; x++) img.setRGB(x, x == 4 || x == 9 ? 10 : 9, ink);
                break;
            case "surprised":
                for (int y = 8; y <= 10; y++) for (int x = 6; x <= 7; x++) img.setRGB(x, y, ink);
                break;
            case "straight":
                for (int x = 4; x <= 9; x++) img.setRGB(x, 9, ink);
                break;
            case "tongue":
                for (int x = 4; x <= 9; x++) img.setRGB(x, 9, ink);
                img.setRGB(7, 10, 0xFFE02040);
                img.setRGB(8, 10, 0xFFE02040);
                break;
            case "grin":
                for (int x = 4; x <= 9; x++) img.setRGB(x, 8, ink);
                for (int x = 5; x <= 8; x++) img.setRGB(x, 10, ink);
                img.setRGB(4, 9, ink);
                img.setRGB(9, 9, ink);
                break;
            default: // smile, wink
                for (int x = 5; x <= 8; x++) img.setRGB(x, 10, ink);
                img.setRGB(4, 9, ink);
                img.setRGB(9, 9, ink);
        }
        return png(img);
    }

    private static void text(BufferedImage img, String s, int x, int y, int scale, int rgb) {
        for (int i = 0; i < s.length(); i++) {
            int g = GLYPHS.indexOf(Character.toUpperCase(s.charAt(i)));
            int[] rows = FONT[g < 0 ? GLYPHS.length() - 1 : g];
            for (int r = 0; r < 7; r++) {
                for (int c = 0; c < 5; c++) {
                    if ((rows[r] >> (4 - c) & 1) != 0) fill(img, x + (i * 6 + c) * scale, y + r * scale, scale, scale, rgb);
                }
            }
        }
    }

    private static void fill(BufferedImage img, int x, int y, int w, int h, int rgb) {
        for (int yy = Math.max(0, y); yy < Math.min(img.getHeight(), y + h); yy++) {
            for (int xx = Math.max(0, x); xx < Math.min(img.getWidth(), x + w); xx++) img.setRGB(xx, yy, rgb);
        }
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
