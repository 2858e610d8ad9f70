package com.talrovel.mymap;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
