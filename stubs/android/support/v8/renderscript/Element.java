// Replacement for the support library's RenderScript Element: only U8_4, four bytes a pixel, the
// layout of an ARGB_8888 bitmap.
package android.support.v8.renderscript;

public class Element {

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
