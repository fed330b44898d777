/*
 * Checks that MessageHelper wraps each supported payload class in an android.os.Message with a
 * fixed what code and returns the very same object on extraction. A bare integer builds a
 * payload-free message with that what code, and a payload of an unsupported class is refused with
 * IllegalArgumentException.
 */
package eu.ralvara.common.android.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Message;

import eu.ralvara.common.model.Alert;
import eu.ralvara.common.model.CommunicationState;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Response;
import eu.ralvara.common.model.StatusNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.Serializable;

@RunWith(RobolectricTestRunner.class)
public class MessageHelperTest {

    @Test
    public void eachPayloadKindTravelsWithItsWhatCode() {
        // Each row pairs a payload with the what code its class must produce; RequestData and
        // StatusNotification carry different codes even though both hold a type and a string.
        Object[][] kinds = {
                {new DriverAction(), 5},
                {new RequestData(RequestData.Type.TOUR, "7"), 7},
                {new Response(true, "x"), 9},
                {new StatusNotification(StatusNotification.Type.LOGIN_RESULT, "99"), 6},
                {new Alert(), 10},
                {new CommunicationState(), 12}};
        for (Object[] kind : kinds) {
            Message msg = MessageHelper.createMessage((Serializable) kind[0]);
            assertEquals(kind[1], msg.what);
            // assertSame, not assertEquals, so the extracted object must be the instance that went
            // in.
            assertSame(kind[0], MessageHelper.extractData(msg));
        }
    }

    @Test
    public void registerMessageCarriesNoPayload() {
        // The int overload takes the what code directly; here 1 comes back as msg.what with no
        // data attached.
        Message msg = MessageHelper.createMessage(1);
        assertEquals(1, msg.what);
        assertNull(MessageHelper.extractData(msg));
    }

    @Test(expected = IllegalArgumentException.class)
    public void payloadOfNoKnownKindIsRefused() {
        // String is Serializable, so it passes the cast yet matches none of the known payload
        // classes.
        MessageHelper.createMessage("text");
    }
}
