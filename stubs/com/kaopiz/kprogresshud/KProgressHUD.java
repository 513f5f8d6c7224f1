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

public class KProgressHUD {
    /** HUD styles. */
    public enum Style { SPIN_INDETERMINATE }

    private final Dialog dialog;
    private final ProgressBar spinner;
    private final TextView label;
    private final ObjectAnimator turn;

    private KProgressHUD(Context context) {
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

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    /** Style: only SPIN_INDETERMINATE exists, which is the spinner. */
    public KProgressHUD setStyle(Style style) {
        // The style argument is ignored in this stub, so the indeterminate spinner is always
        // shown, unlike the library, whose setStyle also picks among its determinate pie, annular
        // and bar styles.
        return this;
    }

    public KProgressHUD setLabel(String text) {
        label.setText(text);
        return this;
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        dialog.setCancelable(cancellable);
        return this;
    }

    /** Animation speed: turns per second. */
    public KProgressHUD setAnimationSpeed(int speed) {
        turn.setDuration(1000L / speed);
        return this;
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setDimAmount(dimAmount);
        return this;
    }

    /** Show. */
    public KProgressHUD show() {
        dialog.show();
        turn.start();
        return this;
    }

    /** Dismiss. */
    public void dismiss() {
        dialog.dismiss();
    }
}
