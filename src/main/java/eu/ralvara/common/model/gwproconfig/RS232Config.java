/*
 * Holds the type and product chosen for one RS232 port, identified by index, and derives the
 * inherited activation flag from the product. State arrives by three paths: init copies another
 * instance, applyParamChange applies user-input keys and values, and setConfigFromOBU rebuilds
 * type and product from device parameters for index 1 or 2. setType clears the product whenever
 * the type changes, so every caller that sets both calls setType first and setProduct second.
 * isChangeDetectedSubItems and isConfigCompleteSubItmes compare this instance with a new or
 * user-supplied instance of the same class.
 */
package eu.ralvara.common.model.gwproconfig;

import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUParam;

public class RS232Config extends GWProConfigCategoryBase
{
    /**
     * Port category; every product in applyParamChange and in the device mapping belongs to
     * exactly one of these.
     */
    public enum rs232_type
    {
        UNKNOWN, NONE, COOLING_SYSTEM, DATA_RECORDER, LOCK_SYSTEM
    }

    /**
     * setProduct treats null, NONE and UKNOWN as "no product" and deactivates the port for them;
     * every other value activates it.
     */
    public enum rs232_product
    {
        UKNOWN, NONE, IBOX, DATATRAC, MBTDJS_EL, MBTDJS, MB_TU85_100, MB_TEJ100, TRS, TE30, TFV150, DAIKIN_ZANOTTI_ZERO, DATACOLD500, DATACOLD600, DATACOLD600ID42, TRANSCAN, TRANSCAN_ADVANCED, EUROSCAN_X2, EUROSCAN_X3, TOUCHPRINT, TCONTROL, VANLOXX, TRANSP_ELB_LOCK, TRANSPARENT
    }
    
    /**
     * Substring marking the activation key of a port group; it is tested before the type and
     * product substrings because such a key also contains the port substring.
     */
    private static String RS232GROUPFILTER = "GROUP_RS232_";
    /**
     * Joined with the index, as in "RS232_1", to decide whether a key in applyParamChange belongs
     * to this port.
     */
    private static String RS232FILTER = "RS232_";
    private static String TYPEFILTER = "_TYPE";
    private static String PRODUCTFILTER = "_PRODUCT";

    /**
     * Every name listed here must appear as an exact entry of the comma-separated additional-DI
     * string for the ELB door lock to count as enabled.
     */
    public static final String[] requiredSignalNamesELB = { "arr_ELB_ICMState" };

    /**
     * Port number; it selects the key substring in applyParamChange and the temperature-reader
     * fields and serial device in setConfigFromOBU.
     */
    private int index;

    private rs232_type rs232Type;
    private rs232_product rs232Product;
    /**
     * Raw value of parameter p_MOMsgAddMod3DIs, or null when it is absent, not a string, or
     * withheld by the restricted/allowed check.
     */
    private String strAddDis;

    public RS232Config(int index)
    {
        this.index = index;
    }

    public int getIndex()
    {
        return this.index;
    }

    public rs232_type getType()
    {
        return rs232Type;
    }

    /**
     * When the type changes, the product is cleared, and switching to LOCK_SYSTEM immediately sets
     * TRANSP_ELB_LOCK because that type has a single product. Setting the same type again keeps
     * the product. Example: COOLING_SYSTEM/IBOX followed by setType(DATA_RECORDER) leaves
     * DATA_RECORDER with a null product.
     */
    public void setType(rs232_type type)
    {
        if (rs232Type != type)
        {
            // Written to the field directly rather than through setProduct, so isActivated keeps
            // its previous value until a product is set.
            rs232Product = null;

            if(type == rs232_type.LOCK_SYSTEM)
            {
                setProduct(rs232_product.TRANSP_ELB_LOCK);
            }
        }

        rs232Type = type;
    }

    public rs232_product getProduct()
    {
        return rs232Product;
    }

    /**
     * isActivated is recomputed on every call, so this is the only setter that turns the port on
     * or off apart from the group key in applyParamChange.
     */
    public void setProduct(rs232_product product)
    {
        rs232Product = product;

        if (rs232Product != null && rs232Product != rs232_product.NONE && rs232Product != rs232_product.UKNOWN)
        {
            this.isActivated = true;
        }
        else
        {
            this.isActivated = false;
        }
    }

    /**
     * Type, product and additional-DI string are copied straight into the fields, bypassing
     * setType and setProduct, so no product clearing or activation rule runs here. A null clone
     * resets the port to type NONE with no product and no DI string.
     */
    public void init(RS232Config clone, OBU item)
    {
        super.init(clone, item);
        if (clone != null)
        {
            this.rs232Type = clone.getType();
            this.rs232Product = clone.getProduct();
            strAddDis = clone.getAddDis();
        }
        else
        {
            this.rs232Type = rs232_type.NONE;
            this.rs232Product = null;
            this.strAddDis = null;
        }
    }

    public String getAddDis()
    {
        return strAddDis;
    }

    /**
     * Builds a new instance with the same index and the same OBU and fills it through init with
     * this instance as the source.
     */
    public RS232Config getCopy()
    {
        RS232Config rs232confNew = new RS232Config(this.index);
        rs232confNew.init(this, mObu);

        return rs232confNew;
    }

    /**
     * A null or empty section name, GROUP_RS232 or GROUP_ALL clears the port; any other section
     * name returns without changes. strAddDis is left untouched.
     */
    public void clearValues(String sectionsOfConfig)
    {
        if (sectionsOfConfig != null && sectionsOfConfig.length() != 0 &&
                !GWProConfigCategories.UserInputFields.GROUP_RS232.toString().equals(sectionsOfConfig) &&
                !GWProConfigCategories.UserInputFields.GROUP_ALL.toString().equals(sectionsOfConfig))
            return;
        
        super.clearValues();

        this.rs232Type = rs232_type.NONE;
        this.rs232Product = null;
    }

    /**
     * Values the new config leaves unset do not count as a change: a null or NONE type and a null
     * product are ignored. A product of NONE differs from IBOX and does count. Example: this
     * COOLING_SYSTEM/IBOX with new type null and product DATATRAC returns true. The cast requires
     * newConfig to be an RS232Config.
     */
    @Override
    public boolean isChangeDetectedSubItems(GWProConfigCategoryBase newConfig)
    {
        RS232Config newPara = (RS232Config) newConfig;

        if ((newPara.getType() != null && newPara.getType() != rs232_type.NONE && this.rs232Type != newPara.getType()) ||
                (newPara.getProduct() != null && this.rs232Product != newPara.getProduct()))
        {
            return true;
        }

        return false;
    }

    @Override
    public boolean isConfigCompleteSubItmes(GWProConfigCategoryBase configUIInput)
    {
        // The input's explicit flag decides; only when it is null does the current flag apply. An
        // inactive port is always complete.
        if ((configUIInput.isActivated == Boolean.TRUE) || (configUIInput.isActivated == null && this.isActivated == Boolean.TRUE))
        {
            RS232Config inputParamsRS232 = (RS232Config) configUIInput;

            // The product to check is resolved in order: the input's own product unless it is null
            // or NONE; the current product when the input repeats the current type; nothing when
            // the input names a different type without a product; otherwise the current product.
            // Example: current DATA_RECORDER/TRANSCAN with input type COOLING_SYSTEM and no
            // product yields null, so the config is incomplete.
            rs232_product requestedProduct = null;
            if (inputParamsRS232.getProduct() != null && inputParamsRS232.getProduct() != rs232_product.NONE)
            {
                requestedProduct = inputParamsRS232.getProduct();
            }
            else if ((inputParamsRS232.getType() != null && inputParamsRS232.getType() != rs232_type.NONE &&
                    this.getType() == inputParamsRS232.getType())
                    )
            {
                requestedProduct = this.getProduct();
            }
            else if ((inputParamsRS232.getType() != null && inputParamsRS232.getType() != rs232_type.NONE))
            {
                requestedProduct = null; // no product specified in this case
            }
            else
            {
                requestedProduct = this.getProduct();
            }

            // UKNOWN can get through the first branch above because only NONE is excluded there,
            // so it is rejected here.
            if (requestedProduct == null || requestedProduct == rs232_product.NONE || requestedProduct == rs232_product.UKNOWN)
            {
                return false;
            }

        }

        return true;
    }

    /**
     * Returns true only when the key belongs to this port and the value was recognised; any other
     * key or value returns false and leaves the state unchanged.
     */
    @Override
    public boolean applyParamChange(String key, String value)
    {
        if (key == null)
            return false;

        if (key.contains(RS232FILTER + Integer.toString(this.index)))
        {
            if (key.contains(RS232GROUPFILTER))
            {
                // Only the exact string "true" activates the port, and activation sets no type or
                // product. Any other value deactivates it.
                this.isActivated = "true".equals(value);

                if (this.isActivated == Boolean.FALSE)
                {
                    // setType(null) clears the product when a type was set, and setProduct(null)
                    // then keeps isActivated false.
                    this.setType(null);
                    this.setProduct(null);
                }
            }
            else if (key.contains(TYPEFILTER))
            {
                // Only the three real types are accepted; "NONE" or any other text returns false.
                if (rs232_type.COOLING_SYSTEM.toString().equals(value))
                {
                    this.setType(rs232_type.COOLING_SYSTEM);
                }
                else if (rs232_type.DATA_RECORDER.toString().equals(value))
                {
                    this.setType(rs232_type.DATA_RECORDER);
                }
                else if (rs232_type.LOCK_SYSTEM.toString().equals(value))
                {
                    this.setType(rs232_type.LOCK_SYSTEM);
                }
                else
                {
                    return false;
                }
            }
            else if (key.contains(PRODUCTFILTER))
            {
                // Each product also sets its matching type first, because setType would otherwise
                // null a product set just before it. Example: COOLING_SYSTEM/IBOX with value
                // "DATACOLD500" changes the type to DATA_RECORDER, clears the product, then sets
                // DATACOLD500 and activates the port. "NONE" keeps the current type and
                // deactivates the port.
                if (rs232_product.NONE.toString().equals(value))
                {
                    this.setProduct(rs232_product.NONE);
                }
                else if (rs232_product.IBOX.toString().equals(value))
                {
                    this.setType(rs232_type.COOLING_SYSTEM);
                    this.setProduct(rs232_product.IBOX);
                }
                else if (rs232_product.DATATRAC.toString().equals(value))
                {
                    this.setType(rs232_type.COOLING_SYSTEM);
                    this.setProduct(rs232_product.DATATRAC);
                }
                else if (rs232_product.MBTDJS_EL.toString().equals(value))
                {
                    this.setType(rs232_type.COOLING_SYSTEM);
                    this.setProduct(rs232_product.MBTDJS_EL);
                }
                else if (rs232_product.MBTDJS.toString().equals(value))
                {
                    this.setType(rs232_type.COOLING_SYSTEM);
                    this.setProduct(rs232_product.MBTDJS);
                }
                else if (rs232_product.MB_TU85_100.toString().equals(value))
                {
                    this.setType(rs232_type.COOLING_SYSTEM);
                    this.setProduct(rs232_product.MB_TU85_100);
                }
                else if (rs232_product.MB_TEJ100.toString().equals(value))
                {
                    this.setType(rs232_type.COOLING_SYSTEM);
                    this.setProduct(rs232_product.MB_TEJ100);
                }
                else if (rs232_product.TRS.toString().equals(value))
                {
                    this.setType(rs232_type.COOLING_SYSTEM);
                    this.setProduct(rs232_product.TRS);
                }
                else if (rs232_product.TE30.toString().equals(value))
                {
                    this.setType(rs232_type.COOLING_SYSTEM);
                    this.setProduct(rs232_product.TE30);
                }
                else if (rs232_product.TFV150.toString().equals(value))
                {
                    this.setType(rs232_type.COOLING_SYSTEM);
                    this.setProduct(rs232_product.TFV150);
                }
                else if (rs232_product.DAIKIN_ZANOTTI_ZERO.toString().equals(value))
                {
                    this.setType(rs232_type.COOLING_SYSTEM);
                    this.setProduct(rs232_product.DAIKIN_ZANOTTI_ZERO);
                }
                else if (rs232_product.DATACOLD500.toString().equals(value))
                {
                    this.setType(rs232_type.DATA_RECORDER);
                    this.setProduct(rs232_product.DATACOLD500);
                }
                else if (rs232_product.DATACOLD600.toString().equals(value))
                {
                    this.setType(rs232_type.DATA_RECORDER);
                    this.setProduct(rs232_product.DATACOLD600);
                }
                else if (rs232_product.DATACOLD600ID42.toString().equals(value))
                {
                    this.setType(rs232_type.DATA_RECORDER);
                    this.setProduct(rs232_product.DATACOLD600ID42);
                }
                else if (rs232_product.TRANSCAN.toString().equals(value))
                {
                    this.setType(rs232_type.DATA_RECORDER);
                    this.setProduct(rs232_product.TRANSCAN);
                }
                else if (rs232_product.TRANSCAN_ADVANCED.toString().equals(value))
                {
                    this.setType(rs232_type.DATA_RECORDER);
                    this.setProduct(rs232_product.TRANSCAN_ADVANCED);
                }
                else if (rs232_product.EUROSCAN_X2.toString().equals(value))
                {
                    this.setType(rs232_type.DATA_RECORDER);
                    this.setProduct(rs232_product.EUROSCAN_X2);
                }
                else if (rs232_product.EUROSCAN_X3.toString().equals(value))
                {
                    this.setType(rs232_type.DATA_RECORDER);
                    this.setProduct(rs232_product.EUROSCAN_X3);
                }
                else if (rs232_product.TOUCHPRINT.toString().equals(value))
                {
                    this.setType(rs232_type.DATA_RECORDER);
                    this.setProduct(rs232_product.TOUCHPRINT);
                }
                else if (rs232_product.TRANSP_ELB_LOCK.toString().equals(value))
                {
                    this.setType(rs232_type.LOCK_SYSTEM);
                    this.setProduct(rs232_product.TRANSP_ELB_LOCK);
                }
                else
                {
                    // Values with no branch here, such as TCONTROL, VANLOXX, TRANSPARENT or
                    // UKNOWN, are reported as not applied.
                    return false;
                }
            }
            else
            {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Null params leave everything unchanged. The DI string withheld from strAddDis when
     * restricted is true and allowed is false is still used for lock detection. When parseFvParams
     * yields null, type and product keep their values. Indexes other than 1 and 2 only get
     * strAddDis updated.
     */
    public void setConfigFromOBU(GWProParams params, GWProSignals signals, boolean restricted, boolean allowed)
    {
        String configString = null;
        OBUParam param = null;
        if (params != null)
        {
            // Only a STRING-typed parameter supplies configString; otherwise it stays null, and
            // the ELB lock check then returns false.
            param = params.getParam("p_MOMsgAddMod3DIs", params.getParams());
        }
        else
        {
            return;
        }

        if (param != null && param.getOrgType() == OBUParam.fv_type.STRING)
        {
            configString = param.getValue();
        }

        if (restricted && !allowed){
            this.strAddDis = null;
        }
        else {
            this.strAddDis = configString;
        }

        TempReaderConfigHelper confHelper = TempReaderConfigHelper.parseFvParams(params);
        if(confHelper != null)
        {
            if (this.index == 1)
            {
                setRs232_1_TypeAndProduct(confHelper, configString);
            }
            else if (this.index == 2)
            {
                setRs232_2_TypeAndProduct(confHelper, configString);
            }

        }
    }


   /**
    * A temperature reader on port 1 counts only when all of the following hold: it is active (1),
    * its type is non-empty, the poll interval is 10, macro and AED sending are 0, external AED
    * sending is 1, and its port is /dev/ttymxc6. Failing any of these leaves NONE/NONE. A
    * recognised reader type string maps to a fixed type and product pair, and an unrecognised one
    * gives NONE/NONE.
    */
   private void setRs232_1_TypeAndProduct(TempReaderConfigHelper confHelper, String configString)
    {
        // Repeats the caller's index check so that a call for the wrong port cannot overwrite this
        // one.
        if(this.index != 1)
        {
            return;
        }

        rs232_type type = rs232_type.NONE;
        rs232_product product = rs232_product.NONE;

        if (confHelper.tempReader1Active != null && confHelper.tempReader1Active == 1 &&
                confHelper.tempReader1Type != null && confHelper.tempReader1Type.length() > 0 &&
                confHelper.tempReader1PollInt != null && confHelper.tempReader1PollInt == 10 &&
                confHelper.tempReader1SendMakro != null && confHelper.tempReader1SendMakro == 0 &&
                confHelper.tempReader1SendAed != null && confHelper.tempReader1SendAed == 0 &&
                confHelper.tempReaderSendExtAed != null && confHelper.tempReaderSendExtAed == 1 &&
                confHelper.tempReader1Port != null && confHelper.tempReader1Port.length() > 0 &&
                "/dev/ttymxc6".equals(confHelper.tempReader1Port)
                )
        {
            if ("Euroscan".equals(confHelper.tempReader1Type))
            {
                type = rs232_type.DATA_RECORDER;
                product = rs232_product.EUROSCAN_X2;
            }
            else if ("Euroscan X3".equals(confHelper.tempReader1Type))
            {
                type = rs232_type.DATA_RECORDER;
                product = rs232_product.EUROSCAN_X3;
            }
            else if ("Transcan".equals(confHelper.tempReader1Type))
            {
                type = rs232_type.DATA_RECORDER;
                product = rs232_product.TRANSCAN;
            }
            else if ("TControl".equals(confHelper.tempReader1Type))
            {
                type = rs232_type.DATA_RECORDER;
                product = rs232_product.TCONTROL;
            }
            else if ("DataCOLD500".equals(confHelper.tempReader1Type))
            {
                type = rs232_type.DATA_RECORDER;
                product = rs232_product.DATACOLD500;
            }
            else if ("DC600".equals(confHelper.tempReader1Type))
            {
                type = rs232_type.DATA_RECORDER;
                product = rs232_product.DATACOLD600;
            }
            else if ("Touchprint".equals(confHelper.tempReader1Type))
            {
                type = rs232_type.DATA_RECORDER;
                product = rs232_product.TOUCHPRINT;
            }
            else if ("IBox".equals(confHelper.tempReader1Type))
            {
                type = rs232_type.COOLING_SYSTEM;
                product = rs232_product.IBOX;
            }
            else if ("CarrierDirect".equals(confHelper.tempReader1Type))
            {
                type = rs232_type.COOLING_SYSTEM;
                product = rs232_product.DATATRAC;
            }
            else if ("TDJS2017".equals(confHelper.tempReader1Type))
            {
                type = rs232_type.COOLING_SYSTEM;
                product = rs232_product.MBTDJS_EL;
            }
            else if ("TDJS".equals(confHelper.tempReader1Type))
            {
                type = rs232_type.COOLING_SYSTEM;
                product = rs232_product.MBTDJS;
            }
            else if ("Mitsubishi".equals(confHelper.tempReader1Type))
            {
                type = rs232_type.COOLING_SYSTEM;
                product = rs232_product.MB_TU85_100;
            }
            else if ("TEJ100".equals(confHelper.tempReader1Type))
            {
                type = rs232_type.COOLING_SYSTEM;
                product = rs232_product.MB_TEJ100;
            }
            else if ("TRS".equals(confHelper.tempReader1Type))
            {
                type = rs232_type.COOLING_SYSTEM;
                product = rs232_product.TRS;
            }
            else if ("TE30".equals(confHelper.tempReader1Type))
            {
                type = rs232_type.COOLING_SYSTEM;
                product = rs232_product.TE30;
            }
            else if ("TFV150".equals(confHelper.tempReader1Type))
            {
                type = rs232_type.COOLING_SYSTEM;
                product = rs232_product.TFV150;
            }
            else if ("Daikin".equals(confHelper.tempReader1Type))
            {
                type = rs232_type.COOLING_SYSTEM;
                product = rs232_product.DAIKIN_ZANOTTI_ZERO;
            }
            else if("TranscanAdvance".equals(confHelper.tempReader1Type))
            {
                type = rs232_type.DATA_RECORDER;
                product = rs232_product.TRANSCAN_ADVANCED;
            }
            else
            {
                product = rs232_product.NONE;
                type = rs232_type.NONE;
            }
        }

        // When the ELB serial port is also /dev/ttymxc6 and the lock signal is listed, the lock
        // wins only if no reader was mapped. If both claim the port, type and product become NONE.
        // Example: reader "Euroscan" plus an ELB lock on /dev/ttymxc6 gives NONE/NONE with the
        // port deactivated.
        if("/dev/ttymxc6".equals(confHelper.serialPortELB) && this.isELBDoorLockEnabledInConfigString(configString))
        {
            if (type == rs232_type.NONE && product == rs232_product.NONE)
            {
                // setType already sets TRANSP_ELB_LOCK when the type changes; the explicit
                // setProduct covers the case where the type was LOCK_SYSTEM before.
                this.setType(rs232_type.LOCK_SYSTEM);
                this.setProduct(rs232_product.TRANSP_ELB_LOCK);
            }
            else
            {
                this.setType(rs232_type.NONE);
                this.setProduct(rs232_product.NONE);
            }
        }
        else
        {
            // setType must run before setProduct, since a type change nulls the product.
            this.setType(type);
            this.setProduct(product);
        }
    }

    /**
     * Same rules as port 1, but with the reader-2 fields and device /dev/ttymxc1; the external AED
     * flag, tempReaderSendExtAed, is shared by both readers.
     */
    private void setRs232_2_TypeAndProduct(TempReaderConfigHelper confHelper, String configString)
    {
        if(this.index != 2)
        {
            return;
        }

        rs232_type type = rs232_type.NONE;
        rs232_product product = rs232_product.NONE;

        if (confHelper.tempReader2Active != null && confHelper.tempReader2Active == 1 &&
                confHelper.tempReader2Type != null && confHelper.tempReader2Type.length() > 0 &&
                confHelper.tempReader2PollInt != null && confHelper.tempReader2PollInt == 10 &&
                confHelper.tempReader2SendMakro != null && confHelper.tempReader2SendMakro == 0 &&
                confHelper.tempReader2SendAed != null && confHelper.tempReader2SendAed == 0 &&
                confHelper.tempReaderSendExtAed != null && confHelper.tempReaderSendExtAed == 1 &&
                confHelper.tempReader2Port != null && confHelper.tempReader2Port.length() > 0 &&
                "/dev/ttymxc1".equals(confHelper.tempReader2Port)
                )
        {
            if ("Euroscan".equals(confHelper.tempReader2Type))
            {
                type = rs232_type.DATA_RECORDER;
                product = rs232_product.EUROSCAN_X2;
            }
            else if ("Euroscan X3".equals(confHelper.tempReader2Type))
            {
                type = rs232_type.DATA_RECORDER;
                product = rs232_product.EUROSCAN_X3;
            }
            else if ("Transcan".equals(confHelper.tempReader2Type))
            {
                type = rs232_type.DATA_RECORDER;
                product = rs232_product.TRANSCAN;
            }
            else if ("TControl".equals(confHelper.tempReader2Type))
            {
                type = rs232_type.DATA_RECORDER;
                product = rs232_product.TCONTROL;
            }
            else if ("DataCOLD500".equals(confHelper.tempReader2Type))
            {
                type = rs232_type.DATA_RECORDER;
                product = rs232_product.DATACOLD500;
            }
            else if ("DC600".equals(confHelper.tempReader2Type))
            {
                type = rs232_type.DATA_RECORDER;
                product = rs232_product.DATACOLD600;
            }
            else if ("Touchprint".equals(confHelper.tempReader2Type))
            {
                type = rs232_type.DATA_RECORDER;
                product = rs232_product.TOUCHPRINT;
            }
            else if ("IBox".equals(confHelper.tempReader2Type))
            {
                type = rs232_type.COOLING_SYSTEM;
                product = rs232_product.IBOX;
            }
            else if ("CarrierDirect".equals(confHelper.tempReader2Type))
            {
                type = rs232_type.COOLING_SYSTEM;
                product = rs232_product.DATATRAC;
            }
            else if ("TDJS2017".equals(confHelper.tempReader2Type))
            {
                type = rs232_type.COOLING_SYSTEM;
                product = rs232_product.MBTDJS_EL;
            }
            else if ("TDJS".equals(confHelper.tempReader2Type))
            {
                type = rs232_type.COOLING_SYSTEM;
                product = rs232_product.MBTDJS;
            }
            else if ("Mitsubishi".equals(confHelper.tempReader2Type))
            {
                type = rs232_type.COOLING_SYSTEM;
                product = rs232_product.MB_TU85_100;
            }
            else if ("TEJ100".equals(confHelper.tempReader2Type))
            {
                type = rs232_type.COOLING_SYSTEM;
                product = rs232_product.MB_TEJ100;
            }
            else if ("TRS".equals(confHelper.tempReader2Type))
            {
                type = rs232_type.COOLING_SYSTEM;
                product = rs232_product.TRS;
            }
            else if ("TE30".equals(confHelper.tempReader2Type))
            {
                type = rs232_type.COOLING_SYSTEM;
                product = rs232_product.TE30;
            }
            else if ("TFV150".equals(confHelper.tempReader2Type))
            {
                type = rs232_type.COOLING_SYSTEM;
                product = rs232_product.TFV150;
            }
            else if ("Daikin".equals(confHelper.tempReader2Type))
            {
                type = rs232_type.COOLING_SYSTEM;
                product = rs232_product.DAIKIN_ZANOTTI_ZERO;
            }
            else if("TranscanAdvance".equals(confHelper.tempReader2Type))
            {
                type = rs232_type.DATA_RECORDER;
                product = rs232_product.TRANSCAN_ADVANCED;
            }
            else
            {
                product = rs232_product.NONE;
                type = rs232_type.NONE;
            }
        }

        // The port conflict is resolved as for port 1: the lock applies only when no reader was
        // mapped, and both claiming the port clears type and product to NONE.
        if("/dev/ttymxc1".equals(confHelper.serialPortELB) && this.isELBDoorLockEnabledInConfigString(configString))
        {
            if (type == rs232_type.NONE && product == rs232_product.NONE)
            {
                this.setType(rs232_type.LOCK_SYSTEM);
                this.setProduct(rs232_product.TRANSP_ELB_LOCK);
            }
            else
            {
                this.setType(rs232_type.NONE);
                this.setProduct(rs232_product.NONE);
            }
        }
        else
        {
            this.setType(type);
            this.setProduct(product);
        }
    }

    /**
     * Splits on commas together with the whitespace around them and requires every name in
     * requiredSignalNamesELB as an exact entry. Whitespace before the first entry or after the
     * last is not removed, so " arr_ELB_ICMState" does not match. Example: "arr_X ,
     * arr_ELB_ICMState" gives the entries arr_X and arr_ELB_ICMState and returns true. A null
     * string returns false.
     */
    private boolean isELBDoorLockEnabledInConfigString(String configString)
    {
        String[] addDIsParts = null;
        if(configString != null)
        {
            String pattern = "\\s*,\\s*";
            addDIsParts = configString.split(pattern);
        }
        else
        {
            return false;
        }

        String[] configArray = requiredSignalNamesELB;
        // Fewer entries than required names cannot contain them all, so that case returns false
        // without searching.
        if(configArray != null && addDIsParts != null && addDIsParts.length >= configArray.length)
        {
            for(String activeExtDI: configArray)
            {
                boolean isFound = false;
                for(String address : addDIsParts)
                {
                    if(activeExtDI.equals(address))
                    {
                        isFound = true;
                        break;
                    }
                }

                if(!isFound)
                {
                    return false;
                }
            }

            return true;
        }
        else
        {
            return false;
        }
    }

}
