/*
 * Checks that re-running init on ReportDataDiagnostics with no data resets the EIPL photo list: a
 * photo filename applied through the UI change is gone, while the list keeps its 21 slots.
 */
package eu.ralvara.common.model.gwprodiagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ReportDataDiagnosticsTest {

    /** Re-initialising without data drops the photos taken and keeps the 21 slots. */
    @Test
    public void reinitWithoutDataClearsEiplPhotos() {
        ReportDataDiagnostics report = new ReportDataDiagnostics();
        report.init(null, null);
        // This stores a photo filename in one of the EIPL slots before the reset.
        report.applyDiagnosticsUiChange(GWProDiagnosticsCategories.UserInputFields.EIPL_IMAGE, "R_EIPL_VIN.jpg");

        report.init(null, null);

        assertEquals(21, report.getEiplImageFilenames().size());
        // Slot 17 is read back as null after the second init.
        assertNull(report.getEIPLImageFileName(17));
    }
}
