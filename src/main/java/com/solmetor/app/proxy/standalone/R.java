package com.solmetor.app.proxy.standalone;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorAccent = 2131099825;
        public static int colorPrimary = 2131099826;
        public static int colorPrimaryDark = 2131099827;
    }

    public static final class dimen {
        private dimen() {}

        public static int activity_horizontal_margin = 2131165266;
        public static int activity_vertical_margin = 2131165267;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_language = 2131231133;
        public static int ic_launcher_background = 2131231135;
        public static int ic_launcher_foreground = 2131231136;
        public static int ic_stat_fleetboard_ic_notification_sl = 2131231214;
        public static int ic_stat_ic_notification_transparent = 2131231215;
    }

    public static final class id {
        private id() {}

        public static int action_settings = 2131296337;
        public static int bnArchiveOrders = 2131296498;
        public static int bnCopyDB = 2131296499;
        public static int bnFakeMessageReceived = 2131296500;
        public static int bnImportMessagesDb = 2131296501;
        public static int bnImportOrdersDb = 2131296502;
        public static int bnResetTour = 2131296503;
        public static int bnTestSignalRequest = 2131296504;
        public static int bnTestSignalSet = 2131296505;
        public static int btnCyclicRestTest = 2131296517;
        public static int btn_yes = 2131296572;
        public static int buttonActivate = 2131296575;
        public static int buttonNext = 2131296576;
        public static int button_qr_code = 2131296581;
        public static int codeHasWrongTypeMessage = 2131296683;
        public static int codeInUseMessage = 2131296684;
        public static int codeNotAcceptedMessage = 2131296685;
        public static int codeNotValidMessage = 2131296686;
        public static int editTextActivationCode1 = 2131296940;
        public static int headline = 2131297096;
        public static int loading = 2131297312;
        public static int noConnectivityMessage = 2131297451;
        public static int permissionMissingMessage = 2131297592;
        public static int requestFailedMessage = 2131297687;
        public static int text = 2131298111;
        public static int txtMsgsSent = 2131298317;
    }

    public static final class layout {
        private layout() {}

        public static int activation_revoked_dialog = 2131492893;
        public static int activity_proxy_fleetdev = 2131492898;
        public static int activity_rest = 2131492899;
        public static int activity_standalone_proxy = 2131492900;
        public static int fragment_activation = 2131492986;
        public static int fragment_activation_success = 2131492987;
    }

    public static final class menu {
        private menu() {}

        public static int menu_main = 2131623946;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
    }
}
