package com.talmevan.musicenglish.activities;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
