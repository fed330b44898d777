/*
 * Opens BaseActivity on its diagnostics screen against FakeProxy. It checks that the screen sends
 * a DIAGNOSTICS request and shows the one reported entry as key and value in the list's first row.
 */
package eu.ralvara.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.ralvara.app.R;
import eu.ralvara.common.model.Diagnose;
import eu.ralvara.common.model.RequestData;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsScreenTest {

    @After
    public void closeScreens() {
        FakeProxy.closeAll();
    }

    /**
     * BaseActivity with fragment "diagnostics" asks the service for its diagnostics and lists them.
     */
    @Test
    public void diagnosticsScreenListsWhatTheServiceReports() {
        Diagnose diagnose = new Diagnose();
        diagnose.setValues(new ArrayList<>(Arrays.asList("Server address##127.0.0.1")));
        // Any other request type gets null, and FakeProxy sends no reply for null.
        FakeProxy proxy = new FakeProxy(r -> r.getType() == RequestData.Type.DIAGNOSTICS ? diagnose : null);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class).putExtra("fragment", "diagnostics");
        BaseActivity activity = FakeProxy.open(BaseActivity.class, intent).get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.list);
        // RecyclerView adds its rows only during layout, so measuring it and laying it out at
        // 1000x1000 px creates the first row before getChildAt(0) reads it.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(RequestData.Type.DIAGNOSTICS, proxy.requests.get(0).getType());
        assertEquals("Server address", ((TextView) list.getChildAt(0).findViewById(R.id.key)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) list.getChildAt(0).findViewById(R.id.value)).getText().toString());
    }
}
