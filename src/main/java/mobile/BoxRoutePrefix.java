/*
 * Java proxy for a Go-side route prefix holding an address string, an integer prefix and a mask
 * string. All three are stored in Go and reached through native accessors keyed by the reference
 * number. Instances reach the host through BoxRoutePrefixIterator, which BoxTunOptions returns for
 * its address and route lists. As in the other proxies, equality and hashing are by field value,
 * not by Go object identity.
 */
package mobile;

import go.Seq;

import java.util.Arrays;

public final class BoxRoutePrefix implements Seq.Proxy {
	static { Mobile.touch(); }
	
	private final int refnum;
	
	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}
	
	/**
	 * Creates a new Go object through __New and tracks it, so Seq can release it once this proxy
	 * is gone.
	 */
	public BoxRoutePrefix() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
	
	private static native int __New();
	
	
	/**
	 * Wraps a Go object that already exists, given its reference number.
	 */
	public BoxRoutePrefix(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
	
	
	public final native String getAddress();
	public final native void setAddress(String v);
	
	public final native int getPrefix();
	public final native void setPrefix(int v);
	
	public final native String getMask();
	public final native void setMask(String v);
	
	
	/**
	 * Equal when address, prefix and mask all match, where a null string equals only null.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof BoxRoutePrefix)) {
			return false;
		}
		BoxRoutePrefix proxy = (BoxRoutePrefix) o;
		String thisAddress = this.getAddress();
		String proxyAddress = proxy.getAddress();
		if (thisAddress == null) {
			if (proxyAddress != null) {
				return false;
			}
		} else if (!thisAddress.equals(proxyAddress)) {
			return false;
		}
		if(this.getPrefix() != proxy.getPrefix()) {
			return false;
		}
		String thisMask = this.getMask();
		String proxyMask = proxy.getMask();
		if (thisMask == null) {
			if (proxyMask != null) {
				return false;
			}
		} else if (!thisMask.equals(proxyMask)) {
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		// Hashes the same three fields that equals uses, each read from Go on every call.
		return Arrays.hashCode(new Object[] {
			this.getAddress(), this.getPrefix(), this.getMask()		});
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("BoxRoutePrefix").append("{");
		b.append("Address:").append(this.getAddress()).append(",");
		b.append("Prefix:").append(this.getPrefix()).append(",");
		b.append("Mask:").append(this.getMask()).append(",");
		return b.append("}").toString();
	}
}
