/*
 * Stand-in for Android's VPN system behind VpnService.Builder, which Robolectric lacks. Each call
 * is checked as Android checks it and recorded as one line of the tun's configuration; a package
 * that is not installed is refused; establish() hands back a real open descriptor (a file in the
 * service's cache folder) standing for the tun, and keeps the configuration for a run to print.
 */
package standin;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import android.content.pm.PackageManager;
import android.net.IpPrefix;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {

	/**
	 * The configuration of the tun established last, a line a call.
	 */
	public static volatile List<String> established = List.of();

	/**
	 * How many tuns have been established.
	 */
	public static final AtomicInteger establishCount = new AtomicInteger();

	@RealObject
	private VpnService.Builder builder;

	private final List<String> config = new ArrayList<>();

	private VpnService.Builder record(String line) {
		config.add(line);
		return builder;
	}

	private static String prefix(String address, int prefixLength) {
		InetAddress parsed = GoBoxService.literal(address);
		if (prefixLength < 0 || prefixLength > parsed.getAddress().length * 8) {
			throw new IllegalArgumentException("Bad prefix length " + prefixLength);
		}
		return parsed.getHostAddress() + "/" + prefixLength;
	}

	private VpnService service() {
		return ReflectionHelpers.getField(builder, "this$0");
	}

	@Implementation
	protected VpnService.Builder setMtu(int mtu) {
		if (mtu <= 0) {
			throw new IllegalArgumentException("Bad mtu");
		}
		return record("mtu " + mtu);
	}

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		return record("address " + prefix(address, prefixLength));
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		return record("route " + prefix(address, prefixLength));
	}

	@Implementation
	protected VpnService.Builder excludeRoute(IpPrefix prefix) {
		return record("exclude route " + prefix);
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String address) {
		return record("dns " + GoBoxService.literal(address).getHostAddress());
	}

	@Implementation
	protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
		service().getPackageManager().getApplicationInfo(packageName, 0);
		return record("disallowed " + packageName);
	}

	@Implementation
	protected VpnService.Builder setSession(String session) {
		return record("session " + session);
	}

	@Implementation
	protected VpnService.Builder setBlocking(boolean blocking) {
		return record("blocking " + blocking);
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws FileNotFoundException {
		File tun = new File(service().getCacheDir(), "tun" + establishCount.incrementAndGet());
		established = List.copyOf(config);
		return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
	}
}
