/*
 * Shows four digital inputs. Each input has a spinner of choices, a text with the value currently
 * set on the box, and an info icon. The constructors inflate the layout and look up all twelve
 * views. setModel then fills the texts and adapters, selects the entry in each spinner that
 * matches the model's selected value, enables or disables the spinners, and hands item selections
 * back to the model as listener. Info icons ask the listener from setConfigChangeReqListener to
 * show one of two shared texts, so that listener must be set before an icon is clicked.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import eu.ralvara.app.R;
import eu.ralvara.app.fragment.IDeviceConfigChangeReqListener;

public class DigInView extends LinearLayout {

    /**
     * The number in each name pairs a spinner with the value text and info icon below it; index
     * n-1 in the model's arrays and selection getters belongs to input n.
     */
    private Spinner digin1, digin2, digin3, digin4;
    private TextView digin_1_value, digin_2_value, digin_3_value, digin_4_value;
    private ImageView digin_1_info, digin_2_info, digin_3_info, digin_4_info;

    private IDeviceConfigChangeReqListener configChangeListener;

    /**
     * These stay null until the first setModel call, which creates them and attaches them to the
     * spinners; later calls refill these same adapters instead of replacing them.
     */
    private DevConfigArrayAdapter dignIn1Adapter;
    private DevConfigArrayAdapter dignIn2Adapter;
    private DevConfigArrayAdapter dignIn3Adapter;
    private DevConfigArrayAdapter dignIn4Adapter;

    /**
     * Holds the model itself, so DigInViewModel has to implement OnItemSelectedListener; all four
     * spinners share this one instance.
     */
    private AdapterView.OnItemSelectedListener adapterListener;

    public DigInView(Context context) {
        super(context);
        init(context);
    }

    public DigInView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DigInView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Called from every constructor; inflate with this as root attaches the layout directly to
     * this LinearLayout, so the lookups below search its children.
     */
    public void init(Context context) {

        View v = inflate(context, R.layout.view_tbc_digin, this);

        digin1 = v.findViewById(R.id.digin_1);
        digin2 = v.findViewById(R.id.digin_2);
        digin3 = v.findViewById(R.id.digin_3);
        digin4 = v.findViewById(R.id.digin_4);

        digin_1_value = v.findViewById(R.id.digin_1_value);
        digin_2_value = v.findViewById(R.id.digin_2_value);
        digin_3_value = v.findViewById(R.id.digin_3_value);
        digin_4_value = v.findViewById(R.id.digin_4_value);

        digin_1_info = v.findViewById(R.id.digin_1_info);
        digin_2_info = v.findViewById(R.id.digin_2_info);
        digin_3_info = v.findViewById(R.id.digin_3_info);
        digin_4_info = v.findViewById(R.id.digin_4_info);

    }

    public void setModel(DigInViewModel model) {

        adapterListener = model;

        // getDigInValuesSetOnBox is called once per line and read at indexes 0 to 3, so it must
        // return at least four strings.
        digin_1_value.setText(model.getDigInValuesSetOnBox(getContext())[0]);
        digin_2_value.setText(model.getDigInValuesSetOnBox(getContext())[1]);
        digin_3_value.setText(model.getDigInValuesSetOnBox(getContext())[2]);
        digin_4_value.setText(model.getDigInValuesSetOnBox(getContext())[3]);

        // On the first call, build the adapter from the model's list and attach it; on later
        // calls, clear it, add the new list and notify, so the spinner stays bound to the same
        // adapter.
        if (dignIn1Adapter == null) {
            dignIn1Adapter = new DevConfigArrayAdapter(getContext(), android.R.layout.simple_list_item_1, model.getDigIn1Values());
            digin1.setAdapter(dignIn1Adapter);
        } else {
            dignIn1Adapter.clear();
            dignIn1Adapter.addAll(model.getDigIn1Values());
            dignIn1Adapter.notifyDataSetChanged();
        }
        // The enabled state is reapplied on every call, so a model whose isEnabled is false locks
        // all four spinners.
        digin1.setEnabled(model.isEnabled());

        if (dignIn2Adapter == null) {
            dignIn2Adapter = new DevConfigArrayAdapter(getContext(), android.R.layout.simple_list_item_1, model.getDigIn2Values());
            digin2.setAdapter(dignIn2Adapter);
        } else {
            dignIn2Adapter.clear();
            dignIn2Adapter.addAll(model.getDigIn2Values());
            dignIn2Adapter.notifyDataSetChanged();
        }
        digin2.setEnabled(model.isEnabled());

        if (dignIn3Adapter == null) {
            dignIn3Adapter = new DevConfigArrayAdapter(getContext(), android.R.layout.simple_list_item_1, model.getDigIn3Values());
            digin3.setAdapter(dignIn3Adapter);
        } else {
            dignIn3Adapter.clear();
            dignIn3Adapter.addAll(model.getDigIn3Values());
            dignIn3Adapter.notifyDataSetChanged();
        }
        digin3.setEnabled(model.isEnabled());

        if (dignIn4Adapter == null) {
            dignIn4Adapter = new DevConfigArrayAdapter(getContext(), android.R.layout.simple_list_item_1, model.getDigIn4Values());
            digin4.setAdapter(dignIn4Adapter);
        } else {
            dignIn4Adapter.clear();
            dignIn4Adapter.addAll(model.getDigIn4Values());
            dignIn4Adapter.notifyDataSetChanged();
        }
        digin4.setEnabled(model.isEnabled());


        // -1 means no entry was found. The search runs only when the list has entries and a
        // selected value exists, and it stops at the first entry whose mValue matches: if the
        // second entry matches, the index is 1.
        int selectedIn1Index = -1;
        if (model.getDigIn1Values() != null && model.getDigIn1Values().size() > 0 && model.getDigInValuesSelected(0) != null) {
            int i = 0;
            for (DigInViewModel.DigInKeyValue value : model.getDigIn1Values()) {
                if (value.mValue == model.getDigInValuesSelected(0)) {
                    selectedIn1Index = i;
                    break;
                }
                i++;
            }
        }
        // A match selects that position with animation; without a match, Integer.MIN_VALUE is
        // passed in place of a list position.
        if (selectedIn1Index >= 0)
            digin1.setSelection(selectedIn1Index, true);
        else
            digin1.setSelection(Integer.MIN_VALUE, true);


        int selectedIn2Index = -1;
        if (model.getDigIn2Values() != null && model.getDigIn2Values().size() > 0 && model.getDigInValuesSelected(1) != null) {
            int i = 0;

            for (DigInViewModel.DigInKeyValue value : model.getDigIn2Values()) {

                if (value.mValue == model.getDigInValuesSelected(1)) {
                    selectedIn2Index = i;
                    break;
                }
                i++;
            }
        }
        if (selectedIn2Index >= 0)
            digin2.setSelection(selectedIn2Index, true);
        else
            digin2.setSelection(Integer.MIN_VALUE, true);


        int selectedIn3Index = -1;
        if (model.getDigIn3Values() != null && model.getDigIn3Values().size() > 0 && model.getDigInValuesSelected(2) != null) {
            int i = 0;
            for (DigInViewModel.DigInKeyValue value : model.getDigIn3Values()) {

                if (value.mValue == model.getDigInValuesSelected(2)) {
                    selectedIn3Index = i;
                    break;
                }
                i++;
            }
        }
        if (selectedIn3Index >= 0)
            digin3.setSelection(selectedIn3Index, true);
        else
            digin3.setSelection(Integer.MIN_VALUE, true);

        int selectedIn4Index = -1;
        if (model.getDigIn4Values() != null && model.getDigIn4Values().size() > 0 && model.getDigInValuesSelected(3) != null) {
            int i = 0;
            for (DigInViewModel.DigInKeyValue value : model.getDigIn4Values()) {

                if (value.mValue == model.getDigInValuesSelected(3)) {
                    selectedIn4Index = i;
                    break;
                }
                i++;
            }
        }
        if (selectedIn4Index >= 0)
            digin4.setSelection(selectedIn4Index, true);
        else
            digin4.setSelection(Integer.MIN_VALUE, true);


        // The listener is attached only after all four selections above are applied; in each
        // callback the model gets the AdapterView of the spinner that fired.
        digin1.setOnItemSelectedListener(adapterListener);
        digin2.setOnItemSelectedListener(adapterListener);
        digin3.setOnItemSelectedListener(adapterListener);
        digin4.setOnItemSelectedListener(adapterListener);

        // inputs 1/2 and 3/4 share one info text each
        if (digin_1_info != null)
            digin_1_info.setOnClickListener(v -> showInfo(1));

        // Each icon is null-checked and gets no click handler when findViewById returned null.
        if (digin_2_info != null)
            digin_2_info.setOnClickListener(v -> showInfo(1));

        if (digin_3_info != null)
            digin_3_info.setOnClickListener(v -> showInfo(2));

        if (digin_4_info != null)
            digin_4_info.setOnClickListener(v -> showInfo(2));
    }

    public void setConfigChangeReqListener(IDeviceConfigChangeReqListener listener) {
        configChangeListener = listener;
    }

    /**
     * Maps 1 to the text key for inputs 1 and 2, and 2 to the key for inputs 3 and 4; any other
     * number does nothing. configChangeListener is used without a null check.
     */
    public void showInfo(int lineNumber) {

        if (lineNumber == 1)
            configChangeListener.OnShowInfoText("Digin1_2");
        else if (lineNumber == 2)
            configChangeListener.OnShowInfoText("Digin3_4");
    }
}
