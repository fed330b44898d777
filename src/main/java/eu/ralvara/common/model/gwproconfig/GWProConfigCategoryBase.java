/*
 * Base for configuration categories with a three-state activation flag: null for undecided, TRUE
 * for enabled, FALSE for disabled. init copies the flag from a configuration read from firmware.
 * The comparison methods set the receiver against a new configuration, where in isCategoryEnabled,
 * isConfigComplete and requiresSignalUpdates a null flag lets the receiver's flag apply.
 * Subclasses join in through the SubItems hooks, requiresSignalUpdates, initConfigFromConfig and
 * applyParamChange. In the base versions these report no change, completeness, no signal need and
 * no applied parameter. Text and temperature limits come from the capabilities looked up by the
 * stored OBU's type.
 */
package eu.ralvara.common.model.gwproconfig;

import eu.ralvara.common.helper.IOBUCapabilities;
import eu.ralvara.common.helper.OBUHelper;
import eu.ralvara.common.model.OBU;

public class GWProConfigCategoryBase {

    /**
     * Set by init; while null, capability lookups are made with a null type.
     */
    protected OBU mObu = null;
    // every config category can be enabled or disabled
    public Boolean isActivated = null; // if NULL is at start - category will initialized with details from fw


    // init a DISABLED-dummy-base-element
    public GWProConfigCategoryBase()
    {
    }

    // init from fw-read-out
    public void init(GWProConfigCategoryBase fwCfg, OBU obu)
    {
        // Reset first so a null fwCfg leaves the category undecided instead of keeping an older
        // flag. The OBU is stored either way.
        isActivated = null;

        mObu = obu;

        if (fwCfg != null)
        {
            isActivated = fwCfg.isActivated;
        }
    }

    public void clearValues()
    {
        isActivated = null;
    }


    public boolean isCategoryEnabled(GWProConfigCategoryBase newCfg)
    {
        // Examples: new TRUE gives true; new null with this TRUE gives true; new FALSE gives false
        // whatever this holds; a null newCfg gives false.
        if ((newCfg != null) && ((newCfg.isActivated == Boolean.TRUE) || ((newCfg.isActivated == null) && (this.isActivated == Boolean.TRUE))))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    // no difference means false
    public boolean hasCategoryActiveValueChanged(GWProConfigCategoryBase newCfg)
    {
        // Going from a set flag back to null is not a change: this TRUE with new null gives false,
        // while this null with new FALSE gives true.
        if (
                (newCfg != null)
                        &&
                        (
                                ((this.isActivated != null) && (newCfg.isActivated != null) && (this.isActivated.booleanValue() != newCfg.isActivated.booleanValue()))
                                        ||
                                        ((this.isActivated == null) && (newCfg.isActivated != null))
                        )
                )
            return true;
        else
            return false;
    }

    // - a changed or newly set activation state is interpreted as a change
    // - for an enabled category, the sub items are checked
    // - if a newCfg == null is passed in, no change is reported
    public boolean isChangeDetected(GWProConfigCategoryBase newCfg)
    {
        // Unlike hasCategoryActiveValueChanged, a receiver whose flag is TRUE also asks
        // isChangeDetectedSubItems, even when newCfg's flag is null. Example: this TRUE and new
        // FALSE already give true through the XOR term, so the sub-items are not asked.
        if (
                (newCfg != null)
                        &&
                        (
                                ((newCfg.isActivated != null) && (this.isActivated == null))
                                        ||
                                        ((newCfg.isActivated != null) && (this.isActivated != null) && (newCfg.isActivated ^ this.isActivated))
                                        ||
                                        ((this.isActivated == Boolean.TRUE) && (isChangeDetectedSubItems(newCfg))))
                )
        {
            return true;
        }
        return false;
    }


    // always true for disabled categories, subItmes-method for enabled categories
    // (don't override this one in child-class)
    public boolean isConfigComplete(GWProConfigCategoryBase newCfg)
    {
        // Cases: new FALSE gives true; new TRUE, or new null with this TRUE, lets
        // isConfigCompleteSubItmes decide; anything else gives true. A null newCfg also reaches
        // isConfigCompleteSubItmes when this is TRUE, so overrides must accept null.
        return ((newCfg != null) ? newCfg.isActivated : null) == Boolean.FALSE ||
                (((newCfg != null ? newCfg.isActivated : null) != null || this.isActivated == Boolean.TRUE) ? isConfigCompleteSubItmes(newCfg) : true);
    }
    public boolean isConfigCompleteSubItmes(GWProConfigCategoryBase newCfg)
    {
        return true;
    }
    public boolean isChangeDetectedSubItems(GWProConfigCategoryBase newCfg)
    {
        return false;
    }

    // overridden by categories whose config requires signal updates
    public boolean requiresSignalUpdates() {
        return false;
    }

    public boolean requiresSignalUpdates(GWProConfigCategoryBase config) {
        // config must not be null, because its flag is read directly. The hook is asked when
        // config is TRUE, or when this is TRUE and config does not turn it off, i.e. its flag is
        // null.
        if ((config.isActivated == Boolean.TRUE) || ((this.isActivated == Boolean.TRUE) && (config.isActivated != Boolean.FALSE)))
            return requiresSignalUpdates();

        return false;
    }

    public boolean canWriteConfig(GWProConfigCategoryBase config) {
        return true;
    }

    // overridden by categories that take over values from the config read from fw
    public void initConfigFromConfig(GWProConfigCategoryBase fwCfg)
    {
    }

    public boolean applyParamChange(String param, String strValue)
    {
        return false;
    }

    public OBU.OBUType getObuType() {
        return mObu != null ? mObu.getType() : null;
    }
    protected int getMaxLenShortText() {
        // Each limit getter falls back to 0 when no capabilities object is returned for the type.
        IOBUCapabilities caps = OBUHelper.getCapabilities(mObu != null ? mObu.getType() : null);
        return caps != null ? caps.getInstallConfigMaxShortText() : 0;
    }
    protected int getMaxLenLongText()
    {
        IOBUCapabilities caps = OBUHelper.getCapabilities(mObu != null ? mObu.getType() : null);
        return caps != null ? caps.getInstallConfigMaxLongText() : 0;
    }
    protected int getMaxLenCommentText() {
        IOBUCapabilities caps = OBUHelper.getCapabilities(mObu != null ? mObu.getType() : null);
        return caps != null ? caps.getCommentMaxLength() : 0;
    }
    public int getMaxLenEmailText() {
        IOBUCapabilities caps = OBUHelper.getCapabilities(mObu != null ? mObu.getType() : null);
        return caps != null ? caps.getEmailMaxLength() : 0;
    }
    protected int getMaxNumTemps() {
        IOBUCapabilities caps = OBUHelper.getCapabilities(mObu != null ? mObu.getType() : null);
        return caps != null ? caps.getTempRecConfigMaxNumTemps() : 0;
    }

    protected static String cutString(String link, int max)
    {
        // Null passes through; longer strings are cut to their first max characters, e.g. "abcdef"
        // with max 4 gives "abcd". A negative max makes substring throw.
        if ((link != null) && (link.length() > max))
        {
            link = link.substring(0, max);
        }
        return link;
    }

}
