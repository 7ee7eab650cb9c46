/*
 * Stand-in for the Java half of the binding runtime that a phone build gets with the core's Go
 * library. Proxies name their Go object by a reference number; these calls keep that object alive
 * while Java holds or passes it. Their bodies live on the Go side, so they are native here too.
 */
package go;

public final class Seq {

	/**
	 * A Java object that stands for a Go object.
	 */
	public interface Proxy {

		/**
		 * Raises the Go object's count and returns its reference number, before it is handed to Go.
		 */
		public int incRefnum();
	}

	/**
	 * Counts one more reference to the Go object, held for as long as Go uses it.
	 */
	public static native void incGoRef(int refnum, Proxy proxy);

	/**
	 * Counts the proxy as a holder of the Go object until the proxy is collected.
	 */
	public static native void trackGoRef(int refnum, Proxy proxy);
}
