/*
 * Java handle on a Go service object built from a command handler and a platform interface. The
 * caller then drives it through start, startOrReloadService and close. Only the reference number
 * lives here; all service state is held on the Go side.
 */
package mobile;

import go.Seq;

import java.util.Arrays;

public final class BoxService implements Seq.Proxy {
	static { Mobile.touch(); }
	
	private final int refnum;
	
	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}
	
	/**
	 * Passes both callback objects to native code, which returns the reference number of the new
	 * Go service.
	 */
	public BoxService(BoxCommandHandler handler, BoxPlatformInterface bpi) { this.refnum = __NewBoxService(handler, bpi); Seq.trackGoRef(refnum, this); }
	
	private static native int __NewBoxService(BoxCommandHandler handler, BoxPlatformInterface bpi);
	
	public native void start();
	
	public native void close();
	
	/**
	 * Takes the configuration as text, together with override options, in a single native call.
	 */
	public native void startOrReloadService(String configContent, BoxOverrideOptions options);
	
	
	public BoxService(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
	
	
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof BoxService)) {
			return false;
		}
		return true;
	}
	
	/**
	 * With no exposed fields, the hash is that of an empty array and is the same for every
	 * instance.
	 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] {
					});
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("BoxService").append("{");
		return b.append("}").toString();
	}
}
