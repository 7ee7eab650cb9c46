/*
 * Receives the default network interface's name, index and cost flags on each update.
 */
package mobile;

public interface BoxInterfaceUpdateListener {
	
	public void updateDefaultInterface(String name, int index, boolean isExpensive, boolean isConstrained);
}
