package com.briravik.android.internal;

// The class name of the fragment resumed last in the current activity, or null.
public enum FragmentState {
    INSTANCE;

    private volatile String currentFragment;

    public String getCurrentFragment() {
        return currentFragment;
    }

    public void setCurrentFragment(String currentFragment) {
        this.currentFragment = currentFragment;
    }
}
