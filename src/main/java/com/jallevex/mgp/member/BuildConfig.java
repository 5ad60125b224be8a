package com.jallevex.mgp.member;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
