/*
 * Tests SingBoxBridge's Platform, the object the core calls back into, against Robolectric's
 * ConnectivityManager. Socket protection must follow VpnService.protect. The interface list must
 * drop VPN networks, networks with no matching system interface, and repeats of one interface. The
 * default-interface monitor must report each change until it is closed. The network helper
 * registers a connected network with a chosen interface name, a loopback address and one
 * transport, so each test can shape what the Platform sees.
 */
package com.ralletix.inner_circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;
import mobile.BoxNetworkInterface;
import mobile.BoxNetworkInterfaceIterator;
import mobile.BoxInterfaceUpdateListener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SingBoxBridgePlatformTest {

    private VpnTunnelService service;
    private SingBoxBridge.Platform platform;
    private ShadowConnectivityManager connectivity;
    private int loIndex;

    @Before
    public void setUp() throws Exception {
        service = Robolectric.buildService(VpnTunnelService.class).create().get();
        // Platform is an inner class of SingBoxBridge, built here over the same service whose
        // protect call it uses.
        platform = new SingBoxBridge(service).new Platform(service);
        connectivity = shadowOf(service.getConnectivityManager());
        // Listed entries are expected to carry the host's own index for lo, so it is read from the
        // JVM rather than written out.
        loIndex = NetworkInterface.getByName("lo").getIndex();
    }

    private Network network(int id, String interfaceName, int transport) throws Exception {
        // The id doubles as the network info's type, so a test can pass a legacy type such as
        // TYPE_WIFI and look the network up by it.
        Network network = ShadowNetwork.newInstance(id);
        connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, id, 0, true, NetworkInfo.State.CONNECTED));
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName(interfaceName);
        properties.addLinkAddress(new LinkAddress(InetAddress.getByName("127.0.0.1"), 8));
        connectivity.setLinkProperties(network, properties);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        connectivity.setNetworkCapabilities(network, capabilities);
        return network;
    }

    @Test
    public void protectionFollowsVpnServiceProtect() throws Exception {
        File file = new File(service.getCacheDir(), "socket");
        // A real open descriptor, so the protect call has something valid to act on.
        ParcelFileDescriptor socket = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        int fd = socket.getFd();
        // A live descriptor and -1 are both expected to pass without an exception.
        platform.autoDetectInterfaceControl(fd);
        platform.autoDetectInterfaceControl(-1);
        socket.close();
        // Once the descriptor is closed, protection is expected to throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> platform.autoDetectInterfaceControl(fd));
    }

    @Test
    public void interfaceListSkipsVpnUnknownAndDuplicateInterfaces() throws Exception {
        // Drops the networks Robolectric registers by default, so only the four below are seen.
        connectivity.clearAllNetworks();
        // Three networks share lo: the VPN one must be skipped, and of the Wi-Fi and cellular ones
        // only a single entry may remain. nosuch0 has no system interface and must be skipped too.
        network(1, "lo", NetworkCapabilities.TRANSPORT_VPN);
        network(2, "lo", NetworkCapabilities.TRANSPORT_WIFI);
        network(3, "lo", NetworkCapabilities.TRANSPORT_CELLULAR);
        network(4, "nosuch0", NetworkCapabilities.TRANSPORT_WIFI);

        List<String> listed = new ArrayList<>();
        BoxNetworkInterfaceIterator interfaces = platform.getInterfaces();
        while (interfaces.hasNext()) {
            BoxNetworkInterface entry = interfaces.next();
            // The flags are masked with 0x49 before comparing, so only those three bits count.
            listed.add(entry.getName() + " " + entry.getIndex() + " " + entry.getType() + " " + entry.getMetered()
                + " " + (entry.getFlags() & 0x49) + " " + entry.getAddresses());
        }
        // One lo entry survives, with type 0 and metered true; 73 equals 0x49, so all three masked
        // flag bits must be set.
        assertEquals(List.of("lo " + loIndex + " 0 true 73 127.0.0.1/8"), listed);
    }

    @Test
    public void defaultInterfaceMonitorReportsChangesUntilClosed() throws Exception {
        ConnectivityManager manager = service.getConnectivityManager();
        network(ConnectivityManager.TYPE_WIFI, "lo", NetworkCapabilities.TRANSPORT_WIFI);
        // Makes the Wi-Fi network the active one, so the monitor has a default interface to
        // report.
        connectivity.setActiveNetworkInfo(manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
        List<String> updates = new ArrayList<>();
        BoxInterfaceUpdateListener listener = (name, index, expensive, constrained) -> updates.add(name + " " + index);

        platform.startDefaultInterfaceMonitor(listener);
        ConnectivityManager.NetworkCallback callback = connectivity.getNetworkCallbacks().iterator().next();
        // Called by hand, since the shadow does not announce networks on its own; it should report
        // lo again.
        callback.onAvailable(manager.getActiveNetwork());
        // Robolectric tells the callbacks that the network is lost.
        connectivity.setDefaultNetworkActive(false);
        platform.closeDefaultInterfaceMonitor(listener);

        // Two lo reports come before the loss; with no default network left, the listener gets an
        // empty name and index -1.
        assertEquals(List.of("lo " + loIndex, "lo " + loIndex, " -1"), updates);
        // Closing the monitor unregisters its callback.
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
    }
}
