/*
 * Parameterized over the rows of types(): each run starts a fresh ProxyServiceHarness, sends one
 * RequestData with the row's type and id, and compares only the class of the answer with the
 * expected class. A null answer must meet a null expectation, and any other answer must have
 * exactly the expected class, not a subclass.
 */
package com.solmetor.app.proxy.standalone;

import static org.junit.Assert.assertEquals;

import eu.ralvara.common.model.CommunicationState;
import eu.ralvara.common.model.Diagnose;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DrivingTimeSL;
import eu.ralvara.common.model.LoginState;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.connect.BleData;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * Each RequestData type CompAppMgr answers itself: the client that registered by Messenger gets
 * a Response with the value the code builds (null where the component it reads is not loaded).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RequestDataTest {
    private final ProxyServiceHarness h = new ProxyServiceHarness();
    private final RequestData.Type type;
    private final String id;
    private final Class<?> expected;

    /**
     * The runner passes each row of types() as type, id and expected class, in that order.
     */
    public RequestDataTest(RequestData.Type type, String id, Class<?> expected) {
        this.type = type;
        this.id = id;
        this.expected = expected;
    }

    /**
     * The {0} pattern labels each run with its RequestData type. DEVCONN_DATA and BLE_DATA_REQ
     * send the ids DEVICES and GWPRO_DASHBOARD; every other row sends an empty id.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> types() {
        return Arrays.asList(new Object[][] {
                {RequestData.Type.LOGIN_STATE, "", LoginState.class},
                {RequestData.Type.DRIVER, "", Driver.class},
                {RequestData.Type.TRAILER, "", Trailer.class},
                {RequestData.Type.DRIVINGTIMES, "", DrivingTimeSL.class},
                {RequestData.Type.DIAGNOSTICS, "", Diagnose.class},
                {RequestData.Type.COMMUNICATION_STATE, "", CommunicationState.class},
                // no POI manager and no fleet device manager in this flavour
                {RequestData.Type.POI_DATA, "", null},
                {RequestData.Type.DEVCONN_DATA, "DEVICES", null},
                {RequestData.Type.BLE_DATA_REQ, "GWPRO_DASHBOARD", BleData.class},
        });
    }

    @Before
    public void setUp() throws Exception {
        h.start();
    }

    @After
    public void tearDown() throws Exception {
        h.stop();
    }

    @Test
    public void answersTheClient() throws Exception {
        Serializable value = h.request(new RequestData(type, id));
        // Mapping null to null lets the two null rows pass only on a null answer, and a failure
        // shows the expected and actual classes side by side.
        assertEquals(expected, value == null ? null : value.getClass());
    }
}
