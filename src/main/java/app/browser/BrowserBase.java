/*
 * Common base of the main screen's tab fragments. It holds the attached MainActivity only while
 * attached and turns on options menus for every tab. It also declares the calls MainActivity makes
 * on the tab in front: back, activation, deactivation and incoming links.
 */
package app.browser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import cysania.android.activities.MainActivity;

/**
 * Base of the main screen's two tabs. MainActivity calls these on the current tab.
 */
public abstract class BrowserBase extends Fragment {

    /**
     * The MainActivity this tab is attached to, null while detached.
     */
    public MainActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws if the fragment is attached to any other activity.
        activity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets every tab add its own items to the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDetach() {
        // Cleared before super so the fragment no longer references the activity once detached.
        activity = null;
        super.onDetach();
    }

    /**
     * Back was pressed while this tab is shown.
     */
    public abstract void goBack();

    /**
     * The pager settled on a page.
     */
    public void onActivate() {
    }

    /**
     * Another intent arrived: pending dialogs and work are dropped.
     */
    public abstract void onDeactivate();

    /**
     * A link shared with or opened in the app, meant for this tab.
     */
    public abstract void handleIntent(Intent intent);
}
