package com.bellania.WeddingFrames;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
