// Stand-in for the progress HUD library's HUD class (not served here): a dialog with a spinning
// indeterminate ProgressBar and a label on a dark rounded panel.
package com.kaopiz.kprogresshud;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class f_2 {
    /** HUD styles. */
    public enum d_2 { SPIN_INDETERMINATE }

    private final Dialog dialog;
    private final ProgressBar spinner;
    private final TextView label;
    private final ObjectAnimator turn;

    private f_2(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = Math.round(24 * context.getResources().getDisplayMetrics().density);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(pad / 2f);
        panel.setBackground(background);
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        panel.addView(spinner);
        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        panel.addView(label);
        dialog.setContentView(panel);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The animation speed turns the spinner as a whole on top of its own animation.
        turn = ObjectAnimator.ofFloat(spinner, "rotation", 0f, 360f);
        turn.setRepeatCount(ValueAnimator.INFINITE);
        turn.setDuration(1000);
        dialog.setOnDismissListener(d -> turn.cancel());
    }

    public static f_2 h(Context context) {
        return new f_2(context);
    }

    /** Style: only SPIN_INDETERMINATE exists, which is the spinner. */
    public f_2 o(d_2 style) {
        return this;
    }

    public f_2 n(String text) {
        label.setText(text);
        return this;
    }

    public f_2 l(boolean cancellable) {
        dialog.setCancelable(cancellable);
        return this;
    }

    /** Animation speed: turns per second. */
    public f_2 k(int speed) {
        turn.setDuration(1000L / speed);
        return this;
    }

    public f_2 m(float dimAmount) {
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setDimAmount(dimAmount);
        return this;
    }

    /** Show. */
    public f_2 p() {
        dialog.show();
        turn.start();
        return this;
    }

    /** Dismiss. */
    public void i() {
        dialog.dismiss();
    }
}
