package mobile;

/**
 * Engine interface for the tunnel engine.
 */
public interface ICEngine {

    /**
     * Start the tunnel engine with the given configuration.
     */
    String startTunnel(String configPath);

    /**
     * Stop the tunnel engine.
     */
    void stopTunnel();

    /**
     * Reload the tunnel with new configuration.
     */
    String reloadTunnel(String configPath);

    /**
     * Switch routing mode.
     */
    String switchModeTunnel(String mode);

    /**
     * Get current tunnel status.
     */
    String getStatus();

    /**
     * Update server exclusions for the tunnel.
     */
    void updateServerExclusionsTunnel(String jsonExclusions);

    /**
     * Get the last error message from the engine.
     */
    String getLastError();
}
