package eu.ralvara.app;

public final class R {

    public static final class menu {
        private menu() {}

        public static int activity_main = 2131623936;
        public static int communication_fragment = 2131623937;
        public static int fragment_communication = 2131623938;
        public static int fragment_profile = 2131623939;
        public static int fragment_stop = 2131623940;
        public static int fragment_temperature_log = 2131623941;
        public static int fragment_tour = 2131623942;
        public static int fragment_tour_stop = 2131623943;
        public static int fragment_trailer = 2131623944;
        public static int fragment_vehicle = 2131623945;
        public static int nav_drawer = 2131623947;
        public static int overflow_alarmslist = 2131623948;
        public static int overflow_stoplist = 2131623949;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;
        public static int ic_stack = 2131689474;
        public static int ic_stack_round = 2131689475;
    }

    public static final class raw {
        private raw() {}

        public static int app_eula = 2131820544;
        public static int app_faq = 2131820545;
        public static int app_faq_cfc = 2131820546;
        public static int beep_cancel = 2131820547;
        public static int beep_negative = 2131820548;
        public static int beep_positive = 2131820549;
    }

    public static final class string {
        private string() {}

        public static int google_maps_key = 2131887729;
        public static int hello_blank_fragment = 2131888493;
        public static int id_maps_key = 2131888508;
        public static int proxy_service_class = 2131889162;
        public static int proxy_service_package = 2131889163;
    }

    public static final class style {
        private style() {}

        public static int AlarmButton = 2131951616;
        public static int AlarmButtonIdemBlue = 2131951617;
        public static int AlertDialogStyleDiag = 2131951620;
        public static int AlertDialogStylePhone = 2131951621;
        public static int AlertDialogTheme = 2131951622;
        public static int AlertDialogThemeNoTitleBar = 2131951623;
        public static int AppTheme = 2131951633;
        public static int AppTheme_NoActionBar = 2131951634;
        public static int AppTheme_Picker = 2131951635;
        public static int BlueButton = 2131951916;
        public static int BorderlessButtonIdemBlue = 2131951917;
        public static int BrakeWrapper = 2131951918;
        public static int ButtonBarButtonStyle = 2131951919;
        public static int ButtonDark = 2131951920;
        public static int ChamberParamLabel = 2131951925;
        public static int ChamberParamValue = 2131951926;
        public static int DatePickerStyle = 2131951927;
        public static int EbsList = 2131951928;
        public static int EditTextStyle = 2131951929;
        public static int FuelBar = 2131951930;
        public static int IGurtSwitchLabels = 2131951931;
        public static int IGurtTitle = 2131951932;
        public static int KMD_ButtonDetails = 2131951933;
        public static int KMD_ButtonErrors = 2131951934;
        public static int LoginButton = 2131951935;
        public static int MyPopupMenu = 2131951962;
        public static int SearchView = 2131952025;
        public static int SelectableItemTheme = 2131952026;
        public static int SettingsActionU = 2131952027;
        public static int SettingsActionbar = 2131952028;
        public static int SettingsDialogTheme = 2131952029;
        public static int Spinner = 2131952121;
        public static int StopButtonAccent = 2131952122;
        public static int StopButtonOk = 2131952123;
        public static int StopButtonProblem = 2131952124;
        public static int SwitchStyle = 2131952125;
        public static int TableStyle = 2131952126;
        public static int TailLiftList = 2131952127;
        public static int TempMonitorButtonBar = 2131952128;
        public static int TemperatureDetails = 2131952129;
        public static int TemperatureDetailsChamber = 2131952132;
        public static int TemperatureDetailsChamber_Label = 2131952133;
        public static int TemperatureDetailsText = 2131952134;
        public static int TemperatureDetails_A = 2131952130;
        public static int TemperatureDetails_B = 2131952131;
        public static int TemperatureHeader = 2131952135;
        public static int TemperatureHour = 2131952136;
        public static int TemperatureValue = 2131952137;
        public static int TextAppearance_AppTheme_Headline = 2131952187;
        public static int TextLabel = 2131952297;
        public static int TextLabelActivation = 2131952298;
        public static int TextStyle = 2131952299;
        public static int TextStyleBig = 2131952327;
        public static int TextStyleBold = 2131952328;
        public static int TextStyle_ActionButton = 2131952300;
        public static int TextStyle_DialogHeadline = 2131952301;
        public static int TextStyle_EcoAccordionTable = 2131952302;
        public static int TextStyle_EcoValuesLarge = 2131952303;
        public static int TextStyle_Headline = 2131952304;
        public static int TextStyle_Highlight = 2131952305;
        public static int TextStyle_Highlight_Headline = 2131952306;
        public static int TextStyle_Highlight_Large = 2131952307;
        public static int TextStyle_Highlight_Large2 = 2131952308;
        public static int TextStyle_Highlight_Large3 = 2131952309;
        public static int TextStyle_Highlight_Medium = 2131952310;
        public static int TextStyle_Highlight_Small = 2131952311;
        public static int TextStyle_Highlight_Tiny = 2131952312;
        public static int TextStyle_Highlight_Tiny2 = 2131952313;
        public static int TextStyle_Huge = 2131952314;
        public static int TextStyle_Large = 2131952315;
        public static int TextStyle_Large2 = 2131952316;
        public static int TextStyle_Large3 = 2131952317;
        public static int TextStyle_Medium = 2131952318;
        public static int TextStyle_Small = 2131952319;
        public static int TextStyle_TempValuesLarge = 2131952320;
        public static int TextStyle_TemperatureLarge = 2131952321;
        public static int TextStyle_Tiny = 2131952322;
        public static int TextStyle_Tiny2 = 2131952323;
        public static int TextStyle_TpmsLarge = 2131952324;
        public static int TextStyle_TpmsTiny = 2131952325;
        public static int TextStyle_XLarge = 2131952326;
        public static int TireBrakeValue = 2131952554;
        public static int TireValue = 2131952555;
        public static int TireWrapper = 2131952556;
        public static int TourstopName = 2131952557;
        public static int UpButtonTheme = 2131952558;
        public static int WhiteButton = 2131952561;
        public static int Widget_NavigationView_SmallIcons = 2131952974;
        public static int actionbarstyle = 2131952976;
        public static int devcfg_info_visibility = 2131952977;
        public static int iGurtTextStyle = 2131952978;
        public static int myPopupMenuTextAppearanceLarge = 2131952979;
        public static int myPopupMenuTextAppearanceSmall = 2131952980;
        public static int pdf_content = 2131952981;
        public static int pdf_content_drvtask = 2131952982;
        public static int pdf_content_state = 2131952983;
        public static int pdf_content_temperature = 2131952984;
        public static int pdf_content_tpms = 2131952985;
        public static int pdf_headline = 2131952986;
        public static int pdf_headline_0 = 2131952987;
        public static int pdf_headline_1 = 2131952988;
        public static int pdf_headline_calibration = 2131952989;
        public static int pdf_headline_connect_temperature = 2131952990;
        public static int pdf_headline_diagnostics = 2131952991;
        public static int pdf_headline_drvtask = 2131952992;
        public static int pdf_headline_templog_temperature = 2131952993;
        public static int pdf_logo_width = 2131952994;
        public static int pdf_signature = 2131952995;
        public static int pdf_title = 2131952996;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] TimerView = { 2130968642, 2130969054, 2130969689 };
        public static int TimerView_arcWidth = 0;
        public static int TimerView_elapsedColor = 1;
        public static int TimerView_remainColor = 2;
        public static int[] iGurtProgress = { 2130969720, 2130969808, 2130970068 };
        public static int iGurtProgress_setPoint = 0;
        public static int iGurtProgress_status = 1;
        public static int iGurtProgress_value = 2;
        public static int[] iGurtView = { 2130969876, 2130969877 };
        public static int iGurtView_text1Size = 0;
        public static int iGurtView_text2Size = 1;
    }

    public static final class xml {
        private xml() {}

        public static int provider_paths = 2132082692;
        public static int settings = 2132082693;
    }
}
