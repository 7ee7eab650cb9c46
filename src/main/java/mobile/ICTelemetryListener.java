package mobile;

/**
 * Listener for telemetry events.
 */
public interface ICTelemetryListener {

    /**
     * Called when a connect event is reported.
     */
    void onConnectEvent(String eventJSON);
}
