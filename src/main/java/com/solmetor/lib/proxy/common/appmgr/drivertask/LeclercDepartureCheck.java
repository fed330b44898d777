package com.solmetor.lib.proxy.common.appmgr.drivertask;

import android.text.Html;

import com.torlerel.rt.core.util.StringUtils;

/**
 * CSV helpers of the departure check macros, shared by the damage report and washing tasks.
 */
public class LeclercDepartureCheck {

    /** a new reference id that ties the parts of a multi-part macro together */
    public static String getReferenceForMultiPartMacros() {
        return StringUtils.createReferenceId();
    }

    /**
     * HTML to plain text without colons and line breaks, at most 30 characters (longer titles end
     * in "...").
     */
    public static String cleanAndShortenTitle(String title) {
        title = Html.fromHtml(title).toString();
        title = title.replace(":", "");
        title = title.replace("\n", " ");
        if (title.length() > 30) {
            title = title.substring(0, 27) + "...";
        }
        return title;
    }

    /** one CSV field: quoted when it holds quotes or ';' */
    public static String escapeCsvString(String value) {
        return StringUtils.escapeCsvString(value);
    }
}
