/*
 * Drives the quick-settings tile under Robolectric. A tap without a saved tile copy starts
 * nothing, and a tap with one starts VpnTunnelService with that copy as its config. A published
 * live status shows the tile active, and a tap then sends the stop action; an error status shows
 * it inactive.
 */
package com.ralletix.inner_circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.service.quicksettings.Tile;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CircleTileServiceTest {

    private Application app;
    private CircleTileService tile;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        tile = Robolectric.buildService(CircleTileService.class).create().get();
    }

    @Test
    public void tapStartsFromTheTileCopyOnlyWhenThereIsOne() throws Exception {
        // VpnEventBridge is one object for the whole process, so each test publishes the status it
        // needs rather than relying on what an earlier test left.
        VpnEventBridge.INSTANCE.publishStatus("disconnected", null, null);
        tile.onClick();
        assertNull(shadowOf(app).getNextStartedService());

        // Written straight into the file the tile copy is loaded from, so the next tap has a
        // config to start.
        Files.writeString(new File(app.getFilesDir(), "tile-config.json").toPath(), "{\"inbounds\":[]}");
        tile.onClick();
        // The shadow queues services started in the foreground with the ordinary started services,
        // so this reads the intent the tap sent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VpnTunnelService.class.getName(), started.getComponent().getClassName());
        assertEquals("ic.action.START", started.getAction());
        assertEquals("{\"inbounds\":[]}", started.getStringExtra("ic.extra.config"));
    }

    @Test
    public void aLiveTunnelShowsActiveAndATapStopsIt() {
        VpnEventBridge.INSTANCE.publishStatus("connected", 5L, null);
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        tile.onClick();
        assertEquals("ic.action.STOP", shadowOf(app).getNextStartedService().getAction());

        // "error" is not one of the live states, so the tile turns inactive.
        VpnEventBridge.INSTANCE.publishStatus("error", null, "failed");
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }
}
