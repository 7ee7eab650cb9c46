/*
 * Stand-in for the binding's proxy of a connection's owner, which
 * BoxPlatformInterface.findConnectionOwner returns. No member of it is used here.
 */
package mobile;

public final class BoxConnectionOwner {
}
