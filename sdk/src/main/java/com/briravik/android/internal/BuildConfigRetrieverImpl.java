/*
 * Loads the app's BuildConfig class by name from the package name, for example
 * "com.example.app.BuildConfig", wrapping a missing class in HeapException.
 */
package com.briravik.android.internal;

import android.content.Context;

import com.briravik.android.core.HeapException;

public class BuildConfigRetrieverImpl {

    public Class<?> getBuildConfig(Context context) throws HeapException {
        try {
            return Class.forName(context.getPackageName() + ".BuildConfig");
        } catch (ClassNotFoundException e) {
            throw new HeapException(e);
        }
    }
}
