package com.solmetor.lib.proxy.driver;

public final class R {
    private R() {
    }
}
