/*
 * Host-side services handed to BoxService at construction. They open the tun device from
 * BoxTunOptions, list interfaces and Wi-Fi state, and supply system certificates. They also start
 * and stop default-interface monitoring with a listener, look up a connection's owner and post
 * notifications.
 */
package mobile;

public interface BoxPlatformInterface {
	
	public void autoDetectInterfaceControl(int fd);

	public int openTun(BoxTunOptions options);

	public BoxNetworkInterfaceIterator getInterfaces();

	public boolean underNetworkExtension();

	public boolean includeAllNetworks();

	public void clearDNSCache();

	public BoxWIFIState readWIFIState();

	public BoxStringIterator systemCertificates();

	public void startDefaultInterfaceMonitor(BoxInterfaceUpdateListener listener);

	public void closeDefaultInterfaceMonitor(BoxInterfaceUpdateListener listener);

	public BoxConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort);

	public boolean usePlatformAutoDetectInterfaceControl();

	public void sendNotification(String identifier, String typeName, String title, String subtitle, String body);
}
