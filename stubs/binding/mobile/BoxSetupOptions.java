/*
 * Stand-in for the binding's proxy of the core's Go-side setup options: the base, working and temp
 * paths and the Android stack fix, written through native setters keyed by a reference number.
 */
package mobile;

import go.Seq;

public final class BoxSetupOptions implements Seq.Proxy {
	static { Mobile.touch(); }
	
	private final int refnum;
	
	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}
	
	public BoxSetupOptions() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
	
	private static native int __New();
	
	
	public final native void setBasePath(String v);
	
	public final native void setWorkingPath(String v);
	
	public final native void setTempPath(String v);
	
	public final native void setFixAndroidStack(boolean v);
}
