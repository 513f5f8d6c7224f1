// Stand-in for the styled-toast library's Toaster (not served here): a plain Android toast.
package toast.styled.widget;

import android.content.Context;
import android.widget.Toast;

public class Toaster {
    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
