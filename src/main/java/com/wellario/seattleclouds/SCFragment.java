package com.wellario.seattleclouds;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Base of the app's pages: shows their options menus and tells them, through onActiveChanged,
 * when the page becomes or stops being the visible one.
 */
public class SCFragment extends SherlockFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            onActiveChanged(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!isHidden()) {
            onActiveChanged(false);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (isResumed()) {
            onActiveChanged(!hidden);
        }
    }

    public void onActiveChanged(boolean active) {
    }
}
