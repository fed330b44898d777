package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The states shipments of a stop can take, per shipment type and real state.
 */
public class ShipmentStates implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** UI state of the states that mean "done, ok". */
    public static final int UI_STATE_OK = 1;

    private final Map<Integer, Map<Integer, ShipmentState>> states = new LinkedHashMap<>();

    /**
     * A state of the same type and real state replaces the earlier one.
     */
    public void addState(ShipmentState state)
    {
        Map<Integer, ShipmentState> byReal = states.get(state.getShipmentType());
        if (byReal == null) {
            byReal = new LinkedHashMap<>();
            states.put(state.getShipmentType(), byReal);
        }
        byReal.put(state.getRealState(), state);
    }

    /**
     * Null when the type has no such state.
     */
    public ShipmentState getState(int shipmentType, Integer realState)
    {
        Map<Integer, ShipmentState> byReal = states.get(shipmentType);
        return byReal != null && realState != null ? byReal.get(realState) : null;
    }

    /**
     * The states of the type by real state (in the order added); null when the type has none.
     */
    public Map<Integer, ShipmentState> getPossibleStates(int shipmentType)
    {
        return states.get(shipmentType);
    }

    /**
     * The ok state (UI state 1) of the type with the lowest sort order; null when it has none.
     */
    public ShipmentState getOkState(int shipmentType)
    {
        ShipmentState okState = null;
        Map<Integer, ShipmentState> byReal = states.get(shipmentType);
        if (byReal != null) {
            for (ShipmentState state : byReal.values()) {
                if (state.getUiState() == UI_STATE_OK && (okState == null || state.getSortOrder() < okState.getSortOrder()))
                    okState = state;
            }
        }
        return okState;
    }
}
