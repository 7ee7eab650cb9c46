/*
 * Runs the sing-box engine in-process through its mobile binding and connects it to Android's
 * VpnService. A call to start runs the once-per-process setup, builds a BoxService from a Handler
 * (core commands) and a Platform (system services), starts it and then loads the JSON config. A
 * later reload pushes new JSON into that same service, and stop closes it. When the core needs a
 * tun, Platform.openTun fills a VpnService.Builder from the core's options, adds fixed bypass
 * routes and app exclusions, passes the descriptor to the host and returns its raw fd.
 */
package com.ralletix.inner_circle;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

/**
 * Embedded sing-box core for the native VPN tunnel. Runs the engine in-process
 * and drives it with a JSON config; the app side supplies the VpnService tun-fd
 * handoff through {@link TunnelHost}.
 *
 * <p>Holds the service so {@link #reload} can swap the config without
 * re-establishing the tun.
 *
 * <p>The {@link Handler} only hands {@code onCoreStop} a check whether it is
 * still the active handler; {@link #stop} closes the service. The {@code setup}
 * call runs once per process.
 */
public final class SingBoxBridge {

    private static final String TAG = "SingBoxBridge";

    public static final Companion Companion = new Companion();

    /**
     * IPv4 ranges kept off the tunnel on API 33 and later: the private, link-local, multicast,
     * broadcast and shared carrier ranges. Each pair is a host string and a prefix length.
     */
    private static final List<kotlin.Pair<String,Integer>> LAN_BYPASS_V4 = java.util.Arrays.asList(new kotlin.Pair<>("10.0.0.0",8), new kotlin.Pair<>("172.16.0.0",12), new kotlin.Pair<>("192.168.0.0",16), new kotlin.Pair<>("169.254.0.0",16), new kotlin.Pair<>("224.0.0.0",4), new kotlin.Pair<>("255.255.255.255",32), new kotlin.Pair<>("100.64.0.0",10));
    /**
     * IPv6 counterparts of the bypass list: link-local, unique-local and multicast prefixes.
     */
    private static final List<kotlin.Pair<String,Integer>> LAN_BYPASS_V6 = java.util.Arrays.asList(new kotlin.Pair<>("fe80::",10), new kotlin.Pair<>("fc00::",7), new kotlin.Pair<>("ff00::",8));
    private final TunnelHost host;
    /**
     * The single live core, or null when stopped. It is replaced only by start and cleared by
     * stop, so at most one BoxService is held at a time.
     */
    private mobile.BoxService service;
    /**
     * Volatile because Handler.serviceStop's check reads it on a core callback thread. Clearing or
     * replacing it makes any earlier Handler's check return false.
     */
    private volatile Handler activeHandler;
    /**
     * Static and volatile so the fast path in ensureSetup can skip the lock once any bridge
     * instance has completed setup in this process.
     */
    private static volatile boolean setupDone;

    public SingBoxBridge(final TunnelHost host) {
        this.host = host;
    }

    /**
     * Double-checked locking: the unlocked read returns quickly after setup, and the second check
     * under the Companion monitor stops two threads from both calling boxSetup.
     */
    private void ensureSetup() {
        if (setupDone) {
            return;
        }
        synchronized (Companion) {
            if (!setupDone) {
                // All core paths sit under the host's files directory: a "singbox" base with
                // "work" and "temp" children. These are created before boxSetup is given their
                // absolute paths.
                java.io.File base = new java.io.File(this.host.getFilesDirPath(), "singbox");
                base.mkdirs();
                java.io.File work = new java.io.File(base, "work");
                work.mkdirs();
                java.io.File temp = new java.io.File(base, "temp");
                temp.mkdirs();
                mobile.BoxSetupOptions options = new mobile.BoxSetupOptions();
                options.setBasePath(base.getAbsolutePath());
                options.setWorkingPath(work.getAbsolutePath());
                options.setTempPath(temp.getAbsolutePath());
                options.setFixAndroidStack(true);
                mobile.Mobile.boxSetup(options);
                // The flag is set only after boxSetup returns. If boxSetup throws, the next start
                // retries setup.
                setupDone = true;
            }
        }
    }

    /**
     * Index of the named interface, polled up to five times 100 ms apart;
     * null if it never resolves to a positive index.
     */
    private Integer interfaceIndex(final String name) {
        // The loop makes at most five lookups and sleeps only between them, so the worst case is
        // four 100 ms pauses (about 400 ms) before it returns null. A lookup error or an index of
        // 0 counts as not yet resolved.
        for (int i = 0; i < 5; i++) {
            Integer idx;
            try {
                java.net.NetworkInterface ni = java.net.NetworkInterface.getByName(name);
                idx = ni == null ? null : ni.getIndex();
            }
            catch (Throwable t) {
                idx = null;
            }
            if (idx != null && idx > 0) {
                return idx;
            }
            if (i < 4) {
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException e) {
                    // An interrupt while waiting is rethrown unchecked, so it leaves report
                    // instead of being turned into a null index.
                    throw sneakyThrow(e);
                }
            }
        }
        return null;
    }

    /**
     * IFF_* style flags for a [java.net.NetworkInterface] (UP|RUNNING = 0x41,
     * LOOPBACK, POINTOPOINT, MULTICAST). Best-effort: a failing probe keeps the
     * flags read so far.
     */
    private int linkFlags(final java.net.NetworkInterface ni) {
        int flags = 0;
        try {
            if (ni.isUp()) {
                // The flags start from UP|RUNNING and the other bits are ORed on. For example, an
                // up, non-loopback interface that supports multicast gives 65 | 4096 = 4161.
                flags = OsConstants.IFF_UP | OsConstants.IFF_RUNNING;
            }
            if (ni.isLoopback()) {
                flags = flags | OsConstants.IFF_LOOPBACK;
            }
            if (ni.isPointToPoint()) {
                flags = flags | OsConstants.IFF_POINTOPOINT;
            }
            if (ni.supportsMulticast()) {
                flags = flags | OsConstants.IFF_MULTICAST;
            }
        }
        catch (Throwable t) {
        }
        return flags;
    }

    /**
     * Reloads the config in-process on the running service via
     * [mobile.BoxService.startOrReloadService], without re-running the TUN
     * handoff; starts the core if none is running.
     */
    public final void reload(final String configJson) {
        // The field is read once so the null check and the reload act on the same instance.
        mobile.BoxService svc = this.service;
        if (svc == null) {
            this.start(configJson);
            return;
        }
        // A failure from the core propagates to the caller. The running service stays in place,
        // because nothing here clears it.
        svc.startOrReloadService(configJson, null);
        Log.i(TAG, "sing-box hot-reloaded");
    }

    public final void start(final String configJson) {
        // Any previous core is closed first, so starting again never leaves two services or two
        // active handlers.
        this.stop();
        this.ensureSetup();
        Platform platform = new Platform(this.host);
        Handler handler = new Handler();
        mobile.BoxService created = mobile.Mobile.newBoxService(handler, platform);
        // The service and handler are stored before the core starts, so that the stop in the catch
        // below can close this half-started instance.
        this.service = created;
        this.activeHandler = handler;
        try {
            // The core is started before the config is applied. A throwable from either step
            // closes the service and is rethrown unchanged.
            created.start();
            created.startOrReloadService(configJson, null);
        }
        catch (Throwable e) {
            this.stop();
            throw e;
        }
        Log.i(TAG, "sing-box started (core " + mobile.Mobile.boxVersion() + ")");
    }

    /**
     * Idempotent and never throws; a failing close is only logged.
     */
    public final void stop() {
        final mobile.BoxService svc = this.service;
        // Both fields are cleared before close runs, so a serviceStop callback raised during close
        // already finds its handler inactive.
        this.service = null;
        this.activeHandler = null;
        if (svc != null) {
            try {
                svc.close();
            }
            catch (Throwable t) {
                Log.w(TAG, "sing-box close swallowed", t);
            }
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original checked exception is thrown as is. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

    /**
     * The Android-side seam the embedded core delegates to.
     */
    public interface TunnelHost {
        /**
         * Called from Handler.serviceStop. The check is evaluated whenever the host runs it, so it
         * turns false once stop or a new start has replaced the handler.
         */
        void onCoreStop(final kotlin.jvm.functions.Function0<Boolean> isActive);

        ConnectivityManager getConnectivityManager();

        /**
         * openTun calls this once per tun request and configures the returned builder before
         * establish.
         */
        VpnService.Builder newBuilder();

        /**
         * Receives the established descriptor object. The core itself gets only the integer fd
         * taken from it.
         */
        void onTunEstablished(final ParcelFileDescriptor tunFd);

        boolean protectSocket(final int fd);

        /**
         * Entries are trimmed, and blank entries or the app's own package are skipped before they
         * are applied as disallowed apps.
         */
        List<String> getExcludedPackages();

        String getOwnPackageName();

        /**
         * Base directory for the "singbox", "work" and "temp" paths created in ensureSetup.
         */
        java.io.File getFilesDirPath();
    }

    /**
     * The single Companion instance is the monitor that serializes ensureSetup across all bridge
     * instances.
     */
    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Command callbacks from the core. [serviceStop] only passes the host a
     * check whether this handler is still the active one; [serviceReload] is
     * a no-op.
     */
    public final class Handler implements mobile.BoxCommandHandler {
        @Override
        public void serviceReload() {
        }

        @Override
        public void serviceStop() {
            // The lambda compares against activeHandler when it is invoked, not now. A stop or
            // restart after this callback still makes it report inactive.
            host.onCoreStop(() -> activeHandler == Handler.this);
        }

        @Override
        public void writeDebugMessage(final String message) {
            // A null message is dropped, and each other message is logged at debug level under the
            // "singbox" tag.
            if (message == null) {
                return;
            }
            Log.d("singbox", message);
        }
    }

    /**
     * Implements the binding's {@link mobile.BoxPlatformInterface}: socket
     * protection, interface enumeration, default-interface monitoring, and an
     * {@code openTun} honoring the {@link mobile.BoxTunOptions} address/route
     * lists with the LAN/CGNAT bypass, self-exclusion and app exclusions.
     */
    public final class Platform implements mobile.BoxPlatformInterface {

        /**
         * The callback registered by startDefaultInterfaceMonitor, kept so
         * closeDefaultInterfaceMonitor can unregister it. It is null when no monitor is running.
         */
        private ConnectivityManager.NetworkCallback networkCallback;
        private final TunnelHost host;

        public Platform(final TunnelHost host) {
            this.host = host;
        }

        @Override
        public int openTun(final mobile.BoxTunOptions options) {
            final int mtuVal = options.getMTU();
            // A non-positive MTU from the core falls back to 1500. For example, 0 gives
            // setMtu(1500), while 9000 is passed through unchanged.
            VpnService.Builder b = this.host.newBuilder().setMtu(mtuVal > 0 ? mtuVal : 1500);
            // IPv4 addresses are added without a guard, so a rejected address aborts openTun with
            // the builder's exception.
            mobile.BoxRoutePrefixIterator inet4Addresses = options.getInet4Addresses();
            while (inet4Addresses.hasNext()) {
                mobile.BoxRoutePrefix p = inet4Addresses.next();
                b.addAddress(p.getAddress(), p.getPrefix());
            }
            mobile.BoxRoutePrefixIterator inet6Addresses = options.getInet6Addresses();
            boolean v6 = false;
            // Each IPv6 address is attempted on its own, and a rejected one is skipped. The v6
            // flag becomes true only if at least one address was accepted.
            while (inet6Addresses.hasNext()) {
                mobile.BoxRoutePrefix p = inet6Addresses.next();
                try {
                    b.addAddress(p.getAddress(), p.getPrefix());
                    v6 = true;
                }
                catch (Throwable e) {
                }
            }
            mobile.BoxRoutePrefixIterator inet4Routes = options.getInet4RouteAddresses();
            if (inet4Routes.hasNext()) {
                while (inet4Routes.hasNext()) {
                    mobile.BoxRoutePrefix p = inet4Routes.next();
                    b.addRoute(p.getAddress(), p.getPrefix());
                }
            }
            else {
                // With no IPv4 routes from the core, the whole IPv4 space is routed into the
                // tunnel.
                b.addRoute("0.0.0.0", 0);
            }
            mobile.BoxRoutePrefixIterator inet6Routes = options.getInet6RouteAddresses();
            if (inet6Routes.hasNext()) {
                while (inet6Routes.hasNext()) {
                    mobile.BoxRoutePrefix p = inet6Routes.next();
                    try {
                        b.addRoute(p.getAddress(), p.getPrefix());
                    }
                    catch (Throwable e) {
                    }
                }
            }
            else {
                // An IPv6 default route is added only when the tun actually holds an IPv6 address.
                // Otherwise IPv6 traffic is not routed into the tunnel.
                if (v6) {
                    try {
                        b.addRoute("::", 0);
                    }
                    catch (Throwable e) {
                    }
                }
            }
            // excludeRoute exists only from API 33. Older devices route these ranges through the
            // tunnel whenever a covering route was added.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                for (kotlin.Pair<String, Integer> route : LAN_BYPASS_V4) {
                    try {
                        b.excludeRoute(new android.net.IpPrefix(java.net.InetAddress.getByName(route.getFirst()), route.getSecond()));
                    }
                    catch (Throwable ignored) {
                    }
                }
                for (kotlin.Pair<String, Integer> route : LAN_BYPASS_V6) {
                    try {
                        b.excludeRoute(new android.net.IpPrefix(java.net.InetAddress.getByName(route.getFirst()), route.getSecond()));
                    }
                    catch (Throwable ignored) {
                    }
                }
            }
            String dns = options.getDNSServerAddress();
            // An empty server string from the core means no DNS server is set on the builder.
            if (dns.length() > 0) {
                try {
                    b.addDnsServer(dns);
                }
                catch (Throwable ignored) {
                }
            }
            try {
                // The app always excludes itself, so its own traffic, including the core's
                // sockets, bypasses the tunnel even without protect.
                b.addDisallowedApplication(this.host.getOwnPackageName());
            }
            catch (Throwable ignored) {
            }
            for (String entry : this.host.getExcludedPackages()) {
                String pkg = kotlin.text.StringsKt.trim(entry).toString();
                if (pkg.length() > 0) {
                    // The own package was already disallowed above. Skipping it here avoids adding
                    // it twice.
                    if (!pkg.equals(this.host.getOwnPackageName())) {
                        try {
                            b.addDisallowedApplication(pkg);
                        }
                        catch (Throwable e) {
                            Log.w(TAG, "addDisallowedApplication(" + pkg + ") skipped", e);
                        }
                    }
                }
            }
            b.setSession("Inner Circle");
            // Blocking mode makes reads on the returned fd wait for packets instead of returning
            // immediately.
            b.setBlocking(true);
            ParcelFileDescriptor tun = b.establish();
            if (tun == null) {
                // establish yields null when the builder cannot create the interface, and this is
                // surfaced to the core as an exception.
                throw new IllegalStateException("VpnService.Builder.establish() returned null");
            }
            this.host.onTunEstablished(tun);
            // The raw fd stays usable only while the ParcelFileDescriptor held by the host remains
            // open.
            return tun.getFd();
        }

        /**
         * Protects a core socket from being routed back into the VPN.
         */
        @Override
        public void autoDetectInterfaceControl(final int fd) {
            // A false result from the host becomes an exception, so the core sees the failed
            // protect as an error on that socket.
            if (!this.host.protectSocket(fd)) {
                throw new IllegalStateException("VpnService.protect(" + fd + ") failed");
            }
        }

        @Override
        public void clearDNSCache() {
        }

        @Override
        public void closeDefaultInterfaceMonitor(final mobile.BoxInterfaceUpdateListener listener) {
            // Unregister errors are ignored, and the field is cleared either way, so repeated
            // closes do nothing.
            if (this.networkCallback != null) {
                try {
                    this.host.getConnectivityManager().unregisterNetworkCallback(this.networkCallback);
                }
                catch (Throwable t) {
                }
            }
            this.networkCallback = null;
        }

        /**
         * Enumerates the device's non-VPN networks from
         * {@link android.net.ConnectivityManager#getAllNetworks} (skipping
         * {@code TRANSPORT_VPN}), joined with the java.net index, name, MTU
         * (1500 if unreadable), IFF_* flags, transport type, metering and
         * addresses. Interfaces java.net cannot resolve are skipped.
         */
        @Override
        public mobile.BoxNetworkInterfaceIterator getInterfaces() {
            ConnectivityManager cm = this.host.getConnectivityManager();
            final java.util.ArrayList<mobile.BoxNetworkInterface> result = new java.util.ArrayList<>();
            final java.util.HashSet<String> seen = new java.util.HashSet<>();
            Network[] networks = cm.getAllNetworks();
            for (Network network : networks) {
                LinkProperties props = cm.getLinkProperties(network);
                if (props == null) {
                    continue;
                }
                String name = props.getInterfaceName();
                if (name == null) {
                    continue;
                }
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                // Networks whose capabilities include TRANSPORT_VPN are skipped, as is any network
                // without link properties or an interface name.
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    continue;
                }
                // Deduplicates by interface name: when several networks share an interface, only
                // the first one returned by getAllNetworks is reported.
                if (!seen.add(name)) {
                    continue;
                }
                java.net.NetworkInterface ni;
                try {
                    ni = java.net.NetworkInterface.getByName(name);
                }
                catch (Throwable t) {
                    ni = null;
                }
                if (ni == null) {
                    continue;
                }
                mobile.BoxNetworkInterface bnif = new mobile.BoxNetworkInterface();
                bnif.setIndex(ni.getIndex());
                int mtu;
                try {
                    mtu = ni.getMTU();
                }
                catch (Throwable t) {
                    mtu = 1500;
                }
                bnif.setMTU(mtu);
                bnif.setName(name);
                bnif.setFlags(SingBoxBridge.this.linkFlags(ni));
                // The type stays 3 unless a transport matches. Wi-Fi, cellular and ethernet are tested
                // in that order, so a network with several transports takes the first match's type
                // (0, 1 or 2).
                int type = 3;
                if (caps != null) {
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        type = 0;
                    }
                    else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        type = 1;
                    }
                    else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        type = 2;
                    }
                }
                bnif.setType(type);
                // Missing capabilities count as unmetered. Otherwise the network is metered when
                // NET_CAPABILITY_NOT_METERED is absent.
                bnif.setMetered(caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
                List<LinkAddress> linkAddresses = props.getLinkAddresses();
                final List<String> addresses = new java.util.ArrayList<>(linkAddresses.size());
                for (LinkAddress address : linkAddresses) {
                    addresses.add(formatAddress(address));
                }
                bnif.setAddresses(android.text.TextUtils.join("\n", addresses));
                result.add(bnif);
            }
            return new mobile.BoxNetworkInterfaceIterator(){
                final Iterator<mobile.BoxNetworkInterface> it = result.iterator();
                @Override
                public boolean hasNext() {
                    return this.it.hasNext();
                }

                @Override
                public mobile.BoxNetworkInterface next() {
                    // Past the end, next returns null instead of throwing.
                    return this.it.hasNext() ? this.it.next() : null;
                }
            };
        }

        @Override
        public boolean includeAllNetworks() {
            return false;
        }

        @Override
        public mobile.BoxWIFIState readWIFIState() {
            return null;
        }

        /**
         * Notifications raised by the core are dropped.
         */
        @Override
        public void sendNotification(final String identifier, final String type, final String title, final String subtitle, final String body) {
        }

        /**
         * Connection owner lookup is not supported.
         */
        @Override
        public mobile.BoxConnectionOwner findConnectionOwner(final int network, final String source, final int sourcePort, final String dest, final int destPort) {
            throw new UnsupportedOperationException("connection owner lookup not supported");
        }

        @Override
        public void startDefaultInterfaceMonitor(final mobile.BoxInterfaceUpdateListener listener) {
            // A null listener means nothing is registered, and the stored callback is left
            // untouched.
            if (listener == null) {
                return;
            }
            final ConnectivityManager cm = this.host.getConnectivityManager();
            ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(final Network network) {
                    Platform.this.report(listener, cm, network);
                }

                @Override
                public void onCapabilitiesChanged(final Network network, final NetworkCapabilities capabilities) {
                    Platform.this.report(listener, cm, network);
                }

                @Override
                public void onLinkPropertiesChanged(final Network network, final LinkProperties linkProperties) {
                    Platform.this.report(listener, cm, network);
                }

                @Override
                public void onLost(final Network network) {
                    // A lost network is reported as an empty interface with index -1 only when no
                    // active network remains. Otherwise the replacement network arrives through
                    // onAvailable.
                    Network active = cm.getActiveNetwork();
                    if (active == null) {
                        listener.updateDefaultInterface("", -1, false, false);
                    }
                }
            };
            // The callback is stored before registering, so a later closeDefaultInterfaceMonitor
            // can unregister it.
            this.networkCallback = cb;
            cm.registerDefaultNetworkCallback(cb);
            Network current = cm.getActiveNetwork();
            if (current == null) {
                return;
            }
            // The current default network is pushed right away, so the core has an interface
            // before the first callback arrives.
            this.report(listener, cm, current);
        }

        /**
         * Pushes the given non-VPN network to the running service as its
         * default interface; skipped if its interface index never resolves.
         */
        final void report(final mobile.BoxInterfaceUpdateListener listener, final ConnectivityManager cm, final Network network) {
            LinkProperties props = cm.getLinkProperties(network);
            if (props == null) {
                return;
            }
            final String iface = props.getInterfaceName();
            if (iface == null) {
                return;
            }
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return;
            }
            // This may sleep up to about 400 ms on the calling thread, which is a
            // ConnectivityManager callback thread when invoked from the monitor.
            final Integer index = SingBoxBridge.this.interfaceIndex(iface);
            if (index == null) {
                return;
            }
            // Uses the same metering rule as getInterfaces. The final false is passed unchanged
            // for every report.
            final boolean expensive = caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            try {
                // A listener failure is only logged, so a single bad update does not end the
                // monitor callback.
                listener.updateDefaultInterface(iface, index, expensive, false);
            }
            catch (Throwable e) {
                Log.w(TAG, "updateDefaultInterface(" + iface + ") failed", e);
            }
        }

        @Override
        public mobile.BoxStringIterator systemCertificates() {
            return null;
        }

        @Override
        public boolean underNetworkExtension() {
            return false;
        }

        /**
         * Returns true so sing-box protects its outbound sockets through
         * [autoDetectInterfaceControl], keeping them out of the VPN.
         */
        @Override
        public boolean usePlatformAutoDetectInterfaceControl() {
            return true;
        }

        /** Host address without any %scope suffix, followed by /prefix length. */
        private String formatAddress(final LinkAddress address) {
            String hostAddress = address.getAddress().getHostAddress();
            if (hostAddress != null) {
                // Drops a scope suffix. For example, "fe80::1%wlan0" with prefix 64 becomes
                // "fe80::1/64".
                final int idx = hostAddress.indexOf('%');
                if (idx != -1) {
                    hostAddress = hostAddress.substring(0, idx);
                }
            }
            return hostAddress + "/" + address.getPrefixLength();
        }

    }
}
