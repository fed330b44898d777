package eu.ralvara.app.helper;

import android.content.Context;

import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.TemperatureRange;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Helper class for {@link TemperatureRange}s and their alarm groups.
 */
public class AlarmGroupHelper {


    // class constants
    private static final String ALARM_GROUP_NAME_SEP      = "_";


    // ==============================================================================================
    // PUBLIC INTERFACE
    // ----------------------------------------------------------------------------------------------
    // Public methods which might be called by other classes.
    // ==============================================================================================

    /**
     * Sorts an ArrayList of ArrayLists of {@link TemperatureRange}s into an ArrayList of ArrayLists of {@link TemperatureRange}s, where
     * all TemperatureRanges belonging together (according to their AlarmGroupNames) are put into one ArrayList.
     *
     * sortedRangeGroups in GERMAN:
     * -------------------
     * Diese Funktion sortiert die ALarm-Gruppen eines TCC-Konfigurationsprofils. Die beiden Eingangsparameter
     * <code>rangeGroups</code> und <code>rangeGroups2</code> enthalten die Alarmgruppen-Arrays der beiden
     * Sensoren-Gruppen des TCC-Konfigurationsprfils. Ausgangsparameterist das AlarmGruppen-Array
     * <code>sortedRangeGroups</code>.<br>
     * Dieses resultierende AlarmGruppen-Array entspricht dem Array <code>rangeGroups</code>,
     * allerdings sind die Arrays dadurch angeordnet, dass nun gleichbenannte Alarmgruppen in jeweils einem
     * integierten Array stehen.
     *
     * @param rangeGroups  - {@link ArrayList} of {@link ArrayList}s of {@link TemperatureRange}s
     * @param rangeGroups2 - {@link ArrayList} of {@link ArrayList}s of {@link TemperatureRange}s
     * @param appContext   - {@link Context} used for the name of the range deactivating all alarm groups.
     * @return - Sorted ArrayLists of ArrayLists of {@link TemperatureRange}s.
     */
    public static ArrayList<ArrayList<TemperatureRange>> sortAlarmGroups(
            ArrayList<ArrayList<TemperatureRange>> rangeGroups,
            ArrayList<ArrayList<TemperatureRange>> rangeGroups2,
            Context appContext) {

        // prepare result
        ArrayList<ArrayList<TemperatureRange>> sortedRangeGroups = new ArrayList<ArrayList<TemperatureRange>>();


        // 1st loop: range groups
        {
            if (rangeGroups != null) {
                for (int iRangeGroup = 0; iRangeGroup < rangeGroups.size(); iRangeGroup++) {
                    // 2nd loop: ranges within group
                    ArrayList<TemperatureRange> orgRangeGroup = rangeGroups.get(iRangeGroup);
                    // Null outer lists are skipped, but every inner list must be non-null.
                    for (TemperatureRange orgRange : orgRangeGroup) {
                        // create copy of range
                        TemperatureRange range = orgRange.getCopy();

                        boolean addedRange = false;
                        for (ArrayList<TemperatureRange> sortedGroup : sortedRangeGroups) {
                            // Only the first range of each sorted group is compared, and the first
                            // matching group wins. The original is compared and the copy is
                            // stored, so setiSensorIndex0to11 leaves the input ranges as they are.
                            if (rangesAreFromSameGroup(sortedGroup.get(0), orgRange)) {
                                // Ranges from rangeGroups get their outer list index as sensor
                                // index, starting at 0.
                                range.setiSensorIndex0to11(iRangeGroup);
                                sortedGroup.add(range);
                                addedRange = true;
                                break;
                            }
                        }
                        if (addedRange == false) {
                            // no group found for that range -> create new group
                            ArrayList<TemperatureRange> newSortedGroup = new ArrayList<TemperatureRange>();
                            range.setiSensorIndex0to11(iRangeGroup);
                            newSortedGroup.add(range);
                            sortedRangeGroups.add(newSortedGroup);
                        }
                    }
                }
            }
        }

        // 3rd loop: range groups2
        {
            // This runs after the first list, so a name already grouped from rangeGroups pulls
            // matching ranges of rangeGroups2 into that same group.
            if (rangeGroups2 != null) {
                for (int iRangeGroup = 0; iRangeGroup < rangeGroups2.size(); iRangeGroup++) {
                    // 4th loop: ranges within group
                    ArrayList<TemperatureRange> orgRangeGroup = rangeGroups2.get(iRangeGroup);
                    for (TemperatureRange orgRange : orgRangeGroup) {
                        // create copy of range
                        TemperatureRange range = orgRange.getCopy();

                        boolean addedRange = false;
                        for (ArrayList<TemperatureRange> sortedGroup : sortedRangeGroups) {
                            if (rangesAreFromSameGroup(sortedGroup.get(0), orgRange)) {
                                // Ranges from rangeGroups2 are offset by 6, so group 2 here gets
                                // sensor index 8. The indices stay apart only while rangeGroups
                                // has at most six groups.
                                range.setiSensorIndex0to11(iRangeGroup + 6);
                                sortedGroup.add(range);
                                addedRange = true;
                                break;
                            }
                        }
                        if (addedRange == false) {
                            // no group found for that range -> create new group
                            ArrayList<TemperatureRange> newSortedGroup = new ArrayList<TemperatureRange>();
                            range.setiSensorIndex0to11(iRangeGroup + 6);
                            newSortedGroup.add(range);
                            sortedRangeGroups.add(newSortedGroup);
                        }
                    }
                }
            }
        }


        // sort
        AlarmGroupHelper.sortTemperatureRanges(sortedRangeGroups);


        // add alarm group to deactivate all fixed temperature range alarms
        {
            // Added after sorting so the deactivate-all entry always stays last. When both inputs
            // are null or empty it is the only group. appContext must be non-null for its name.
            ArrayList<TemperatureRange> trGroup = new ArrayList<TemperatureRange>();
            TemperatureRange range = new TemperatureRange("deactivateAllAlarmGroups");
            range.setType(TemperatureRange.RangeType.NONE);
            // set temperature range's name
            range.setName(appContext.getString(R.string.temprange_none_alttext));
            trGroup.add(range);
            sortedRangeGroups.add(trGroup);
        }

        
        return sortedRangeGroups;
    }


    /**
     * Sorts an ArrayList of ArrayLists of {@link TemperatureRange}s. Sorting is done by means of
     * {@link TemperatureRangeComparator}.
     *
     * @param rangeGroups - {@link ArrayList} of {@link ArrayList}s of {@link TemperatureRange}s
     */
    public static void sortTemperatureRanges(ArrayList<ArrayList<TemperatureRange>> rangeGroups) {
        TemperatureRangeComparator comparator = new TemperatureRangeComparator();
        // Sorts the outer list in place and leaves the order inside each group as added.
        Collections.sort(rangeGroups, comparator);
    }


    /**
     * Returns the name of the AlarmGroup specified by the name of one of its {@link TemperatureRange}s.
     *
     * @param rangeName - Name of a {@link TemperatureRange}.
     * @return Name of the corresponding Alarmgroup
     */
    public static String getGroupNameFromRangeName(String rangeName) {

        if (rangeName != null) {
            // Cuts at the first "_": "ATP_internalSensor_OpenDoor" gives "ATP". A name without
            // "_", one starting with "_", or null is returned unchanged.
            int separatorIndex = rangeName.indexOf(ALARM_GROUP_NAME_SEP);
            if (separatorIndex > 0) {
                 rangeName = rangeName.substring(0,separatorIndex);
            }
        }
        return rangeName;
    }


    /**
     * Checks if two {@link TemperatureRange}s belong to the same AlarmGroup. For the information of the AlarmGroup
     * simply their names are checked. An example for an AlarmGroup name is "ATP_internalSensor". A range of that
     * group could have the name "ATP_internalSensor_OpenDoor".
     *
     * @param range1 - TemperatureRange1 to be checked.
     * @param range2 - TemperatureRange2 to be checked.
     * @return <b>true</b> if <code>range1</code> and <code>range2</code> both are NOT null and
     *         either in the same AlarmGroup; otherwise <b>false</b>.
     */
    public static boolean rangesAreFromSameGroup(TemperatureRange range1, TemperatureRange range2) {
        boolean result = false;
        // Null ranges or null names never match.
        if (range1 != null && range2 != null && range1.getName() != null && range2.getName() != null) {
            if (range1.getName().equals(range2.getName()) == true) {
                // ranges have the same name -> must be in the same group
                result = true;
            }
            else {
                // check if ranges begin with the same AlarmGroupNAme
                int sepIndex1 = range1.getName().indexOf(AlarmGroupHelper.ALARM_GROUP_NAME_SEP);
                if (sepIndex1 > 0) {
                    int sepIndex2 = range2.getName().indexOf(AlarmGroupHelper.ALARM_GROUP_NAME_SEP);
                    // Both names need their first "_" at the same index, and range2 must start
                    // with range1's prefix. So only the text before the first "_" counts:
                    // "ATP_a_1" and "ATP_b" match, "ATP_a" and "ATPX_a" do not. A name with no
                    // "_", or one starting with "_", matches only an equal name.
                    if (sepIndex2 == sepIndex1) {
                        String groupname1 = range1.getName().substring(0, sepIndex1);
                        if (range2.getName().startsWith(groupname1) == true) {
                            // ranges have the same group name -> must be in the same group
                            result = true;
                        }
                    }
                }
            }
        }

        // return result
        return result;
    }


}
