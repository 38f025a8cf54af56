package com.zalnevia.flexgo.ui;

public final class R {
    private R() {}
}
