// Replacement for the support library's RenderScript context, which no registry here serves: the
// blur it serves is computed in plain Java (see ScriptIntrinsicBlur).
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /** The real context frees its native objects here; this plain-Java one holds none. */
    public void destroy() {
    }
}
