package com.sollevik.d2l;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
