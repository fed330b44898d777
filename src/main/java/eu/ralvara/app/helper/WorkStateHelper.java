/*
 * Turns one work state number into a localized title and a resolved colour for display. Both
 * switches must list the same states so that title and colour agree. WorkStateHelperFactory
 * creates instances; the constructor is package-private, so only code in this package can.
 */
package eu.ralvara.app.helper;

import android.content.Context;

import androidx.core.content.ContextCompat;

import eu.ralvara.app.R;

/**
 * Title and colour of one tachograph work state: 0 rest, 1 available, 2 work, 3 and 4 driving
 * (4 is the state whose block driving time counts, see Common.calcWorkStateTimeInternal); any
 * other value, or none, is unknown.
 */
public class WorkStateHelper {

    private final Context mContext;
    /**
     * Null when the driver or its driving time data is missing. Null and out-of-range values both
     * fall to the unknown branch in both methods.
     */
    private final Integer mState;

    WorkStateHelper(Context context, Integer state) {
        mContext = context;
        mState = state;
    }

    public String getTitle() {
        int res;
        if (mState == null) {
            res = com.solmetor.lib_string_res.R.string.workstate_unknown;
        } else {
            switch (mState) {
                case 0:
                    res = com.solmetor.lib_string_res.R.string.workstate_rest;
                    break;
                case 1:
                    res = com.solmetor.lib_string_res.R.string.workstate_available;
                    break;
                case 2:
                    res = com.solmetor.lib_string_res.R.string.workstate_work;
                    break;
                case 3:
                // 3 and 4 share the driving title here and the alarm colour below.
                case 4:
                    res = com.solmetor.lib_string_res.R.string.workstate_drive;
                    break;
                default:
                    res = com.solmetor.lib_string_res.R.string.workstate_unknown;
            }
        }
        return mContext.getString(res);
    }

    /**
     * A colour value (not a resource id).
     */
    public int getWorkstateColor() {
        int res;
        if (mState == null) {
            res = R.color.text_disabled;
        } else {
            switch (mState) {
                case 0:
                    res = R.color.content_ok;
                    break;
                case 1:
                    res = R.color.content_blue;
                    break;
                case 2:
                    res = R.color.content_warning;
                    break;
                case 3:
                case 4:
                    res = R.color.content_alarm;
                    break;
                default:
                    res = R.color.text_disabled;
            }
        }
        // The colour id is resolved here against the context, so callers get an ARGB int ready for
        // setTextColor or similar.
        return ContextCompat.getColor(mContext, res);
    }
}
