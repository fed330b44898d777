/*
 * Pairs a timestamp with an air-save status and maps raw integer codes to that status.
 */
package eu.ralvara.common.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AirsaveState {

    public enum State {
        OK,
        PUMPING,
        LEAKAGE_DETECED,
        UNKNOWN
    }

    private Date date;
    private State state;

    /**
     * Codes 0, 1 and 2 map to OK, PUMPING and LEAKAGE_DETECED; any other value, negatives
     * included, gives UNKNOWN.
     */
    public static State translateAirSaveStateFromInt(int state) {
        switch (state) {
            case 0:
                return State.OK;
            case 1:
                return State.PUMPING;
            case 2:
                return State.LEAKAGE_DETECED;
            default:
                return State.UNKNOWN;
        }
    }

    public AirsaveState(Date date, State status) {
        this.date = date;
        this.state = status;
    }

    public Date getDate() {
        return date;
    }

    public String getDateFormatted() {
        // A new formatter is made on each call and uses the default time zone; a null date gives
        // "n/a".
        DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss");
        return date != null ? dateFormat.format(date) : "n/a";
    }

    public State getState() {
        return state;
    }
}
