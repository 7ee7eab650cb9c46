/*
 * Java proxy for a Go-side Wi-Fi state holding two strings, SSID and BSSID. Both are read and
 * written only through native accessors keyed by a Seq reference number.
 * BoxPlatformInterface.readWIFIState returns values of this type to the Go side.
 */
package mobile;

import go.Seq;

import java.util.Arrays;

public final class BoxWIFIState implements Seq.Proxy {
	static { Mobile.touch(); }
	
	/**
	 * Go object reference, fixed at construction; incRefnum bumps its Go-side count before it is
	 * handed to native code.
	 */
	private final int refnum;
	
	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}
	
	/**
	 * Allocates a new Go object through __New and tracks it with Seq.
	 */
	public BoxWIFIState() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
	
	private static native int __New();
	
	
	/**
	 * Wraps an existing Go object from its reference number.
	 */
	public BoxWIFIState(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
	
	
	public final native String getSSID();
	public final native void setSSID(String v);
	
	public final native String getBSSID();
	public final native void setBSSID(String v);
	
	
	/**
	 * Equal when both SSID and BSSID match, where a null string equals only null.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof BoxWIFIState)) {
			return false;
		}
		BoxWIFIState proxy = (BoxWIFIState) o;
		String thisSSID = this.getSSID();
		String proxySSID = proxy.getSSID();
		if (thisSSID == null) {
			if (proxySSID != null) {
				return false;
			}
		} else if (!thisSSID.equals(proxySSID)) {
			return false;
		}
		String thisBSSID = this.getBSSID();
		String proxyBSSID = proxy.getBSSID();
		if (thisBSSID == null) {
			if (proxyBSSID != null) {
				return false;
			}
		} else if (!thisBSSID.equals(proxyBSSID)) {
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		// Hashes SSID and BSSID as equals compares them; Arrays.hashCode counts a null entry as 0.
		return Arrays.hashCode(new Object[] {
			this.getSSID(), this.getBSSID()		});
	}
	
	@Override
	public String toString() {
		// Reads both fields from Go on every call and puts a comma after each, for example
		// "BoxWIFIState{SSID:x,BSSID:y,}".
		StringBuilder b = new StringBuilder();
		b.append("BoxWIFIState").append("{");
		b.append("SSID:").append(this.getSSID()).append(",");
		b.append("BSSID:").append(this.getBSSID()).append(",");
		return b.append("}").toString();
	}
}
