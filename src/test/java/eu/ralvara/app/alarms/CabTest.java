package eu.ralvara.app.alarms;

import org.junit.After;

/**
 * A test in the driver's cab: its activities are closed when it ends.
 */
abstract class CabTest {

    @After
    public void closeActivities() {
        Cab.closeAll();
    }
}
