/*
 * Orders lists of temperature ranges by the group name AlarmGroupHelper derives from each list's
 * first range name, ignoring case; each list needs at least one range.
 */
package eu.ralvara.app.helper;

import eu.ralvara.common.model.TemperatureRange;

import java.util.ArrayList;
import java.util.Comparator;

public class TemperatureRangeComparator implements Comparator<ArrayList<TemperatureRange>>{


    @Override
    public int compare(ArrayList<TemperatureRange> a, ArrayList<TemperatureRange> b) {

        return AlarmGroupHelper.getGroupNameFromRangeName(a.get(0).getName()).compareToIgnoreCase(AlarmGroupHelper.getGroupNameFromRangeName(b.get(0).getName()));

    }

}
