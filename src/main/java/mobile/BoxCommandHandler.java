/*
 * Callbacks the service uses to ask the host to stop, reload or log.
 */
package mobile;

public interface BoxCommandHandler {
	
	public void serviceStop();

	public void serviceReload();

	public void writeDebugMessage(String message);
}
