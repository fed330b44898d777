package eu.ralvara.common.model.gwprodiagnostics;

import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.gwproconfig.GWProConfigCategories;
import eu.ralvara.common.model.gwproconfig.InstallConfig;

import java.util.ArrayList;
import java.util.Date;

public class ReportDataDiagnostics extends InstallConfig {
    /**
     * The only signal read from the OBU for this category; updateSignalsFromObu passes it to
     * buidlCategorySignalsList.
     */
    public static String[] signalNames = {       "wwan_IMEI"};
    /**
     * Constant order matches the slot positions in eiplImageFilenames: getEIPLImagesArrayList adds
     * one slot per constant in this order, and getEIPLArrayListPosition returns 0 for TEMP_1_CLOSE
     * through 19 for TEMP_VALUES_TCC and 20 upward for ADDITIONAL_IMAGES.
     */
    public enum eiplIndex {
        TEMP_1_CLOSE,
        TEMP_1_TOTAL,

        TEMP_2_CLOSE,
        TEMP_2_TOTAL,

        TEMP_3_CLOSE,
        TEMP_3_TOTAL,

        TEMP_4_CLOSE,
        TEMP_4_TOTAL,

        TEMP_5_CLOSE,
        TEMP_5_TOTAL,

        TEMP_6_CLOSE,
        TEMP_6_TOTAL,

        TEMP_7_CLOSE,
        TEMP_7_TOTAL,

        TEMP_8_CLOSE,
        TEMP_8_TOTAL,

        NAME_PLATE,
        VIN,
        TEMP_REC_ORIENTATION,
        TEMP_VALUES_TCC,
        ADDITIONAL_IMAGES
    }

    private GWProDiagnosticsCategories.CategoryState state;   // diagnostics ok , nok or in progress
    private String user;                            // Name of diagnostic tester
    private String company;                         // company of diagnostic tester (optional)
    private String manufacturer;                    // Name of manufacturer (optional)
    private String comment;                         // nok comment
    private String signatureImageFileName;          // signature of diagnostics tester - filename
    private String newEmail; // New email address

    // EIPL image filename list for diagnostics screen
    private ArrayList<String> eiplImageFilenames = new ArrayList<String>();
    // EIPL functionality flag
    private boolean mEiplPhotosEnabled = false;

    // signal list for diagnostics screen
    private ArrayList<OBUSignal> signals2Display = null;

    // when were the signals read from obu
    private Date signalTimestamp = null;

    // flag whether the values were changed and not yet stored
    private Boolean bValuesChanged;


    /**********************************************************
     *
     * getter + setter
     *
     *********************************************************/
    public ReportDataDiagnostics () { super() ; }

    public void setSignalTimestamp (Date sigTimestamp) {this.signalTimestamp = sigTimestamp;}
    public Date getSignalTimestamp() { return this.signalTimestamp;}

    public void setState(GWProDiagnosticsCategories.CategoryState state) { this.state = state; }
   public GWProDiagnosticsCategories.CategoryState getState() {  return state; }

    public String getComment () { return this.comment; }
    /**
     * The comment uses the long-text limit, while user, company and manufacturer use the
     * short-text limit.
     */
    public void setComment (String com) { this.comment = cutString(com, getMaxLenLongText());}

    public void setManufacturer (String man) { this.manufacturer = cutString(man, getMaxLenShortText());}

    public String getUser () { return this.user; }
    public void setUser (String user) { this.user = cutString(user, getMaxLenShortText());}

    public String getManufacturer () { return this.manufacturer; }

    public void setCompany (String company) { this.company = cutString(company, getMaxLenShortText());}
    public String getCompany () { return this.company; }

    public ArrayList<OBUSignal> getCategorySignals() { return signals2Display; }
    public void setCategorySignals(ArrayList<OBUSignal> categorySignals) { this.signals2Display = categorySignals; }

    // init data container from OBU config (taking the latest comfig data from OBU)
    // but not overwrite diagnostics data if no new config data from OBU are received
    public void setConfigFromObuConfig( InstallConfig obuConf, OBU obu ) {

        if(obuConf != null && ( state == null || state == GWProDiagnosticsCategories.CategoryState.TODO ) ) {
            super.init(obuConf, obu);
            this.state = GWProDiagnosticsCategories.getInitState(state, this.isActivated);
            // Defaults the tester to the config name only when no user is set yet, so a name
            // entered in the UI is not overwritten; setUser applies the short-text limit.
            if(user == null && getName() != null)
                setUser(getName());

        }
    }

    /**
     * Boxed flag: null after the constructor, false after init(null, ...) or clearValues, and
     * cleared by a non-empty signature file.
     */
    public void setValuesChanged(Boolean bChanged ) { bValuesChanged = bChanged; }
    public  Boolean getbValuesChanged() { return bValuesChanged; }




    // init data container from another data container
    public void init( ReportDataDiagnostics data, OBU obu) {
        // The superclass is initialised first, with the same argument, even when data is null.
        super.init(data, obu);
        // when data (rather than null) is provided , than use provided diagnostics data
        if (data != null) {
            this.state = data.getState();
            this.comment = data.getComment();
            this.manufacturer = data.getManufacturer();
            this.company = data.getCompany();
            this.user = data.getUser();

            this.signatureImageFileName = data.getSignatureImageFileName();
            this.signals2Display = GWProDiagnosticsCategories.copySignalsList(data.getCategorySignals());


            this.signalTimestamp= data.getSignalTimestamp();

            // The EIPL list and the enable flag are taken over as well, so a copy keeps every
            // photo slot, including added additional-image slots.
            this.eiplImageFilenames= GWProDiagnosticsCategories.copyImageList(data.getEiplImageFilenames()); // Set eiplImageFilenames Filelist here
            this.mEiplPhotosEnabled = data.isEiplPhotosEnabled();

            this.bValuesChanged = data.getbValuesChanged();
            this.newEmail = data.getNewEmail();
        }

        // otherwise init corresponding attributes of this object
        else {
            // Reset branch; unlike clearValues it also clears newEmail and rebuilds the EIPL list.
            this.state = null;
            this.comment = null;
            this.signals2Display = null;
            this.company = null;
            this.manufacturer = null;
            this.user = null;

            this.signatureImageFileName= null;
            this.signalTimestamp= null;

            // Starts a new list holding 21 null slots.
            this.eiplImageFilenames = new ArrayList<String>();
            // Filling the slots is needed because setEIPLImageFileName and resetEIPLImageFileName
            // use set(position), which throws IndexOutOfBoundsException for a position that does
            // not exist yet.
            this.getEIPLImagesArrayList();
            this.mEiplPhotosEnabled = false;

            this.bValuesChanged = false;
            this.newEmail = null;
        }

    }

    public boolean isEiplPhotosEnabled() { return mEiplPhotosEnabled; }


    // Init ArrayList for the eiplImageFilenames ArrayList
    private void getEIPLImagesArrayList() {
        eiplImageFilenames.add(null); // eiplIndex.TEMP_1_CLOSE
        eiplImageFilenames.add(null); // eiplIndex.TEMP_1_TOTAL

        eiplImageFilenames.add(null); // eiplIndex.TEMP_2_CLOSE
        eiplImageFilenames.add(null); // eiplIndex.TEMP_2_TOTAL

        eiplImageFilenames.add(null); // eiplIndex.TEMP_3_CLOSE
        eiplImageFilenames.add(null); // eiplIndex.TEMP_3_TOTAL

        eiplImageFilenames.add(null); // eiplIndex.TEMP_4_CLOSE
        eiplImageFilenames.add(null); // eiplIndex.TEMP_4_TOTAL

        eiplImageFilenames.add(null); // eiplIndex.TEMP_5_CLOSE
        eiplImageFilenames.add(null); // eiplIndex.TEMP_5_TOTAL

        eiplImageFilenames.add(null); // eiplIndex.TEMP_6_CLOSE
        eiplImageFilenames.add(null); // eiplIndex.TEMP_6_TOTAL

        eiplImageFilenames.add(null); // eiplIndex.TEMP_7_CLOSE
        eiplImageFilenames.add(null); // eiplIndex.TEMP_7_TOTAL

        eiplImageFilenames.add(null); // eiplIndex.TEMP_8_CLOSE
        eiplImageFilenames.add(null); // eiplIndex.TEMP_8_TOTAL

        eiplImageFilenames.add(null); // eiplIndex.NAME_PLATE
        eiplImageFilenames.add(null); // eiplIndex.VIN
        eiplImageFilenames.add(null); // eiplIndex.TEMP_REC_ORIENTATION
        eiplImageFilenames.add(null); // eiplIndex.TEMP_VALUES_TCC

        eiplImageFilenames.add(null); // eiplIndex.ADDITIONAL_IMAGES (first entry)
    }

    /**
     * Each call appends one slot, so after k calls additional image number k can be stored at
     * position 20 + k.
     */
    private void addAnotherEIPLImageListElement() {
        eiplImageFilenames.add(null); // further eiplIndex.ADDITIONAL_IMAGES entry
    }


    // reset diagnostics category -> set all values to null
    public void clearValues(String group) {
        // For an empty or null group the superclass also gets null; for the complete-diagnostics
        // group the name is translated to the install config group. Any other group changes
        // nothing.
        String configGroup = null;
        if (group == null || group.length() == 0
                || GWProDiagnosticsCategories.DiagnosticsCategories.GROUP_COMPLETE_DIAGNOSTICS.toString().equals(group)) {
            if(GWProDiagnosticsCategories.DiagnosticsCategories.GROUP_COMPLETE_DIAGNOSTICS.toString().equals(group))
                configGroup = GWProConfigCategories.UserInputFields.GROUP_INSTALL.toString();

            super.clearValues(configGroup);
            this.state = null;
            this.comment = null;
            this.signals2Display = null;
            this.company = null;
            this.manufacturer = null;
            this.user = null;

            this.signatureImageFileName= null;
            this.signalTimestamp= null;

            // The EIPL filename list and newEmail are left as they are here.
            this.mEiplPhotosEnabled = false;

            this.bValuesChanged = false;
        }
    }

    /**
     * The clone is filled through init, so it holds the same field values as this instance.
     */
    public ReportDataDiagnostics getCopy() {
        ReportDataDiagnostics inOutData = new ReportDataDiagnostics();
        inOutData.init(this, this.mObu);
        return inOutData;
    }

    /**
     * Returns true when the field was applied. STATUS with a value that is not a CategoryState
     * constant is caught and returns false without changing the state. Unhandled fields return
     * false. Exceptions from the EIPL setters are not caught and reach the caller.
     */
    public boolean applyDiagnosticsUiChange(GWProDiagnosticsCategories.UserInputFields inputField, String value) {
        boolean bIstop = false;

        // check all possible changes from UI
        if (inputField != null) {
            switch (inputField) {

                case STATUS:
                    try {
                        this.setState (GWProDiagnosticsCategories.CategoryState.valueOf(value));
                        bIstop = true;
                    }  catch (Exception e) { break;}

                    break;
                case COMMENT:
                    setComment(value);
                    bIstop = true;
                    break;
                case USER:
                    setUser(value);
                    bIstop = true;
                    break;
                case COMPANY:
                    setCompany(value);
                    bIstop = true;
                    break;
                case MANUFACTURER:
                    setManufacturer(value);
                    bIstop = true;
                    break;
                case EMAIL:
                    setNewEmail(value);
                    bIstop = true;
                    break;
                case FILENAME_SIGNATURE:
                    setSignatureImageFileName(value);
                    bIstop = true;
                    break;
                case EIPL_IMAGE:
                    setEIPLImageFileName(value);
                    bIstop = true;
                    break;
                case RESET_EIPL_IMAGE:
                    resetEIPLImageFileName(value);
                    bIstop = true;
                    break;
                case ADD_ADDITIONAL_EIPL_IMAGE:
                    addAnotherEIPLImageListElement();
                    bIstop = true;
                    break;
                case EIPL_ENABLED:
                    // Only the exact lowercase string "true" enables photos; any other value, null
                    // included, disables them.
                    mEiplPhotosEnabled = "true".equals(value);
                    bIstop = true;
                    break;
            }
        }
        // gracefully break if a change has been detected
        if (bIstop) {
            return true;
        }
        // if no change has been detected -> return false
        return false;
    }

    public String getNewEmail() { return newEmail; }
    /**
     * Only reachable through the EMAIL UI field; the value is limited by the email length setting.
     */
    private void setNewEmail (String newEmail) { this.newEmail = cutString(newEmail, getMaxLenEmailText());}


    public ArrayList<String> getEiplImageFilenames() {
        return eiplImageFilenames;
    }

    private void setEIPLImageFileName(String eiplFileName) {
        // Keeps the text between the first and second "EIPL_"; for "X_EIPL_TEMP_3_TOTAL_a.jpg" the
        // identifier is "TEMP_3_TOTAL_a.jpg", giving position 5. A name without "EIPL_" yields a
        // one-element array and index 1 throws ArrayIndexOutOfBoundsException.
        String identifier = eiplFileName.split("EIPL_")[1];

        int position = getEIPLArrayListPosition(identifier);

        // The full filename is stored, not the identifier.
        eiplImageFilenames.set(position, eiplFileName);
    }

    private void resetEIPLImageFileName(String index) {
        // The value is the list position as decimal text; non-numeric text throws
        // NumberFormatException. The slot is set to null but not removed, so later positions stay
        // put.
        int position = Integer.parseInt(index);
        eiplImageFilenames.set(position,null);
    }

    /**
     * Tests prefixes in order; an identifier matching none of them returns 0 and so lands in the
     * TEMP_1_CLOSE slot.
     */
    private int getEIPLArrayListPosition(String identifier) {

        if (identifier.startsWith("TEMP_1_CLOSE")) { return 0; }
        else if (identifier.startsWith("TEMP_1_TOTAL")) { return 1; }

        else if (identifier.startsWith("TEMP_2_CLOSE")) { return 2; }
        else if (identifier.startsWith("TEMP_2_TOTAL")) { return 3; }

        else if (identifier.startsWith("TEMP_3_CLOSE")) { return 4; }
        else if (identifier.startsWith("TEMP_3_TOTAL")) { return 5; }

        else if (identifier.startsWith("TEMP_4_CLOSE")) { return 6; }
        else if (identifier.startsWith("TEMP_4_TOTAL")) { return 7; }

        else if (identifier.startsWith("TEMP_5_CLOSE")) { return 8; }
        else if (identifier.startsWith("TEMP_5_TOTAL")) { return 9; }

        else if (identifier.startsWith("TEMP_6_CLOSE")) { return 10; }
        else if (identifier.startsWith("TEMP_6_TOTAL")) { return 11; }

        else if (identifier.startsWith("TEMP_7_CLOSE")) { return 12; }
        else if (identifier.startsWith("TEMP_7_TOTAL")) { return 13; }

        else if (identifier.startsWith("TEMP_8_CLOSE")) { return 14; }
        else if (identifier.startsWith("TEMP_8_TOTAL")) { return 15; }

        else if (identifier.startsWith("NAME_PLATE")) { return 16; }
        else if (identifier.startsWith("VIN")) { return 17; }
        else if (identifier.startsWith("TEMP_REC_ORIENTATION")) { return 18; }
        else if (identifier.startsWith("TEMP_VALUES_TCC")) { return 19; }
        else if (identifier.startsWith("ADDITIONAL_IMAGES__")) {
            // Example: "ADDITIONAL_IMAGES__2_a.jpg" splits into "" and "2_a.jpg"; the text before
            // the next underscore is "2", so the result is 20 + 2 = 22. Without an underscore
            // after the number indexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException.
            String[] unwant = identifier.split("ADDITIONAL_IMAGES__");
            String position = unwant[1];
            String finalPosition = position.substring(0, position.indexOf("_"));
            return 20 + Integer.parseInt(finalPosition);
        }
        else { return 0; }
    }

    /**
     * The Integer is unboxed, so a null id throws NullPointerException; a position outside the
     * list throws IndexOutOfBoundsException.
     */
    public String getEIPLImageFileName(Integer id) {
        return eiplImageFilenames.get(id);
    }

    public String getSignatureImageFileName() { return signatureImageFileName; }
    public void setSignatureImageFileName ( String imageFileName) {
        this.signatureImageFileName = imageFileName;

        // a non-empty signature file marks the values as stored
        if (imageFileName != null && imageFileName.length() > 0) {
            setValuesChanged(false);
        }
    }


    public void updateSignalsFromObu(GWProSignals signalsFromObu) {

        // No state check here, so signals are refreshed whatever the diagnostics state; only the
        // data-failure check guards the update.
        if( signalsFromObu != null && signalsFromObu.getDataFailure() == Boolean.FALSE) {
            // update in any case not only in test mode
            this.signalTimestamp = signalsFromObu.getTimestamp();

            // The timestamp is set just before, so it always describes the list built here.
            setCategorySignals(GWProDiagnosticsCategories.buidlCategorySignalsList(signalNames, signalsFromObu));
        }
    }
}
