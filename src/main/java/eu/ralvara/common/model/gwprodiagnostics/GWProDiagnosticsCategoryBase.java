/*
 * Keeps a category's activation flag and progress counters, with copying, resetting and activation
 * change detection; the hook methods return false or do nothing unless a subclass overrides them.
 */
package eu.ralvara.common.model.gwprodiagnostics;

public class GWProDiagnosticsCategoryBase {

    public Boolean isActivated;
    public int progress;
    public int maxProgress;

    /**
     * isActivated is nulled first, so a null source leaves it null while progress and maxProgress
     * keep their old values.
     */
    public void init(GWProDiagnosticsCategoryBase diagnosticBase) {
        isActivated = null;
        if (diagnosticBase !=null ) {
            isActivated = diagnosticBase.isActivated;
            progress = diagnosticBase.progress;
            maxProgress = diagnosticBase.maxProgress;
        }
    }

    public void clearValues() {
        isActivated = null;
        progress = 0;
        maxProgress = 0;
    }

    /**
     * A change means the new flag is set while this one is null, or both are set and differ. Going
     * from a value back to null does not count, and a null argument gives false.
     */
    public boolean isChangeDetected(GWProDiagnosticsCategoryBase businessObjectNew) {
        return ((businessObjectNew != null) &&
                ((businessObjectNew.isActivated != null && this.isActivated == null) || // changed from 'null' to true/false
                (businessObjectNew.isActivated != null && this.isActivated != null && (businessObjectNew.isActivated ^ this.isActivated)) || // changed from 'true' or 'false' to the inverse value
                (isChangeDetectedSubItems(businessObjectNew)))); // any sub config changed
    }

    public boolean isChangeDetectedSubItems(GWProDiagnosticsCategoryBase diagnostics) {
        return false; // to be derived
    }

    public void initConfigFromDiagnostics(GWProDiagnosticsCategoryBase diagnostics) {
        // to be derived
    }

    public boolean applyParamChange(String paramName, String paramValue) {
        return false;
    }
}
