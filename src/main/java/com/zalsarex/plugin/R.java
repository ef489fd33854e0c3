package com.zalsarex.plugin;

public final class R {
    private R() {
    }
}
