package com.zalvovan.googleplay;

public final class R {
    private R() {
    }
}
