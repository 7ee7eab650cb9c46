/*
 * Tun settings the host reads inside openTun. They cover the MTU, IPv4 and IPv6 addresses and
 * routes as prefix iterators, route flags, package include and exclude lists, an HTTP proxy and a
 * DNS server.
 */
package mobile;

public interface BoxTunOptions {
	
	public int getMTU();

	public BoxRoutePrefixIterator getInet4Addresses();

	public BoxRoutePrefixIterator getInet6Addresses();

	public boolean getAutoRoute();

	public boolean getStrictRoute();

	public BoxRoutePrefixIterator getInet4RouteAddresses();

	public BoxRoutePrefixIterator getInet6RouteAddresses();

	public BoxStringIterator getIncludePackage();

	public BoxStringIterator getExcludePackage();

	public boolean isHTTPProxyEnabled();

	public String getHTTPProxyServer();

	public int getHTTPProxyServerPort();

	public String getDNSServerAddress();
}
