/*
 * Sets the action bar title of the activity holding a fragment; that activity must be a
 * SherlockFragmentActivity, or the cast throws.
 */
package com.wellario.seattleclouds;

import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class SCFragmentHelper {
    public static void setActionBarTitle(Fragment fragment, String title) {
        ((SherlockFragmentActivity) fragment.getActivity()).getSupportActionBar().setTitle(title);
    }
}
