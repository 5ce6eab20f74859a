package com.evdaro.trms;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
