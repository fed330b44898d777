/*
 * Maps EBS diagnostic states and EBPMS light parameters, statuses and trends to localized display
 * strings. Every method is a static switch on an enum. getValueAndSourceTranslation combines a
 * value, its unit and the translated source into one line. The methods differ in how they handle
 * missing input: the two EBS methods return "ERROR" for a null context and "not available" text
 * for a null state, while the EBPMS light methods return an empty string.
 */
package eu.ralvara.app.helper;

import android.content.Context;

import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.gwproconfig.EbpmsLightParam;
import eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics;
import eu.ralvara.common.model.gwprodiagnostics.EbpmsLightStatus;

public class EBSHelper {

    //EBS specific

    public static String getStateTranslation(Context context, EBSDiagnostics.lift_axle_states lift_axle_state) {
        if(context == null) {
            return "ERROR";
        }

        String result = null;

        if(lift_axle_state != null) {
            switch(lift_axle_state) {
                case LIFT_AXLE_LOWERED:
                    result = context.getResources().getString(R.string.service_app_ebpms_liftaxle_lowered);
                    break;
                case LIFT_AXLE_RAISED:
                    result = context.getResources().getString(R.string.service_app_ebpms_liftaxle_raised);
                    break;
                case LIFT_AXLE_ERROR:
                    result = context.getResources().getString(R.string.error);
                    break;
                default:
                    result = context.getResources().getString(R.string.gw_pro_diag_notavailable);
            }
        } else {
            result = context.getResources().getString(R.string.gw_pro_diag_notavailable);
        }

        return result;
    }

    /**
     * Uses the same fallback rules as getStateTranslation: "ERROR" for a null context, and
     * not-available text for a null or unlisted sensor state.
     */
    public static String getBrakeLiningTranslation(Context context, EBSDiagnostics.sw_sensor_states sw_sensor_state) {
        if(context == null) {
            return "ERROR";
        }

        String result = null;

        if(sw_sensor_state != null) {
            switch(sw_sensor_state) {
                case BRAKE_LINING_SUFFICIENT:
                    result = context.getResources().getString(R.string.service_app_ebpms_lining_ok);
                    break;
                case BRAKE_LINING_NOT_SUFFICIENT:
                    result = context.getResources().getString(R.string.service_app_ebpms_lining_nok);
                    break;
                case BRAKE_LINING_ERROR:
                    result = context.getResources().getString(R.string.error);
                    break;
                default:
                    result = context.getResources().getString(R.string.gw_pro_diag_notavailable);
            }
        } else {
            result = context.getResources().getString(R.string.gw_pro_diag_notavailable);
        }

        return result;
    }

    //EBPMS LIGHT SPECIFIC

    public static String getValueAndSourceTranslation(Context context, EbpmsLightParam param, String unit) {
        String result = "";

        if(param != null && context != null) {
            String source = getSourceTranslation(context, param.getSource());
            result = "";

            if(param.getValue() != null) {
                result = param.getValue().toString() +  (unit != null ? (" " + unit) : "");
            }

            if(!StringUtils.isEmpty(source)) {
                result += " (" + source + ")";
            }
        }

        return result;
    }

    /**
     * A null or unlisted source gives an empty string, which getValueAndSourceTranslation uses to
     * leave off the parentheses. A non-null source needs a non-null context.
     */
    public static String getSourceTranslation(Context context, EbpmsLightParam.ebpmsParamSource ebpmsParamSource) {
        String result = "";

        if(ebpmsParamSource != null) {
            switch(ebpmsParamSource) {
                case CONFIGURED:
                    result = context.getResources().getString(R.string.gw_pro_ebpms_light_configured);
                    break;
                case EBS:
                    result = context.getResources().getString(R.string.ebs);
                    break;
                case DETECTED:
                    result = context.getResources().getString(R.string.gw_pro_ebpms_light_detected);
                    break;
                case DEFAULT:
                    result = context.getResources().getString(R.string.gw_pro_ebpms_default_source);
                    break;
            }
        }

        return result;
    }

    /**
     * A null performance gives an empty string, while an unlisted value gives the unknown text.
     */
    public static String getPerformanceTranslation(Context context, EbpmsLightStatus.ebpmsPerformance ebpmsPerformance) {
        String result = "";

        if(ebpmsPerformance != null) {
            switch(ebpmsPerformance) {
                case NOT_RATED:
                    result = context.getResources().getString(R.string.gw_pro_ebpms_light_not_rated);
                    break;
                case OK:
                    result = context.getResources().getString(R.string.gw_pro_ebpms_light_ok);
                    break;
                case BAD:
                    result = context.getResources().getString(R.string.gw_pro_ebpms_light_bad);
                    break;
                case AGGRESSIVE:
                   result = context.getResources().getString(R.string.gw_pro_ebpms_light_aggressive);
                    break;
                default:
                    result = context.getResources().getString(R.string.unknown);
            }
        }

        return result;
    }

    /**
     * Uses the same rules as getPerformanceTranslation: empty for null, and the unknown text for
     * unlisted trends. NOT_RATED reuses the performance not-rated string.
     */
    public static String getTrendTranslation(Context context, EbpmsLightStatus.ebpmsPerformanceTrend ebpmsPerformanceTrend) {
        String result = "";

        if(ebpmsPerformanceTrend != null) {
            switch(ebpmsPerformanceTrend) {
                case FALLING:
                    result = context.getResources().getString(R.string.gw_pro_ebpms_light_falling);
                    break;
                case CRASHING:
                    result = context.getResources().getString(R.string.gw_pro_ebpms_light_crashing);
                    break;
                case CONSISTENT:
                    result = context.getResources().getString(R.string.gw_pro_ebpms_light_consistent);
                    break;
                case RISING:
                    result = context.getResources().getString(R.string.gw_pro_ebpms_light_rising);
                    break;
                case STRONGLY_RISING:
                    result = context.getResources().getString(R.string.gw_pro_ebpms_light_strongly_rising);
                    break;
                case NOT_RATED:
                    result = context.getResources().getString(R.string.gw_pro_ebpms_light_not_rated);
                    break;
                default:
                    result = context.getResources().getString(R.string.unknown);
            }
        }

        return result;
    }
}
