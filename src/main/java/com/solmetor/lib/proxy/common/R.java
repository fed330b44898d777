package com.solmetor.lib.proxy.common;

public final class R {
    private R() {}
    public static final class layout
    {
        public static int item_listitem_hm = 0x7f0c00fe;
        public static int item_listitem_leclerc = 0x7f0c00ff;
        private layout() {}
    }

    public static final class id
    {
        public static int stateMarker =  0x7f09066d;
        private id() {}
    }
}
