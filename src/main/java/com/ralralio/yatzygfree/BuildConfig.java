package com.ralralio.yatzygfree;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
