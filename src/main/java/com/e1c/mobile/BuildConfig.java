package com.e1c.mobile;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
