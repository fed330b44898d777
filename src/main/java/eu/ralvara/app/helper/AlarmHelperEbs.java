/*
 * Turns a TccEbsAlarmData record into on-screen text and view state by branching on its signal
 * name. generateAlarmText builds the alarm headline. For the three measured-value signals it adds
 * a limit phrase from generateViolationTypeText. setValue fills a label and value pair of
 * TextViews and colours the value, while setThresholdValue shows or hides a threshold row. The
 * public methods share no state and can be called in any order; text comes from the string
 * library's R and colours from the app's own R.
 */
package eu.ralvara.app.helper;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.TccEbsAlarmData;

/**
 * Holds only static methods and no fields, so it is never instantiated for use.
 */
public class AlarmHelperEbs {

    /**
     * Returns the alarm headline for the signal in data, one string resource per matched signal.
     * The four DTC signals collapse into two texts, which separate active codes from event codes
     * but not error from critical. If data is null or its signal matches no branch, control falls
     * through to the generic EBS alarm text at the end.
     */
    public static String generateAlarmText(Context ctx, TccEbsAlarmData data) {
        if (ctx != null && data != null) {
            TccEbsAlarmData.ebsSignalNames currentSignal = data.getSignalName();
            if (currentSignal == TccEbsAlarmData.ebsSignalNames.WEIGHT_ABOVE_LIMIT) {
                return ctx.getResources().getString(R.string.alarm_ttcebs_weightabovelimit);
            } else if (currentSignal == TccEbsAlarmData.ebsSignalNames.EBS_RED_LAMP) {
                return ctx.getResources().getString(R.string.alarm_ttcebs_red);
            } else if (currentSignal == TccEbsAlarmData.ebsSignalNames.EBS_ABS_ACTIVE) {
                return ctx.getResources().getString(R.string.alarm_ttcebs_abs);
            } else if (currentSignal == TccEbsAlarmData.ebsSignalNames.EBS_DYNDRVCTRL) {
                return ctx.getResources().getString(R.string.alarm_ttcebs_dyndrvctrl);
            } else if (currentSignal == TccEbsAlarmData.ebsSignalNames.EBS_AMBER_LAMP) {
                return ctx.getResources().getString(R.string.alarm_ttcebs_amber);
            } else if (currentSignal == TccEbsAlarmData.ebsSignalNames.EBS_BRAKE_CONDITION) {
                return ctx.getResources().getString(R.string.alarm_ttcebs_brakecond);
            } else if (currentSignal == TccEbsAlarmData.ebsSignalNames.BRAKE_LIGHT_POWER) {
                return ctx.getResources().getString(R.string.alarm_ttcebs_brakelightpower);
            } else if (currentSignal == TccEbsAlarmData.ebsSignalNames.BEM_EMERGENCY_BRAKE_VALUE) {
                // Measured-value headlines get the violation phrase appended. For example, a
                // GREATER_THAN alarm reads as the emergency-brake text, a space, then the
                // above-limit text. An unknown or null violation type adds nothing.
                return ctx.getResources().getString(R.string.alarm_ttcebs_emergencybrake) + generateViolationTypeText(ctx, data.getViolationType());
            } else if (currentSignal == TccEbsAlarmData.ebsSignalNames.EBS_BRAKEPADWEAR_MINVALUE) {
                return ctx.getResources().getString(R.string.alarm_ttcebs_brakewear) + generateViolationTypeText(ctx, data.getViolationType());
            } else if (currentSignal == TccEbsAlarmData.ebsSignalNames.EBS_AGGREGATE_WEIGHT_VALUE) {
                return ctx.getResources().getString(R.string.alarm_ttcebs_aggweight) + generateViolationTypeText(ctx, data.getViolationType());
            } else if (currentSignal == TccEbsAlarmData.ebsSignalNames.DTC_ACTIVE_ERROR) {
                return ctx.getResources().getString(R.string.alarm_ttcebs_activedtc);
            } else if (currentSignal == TccEbsAlarmData.ebsSignalNames.DTC_ACTIVE_CRITICAL) {
                return ctx.getResources().getString(R.string.alarm_ttcebs_activedtc);
            } else if (currentSignal == TccEbsAlarmData.ebsSignalNames.DTC_EVENT_ERROR) {
                return ctx.getResources().getString(R.string.alarm_ttcebs_eventdtc);
            } else if (currentSignal == TccEbsAlarmData.ebsSignalNames.DTC_EVENT_CRITICAL) {
                return ctx.getResources().getString(R.string.alarm_ttcebs_eventdtc);
            }
        }
        // Reached when data is null or the signal has no branch above, so an unrecognised signal
        // still yields the generic EBS alarm text.
        return ctx.getResources().getString(R.string.alarm_tccebs);
    }

    /**
     * Maps a violation type to a phrase with a leading space, so it can be concatenated straight
     * onto a headline. Matching uses equals against exact, case-sensitive literals. A null type,
     * any other value such as NOT_IN, or a null Context all yield the empty string.
     */
    private static String generateViolationTypeText(Context ctx, String violationType) {
        if (ctx != null) {
            //add space if needed
            if (violationType != null) {
                if ("GREATER_THAN".equals(violationType)) {
                    return " " + ctx.getResources().getString(R.string.alarm_ttcebs_abovelimit);
                }
                if ("LESS_THAN".equals(violationType)) {
                    return " " + ctx.getResources().getString(R.string.alarm_ttcebs_belowlimit);
                }
                if ("EQUALS".equals(violationType)) {
                    return " " + ctx.getResources().getString(R.string.alarm_ttcebs_atlimit);
                }
            }
        }
        return "";
    }

    /**
     * Writes the signal's name plus a colon into the label and a rendered state into the value
     * view, then sets the value colour. Nothing changes when any argument is null or the signal
     * has no branch, so the views keep whatever they showed before.
     */
    public static void setValue(Context ctx, TextView txtLabel, TextView txtSignalValue, TccEbsAlarmData data) {
        if (ctx != null && txtLabel != null && txtSignalValue != null && data != null) {
            TccEbsAlarmData.ebsSignalNames currentSignal = data.getSignalName();
            if (currentSignal == TccEbsAlarmData.ebsSignalNames.WEIGHT_ABOVE_LIMIT) {
                txtLabel.setText(ctx.getResources().getString(R.string.alarm_ttcebs_weight) + ":");
                // Two-state signals treat only the exact string "on" as active. Any other value,
                // including null, shows the inactive text in the default colour. The weight signal
                // uses the OK text for its inactive state instead of off.
                txtSignalValue.setText(("on".equals(data.getSignalValue()) ? ctx.getResources().getString(R.string.alarm_ttcebs_weightabovelimit) : ctx.getResources().getString(R.string.alarm_ttcebs_ok)));
                txtSignalValue.setTextColor(ctx.getResources().getColor(("on".equals(data.getSignalValue()) ? eu.ralvara.app.R.color.ebs_warning : eu.ralvara.app.R.color.text_default)));
            } else if (currentSignal == TccEbsAlarmData.ebsSignalNames.EBS_RED_LAMP) {
                txtLabel.setText(ctx.getResources().getString(R.string.alarm_ttcebs_red) + ":");
                txtSignalValue.setText(("on".equals(data.getSignalValue()) ? ctx.getResources().getString(R.string.alarm_ttcebs_on) : ctx.getResources().getString(R.string.alarm_ttcebs_off)));
                // Lamp signals colour the active state with their own lamp colour, red here and
                // amber below, not the general warning colour.
                txtSignalValue.setTextColor(ctx.getResources().getColor(("on".equals(data.getSignalValue()) ? eu.ralvara.app.R.color.ebs_light_red : eu.ralvara.app.R.color.text_default)));
            } else if (currentSignal == TccEbsAlarmData.ebsSignalNames.EBS_ABS_ACTIVE) {
                txtLabel.setText(ctx.getResources().getString(R.string.alarm_ttcebs_abs) + ":");
                txtSignalValue.setText(("on".equals(data.getSignalValue()) ? ctx.getResources().getString(R.string.alarm_ttcebs_on) : ctx.getResources().getString(R.string.alarm_ttcebs_off)));
                txtSignalValue.setTextColor(ctx.getResources().getColor(("on".equals(data.getSignalValue()) ? eu.ralvara.app.R.color.ebs_warning : eu.ralvara.app.R.color.text_default)));
            } else if (currentSignal == TccEbsAlarmData.ebsSignalNames.EBS_DYNDRVCTRL) {
                txtLabel.setText(ctx.getResources().getString(R.string.alarm_ttcebs_dyndrvctrl) + ":");
                txtSignalValue.setText(("on".equals(data.getSignalValue()) ? ctx.getResources().getString(R.string.alarm_ttcebs_on) : ctx.getResources().getString(R.string.alarm_ttcebs_off)));
                txtSignalValue.setTextColor(ctx.getResources().getColor(("on".equals(data.getSignalValue()) ? eu.ralvara.app.R.color.ebs_warning : eu.ralvara.app.R.color.text_default)));
            } else if (currentSignal == TccEbsAlarmData.ebsSignalNames.EBS_AMBER_LAMP) {
                txtLabel.setText(ctx.getResources().getString(R.string.alarm_ttcebs_amber) + ":");
                txtSignalValue.setText(("on".equals(data.getSignalValue()) ? ctx.getResources().getString(R.string.alarm_ttcebs_on) : ctx.getResources().getString(R.string.alarm_ttcebs_off)));
                txtSignalValue.setTextColor(ctx.getResources().getColor(("on".equals(data.getSignalValue()) ? eu.ralvara.app.R.color.ebs_light_amber : eu.ralvara.app.R.color.text_default)));
            } else if (currentSignal == TccEbsAlarmData.ebsSignalNames.EBS_BRAKE_CONDITION) {
                txtLabel.setText(ctx.getResources().getString(R.string.alarm_ttcebs_brakecond) + ":");
                txtSignalValue.setText(("on".equals(data.getSignalValue()) ? ctx.getResources().getString(R.string.alarm_ttcebs_on) : ctx.getResources().getString(R.string.alarm_ttcebs_off)));
                txtSignalValue.setTextColor(ctx.getResources().getColor(("on".equals(data.getSignalValue()) ? eu.ralvara.app.R.color.ebs_warning : eu.ralvara.app.R.color.text_default)));
            } else if (currentSignal == TccEbsAlarmData.ebsSignalNames.BRAKE_LIGHT_POWER) {
                txtLabel.setText(ctx.getResources().getString(R.string.alarm_ttcebs_brakelightpower) + ":");
                txtSignalValue.setText(("on".equals(data.getSignalValue()) ? ctx.getResources().getString(R.string.alarm_ttcebs_on) : ctx.getResources().getString(R.string.alarm_ttcebs_off)));
                // Brake light power keeps the default colour whether on or off.
                txtSignalValue.setTextColor(ctx.getResources().getColor(eu.ralvara.app.R.color.text_default));
            } else if (currentSignal == TccEbsAlarmData.ebsSignalNames.BEM_EMERGENCY_BRAKE_VALUE) {
                txtLabel.setText(ctx.getResources().getString(R.string.alarm_ttcebs_emergencybrake) + ":");
                // Measured-value signals show the raw value string and always use the warning
                // colour; no unit is appended for the emergency brake value.
                txtSignalValue.setText(data.getSignalValue());
                txtSignalValue.setTextColor(ctx.getResources().getColor(eu.ralvara.app.R.color.ebs_warning));
            } else if (currentSignal == TccEbsAlarmData.ebsSignalNames.EBS_BRAKEPADWEAR_MINVALUE) {
                txtLabel.setText(ctx.getResources().getString(R.string.alarm_ttcebs_brakewear) + ":");
                // Pad wear gets " %" and aggregate weight " kg"; a null value would render as the
                // text null followed by the unit.
                txtSignalValue.setText(data.getSignalValue() + " %");
                txtSignalValue.setTextColor(ctx.getResources().getColor(eu.ralvara.app.R.color.ebs_warning));
            } else if (currentSignal == TccEbsAlarmData.ebsSignalNames.EBS_AGGREGATE_WEIGHT_VALUE) {
                txtLabel.setText(ctx.getResources().getString(R.string.alarm_ttcebs_aggweight) + ":");
                txtSignalValue.setText(data.getSignalValue() + " kg");
                txtSignalValue.setTextColor(ctx.getResources().getColor(eu.ralvara.app.R.color.ebs_warning));
            } else if (currentSignal == TccEbsAlarmData.ebsSignalNames.DTC_ACTIVE_ERROR) {
                // DTC signals carry no value to show, so the value is always the on text. The
                // label separates error from critical but, unlike generateAlarmText, not active
                // from event.
                txtLabel.setText(ctx.getResources().getString(R.string.alarm_ttcebs_dtcerror) + ":");
                txtSignalValue.setText(ctx.getResources().getString(R.string.alarm_ttcebs_on));
                txtSignalValue.setTextColor(ctx.getResources().getColor(eu.ralvara.app.R.color.ebs_warning));
            } else if (currentSignal == TccEbsAlarmData.ebsSignalNames.DTC_ACTIVE_CRITICAL) {
                txtLabel.setText(ctx.getResources().getString(R.string.alarm_ttcebs_dtccritical) + ":");
                txtSignalValue.setText(ctx.getResources().getString(R.string.alarm_ttcebs_on));
                txtSignalValue.setTextColor(ctx.getResources().getColor(eu.ralvara.app.R.color.ebs_warning));
            } else if (currentSignal == TccEbsAlarmData.ebsSignalNames.DTC_EVENT_ERROR) {
                txtLabel.setText(ctx.getResources().getString(R.string.alarm_ttcebs_dtcerror) + ":");
                txtSignalValue.setText(ctx.getResources().getString(R.string.alarm_ttcebs_on));
                txtSignalValue.setTextColor(ctx.getResources().getColor(eu.ralvara.app.R.color.ebs_warning));
            } else if (currentSignal == TccEbsAlarmData.ebsSignalNames.DTC_EVENT_CRITICAL) {
                txtLabel.setText(ctx.getResources().getString(R.string.alarm_ttcebs_dtccritical) + ":");
                txtSignalValue.setText(ctx.getResources().getString(R.string.alarm_ttcebs_on));
                txtSignalValue.setTextColor(ctx.getResources().getColor(eu.ralvara.app.R.color.ebs_warning));
            }
        }
    }

    /**
     * Shows the threshold container only for the three measured-value signals and writes the
     * threshold with the same unit suffix setValue uses for that signal. Every other signal sets
     * GONE, so the row takes no layout space. Null arguments leave visibility untouched.
     */
    public static void setThresholdValue(View containerView, TextView txtThreshold, TccEbsAlarmData data) {
        if (containerView != null && txtThreshold != null && data != null) {
            TccEbsAlarmData.ebsSignalNames currentSignal = data.getSignalName();
            if (currentSignal == TccEbsAlarmData.ebsSignalNames.BEM_EMERGENCY_BRAKE_VALUE) {
                containerView.setVisibility(View.VISIBLE);
                // No unit suffix, matching how setValue renders the emergency brake value.
                txtThreshold.setText(data.getValueThreshold());
            } else if (currentSignal == TccEbsAlarmData.ebsSignalNames.EBS_BRAKEPADWEAR_MINVALUE) {
                containerView.setVisibility(View.VISIBLE);
                txtThreshold.setText(data.getValueThreshold() + " %");
            } else if (currentSignal == TccEbsAlarmData.ebsSignalNames.EBS_AGGREGATE_WEIGHT_VALUE) {
                containerView.setVisibility(View.VISIBLE);
                txtThreshold.setText(data.getValueThreshold() + " kg");
            } else {
                containerView.setVisibility(View.GONE);
            }
        }
    }
}
