package eu.ralvara.app.event;

import com.solmetor.app.android.core.test.SystemTestsData;

/**
 * Posted on the EventBus: the system test data.
 */
public class SystemTestsEvent {

    private final SystemTestsData testData;

    public SystemTestsEvent(SystemTestsData testData) {
        this.testData = testData;
    }

    public SystemTestsData getTestData() {
        return testData;
    }
}
