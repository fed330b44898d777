/*
 * Holds int codes that tell navi intent receivers which kind of intent arrived; every constant has
 * its own value, so a receiver can switch on them.
 */
package com.zendazo.navi.common;

/**
 * Intent type codes used in navi intents.
 */
public class IntentType {


    public static final int WIDGET = 1;
    public static final int DRIVER = 2;
    public static final int COMMUNICATION_STATE = 3;

    //navi license
    public static final int NAVI_LICENSE = 4;
    public static final int NAVI_LICENSE_ERROR = 5;

    public static final int KILL = 6;


    public static final int WIDGET_DATA = 8;


    public static final int DATA_UPDATE = 11;

    public static final int WIDGET_NEXT =12;
    /**
     * Declaration order has no effect; 15 here sits beside 13 and 14, and only the values count.
     */
    public static final int WIDGET_AUTO_NEXT = 15;
    public static final int CANCEL_ROUTE = 13;


    //START NAVI
    public static final int START_NAVI_TOMTOM = 14;


}
