package com.wellario.seattleclouds;

import android.os.Bundle;

/** Names a page to show: the fragment's class and its arguments. */
public class FragmentInfo {
    private final String mClassName;
    private final Bundle mArgs;

    public FragmentInfo(String className, Bundle args) {
        mClassName = className;
        mArgs = args;
    }

    public String getClassName() {
        return mClassName;
    }

    public Bundle getArgs() {
        return mArgs;
    }
}
