/*
 * The binding's example from the README: drives the Go daemon (the stand-in, under Robolectric)
 * through mobile.ICDaemon with a small engine of its own.
 */
import java.nio.file.Files;

import mobile.ICDaemon;
import mobile.ICEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each run gets a fresh temporary working directory and its own engine, so nothing is carried over
 * between runs.
 */
@RunWith(RobolectricTestRunner.class)
public class DaemonExample {

	@Test
	public void run() throws Exception {
		// The engine only remembers the config path of its last start, and getStatus reports it,
		// so the diagnostics line shows whether a tunnel is up. reloadTunnel simply starts again
		// with the new path.
		ICEngine engine = new ICEngine() {
			String running = "";
			public String startTunnel(String configPath) { running = configPath; return ""; }
			public void stopTunnel() { running = ""; }
			public String reloadTunnel(String configPath) { return startTunnel(configPath); }
			public String switchModeTunnel(String mode) { return ""; }
			public String getStatus() { return running.isEmpty() ? "stopped" : "running " + running; }
			public void updateServerExclusionsTunnel(String jsonExclusions) { }
			public String getLastError() { return ""; }
		};
		ICDaemon daemon = new ICDaemon("device-1", engine);
		daemon.setWorkingPath(Files.createTempDirectory("daemon").toString());
		// Prints only the phase and status; the banner and request arguments are ignored.
		daemon.setListener((phase, status, banner, request) -> System.out.println("phase " + phase + " (" + status + ")"));
		daemon.start();
		// The third argument is the config JSON: here a single SOCKS outbound to a local server on
		// port 1080.
		daemon.connect("user", false, "{\"outbounds\":[{\"type\":\"socks\",\"server\":\"127.0.0.1\",\"server_port\":1080}]}");
		System.out.println("diagnostics " + daemon.getDiagnostics());
		// Disconnect comes before stop, so the listener prints the disconnect phase and then the
		// stop phase.
		daemon.disconnect();
		daemon.stop();
	}
}
