/*
 * Yields network interfaces one at a time, with hasNext guarding each next.
 */
package mobile;

public interface BoxNetworkInterfaceIterator {
	
	public boolean hasNext();
	
	public BoxNetworkInterface next();
}
