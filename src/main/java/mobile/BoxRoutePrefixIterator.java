/*
 * Yields BoxRoutePrefix values one at a time for the BoxTunOptions address and route lists.
 */
package mobile;

public interface BoxRoutePrefixIterator {
	
	public boolean hasNext();
	
	public BoxRoutePrefix next();
}
