package com.torlerel.lib.fleet;

/** minimalistic R class for fleet32-lib module */
public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int navi_blue_r=0x7f080279;
        public static int navi_blue_r_act=0x7f08027a;
        public static int phone_green_r=0x7f080291;
        public static int phone_green_r_act=0x7f080292;

        public static int acknowledge_purple_r=0x7f080078;
        public static int delete_red_r=0x7f0800f8;
        public static int cancel_red_r=0x7f0800dc;
        public static int orders_redok_purple=0x7f08028f;
        public static int orders_inwork_purple=0x7f08028d;
        public static int orders_new_purple=0x7f08028e;
        public static int orders_done_purple=0x7f08028c;

        public static int btn_navi_selector =0x7f0800ca;
        public static int btn_phone_selector =0x7f0800cb;
        public static int ic_statusbar_warning=0x7f0801f5;
        public static int ic_launcher =0x7f08019e;
        public static int list_item_bg =0x7f080233;
        public static int list_item_bg_selected =0x7f080234;
        public static int list_item_bg_selector =0x7f080235;
    }
    public static final class dimen {
        private dimen() {}
        public static int padding_small =0x7f070438;

        public static int padding_medium =0x7f070437;

        public static int padding_large =0x7f070436;

    }
    public static final class string {
        private string() {}

        public static int bind_detail_transport_01_idext        =0x7f120128;
        public static int bind_detail_transport_01_name1        =0x7f120129;
        public static int bind_detail_transport_01_name2        =0x7f12012a;
        public static int bind_detail_transport_01_name3        =0x7f12012b;
        public static int bind_detail_transport_01_name4        =0x7f12012c;
        public static int bind_detail_transport_01_street1      =0x7f120130;
        public static int bind_detail_transport_01_street3      =0x7f120131;
        public static int bind_detail_transport_01_timewindow1  =0x7f120132;
        public static int bind_detail_transport_01_timewindow3  =0x7f120133;
        public static int bind_detail_transport_01_city1        =0x7f120125;
        public static int bind_detail_transport_01_city3        =0x7f120126;
        public static int bind_detail_transport_01_phone2       =0x7f12012d;
        public static int bind_detail_transport_01_phone4       =0x7f12012e;
        public static int bind_detail_transport_01_status       =0x7f12012f;
        public static int bind_detail_transport_01_content5     =0x7f120127;
    }
    public static final class style {
        private style() {}

        public static int ButtonDefault               =0x7f130131;

        public static int TextHeading                 =0x7f1302a8;
        public static int TextAccent                  =0x7f13020a;
        public static int TextDefault                 =0x7f1302a7;
    }
    public static final class layout {
        private layout() {}
        public static int main=0x7f0c0136;
    }
}
