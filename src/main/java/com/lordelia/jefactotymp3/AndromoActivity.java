/*
 * Base for the app's screens. onCreate has the subclass install its layout through the abstract
 * setContentView(), then sets up the support action bar. The bar is hidden unless
 * isToolbarEnabled() is overridden to return true, and the up arrow shows only when
 * isParentReachable() returns true. By default the bar is hidden, there is no up arrow and the
 * parent list is empty. ParentChecker tests that parent list against the screen's own class name.
 */
package com.lordelia.jefactotymp3;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: a subclass sets its layout in setContentView() and its title through
 * setToolbarTitle.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen named in the parent list can be reached from an activity.
     */
    static class ParentChecker {
        /**
         * Returns true as soon as one parent name, prefixed with the package name, differs from
         * the activity's own class name. Returns false for an activity of another base class or
         * for an empty parent list.
         */
        boolean isReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                String own = activity.getClass().getName();
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    if (!own.equals(activity.getPackageName() + "." + name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }
}
