package mobile;

/**
 * Listener for TSPU probe requests.
 */
public interface ICProbeListener {

    /**
     * Called when a TSPU probe is requested.
     */
    void onRequestTSPUProbe();
}
