/*
 * Immutable event reporting a login outcome, together with the driver id and an optional timeout
 * value that is kept as text rather than parsed.
 */
package eu.ralvara.app.event;

public class LoginEvent {

    private final boolean success;
    private final String driverId;
    private final String timeoutSeconds;

    public LoginEvent(boolean success, String driverId) {
        this.success = success;
        this.driverId = driverId;
        // The two-argument constructor leaves the timeout null, so getTimeoutSeconds returns null
        // for events built this way.
        this.timeoutSeconds = null;
    }

    public LoginEvent(boolean success, String driverId, String timeoutSeconds) {
        this.success = success;
        this.driverId = driverId;
        this.timeoutSeconds = timeoutSeconds;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getDriverId() {
        return driverId;
    }

    public String getTimeoutSeconds() {
        return timeoutSeconds;
    }
}
