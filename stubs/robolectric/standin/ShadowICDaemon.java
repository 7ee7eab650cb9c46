/*
 * Stand-in for the app's Go daemon behind mobile.ICDaemon, which cannot be had here. It keeps the
 * settings and notify calls it is given, runs connect and disconnect through the caller's
 * ICEngine, reports each phase change to the ICListener and each connect outcome to the
 * ICTelemetryListener, and shows what it holds as JSON diagnostics.
 */
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import mobile.ICDaemon;
import mobile.ICEngine;
import mobile.ICListener;
import mobile.ICProbeListener;
import mobile.ICTelemetryListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(ICDaemon.class)
public class ShadowICDaemon {

	/**
	 * The Go-side daemon object.
	 */
	private static final class Daemon {
		final ICEngine engine;
		final Map<String, Object> held = new LinkedHashMap<>();
		ICListener listener;
		ICProbeListener probeListener;
		ICTelemetryListener telemetryListener;
		String phase = "stopped";
		String statusText = "";
		String maintenanceBanner = "";
		String profile = "";
		int requests;

		Daemon(String deviceID, ICEngine engine) {
			this.engine = engine;
			held.put("device_id", deviceID);
		}
	}

	@RealObject
	private ICDaemon proxy;

	private Daemon daemon() {
		return GoMemory.of(proxy);
	}

	private void changePhase(Daemon daemon, String phase, String statusText) {
		daemon.phase = phase;
		daemon.statusText = statusText;
		if (daemon.listener != null) {
			daemon.listener.onPhaseChanged(phase, statusText, daemon.maintenanceBanner, String.valueOf(daemon.requests));
		}
	}

	@Implementation
	protected static int __NewICDaemon(String deviceID, ICEngine engine) {
		return GoMemory.put(new Daemon(deviceID, engine));
	}

	@Implementation protected void setListener(ICListener listener) { daemon().listener = listener; }
	@Implementation protected void setProbeListener(ICProbeListener listener) { daemon().probeListener = listener; }
	@Implementation protected void setTelemetryListener(ICTelemetryListener listener) { daemon().telemetryListener = listener; }
	@Implementation protected void setAPIURL(String apiURL) { daemon().held.put("api_url", apiURL); }
	@Implementation protected void setWorkingPath(String workingPath) { daemon().held.put("working_path", workingPath); }
	@Implementation protected void setSubscriptionURL(String subscriptionURL) { daemon().held.put("subscription_url", subscriptionURL); }
	@Implementation protected void setAndroidMode(boolean enabled) { daemon().held.put("android_mode", enabled); }

	@Implementation
	protected void setCustomRoutes(String ipv4JSON, String ipv6JSON) {
		daemon().held.put("custom_routes_ipv4", ipv4JSON);
		daemon().held.put("custom_routes_ipv6", ipv6JSON);
	}

	@Implementation
	protected void setTunAddresses(String ipv4Address, String ipv6Address) {
		daemon().held.put("tun_ipv4", ipv4Address);
		daemon().held.put("tun_ipv6", ipv6Address);
	}

	@Implementation
	protected void start() {
		Daemon daemon = daemon();
		daemon.requests++;
		changePhase(daemon, "idle", "ready");
	}

	/**
	 * Stops a tunnel it started before it stops itself.
	 */
	@Implementation
	protected void stop() {
		Daemon daemon = daemon();
		if (daemon.phase.equals("connected") || daemon.phase.equals("connecting")) {
			disconnect();
		}
		daemon.requests++;
		changePhase(daemon, "stopped", "");
	}

	/**
	 * Writes the profile as the tunnel config under the working path and starts the engine on it.
	 */
	@Implementation
	protected void connect(String reason, boolean waitForHints, String vpnProfileJSON) {
		Daemon daemon = daemon();
		daemon.requests++;
		daemon.profile = vpnProfileJSON;
		changePhase(daemon, "connecting", "connecting: " + reason);
		Path config = Path.of((String) daemon.held.getOrDefault("working_path", ""), "tunnel-config.json");
		String error;
		try {
			Files.writeString(config, vpnProfileJSON);
			error = daemon.engine.startTunnel(config.toString());
			if (error == null || error.isEmpty()) {
				error = daemon.engine.getLastError();
			}
		} catch (IOException e) {
			error = "write tunnel config: " + e.getMessage();
		}
		boolean failed = error != null && !error.isEmpty();
		changePhase(daemon, failed ? "error" : "connected", failed ? error : "connected: " + reason);
		if (daemon.telemetryListener != null) {
			Map<String, Object> event = new LinkedHashMap<>();
			event.put("device_id", daemon.held.get("device_id"));
			event.put("reason", reason);
			event.put("wait_for_hints", waitForHints);
			event.put("success", !failed);
			event.put("error", failed ? error : "");
			daemon.telemetryListener.onConnectEvent(new JSONObject(event).toString());
		}
	}

	@Implementation
	protected void disconnect() {
		Daemon daemon = daemon();
		daemon.requests++;
		daemon.engine.stopTunnel();
		changePhase(daemon, "disconnected", "disconnected");
	}

	@Implementation protected String getPhase() { return daemon().phase; }
	@Implementation protected String getStatusText() { return daemon().statusText; }
	@Implementation protected String getMaintenanceBanner() { return daemon().maintenanceBanner; }

	@Implementation
	protected String getDiagnostics() {
		Daemon daemon = daemon();
		Map<String, Object> diagnostics = new LinkedHashMap<>(daemon.held);
		diagnostics.put("phase", daemon.phase);
		diagnostics.put("status_text", daemon.statusText);
		diagnostics.put("engine_status", daemon.engine.getStatus());
		return new JSONObject(diagnostics).toString();
	}

	/**
	 * The servers of the last connected profile's outbounds, as host:port targets to probe.
	 */
	@Implementation
	protected String getTSPUProbeConfig() {
		Daemon daemon = daemon();
		JSONArray targets = new JSONArray();
		try {
			JSONArray outbounds = new JSONObject(daemon.profile).optJSONArray("outbounds");
			for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
				JSONObject outbound = outbounds.optJSONObject(i);
				if (outbound != null && !outbound.optString("server").isEmpty()) {
					targets.put(outbound.optString("server") + ":" + outbound.optInt("server_port"));
				}
			}
		} catch (JSONException e) {
			// No profile, or one that is not JSON, gives no targets.
		}
		Map<String, Object> config = new LinkedHashMap<>();
		config.put("device_id", daemon.held.get("device_id"));
		config.put("targets", targets);
		return new JSONObject(config).toString();
	}

	@Implementation protected void applyProbeResult(String resultJSON) { daemon().held.put("probe_result", resultJSON); }

	@Implementation
	protected void onRequestTSPUProbe() {
		ICProbeListener listener = daemon().probeListener;
		if (listener != null) {
			listener.onRequestTSPUProbe();
		}
	}

	@Implementation protected void notifyConnectivityRestored() { daemon().held.put("connectivity", "restored"); }
	@Implementation protected void notifyConnectivityLost() { daemon().held.put("connectivity", "lost"); }
	@Implementation protected void notifyAppForegrounded() { daemon().held.merge("app_foregrounded", 1, (a, b) -> (Integer) a + 1); }
	@Implementation protected void notifyNetworkChanged(String snapshotJSON) { daemon().held.put("network", snapshotJSON); }
	@Implementation protected void notifyEngineStatus(String engineJSON) { daemon().held.put("engine_event", engineJSON); }
	@Implementation protected void notifyPowerStateChanged(boolean isLowPower) { daemon().held.put("low_power", isLowPower); }
}
