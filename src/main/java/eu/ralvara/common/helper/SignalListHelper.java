/*
 * Tells whether a signal name is in a list, using the array when it has entries and otherwise
 * splitting the comma-separated string.
 */
package eu.ralvara.common.helper;

public class SignalListHelper {


    public static boolean containsSignal(String signalName, String[] signalList, String signalListString)
    {
        if (signalName == null)
            return false;
        if (signalName.length() <= 0)
            return false;

        if ((signalList == null) || (signalList.length <= 0))
        {
            if ((signalListString == null) || (signalListString.length() <= 0))
                return false;
            // Only whitespace around commas is removed, so " a, b" yields " a" and "b"; matching
            // below is exact and case-sensitive.
            signalList = signalListString.split("\\s*,\\s*");
        }

        if (signalList == null)
            return false;
        for (String s : signalList)
        {
            if (s == null)
                continue;
            if (signalName.equals(s))
                return true;
        }


        return  false;
    }
}
