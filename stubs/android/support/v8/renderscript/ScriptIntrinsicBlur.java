// Replacement for the support library's ScriptIntrinsicBlur: blurs the input pixels over the
// radius in plain Java, a box blur along each row and then each column, channel by channel.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

    private float radius = 5f;
    private Allocation input;

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        // Any radius is kept here; the real intrinsic throws outside 0 to 25.
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int r = Math.max(1, Math.round(radius));
        int[] rows = new int[input.pixels.length];
        blur(input.pixels, rows, input.width, input.height, 1, input.width, r);
        blur(rows, output.pixels, input.height, input.width, input.width, 1, r);
    }

    /** Averages each of `lines` lines of `length` pixels over the window of +-r, edges clamped. */
    private static void blur(int[] in, int[] out, int length, int lines, int step, int lineStep, int r) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, red = 0, green = 0, blue = 0, n = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++) {
                    int p = in[base + k * step];
                    a += p >>> 24;
                    red += (p >> 16) & 0xff;
                    green += (p >> 8) & 0xff;
                    blue += p & 0xff;
                    n++;
                }
                out[base + i * step] = (a / n) << 24 | (red / n) << 16 | (green / n) << 8 | (blue / n);
            }
        }
    }
}
