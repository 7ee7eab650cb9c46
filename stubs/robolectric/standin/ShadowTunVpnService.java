/*
 * Stand-in for Android's socket protection in VpnService, which Robolectric lacks: a descriptor
 * counts as protected when it is open in this process.
 */
package standin;

import java.io.File;

import android.net.VpnService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {

	@Implementation
	protected boolean protect(int socket) {
		return new File("/proc/self/fd/" + socket).exists();
	}
}
