/*
 * The start command of the README: starts the app in its host, Robolectric, which stands in for
 * Android. It reads the sing-box config in the file that -Dconfig names and the packages that
 * -Dexclude lists (comma-separated), sends VpnTunnelService.startIntent, waits for the service's
 * work, and prints each status published, the core's and the bridge's log lines and the tun that
 * was established; then it sends stopIntent and prints what follows.
 */
package standin;

import static java.util.concurrent.TimeUnit.SECONDS;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import android.app.Application;
import android.content.Intent;
import com.ralletix.inner_circle.VpnTunnelService;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartCommand {

	private int printedLogs;

	/**
	 * Waits until the service's single ops lane has run everything queued on it so far.
	 */
	public static void awaitServiceWork() throws InterruptedException {
		CoroutineDispatcher lane = ReflectionHelpers.getStaticField(VpnTunnelService.class, "opsDispatcher");
		CountDownLatch done = new CountDownLatch(1);
		lane.dispatch(EmptyCoroutineContext.INSTANCE, done::countDown);
		if (!done.await(30, SECONDS)) {
			throw new AssertionError("the service's work did not finish");
		}
	}

	@Test
	public void run() throws Exception {
		String config = Files.readString(Path.of(System.getProperty("config", "example-config.json")));
		List<String> excluded = new ArrayList<>(Arrays.asList(System.getProperty("exclude", "").split(",")));
		excluded.removeIf(String::isBlank);
		Application app = RuntimeEnvironment.getApplication();
		VpnTunnelService service = Robolectric.buildService(VpnTunnelService.class).create().get();

		send(service, VpnTunnelService.Companion.startIntent(app, config, excluded), 1);
		System.out.println("tun established:");
		ShadowTunBuilder.established.forEach(line -> System.out.println("  " + line));
		send(service, VpnTunnelService.Companion.stopIntent(app), 2);
	}

	private void send(VpnTunnelService service, Intent intent, int startId) throws InterruptedException {
		System.out.println("> " + intent.getAction());
		service.onStartCommand(intent, 0, startId);
		awaitServiceWork();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (; printedLogs < logs.size(); printedLogs++) {
			ShadowLog.LogItem item = logs.get(printedLogs);
			String source = item.tag.equals("VpnEventBridge") ? "status: "
				: item.tag.equals("singbox") ? "core: " : item.tag.equals("SingBoxBridge") ? "bridge: " : null;
			if (source != null) {
				System.out.println(source + item.msg);
			}
		}
	}
}
