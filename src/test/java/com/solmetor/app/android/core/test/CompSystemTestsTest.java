/*
 * Robolectric test that loads CompSystemTests with the short name from ISystemTests and runs all
 * tests. It then checks that the first test, the file access test, passed both in the returned
 * list and in its stored last result.
 */
package com.solmetor.app.android.core.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;

/** A system test runs through CompSystemTests and reports its result; UI tests stay out of "run all". */
@RunWith(RobolectricTestRunner.class)
public class CompSystemTestsTest {

    @Test
    public void fileAccessTestRunsAndReportsItsResult() {
        Application app = RuntimeEnvironment.getApplication();
        // The file access test is asserted OK below, so the write permission is granted before the
        // tests load.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CompSystemTests tests = new CompSystemTests(ISystemTests.SHORT_NAME, app);
        tests.onLoad();

        ArrayList<SystemTestResult> results = tests.runAllTests();

        assertEquals("FileAccess", tests.getAllTests().get(0).getId());
        assertEquals(SystemTestResult.resultstate.OK, results.get(0).getResultState());
        assertEquals(SystemTestResult.resultstate.OK, tests.getAllTests().get(0).getLastResult().getResultState());
        // The result list holds null at index 4, the position of a test that run all leaves out.
        assertNull(results.get(4)); // IntentHelperOpenApp is a UI test
    }
}
