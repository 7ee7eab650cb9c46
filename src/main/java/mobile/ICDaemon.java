/*
 * Java handle on a Go daemon created with a device ID and an ICEngine. It is configured through
 * setters and listeners, then run with start and stop. The host feeds it events through the notify
 * methods. Phase, status text, banner, diagnostics and probe configuration come back as strings,
 * and several inputs travel as JSON text. Because the daemon also implements ICProbeListener, it
 * can be passed wherever a probe listener is expected.
 */
package mobile;

import go.Seq;

import java.util.Arrays;

public final class ICDaemon implements Seq.Proxy, ICProbeListener {
	static { Mobile.touch(); }
	
	private final int refnum;
	
	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}
	
	/**
	 * Hands the device ID and engine to native code, which returns the reference number of the new
	 * Go daemon.
	 */
	public ICDaemon(String deviceID, ICEngine engine) { this.refnum = __NewICDaemon(deviceID, engine); Seq.trackGoRef(refnum, this); }
	
	private static native int __NewICDaemon(String deviceID, ICEngine engine);
	
	
	/**
	 * Wraps an existing Go daemon from its reference number.
	 */
	public ICDaemon(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
	
	
	public native void setListener(ICListener listener);
	
	public native void setProbeListener(ICProbeListener listener);
	
	public native void setTelemetryListener(ICTelemetryListener listener);
	
	public native void setAPIURL(String apiURL);
	
	public native void setWorkingPath(String workingPath);
	
	public native void start();
	
	public native void stop();
	
	public native String getPhase();
	
	public native String getStatusText();
	
	public native String getMaintenanceBanner();
	
	public native String getDiagnostics();
	
	public native String getTSPUProbeConfig();
	
	/**
	 * Takes the probe result as a JSON string and hands it to Go unchanged.
	 */
	public native void applyProbeResult(String resultJSON);
	
	/**
	 * Satisfies ICProbeListener by forwarding the probe request into the Go daemon.
	 */
	@Override
	public native void onRequestTSPUProbe();
	
	/**
	 * Passes all three arguments straight to Go; the Java side checks none of them.
	 */
	public native void connect(String reason, boolean waitForHints, String vpnProfileJSON);
	
	public native void disconnect();
	
	public native void notifyConnectivityRestored();
	
	public native void notifyConnectivityLost();
	
	public native void notifyAppForegrounded();
	
	public native void notifyNetworkChanged(String snapshotJSON);
	
	public native void notifyEngineStatus(String engineJSON);
	
	public native void notifyPowerStateChanged(boolean isLowPower);
	
	public native void setSubscriptionURL(String subscriptionURL);
	
	public native void setCustomRoutes(String ipv4JSON, String ipv6JSON);
	
	public native void setAndroidMode(boolean enabled);
	
	public native void setTunAddresses(String ipv4Address, String ipv6Address);
	
	
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof ICDaemon)) {
			return false;
		}
		return true;
	}
	
	/**
	 * With no exposed fields, the hash is that of an empty array and is the same for every
	 * instance.
	 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] {
					});
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("ICDaemon").append("{");
		return b.append("}").toString();
	}
}
