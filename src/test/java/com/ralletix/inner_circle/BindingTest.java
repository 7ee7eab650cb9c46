/*
 * Checks the Java side of the Go binding. Two proxies built on one reference number must compare,
 * hash and print alike and share their fields. ICDaemon must drive a caller's ICEngine through a
 * connect and report each phase to its listener. An engine's start error must become an error
 * phase, and a failed telemetry event, on a daemon that was never started.
 */
package com.ralletix.inner_circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import mobile.BoxRoutePrefix;
import mobile.ICDaemon;
import mobile.ICEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BindingTest {

    @Test
    public void recordsCompareByTheirGoSideFields() {
        BoxRoutePrefix prefix = new BoxRoutePrefix();
        prefix.setAddress("10.0.0.0");
        prefix.setPrefix(8);
        // Built from the first proxy's reference number, so both proxies stand for one Go object;
        // incRefnum raises that object's count before the second proxy takes it.
        BoxRoutePrefix sameObject = new BoxRoutePrefix(prefix.incRefnum());

        assertEquals(prefix, sameObject);
        assertEquals(prefix.hashCode(), sameObject.hashCode());
        // toString lists every Go-side field; Mask was never set and prints as nothing.
        assertEquals("BoxRoutePrefix{Address:10.0.0.0,Prefix:8,Mask:,}", sameObject.toString());
        // A write through one proxy shows in the other, because the field is held by the shared Go
        // object, not by either Java object.
        sameObject.setMask("255.0.0.0");
        assertEquals("255.0.0.0", prefix.getMask());
        // A fresh record has unset fields, so it differs from one whose address and prefix are
        // set.
        assertNotEquals(prefix, new BoxRoutePrefix());
    }

    /** An engine that answers startTunnel with the given error, "" for success. */
    private static ICEngine engine(List<String> started, String error) {
        // Each start's config path and a "stopped" marker go into started, so a test can read the
        // call order; getStatus counts those entries.
        return new ICEngine() {
            public String startTunnel(String configPath) { started.add(configPath); return error; }
            public void stopTunnel() { started.add("stopped"); }
            public String reloadTunnel(String configPath) { return ""; }
            public String switchModeTunnel(String mode) { return ""; }
            public String getStatus() { return "engine " + started.size(); }
            public void updateServerExclusionsTunnel(String jsonExclusions) { }
            public String getLastError() { return ""; }
        };
    }

    @Test
    public void daemonConnectsThroughTheCallersEngine() throws Exception {
        Path working = Files.createTempDirectory("daemon");
        List<String> started = new ArrayList<>();
        List<String> phases = new ArrayList<>();
        ICDaemon daemon = new ICDaemon("device-1", engine(started, ""));
        daemon.setWorkingPath(working.toString());
        daemon.setListener((phase, status, banner, request) -> phases.add(phase));
        daemon.start();
        daemon.connect("user", false, "{\"outbounds\":[]}");

        assertEquals("connected", daemon.getPhase());
        // connect hands the engine the path of a file holding the config JSON unchanged.
        assertEquals("{\"outbounds\":[]}", Files.readString(Path.of(started.get(0))));
        // The diagnostics embed the engine's own getStatus answer: one recorded start gives
        // "engine 1".
        assertTrue(daemon.getDiagnostics().contains("\"engine_status\":\"engine 1\""));
        daemon.stop();
        // "idle" comes from start; stop after a live connection first disconnects, so both phases
        // appear.
        assertEquals(List.of("idle", "connecting", "connected", "disconnected", "stopped"), phases);
        assertEquals("stopped", started.get(1));

        // Never started, with an engine that fails every start, so connect ends in the error phase
        // with the engine's message as status text.
        ICDaemon failing = new ICDaemon("device-2", engine(new ArrayList<>(), "no route to server"));
        List<String> events = new ArrayList<>();
        failing.setTelemetryListener(events::add);
        failing.setWorkingPath(working.toString());
        failing.connect("user", false, "{}");
        assertEquals("error", failing.getPhase());
        assertEquals("no route to server", failing.getStatusText());
        assertTrue(events.get(0).contains("\"success\":false"));
    }
}
