package com.selsato.connection;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
