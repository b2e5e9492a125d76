package com.dalrevex.sst;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
