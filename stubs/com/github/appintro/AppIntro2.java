// Stand-in for the intro library's AppIntro2 activity (not served here): pages through the added slides
// with Skip, Next and Done buttons and a "page/count" indicator, its layout built in code.
package com.github.appintro;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class AppIntro2 extends AppCompatActivity {

    private static final String STATE_PAGER_ID = "appintro_pager_id";

    private final List<Fragment> slides = new ArrayList<>();
    private ViewPager pager;
    private Button skipButton, nextButton, doneButton;
    private TextView indicator;
    private boolean skipEnabled = true;
    private boolean indicatorEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        pager = new ViewPager(this);
        // A recreated activity keeps the id: its restored slides are tagged with it.
        pager.setId(savedInstanceState != null
                ? savedInstanceState.getInt(STATE_PAGER_ID) : View.generateViewId());
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateControls();
            }
        });
        root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        skipButton = addButton(bar, "SKIP", v -> onSkipPressed(currentSlide()));
        indicator = new TextView(this);
        indicator.setGravity(Gravity.CENTER);
        bar.addView(indicator, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        nextButton = addButton(bar, "NEXT", v -> pager.setCurrentItem(pager.getCurrentItem() + 1));
        doneButton = addButton(bar, "DONE", v -> onDonePressed(currentSlide()));
        root.addView(bar);

        setContentView(root);
        updateControls();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGER_ID, pager.getId());
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        pager.getAdapter().notifyDataSetChanged();
        updateControls();
    }

    public void setSkipButtonEnabled(boolean enabled) {
        skipEnabled = enabled;
        updateControls();
    }

    /** Shows the current page and the page count, e.g. "1/3". */
    public void setProgressIndicator() {
        // The library shows a progress bar for this; the stub only sets a flag that makes
        // updateControls write "page/count" text.
        indicatorEnabled = true;
        updateControls();
    }

    public void setTransformer(AppIntroPageTransformerType transformer) {
        pager.setPageTransformer(true, transformer);
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    private Button addButton(LinearLayout bar, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        bar.addView(button);
        return button;
    }

    private Fragment currentSlide() {
        return slides.isEmpty() ? null : slides.get(pager.getCurrentItem());
    }

    private void updateControls() {
        int position = pager.getCurrentItem();
        boolean last = position >= slides.size() - 1;
        skipButton.setVisibility(skipEnabled ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(last ? View.VISIBLE : View.GONE);
        indicator.setText(indicatorEnabled && !slides.isEmpty() ? (position + 1) + "/" + slides.size() : "");
    }
}
