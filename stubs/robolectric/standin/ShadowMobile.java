/*
 * Stand-in for the package-level functions of the core's Go library behind mobile.Mobile. Setup
 * keeps the paths it is given for every service made afterwards.
 */
package standin;

import java.util.Map;

import mobile.BoxCommandHandler;
import mobile.BoxPlatformInterface;
import mobile.BoxService;
import mobile.BoxSetupOptions;
import mobile.Mobile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Mobile.class)
public class ShadowMobile {

	static volatile Map<String, Object> setup;

	@Implementation
	protected static void boxSetup(BoxSetupOptions options) {
		setup = Map.copyOf(GoMemory.<Map<String, Object>>of(options));
	}

	@Implementation
	protected static BoxService newBoxService(BoxCommandHandler handler, BoxPlatformInterface platform) {
		return new BoxService(handler, platform);
	}

	@Implementation
	protected static String boxVersion() {
		return "stand-in core 1.0";
	}
}
