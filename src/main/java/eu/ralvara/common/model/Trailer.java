/*
 * Plain serializable holder of one trailer's data. Each private field has a getter and a setter
 * that store and return it as given, with no checks. Any reference field can therefore be null
 * until it is set, and useCouplingCtrl is false by default.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One trailer, like Vehicle: id, name, tabs, requested coupling and alerts.
 */
public class Trailer implements Serializable
{
    /**
     * The version is fixed at 1, so serialized trailers can still be read as long as the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = 1L;
    private String name;
    private String requestedName;
    private CouplingRequest.CouplingRequestState requestedState;
    /**
     * The field is kept as ArrayList, which is Serializable, while the getter hands it out only as
     * List.
     */
    private ArrayList<Integer> tabs;
    private ArrayList<Alert> trailerAlerts;
    private String uniqueId;
    private boolean useCouplingCtrl;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getRequestedName()
    {
        return requestedName;
    }

    public void setRequestedName(String requestedName)
    {
        this.requestedName = requestedName;
    }

    public CouplingRequest.CouplingRequestState getRequestedState()
    {
        return requestedState;
    }

    public void setRequestedState(CouplingRequest.CouplingRequestState requestedState)
    {
        this.requestedState = requestedState;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it change this trailer;
     * it is null until setTabs is called.
     */
    public List<Integer> getTabs()
    {
        return tabs;
    }

    public void setTabs(ArrayList<Integer> tabs)
    {
        this.tabs = tabs;
    }

    public List<Alert> getTrailerAlerts()
    {
        return trailerAlerts;
    }

    public void setTrailerAlerts(ArrayList<Alert> trailerAlerts)
    {
        this.trailerAlerts = trailerAlerts;
    }

    public String getUniqueId()
    {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    public boolean getUseCouplingCtrl()
    {
        return useCouplingCtrl;
    }

    public void setUseCouplingCtrl(boolean useCouplingCtrl)
    {
        this.useCouplingCtrl = useCouplingCtrl;
    }
}
