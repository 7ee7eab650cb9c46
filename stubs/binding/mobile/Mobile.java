/*
 * Stand-in for the package-level functions of the binding generated from the core's Go library:
 * process setup, service creation and the core's version. Their bodies live on the Go side.
 */
package mobile;

public abstract class Mobile {

	/**
	 * Called from the static block of every binding class so this class loads first.
	 */
	public static void touch() {}

	public static native void boxSetup(BoxSetupOptions options);

	public static native BoxService newBoxService(BoxCommandHandler handler, BoxPlatformInterface platform);

	public static native String boxVersion();
}
