/*
 * Picks the icon and caption for the driving licence check button from the next due date.
 */
package eu.ralvara.app.helper;

import android.content.Context;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;

import java.util.Date;

public class DrivingLicenceCheckHelper {

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms per day.
     */
    private final static long ONEDAY = 1000 * 60 * 60 * 24; //one millisecond X ms in a second x sec in a minute x min in a hour x hr in a day

    /**
     * Returns a drawable id and writes the caption into buttonCaption. Returns 0 and writes
     * nothing when either the builder or the context is null.
     */
    public static int getDLCButtonIconAndText(Date nextDueDate, Context ctx, StringBuilder buttonCaption) {
        if (buttonCaption != null && ctx != null) {

            // A driver whose app flavor is "fsk", in any letter case, gets a different default
            // caption.
            boolean isentitledTerminal = "fsk".equalsIgnoreCase(Application.getInstance().getDriver() != null ? Application.getInstance().getDriver().getAppFlavor() : null);

            Date currentDate = new Date();

            if (nextDueDate != null) {
                // days until the due date, rounded up to whole days
                int dueInDays = (int) Math.ceil((nextDueDate.getTime() - currentDate.getTime()) / (double) ONEDAY);

                if (dueInDays <= 0) {
                    // The alarm and warning branches clear the builder first, but the default
                    // caption below is appended to whatever the caller put in it.
                    buttonCaption.delete(0, buttonCaption.length());
                    if (dueInDays == 0) {
                        buttonCaption.append(ctx.getResources().getString(com.solmetor.lib_string_res.R.string.dlc_due_today));
                    } else {
                        buttonCaption.append(ctx.getResources().getString(com.solmetor.lib_string_res.R.string.dlc_overdue));
                    }
                    return R.drawable.ic_driving_licence_check_alarm;
                } else if (dueInDays <= 5) {
                    buttonCaption.delete(0, buttonCaption.length());
                    buttonCaption.append(ctx.getResources().getString(com.solmetor.lib_string_res.R.string.dlc_due_soon));
                    return R.drawable.ic_driving_licence_check_warning;
                }
            }

            // Reached with no due date, or with more than five days to go.
            buttonCaption.append(isentitledTerminal ?
                    ctx.getString(com.solmetor.lib_string_res.R.string.title_action_start_fsk) : ctx.getString(com.solmetor.lib_string_res.R.string.title_driving_licence_check));
            return R.drawable.ic_quickaccess_driving_licence_check;
        } else {
            return 0;
        }
    }
}
