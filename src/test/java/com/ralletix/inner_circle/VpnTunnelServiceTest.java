/*
 * Runs VpnTunnelService under Robolectric through the intents its companion builds: start, stop,
 * reload with a reply receiver, a restart with a null intent, revoke, a stop request from the
 * core, and destroy. Each test reads the published states from the VpnEventBridge log tag and the
 * tun settings from ShadowTunBuilder. Saved files are read from the app's files directory. send
 * waits for the work each command starts, so the assertions see where that work ended.
 */
package com.ralletix.inner_circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.ResultReceiver;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import standin.ShadowBoxService;
import standin.ShadowTunBuilder;
import standin.StartCommand;

@RunWith(RobolectricTestRunner.class)
public class VpnTunnelServiceTest {

    /**
     * The intent builders live on the Kotlin companion, which Java reaches as an object; the alias
     * keeps calls short.
     */
    private static final VpnTunnelService.Companion Intents = VpnTunnelService.Companion;

    private Application app;
    private String config;
    private ServiceController<VpnTunnelService> controller;
    private VpnTunnelService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Read relative to the directory the tests run in.
        config = Files.readString(Path.of("example-config.json"));
        // Registers an installed package so exclusions can be told apart: an installed one reaches
        // the tun builder, com.example.missing does not.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        shadowOf(app.getPackageManager()).installPackage(installed);
        controller = Robolectric.buildService(VpnTunnelService.class).create();
        service = controller.get();
    }

    private int send(Intent intent, int startId) throws InterruptedException {
        int result = service.onStartCommand(intent, 0, startId);
        // Waits for the work the command started; reading states or files before that could see
        // them half done.
        StartCommand.awaitServiceWork();
        return result;
    }

    private List<String> states() {
        // Each log line is a Status data class's toString, such as Status(state=connected,
        // connectedAtMs=5, error=null); the regex keeps only the state name.
        return ShadowLog.getLogsForTag("VpnEventBridge").stream()
            .map(item -> item.msg.replaceAll("Status\\(state=(\\w+),.*", "$1"))
            .collect(Collectors.toList());
    }

    private File file(String name) {
        return new File(app.getFilesDir(), name);
    }

    /**
     * The receiver stores the result code under "code" in the reply bundle, or in a new bundle
     * when none came, so callers read both the code and any error from reply[0].
     */
    private Bundle[] reload(String newConfig, List<String> excluded, int startId) throws InterruptedException {
        Bundle[] reply = new Bundle[1];
        send(Intents.reloadIntent(app, newConfig, excluded, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                reply[0] = data == null ? new Bundle() : data;
                reply[0].putInt("code", resultCode);
            }
        }), startId);
        return reply;
    }

    @Test
    public void startBringsTheTunnelUpFromTheConfig() throws Exception {
        List<String> excluded = List.of("com.example.installed", "com.example.missing");
        // A start with a config is sticky, so the system may restart the service with a null
        // intent, as the restart test does.
        assertEquals(Service.START_STICKY, send(Intents.startIntent(app, config, excluded), 1));

        assertEquals(List.of("connecting", "connected"), states());
        assertNotNull(VpnEventBridge.INSTANCE.getLastStatus().getConnectedAtMs());
        // Setup runs once a process; the core's log lines reach Log.d under "singbox".
        assertTrue(ShadowLog.getLogsForTag("singbox").get(0).msg.endsWith("files/singbox/work"));
        List<String> tun = ShadowTunBuilder.established;
        for (String line : List.of("mtu 9000", "address 172.19.0.1/30", "route 0.0.0.0/0", "exclude route 100.64.0.0/10",
                "dns 172.19.0.2", "disallowed " + app.getPackageName(), "disallowed com.example.installed", "blocking true")) {
            assertTrue(line, tun.contains(line));
        }
        // An excluded package that is not installed never reaches the builder.
        assertFalse(tun.contains("disallowed com.example.missing"));
        assertNotNull(ReflectionHelpers.getField(service, "tunInterface"));
        // The config and exclusions are saved for a restart, the exclusions one per line, and the
        // config also becomes the tile copy.
        assertEquals(config, Files.readString(file("last-config.json").toPath()));
        assertEquals(config, VpnTunnelService.Companion.loadTileConfig(app));
        assertEquals("com.example.installed\ncom.example.missing", Files.readString(file("last-excluded-packages.txt").toPath()));
        // The ongoing notification is posted under id 7411.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(7411);
        assertEquals("Защищённый канал активен", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void startWithoutOrWithARejectedConfigStartsNothing() throws Exception {
        Intent noConfig = Intents.startIntent(app, config, List.of());
        // Without the config extra there is nothing to start: the command is not sticky and no
        // state is published.
        noConfig.removeExtra("ic.extra.config");
        assertEquals(Service.START_NOT_STICKY, send(noConfig, 1));
        assertEquals(List.of(), states());

        // A config the core cannot decode goes connecting then error. The core is closed, no tun
        // is kept, the service stops itself for start id 2, and nothing is saved for a restart.
        send(Intents.startIntent(app, "not json", List.of()), 2);
        assertEquals(List.of("connecting", "error"), states());
        assertTrue(VpnEventBridge.INSTANCE.getLastStatus().getError().startsWith("decode config"));
        assertTrue(ShadowLog.getLogsForTag("singbox").stream().anyMatch(item -> item.msg.equals("core closed")));
        assertNull(ReflectionHelpers.getField(service, "tunInterface"));
        assertEquals(2, shadowOf(service).getStopSelfResultId());
        assertFalse(file("last-config.json").exists());
    }

    @Test
    public void stopTearsDownAndKeepsOnlyTheTileCopy() throws Exception {
        send(Intents.startIntent(app, config, List.of("com.example.installed")), 1);
        // Stop goes through disconnecting to disconnected. It deletes the restart files but keeps
        // the tile copy so the tile can start again, and it leaves the foreground.
        send(Intents.stopIntent(app), 2);

        assertEquals(List.of("connecting", "connected", "disconnecting", "disconnected"), states());
        assertNull(ReflectionHelpers.getField(service, "tunInterface"));
        assertTrue(ShadowLog.getLogsForTag("singbox").stream().anyMatch(item -> item.msg.equals("core closed")));
        assertFalse(file("last-config.json").exists());
        assertFalse(file("last-excluded-packages.txt").exists());
        assertTrue(VpnTunnelService.Companion.hasTileConfig(app));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void reloadWithTheSameExclusionsStaysInPlace() throws Exception {
        send(Intents.startIntent(app, config, List.of()), 1);
        Long connectedAt = VpnEventBridge.INSTANCE.getLastStatus().getConnectedAtMs();
        int tuns = ShadowTunBuilder.establishCount.get();
        // Renames the proxy tag, which changes the config but not the exclusions.
        String newConfig = config.replace("\"proxy\"", "\"proxy-2\"");

        // With unchanged exclusions the core reloads in place. The state passes through
        // reasserting, the connection time stays the same, no new tun is established, and the new
        // config is saved.
        assertEquals(Activity.RESULT_OK, reload(newConfig, List.of(), 2)[0].getInt("code"));
        assertEquals(List.of("connecting", "connected", "reasserting", "connected"), states());
        assertEquals(connectedAt, VpnEventBridge.INSTANCE.getLastStatus().getConnectedAtMs());
        assertEquals(tuns, ShadowTunBuilder.establishCount.get());
        assertEquals(newConfig, Files.readString(file("last-config.json").toPath()));

        // A failed reload answers RESULT_CANCELED, with the core's message under "error".
        Bundle failed = reload("not json", List.of(), 3)[0];
        assertEquals(Activity.RESULT_CANCELED, failed.getInt("code"));
        assertTrue(failed.getString("error").startsWith("decode config"));
    }

    @Test
    public void reloadWithOtherExclusionsRestartsTheTunnel() throws Exception {
        send(Intents.startIntent(app, config, List.of()), 1);
        int tuns = ShadowTunBuilder.establishCount.get();

        // Changed exclusions need a new tun, so the tunnel restarts: connecting again and one more
        // establish carrying the new disallowed package.
        assertEquals(Activity.RESULT_OK, reload(config, List.of("com.example.installed"), 2)[0].getInt("code"));
        assertEquals(List.of("connecting", "connected", "connecting", "connected"), states());
        assertEquals(tuns + 1, ShadowTunBuilder.establishCount.get());
        assertTrue(ShadowTunBuilder.established.contains("disallowed com.example.installed"));
    }

    @Test
    public void restartWithANullIntentRestoresTheSavedTunnel() throws Exception {
        // With no saved tunnel, a null intent stops the service and is not sticky.
        assertEquals(Service.START_NOT_STICKY, send(null, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());

        send(Intents.startIntent(app, config, List.of("com.example.installed")), 2);
        // Destroying and rebuilding the service imitates the system restarting it. destroy keeps
        // the saved files, unlike stop, and the log is reset so only the restored tunnel's states
        // count.
        controller.destroy();
        StartCommand.awaitServiceWork();
        controller = Robolectric.buildService(VpnTunnelService.class).create();
        service = controller.get();
        ShadowLog.reset();

        // The null intent now restores the saved config and exclusions and is sticky again.
        assertEquals(Service.START_STICKY, send(null, 1));
        assertEquals(List.of("connecting", "connected"), states());
        assertTrue(ShadowTunBuilder.established.contains("disallowed com.example.installed"));
    }

    @Test
    public void revokeStopsTheTunnelAndTheService() throws Exception {
        send(Intents.startIntent(app, config, List.of()), 1);
        service.onRevoke();
        StartCommand.awaitServiceWork();

        assertEquals("disconnected", VpnEventBridge.INSTANCE.getLastStatus().getState());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aCoreStopRequestStopsOnlyTheCurrentCore() throws Exception {
        send(Intents.startIntent(app, config, List.of()), 1);
        // Each core start registers its command handler; the last one before the reload belongs to
        // the core the reload replaces.
        List<mobile.BoxCommandHandler> handlers = ShadowBoxService.handlers;
        mobile.BoxCommandHandler replaced = handlers.get(handlers.size() - 1);
        reload(config, List.of("com.example.installed"), 2);
        mobile.BoxCommandHandler current = handlers.get(handlers.size() - 1);

        // A stop request from the replaced core is ignored, so the state stays connected.
        replaced.serviceStop();
        StartCommand.awaitServiceWork();
        assertEquals("connected", VpnEventBridge.INSTANCE.getLastStatus().getState());

        // Only the current core's request disconnects the tunnel and stops the service.
        current.serviceStop();
        StartCommand.awaitServiceWork();
        assertEquals("disconnected", VpnEventBridge.INSTANCE.getLastStatus().getState());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void destroyReleasesTheTunnelAndAnnouncesTheDisconnect() throws Exception {
        // onCreate has already registered the service in the bridge.
        assertTrue(VpnEventBridge.INSTANCE.getService() == service);
        assertEquals(Boolean.FALSE, VpnEventBridge.INSTANCE.getService().lockdownEnabled());
        send(Intents.startIntent(app, config, List.of()), 1);

        // destroy publishes disconnected, releases the tun and clears the bridge's service
        // reference.
        controller.destroy();
        StartCommand.awaitServiceWork();
        assertEquals(List.of("connecting", "connected", "disconnected"), states());
        assertNull(ReflectionHelpers.getField(service, "tunInterface"));
        assertNull(VpnEventBridge.INSTANCE.getService());
    }

    @Test
    public void tileCopyHelpers() throws Exception {
        assertFalse(Intents.hasTileConfig(app));
        // A copy holding only whitespace counts as no copy.
        Files.writeString(file("tile-config.json").toPath(), " \n");
        assertFalse(Intents.hasTileConfig(app));
        Files.writeString(file("tile-config.json").toPath(), config);
        assertTrue(Intents.hasTileConfig(app));
        assertEquals(config, Intents.loadTileConfig(app));
        Intents.clearTileConfig(app);
        assertFalse(file("tile-config.json").exists());
    }

    @Test
    public void intentsLeaveAnEmptyExclusionListOut() {
        String extra = "ic.extra.excluded_packages";
        assertFalse(Intents.startIntent(app, config, List.of()).hasExtra(extra));
        assertFalse(Intents.reloadIntent(app, config, List.of(), new ResultReceiver(null)).hasExtra(extra));
        assertEquals(new ArrayList<>(List.of("a")), Intents.startIntent(app, config, List.of("a")).getStringArrayListExtra(extra));
    }
}
