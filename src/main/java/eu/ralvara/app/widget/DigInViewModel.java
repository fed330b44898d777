package eu.ralvara.app.widget;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

/**
 * The four digital inputs of a truck box for DigInView: for each input the functions it can be
 * given, the one chosen and the one set on the box. The choice follows the spinners.
 */
public class DigInViewModel implements AdapterView.OnItemSelectedListener {

    /** A function a digital input can be given: its label and its code. */
    public static class DigInKeyValue {
        public final String mKey;
        public final int mValue;

        public DigInKeyValue(String key, int value) {
            mKey = key;
            mValue = value;
        }

        @Override
        public String toString() {
            return mKey;
        }
    }

    private final List<List<DigInKeyValue>> mValues;
    private final Integer[] mSelected;
    private final String[] mSetOnBox;
    private final boolean mEnabled;

    /** values, selected and setOnBox hold four entries, one per input. */
    public DigInViewModel(List<List<DigInKeyValue>> values, Integer[] selected, String[] setOnBox, boolean enabled) {
        mValues = values;
        mSelected = selected;
        mSetOnBox = setOnBox;
        mEnabled = enabled;
    }

    public List<DigInKeyValue> getDigIn1Values() {
        return mValues.get(0);
    }

    public List<DigInKeyValue> getDigIn2Values() {
        return mValues.get(1);
    }

    public List<DigInKeyValue> getDigIn3Values() {
        return mValues.get(2);
    }

    public List<DigInKeyValue> getDigIn4Values() {
        return mValues.get(3);
    }

    public Integer getDigInValuesSelected(int input) {
        return mSelected[input];
    }

    public String[] getDigInValuesSetOnBox(Context context) {
        return mSetOnBox;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (!(item instanceof DigInKeyValue))
            return;
        int input = parent.getId() == eu.ralvara.app.R.id.digin_1 ? 0 : parent.getId() == eu.ralvara.app.R.id.digin_2 ? 1
                : parent.getId() == eu.ralvara.app.R.id.digin_3 ? 2 : parent.getId() == eu.ralvara.app.R.id.digin_4 ? 3 : -1;
        if (input >= 0)
            mSelected[input] = ((DigInKeyValue) item).mValue;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
