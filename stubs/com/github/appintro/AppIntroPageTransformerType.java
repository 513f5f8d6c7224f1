// Stand-in for the intro library's page transformers (not served here): how slides move while paging.
package com.github.appintro;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

public abstract class AppIntroPageTransformerType implements ViewPager.PageTransformer {

    /** The slide's child views move at half the page's speed, so they lag behind as it slides. */
    public static class Parallax extends AppIntroPageTransformerType {

        @Override
        public void transformPage(View page, float position) {
            if (!(page instanceof ViewGroup) || position <= -1 || position >= 1) {
                return;
            }
            ViewGroup group = (ViewGroup) page;
            for (int i = 0; i < group.getChildCount(); i++) {
                group.getChildAt(i).setTranslationX(-position * page.getWidth() * 0.5f);
            }
        }
    }
}
