/*
 * Per-pixel colour filters on packed ARGB int arrays. Most filters compute a target red, green and
 * blue for each pixel and pass it to mix, which clamps it, blends it with the original by factor
 * and copies the original alpha. mosatic instead writes block averages of all four channels
 * directly. lomo and sketchPencil use width and height to find each pixel's position; the other
 * filters walk the array index alone.
 */
package cn.dorvevio.photoedit.filters;

/**
 * Picture filters over ARGB pixel arrays (row after row, width pixels each). Each returns a new
 * array; factor mixes the effect into the picture, from 0 (none) to 1 (full). Alpha is kept.
 */
public class NativeFilter {

    /** 黑白: luminance. */
    public int[] gray(int[] pix, int width, int height, float factor) {
        int[] out = new int[pix.length];
        for (int i = 0; i < pix.length; i++) {
            int y = luminance(pix[i]);
            out[i] = mix(pix[i], y, y, y, factor);
        }
        return out;
    }

    /** 马赛克: each blockSize square takes its average colour. */
    public int[] mosatic(int[] pix, int width, int height, int blockSize) {
        // A block size of 0 or less is treated as 1, which keeps the loops advancing and n above
        // zero.
        int size = Math.max(blockSize, 1);
        int[] out = new int[pix.length];
        for (int top = 0; top < height; top += size) {
            for (int left = 0; left < width; left += size) {
                // Blocks at the right and bottom edges are cut short. Example: width 10 with size
                // 4 gives column blocks 0-4, 4-8 and 8-10.
                int bottom = Math.min(top + size, height);
                int right = Math.min(left + size, width);
                long a = 0, r = 0, g = 0, b = 0;
                for (int y = top; y < bottom; y++) {
                    for (int x = left; x < right; x++) {
                        int c = pix[y * width + x];
                        // The unsigned shift keeps alpha in 0..255 instead of going negative for
                        // opaque pixels.
                        a += c >>> 24;
                        r += (c >> 16) & 0xff;
                        g += (c >> 8) & 0xff;
                        b += c & 0xff;
                    }
                }
                int n = (bottom - top) * (right - left);
                // Averages are truncated by integer division. Alpha is averaged too, not kept.
                int average = (int) (a / n) << 24 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
                for (int y = top; y < bottom; y++) {
                    for (int x = left; x < right; x++) {
                        out[y * width + x] = average;
                    }
                }
            }
        }
        return out;
    }

    /** 怀旧: the sepia tone of old prints. */
    public int[] nostalgic(int[] pix, int width, int height, float factor) {
        int[] out = new int[pix.length];
        for (int i = 0; i < pix.length; i++) {
            int r = (pix[i] >> 16) & 0xff, g = (pix[i] >> 8) & 0xff, b = pix[i] & 0xff;
            // Sepia weights can exceed 255, which mix clamps. Example: white (255, 255, 255) gives
            // 344, 306 and 238, stored as (255, 255, 238).
            out[i] = mix(pix[i], (int) (0.393 * r + 0.769 * g + 0.189 * b),
                    (int) (0.349 * r + 0.686 * g + 0.168 * b), (int) (0.272 * r + 0.534 * g + 0.131 * b), factor);
        }
        return out;
    }

    /** LOMO: stronger contrast, darkening towards the corners. */
    public int[] lomo(int[] pix, int width, int height, float factor) {
        int[] out = new int[pix.length];
        // maxDistance is the squared distance from the centre to a corner, so light falls from 1
        // at the centre to 0.3 at the corners. A one-pixel picture has maxDistance 0 and keeps
        // full light.
        float cx = (width - 1) / 2f, cy = (height - 1) / 2f;
        float maxDistance = cx * cx + cy * cy;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                float dx = x - cx, dy = y - cy;
                float light = maxDistance == 0 ? 1 : 1 - 0.7f * (dx * dx + dy * dy) / maxDistance;
                out[i] = mix(pix[i], (int) (contrast((pix[i] >> 16) & 0xff) * light),
                        (int) (contrast((pix[i] >> 8) & 0xff) * light), (int) (contrast(pix[i] & 0xff) * light), factor);
            }
        }
        return out;
    }

    /** 连环画: the grey, hard-edged look of comic strips. */
    public int[] comics(int[] pix, int width, int height, float factor) {
        int[] out = new int[pix.length];
        for (int i = 0; i < pix.length; i++) {
            int r = (pix[i] >> 16) & 0xff, g = (pix[i] >> 8) & 0xff, b = pix[i] & 0xff;
            // Each channel is clamped before the three are averaged into one grey.
            int nr = clamp(Math.abs(g - b + g + r) * r / 256);
            int ng = clamp(Math.abs(b - g + b + r) * r / 256);
            int nb = clamp(Math.abs(b - g + b + r) * g / 256);
            int grey = (nr + ng + nb) / 3;
            out[i] = mix(pix[i], grey, grey, grey, factor);
        }
        return out;
    }

    /** 褐色: the picture's light in brown. */
    public int[] brown(int[] pix, int width, int height, float factor) {
        int[] out = new int[pix.length];
        for (int i = 0; i < pix.length; i++) {
            int y = luminance(pix[i]);
            // Brown tint from luminance. Example: y = 200 gives (200, 160, 120).
            out[i] = mix(pix[i], y, y * 4 / 5, y * 3 / 5, factor);
        }
        return out;
    }

    /** 素描: a pencil drawing, dark only where the picture has edges. */
    public int[] sketchPencil(int[] pix, int width, int height, float factor) {
        int[] grey = new int[pix.length];
        for (int i = 0; i < pix.length; i++) {
            grey[i] = luminance(pix[i]);
        }
        int[] out = new int[pix.length];
        int radius = 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sum = 0, n = 0;
                // The box is 5x5 (radius 2), clipped at the picture edges, so n is smaller there
                // and the average still holds.
                for (int yy = Math.max(0, y - radius); yy <= Math.min(height - 1, y + radius); yy++) {
                    for (int xx = Math.max(0, x - radius); xx <= Math.min(width - 1, x + radius); xx++) {
                        sum += 255 - grey[yy * width + xx];
                        n++;
                    }
                }
                int blurredInverse = sum / n;
                int base = grey[y * width + x];
                // colour dodge of the grey picture with its blurred negative
                int v = blurredInverse >= 255 ? 255 : clamp(base * 255 / (255 - blurredInverse));
                out[y * width + x] = mix(pix[y * width + x], v, v, v, factor);
            }
        }
        return out;
    }

    private static int luminance(int c) {
        // Weighted luminance in thousandths; white gives 255 * 1000 / 1000 = 255.
        return (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
    }

    private static float contrast(int v) {
        // Stretches values away from 128 by 1.3. Example: 200 gives 221.6, cut to 221; 20 gives
        // -12.4, cut to -12 and then clamped to 0.
        return clamp((int) ((v - 128) * 1.3f + 128));
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }

    /**
     * Linear blend per channel. Example: with factor 0.5, an original red of 100 and a target of
     * 200 give 150. Targets are clamped first, and so is the result, which keeps factors outside
     * 0..1 in range.
     */
    private static int mix(int original, int r, int g, int b, float factor) {
        int or = (original >> 16) & 0xff, og = (original >> 8) & 0xff, ob = original & 0xff;
        return original & 0xff000000
                | clamp(Math.round(or + (clamp(r) - or) * factor)) << 16
                | clamp(Math.round(og + (clamp(g) - og) * factor)) << 8
                | clamp(Math.round(ob + (clamp(b) - ob) * factor));
    }
}
