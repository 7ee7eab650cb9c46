package mobile;

/**
 * Listener for daemon phase changes.
 */
public interface ICListener {

    /**
     * Called when daemon phase changes.
     */
    void onPhaseChanged(String phase, String statusText, String maintenanceBanner, String requestID);
}
