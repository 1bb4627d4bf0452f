package com.bravimex.apps.networkbrowser;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
