package com.alrilio.voicebook;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
