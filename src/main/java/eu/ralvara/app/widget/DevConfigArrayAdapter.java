package eu.ralvara.app.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner adapter of the functions a truck box input can be given (their labels).
 */
public class DevConfigArrayAdapter extends ArrayAdapter<DigInViewModel.DigInKeyValue> {

    public DevConfigArrayAdapter(Context context, int resource, List<DigInViewModel.DigInKeyValue> values) {
        super(context, resource, values);
    }
}
