package com.jalnonor.antiTouch;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
