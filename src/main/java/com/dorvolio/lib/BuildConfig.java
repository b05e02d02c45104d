package com.dorvolio.lib;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
