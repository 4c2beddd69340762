package com.selvolio.mobile.cau;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
