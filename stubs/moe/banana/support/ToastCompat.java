// Stand-in for moe.banana.support.ToastCompat, which no registry here serves: it hands on to
// android.widget.Toast.
package moe.banana.support;

import android.content.Context;
import android.widget.Toast;

public class ToastCompat {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
