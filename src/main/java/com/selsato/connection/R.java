package com.selsato.connection;

public final class R {
    public static final class layout {
        public static int main=0x7f03000f;
    }
    public static final class drawable {
        public static int ic_launcher=0x7f020028;
    }
}
