// Stand-in for the coloured-toast library's toast class (not served here): a toast whose text sits on
// a green (success) or red (error) background.
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

public class Toasty {
    private static Toast make(Context context, CharSequence text, int duration, int color) {
        Toast toast = Toast.makeText(context, text, duration);
        int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(color);
        view.setPadding(pad, pad, pad, pad);
        toast.setView(view);
        return toast;
    }

    /** Success toast. */
    public static Toast success(Context context, CharSequence text, int duration) {
        return make(context, text, duration, 0xFF388E3C);
    }

    /** Error toast. */
    public static Toast error(Context context, CharSequence text, int duration) {
        return make(context, text, duration, 0xFFD32F2F);
    }
}
