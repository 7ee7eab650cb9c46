/*
 * Stand-in for the Go side of mobile.BoxService: each proxy's calls go to its GoBoxService.
 */
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mobile.BoxCommandHandler;
import mobile.BoxOverrideOptions;
import mobile.BoxPlatformInterface;
import mobile.BoxService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(BoxService.class)
public class ShadowBoxService {

	/**
	 * The command handler of every service made, oldest first, so that a run can make a core's
	 * own stop request (serviceStop) as that core would.
	 */
	public static final List<BoxCommandHandler> handlers = new CopyOnWriteArrayList<>();

	@RealObject
	private BoxService proxy;

	@Implementation
	protected static int __NewBoxService(BoxCommandHandler handler, BoxPlatformInterface platform) {
		handlers.add(handler);
		return GoMemory.put(new GoBoxService(handler, platform));
	}

	@Implementation
	protected void start() {
		GoMemory.<GoBoxService>of(proxy).start();
	}

	@Implementation
	protected void close() {
		GoMemory.<GoBoxService>of(proxy).close();
	}

	@Implementation
	protected void startOrReloadService(String configContent, BoxOverrideOptions options) {
		GoMemory.<GoBoxService>of(proxy).startOrReloadService(configContent);
	}
}
