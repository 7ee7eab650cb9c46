/*
 * Stand-in for the core service of the Go library behind mobile.BoxService. It watches the
 * default interface and lists the interfaces through the platform, reads the JSON config, opens
 * the tun once from the config's first tun inbound and has the platform protect the socket that
 * each outbound with a server would dial. Nothing is dialed or sent. What it does is logged
 * through the command handler.
 */
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.BoxCommandHandler;
import mobile.BoxInterfaceUpdateListener;
import mobile.BoxNetworkInterfaceIterator;
import mobile.BoxPlatformInterface;
import mobile.BoxRoutePrefix;
import mobile.BoxRoutePrefixIterator;
import mobile.BoxStringIterator;
import mobile.BoxTunOptions;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

final class GoBoxService {

	private final BoxCommandHandler handler;
	private final BoxPlatformInterface platform;
	private BoxInterfaceUpdateListener monitor;
	private int tunFd = -1;
	private boolean configured;

	GoBoxService(BoxCommandHandler handler, BoxPlatformInterface platform) {
		this.handler = handler;
		this.platform = platform;
	}

	void start() {
		handler.writeDebugMessage("core started, working path " + ShadowMobile.setup.get("WorkingPath"));
		monitor = (name, index, expensive, constrained) -> handler.writeDebugMessage(
			"default interface " + (name.isEmpty() ? "none" : name + " (index " + index + (expensive ? ", metered)" : ")")));
		platform.startDefaultInterfaceMonitor(monitor);
		BoxNetworkInterfaceIterator interfaces = platform.getInterfaces();
		while (interfaces.hasNext()) {
			handler.writeDebugMessage("interface " + interfaces.next());
		}
	}

	void startOrReloadService(String configJson) {
		JSONObject config;
		try {
			config = new JSONObject(configJson);
		} catch (JSONException e) {
			throw new IllegalArgumentException("decode config: " + e.getMessage(), e);
		}
		JSONObject tun = null;
		JSONArray inbounds = array(config, "inbounds");
		for (int i = 0; i < inbounds.length() && tun == null; i++) {
			JSONObject inbound = inbounds.optJSONObject(i);
			if (inbound != null && "tun".equals(inbound.optString("type"))) {
				tun = inbound;
			}
		}
		if (tun != null && tunFd < 0) {
			tunFd = platform.openTun(new TunOptions(tun));
			handler.writeDebugMessage("tun opened, fd " + tunFd);
		}
		JSONArray outbounds = array(config, "outbounds");
		for (int i = 0; i < outbounds.length(); i++) {
			JSONObject outbound = outbounds.optJSONObject(i);
			if (outbound == null || outbound.optString("server").isEmpty()) {
				continue;
			}
			String target = outbound.optString("tag", outbound.optString("type")) + " to "
				+ outbound.optString("server") + ":" + outbound.optInt("server_port");
			if (platform.usePlatformAutoDetectInterfaceControl()) {
				// Unlike the real core, which protects the socket it then dials, this opens a
				// fresh unconnected channel only to hand its descriptor to
				// autoDetectInterfaceControl, and closes it at once.
				try (SocketChannel socket = SocketChannel.open()) {
					int fd = ReflectionHelpers.getField(socket, "fdVal");
					platform.autoDetectInterfaceControl(fd);
					target += ", socket fd " + fd + " protected";
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
			handler.writeDebugMessage("outbound " + target);
		}
		handler.writeDebugMessage((configured ? "config reloaded: " : "config started: ")
			+ inbounds.length() + " inbound(s), " + outbounds.length() + " outbound(s)");
		configured = true;
	}

	void close() {
		platform.closeDefaultInterfaceMonitor(monitor);
		monitor = null;
		tunFd = -1;
		configured = false;
		handler.writeDebugMessage("core closed");
	}

	private static JSONArray array(JSONObject object, String name) {
		JSONArray array = object.optJSONArray(name);
		return array == null ? new JSONArray() : array;
	}

	/**
	 * Parses an IP literal; a host name is refused rather than looked up.
	 */
	static InetAddress literal(String address) {
		if (address == null || !address.matches("[0-9A-Fa-f.:]+")) {
			throw new IllegalArgumentException("not an IP address: " + address);
		}
		try {
			return InetAddress.getByName(address);
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException("not an IP address: " + address, e);
		}
	}

	/**
	 * Tun options read from a sing-box tun inbound: mtu, address, route_address, auto_route,
	 * strict_route, include_package, exclude_package and platform.http_proxy.
	 */
	private static final class TunOptions implements BoxTunOptions {

		private final JSONObject tun;
		private final List<BoxRoutePrefix> inet4Addresses = new ArrayList<>();
		private final List<BoxRoutePrefix> inet6Addresses = new ArrayList<>();
		private final List<BoxRoutePrefix> inet4Routes = new ArrayList<>();
		private final List<BoxRoutePrefix> inet6Routes = new ArrayList<>();

		TunOptions(JSONObject tun) {
			this.tun = tun;
			split(array(tun, "address"), inet4Addresses, inet6Addresses);
			split(array(tun, "route_address"), inet4Routes, inet6Routes);
		}

		/**
		 * Parses each "address/bits" entry into a prefix record, IPv4 and IPv6 apart.
		 */
		private static void split(JSONArray prefixes, List<BoxRoutePrefix> inet4, List<BoxRoutePrefix> inet6) {
			for (int i = 0; i < prefixes.length(); i++) {
				String[] parts = prefixes.optString(i).split("/", 2);
				byte[] bytes = literal(parts[0]).getAddress();
				int bits = parts.length > 1 ? Integer.parseInt(parts[1]) : bytes.length * 8;
				if (bits < 0 || bits > bytes.length * 8) {
					throw new IllegalArgumentException("bad prefix length: " + prefixes.optString(i));
				}
				byte[] mask = new byte[bytes.length];
				for (int bit = 0; bit < bits; bit++) {
					mask[bit / 8] |= (byte) (0x80 >> (bit % 8));
				}
				BoxRoutePrefix prefix = new BoxRoutePrefix();
				prefix.setAddress(parts[0]);
				prefix.setPrefix(bits);
				try {
					prefix.setMask(InetAddress.getByAddress(mask).getHostAddress());
				} catch (UnknownHostException e) {
					throw new IllegalStateException(e);
				}
				(bytes.length == 4 ? inet4 : inet6).add(prefix);
			}
		}

		private static BoxRoutePrefixIterator iterate(List<BoxRoutePrefix> prefixes) {
			Iterator<BoxRoutePrefix> it = prefixes.iterator();
			return new BoxRoutePrefixIterator() {
				@Override public boolean hasNext() { return it.hasNext(); }
				@Override public BoxRoutePrefix next() { return it.next(); }
			};
		}

		private BoxStringIterator strings(String name) {
			JSONArray values = array(tun, name);
			return new BoxStringIterator() {
				private int next;
				@Override public boolean hasNext() { return next < values.length(); }
				@Override public int len() { return values.length(); }
				@Override public String next() { return values.optString(next++); }
			};
		}

		private JSONObject httpProxy() {
			JSONObject platform = tun.optJSONObject("platform");
			JSONObject proxy = platform == null ? null : platform.optJSONObject("http_proxy");
			return proxy == null ? new JSONObject() : proxy;
		}

		@Override public int getMTU() { return tun.optInt("mtu"); }
		@Override public BoxRoutePrefixIterator getInet4Addresses() { return iterate(inet4Addresses); }
		@Override public BoxRoutePrefixIterator getInet6Addresses() { return iterate(inet6Addresses); }
		@Override public boolean getAutoRoute() { return tun.optBoolean("auto_route"); }
		@Override public boolean getStrictRoute() { return tun.optBoolean("strict_route"); }
		@Override public BoxRoutePrefixIterator getInet4RouteAddresses() { return iterate(inet4Routes); }
		@Override public BoxRoutePrefixIterator getInet6RouteAddresses() { return iterate(inet6Routes); }
		@Override public BoxStringIterator getIncludePackage() { return strings("include_package"); }
		@Override public BoxStringIterator getExcludePackage() { return strings("exclude_package"); }
		@Override public boolean isHTTPProxyEnabled() { return httpProxy().optBoolean("enabled"); }
		@Override public String getHTTPProxyServer() { return httpProxy().optString("server"); }
		@Override public int getHTTPProxyServerPort() { return httpProxy().optInt("server_port"); }

		/**
		 * The core answers DNS on the address after the tun's first IPv4 address; "" with none.
		 */
		@Override
		public String getDNSServerAddress() {
			if (inet4Addresses.isEmpty()) {
				return "";
			}
			byte[] bytes = literal(inet4Addresses.get(0).getAddress()).getAddress();
			for (int i = bytes.length - 1; i >= 0 && ++bytes[i] == 0; i--) {
			}
			try {
				return InetAddress.getByAddress(bytes).getHostAddress();
			} catch (UnknownHostException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
