// Stand-in for the dialog sheet library's sheet class (not served here): a material BottomSheetDialog
// with a title, message, custom view and two buttons, all views made in code.
package com.marcoscg.dialogsheet;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class DialogSheet {
    private final Context context;
    private final BottomSheetDialog dialog;
    private final LinearLayout root;
    private final TextView title;
    private final TextView message;
    private final FrameLayout custom;
    private final Button positive;
    private final Button negative;

    // The second argument (a theme choice in the library) is not needed: the sheet always uses
    // material's bottom sheet theme.
    public DialogSheet(Context context, boolean useTheme) {
        this.context = context;
        dialog = new BottomSheetDialog(context);
        int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        title = addText(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        message = addText(16);
        custom = new FrameLayout(context);
        root.addView(custom);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        negative = addButton(buttons);
        positive = addButton(buttons);
        root.addView(buttons);
        dialog.setContentView(root);
    }

    private TextView addText(float sizeSp) {
        TextView view = new TextView(context);
        view.setTextSize(sizeSp);
        view.setVisibility(View.GONE);
        root.addView(view);
        return view;
    }

    private Button addButton(LinearLayout row) {
        Button button = new Button(context);
        button.setVisibility(View.GONE);
        row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    private void setButton(Button button, CharSequence text, View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> {
            listener.onClick(v);
            dialog.dismiss();
        });
    }

    private void setButtonColor(Button button, int colorRes) {
        button.setBackgroundColor(ContextCompat.getColor(context, colorRes));
        button.setTextColor(Color.WHITE);
    }

    /** Title. */
    public void setTitle(CharSequence text) {
        title.setText(text);
        title.setVisibility(View.VISIBLE);
    }

    /** Message. */
    public void setMessage(CharSequence text) {
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }

    /** Positive button: runs the listener, then closes the sheet. */
    public void setPositiveButton(CharSequence text, View.OnClickListener listener) {
        setButton(positive, text, listener);
    }

    /** Negative button: runs the listener, then closes the sheet. */
    public void setNegativeButton(CharSequence text, View.OnClickListener listener) {
        setButton(negative, text, listener);
    }

    /** Positive button colour (a colour resource). */
    public void setPositiveButtonColorRes(int colorRes) {
        setButtonColor(positive, colorRes);
    }

    /** Negative button colour (a colour resource). */
    public void setNegativeButtonColorRes(int colorRes) {
        setButtonColor(negative, colorRes);
    }

    /** Background colour (a colour resource); on a dark one the title and message turn white. */
    public void setBackgroundColorRes(int colorRes) {
        int color = ContextCompat.getColor(context, colorRes);
        root.setBackgroundColor(color);
        int text = ColorUtils.calculateLuminance(color) < 0.5 ? Color.WHITE : Color.BLACK;
        title.setTextColor(text);
        message.setTextColor(text);
    }

    /** Custom view, shown below the message. */
    public void setView(View view) {
        custom.removeAllViews();
        custom.addView(view);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    /** Title typeface. */
    public void setTitleTypeface(Typeface typeface) {
        title.setTypeface(typeface);
    }

    /** Message typeface. */
    public void setMessageTypeface(Typeface typeface) {
        message.setTypeface(typeface);
    }

    /** Buttons' typeface. */
    public void setButtonsTypeface(Typeface typeface) {
        positive.setTypeface(typeface);
        negative.setTypeface(typeface);
    }

    /** Show, fully expanded. */
    public void show() {
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        dialog.show();
    }

    /** Dismiss. */
    public void dismiss() {
        dialog.dismiss();
    }
}
