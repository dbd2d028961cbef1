package com.xiaomi.upnp;

public final class R {

    public final static class string {
        public final static int app_name = 0x7f020000;
    }

    public static final class attr {
    }
}
