/*
 * Serializable holder for a list of diagnostic value strings and an update interval. Both start
 * unset, as a null list and a zero interval, and are filled through setters.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Diagnostic values shown to the driver.
 */
public class Diagnose implements Serializable
{
    private static final long serialVersionUID = 1L;
    private ArrayList<String> values;
    private int updateInterval;

    public ArrayList<String> getValues()
    {
        return values;
    }

    public void setValues(ArrayList<String> values)
    {
        this.values = values;
    }

    public void setUpdateInterval(int updateInterval)
    {
        this.updateInterval = updateInterval;
    }
}
