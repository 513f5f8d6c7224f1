// Stand-in for the view animation library's ViewAnimator (not served here): once the view is
// attached, it scales from the range's start to its end and then to full size, through the view's
// own ViewPropertyAnimator. No start call is needed.
package lib.anim.core;

import android.view.View;

public class ViewAnimator {
    private final View view;
    private float from = 1f;
    private float to = 1f;
    private long duration = 300;
    private long startDelay;

    private ViewAnimator(View view) {
        this.view = view;
        // Runs once the view is attached (e.g. its dialog is shown), after the setters below.
        view.post(this::run);
    }

    public static ViewAnimator of(View view) {
        return new ViewAnimator(view);
    }

    public ViewAnimator setScaleRange(float from, float to) {
        this.from = from;
        this.to = to;
        return this;
    }

    public ViewAnimator setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public ViewAnimator setStartDelay(long startDelay) {
        this.startDelay = startDelay;
        return this;
    }

    private void run() {
        view.setScaleX(from);
        view.setScaleY(from);
        view.animate().scaleX(to).scaleY(to).setDuration(duration).setStartDelay(startDelay)
                .withEndAction(() -> view.animate().scaleX(1f).scaleY(1f).setDuration(duration)
                        .setStartDelay(0));
    }
}
