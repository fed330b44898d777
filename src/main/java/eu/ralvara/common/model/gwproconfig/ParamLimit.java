package eu.ralvara.common.model.gwproconfig;

import eu.ralvara.common.helper.ObuParamNameHelper;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUParam;
import eu.ralvara.common.model.connect.ParamSpec;

import java.util.ArrayList;

/**
 * This class represents "limits" definition for one Tag param. One param may have more definitions (limits) that affect the same param.
 */
public class ParamLimit {

    private final String paramName;
    private final String paramsCodes;
    private final OBUParam.fv_type paramType;
    private final String rules;


    public ParamLimit(String paramName, String paramsCodes, OBUParam.fv_type paramType, String rules) {
        this.paramName = paramName;
        this.paramsCodes = paramsCodes;
        this.paramType = paramType;
        this.rules = rules;
    }

    public ParamLimit getCopy() {
        return new ParamLimit(paramName, paramsCodes, paramType, rules);
    }

    public String getParamName() {
        return paramName;
    }

    public String getParamsCodes() {
        return paramsCodes;

    }

    public OBUParam.fv_type getParamType() {
        return paramType;
    }

    public String getRules() {
        return rules;
    }

    /**
     * Build ParamLimit for each param (one for single param limit, more if limit applies to multiple params) from
     * string in RxSwinLimits format.
     * string format: "LimitCodes1:Rule11,Rule12;LimitCodes2:Rule21,Rule22,Rule23" (rules delimited by comma, limits by ;, empty rules are allowed)
     * @param rxswinLimits limits string
     * @param obuType type of the OBU used to resolve the limit codes
     * @return List of all ParamLimits (each item describes one parameter), or null if the string is empty
     */
    public static ArrayList<ParamLimit> buildParamLimitsListFromRxswinLimits(String rxswinLimits, OBU.OBUType obuType) {

        ArrayList<ParamLimit> limitsList = null;

        if (rxswinLimits != null && rxswinLimits.length() > 0) {
            // split drops trailing empty strings, so an input of only ';' gives no entries and the
            // method returns null rather than an empty list.
            String[] allRules = rxswinLimits.split(";");
            if (allRules.length > 0) {
                limitsList = new ArrayList<>();
                for (String s : allRules) {
                    int delimPos = s.indexOf(":");
                    // Entries without ':' or with an empty code part before it are skipped.
                    if (delimPos > 0) {
                        String limNames = s.substring(0,delimPos);
                        // "AB:" gives null rules, so codes without rules add no limits.
                        String limRules = (delimPos + 1 < s.length()) ? s.substring(delimPos + 1) : null;
                        ArrayList<ParamSpec> paramSpecs = ObuParamNameHelper.getParamSpecsFromLimitCodes(limNames, obuType);

                        // Codes the helper cannot resolve for this OBU type are dropped silently.
                        if (paramSpecs != null && paramSpecs.size() > 0 && limRules != null && limRules.length() > 0) {

                            for (ParamSpec ps : paramSpecs) {
                                ArrayList<ParamLimit> paramLimits = buildParamLimitsFromParamSpecAndRules(ps, limNames, limRules);
                                if (paramLimits !=  null && paramLimits.size() > 0) {
                                    limitsList.addAll(paramLimits);
                                }
                            }

                        }

                    }

                }

            }
        }

        return limitsList;
    }

    /**
     * Build ArrayList of ParamLimits for one ParamSpec and one rule string (LimRules).
     * If this ParamSpec spans multiple params (multiple names), the rules are split by "," and
     * one rule is applied for each param.
     * @param paramSpec spec of the param(s)
     * @param limNames limit codes
     * @param limRules rules string
     * @return list of ParamLimits, or null if spec and rules don't match
     */
    public static ArrayList<ParamLimit> buildParamLimitsFromParamSpecAndRules(ParamSpec paramSpec, String limNames, String limRules) {

        ArrayList<ParamLimit> paramLimits = null;

        if (paramSpec != null && limRules != null) {

            // The limit -1 keeps trailing empty rules, so "1,," gives three entries and can still
            // match three names.
            String[] paramsRules = limRules.split(",", -1);
            if (paramSpec.names != null && (paramSpec.names.length == 1 || (paramSpec.names.length > 1 && paramSpec.names.length == paramsRules.length))) {
                paramLimits = new ArrayList<>();

                if (paramSpec.names.length == 1) {
                    // A single-name spec keeps the whole rule string, commas included.
                    paramLimits.add(new ParamLimit(paramSpec.names[0], limNames, paramSpec.fvType, limRules));
                } else {
                    // params of multi-name specs are always of type LONG
                    OBUParam.fv_type fvt = OBUParam.fv_type.LONG;

                    // The index n is kept when an empty name is skipped, so rule n stays with name
                    // n. With names ["a","","c"] and rules "1,2,3", a gets "1" and c gets "3".
                    for (int n = 0; n < paramSpec.names.length; n++) {
                        if (paramSpec.names[n]  != null && paramSpec.names[n].length() > 0) {
                            paramLimits.add(new ParamLimit(paramSpec.names[n], limNames, fvt, paramsRules[n]));
                        }
                    }

                }
            }

        }
        return paramLimits;
    }

}
