/*
 * Navigates between pages inside one activity. showPage instantiates the named fragment, hides the
 * calling page and adds the new one over the content area in a back-stack transaction. closePage
 * undoes that with a pop, or finishes the activity when nothing is stacked.
 */
package com.wellario.seattleclouds;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/** Opens and closes pages (fragments) on the back stack of the activity that shows them. */
public class App {
    public static void showPage(FragmentInfo info, Fragment from) {
        FragmentActivity activity = from.getActivity();
        Fragment page = Fragment.instantiate(activity, info.getClassName(), info.getArgs());
        // Hiding instead of replacing keeps the calling page alive; popping the entry shows it
        // again.
        activity.getSupportFragmentManager().beginTransaction()
                .hide(from)
                .add(android.R.id.content, page)
                .addToBackStack(null)
                .commit();
    }

    public static void closePage(Fragment page) {
        FragmentActivity activity = page.getActivity();
        // A page that is no longer attached has nothing to close.
        if (activity == null) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            activity.finish();
        }
    }
}
