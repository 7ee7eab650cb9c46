/*
 * Java proxy for a Go-side network interface record whose seven fields live in Go memory and are
 * reached only through the native getters and setters. Each instance holds a reference number that
 * names the Go object. Both constructors register that number with Seq, which ties the Go object's
 * lifetime to this proxy. Equality, hashing and the text form all re-read every field across the
 * native boundary on each call. So two proxies for distinct Go objects compare equal when all
 * seven fields match.
 */
package mobile;

import go.Seq;

import java.util.Arrays;

public final class BoxNetworkInterface implements Seq.Proxy {
	static { Mobile.touch(); }
	
	/**
	 * Reference number of the Go object; it is fixed at construction and used by every native
	 * accessor.
	 */
	private final int refnum;
	
	/**
	 * Raises the Go-side reference count before the number is handed to native code, so passing
	 * this proxy into Go keeps the object referenced.
	 */
	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}
	
	/**
	 * Allocates a new Go object through __New and tracks the returned reference number.
	 */
	public BoxNetworkInterface() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
	
	private static native int __New();
	
	
	/**
	 * Wraps an existing Go object from its reference number, for example when Go returns one to
	 * Java.
	 */
	public BoxNetworkInterface(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
	
	
	public final native int getIndex();
	public final native void setIndex(int v);
	
	public final native int getMTU();
	public final native void setMTU(int v);
	
	public final native String getName();
	public final native void setName(String v);
	
	public final native int getFlags();
	public final native void setFlags(int v);
	
	public final native int getType();
	public final native void setType(int v);
	
	public final native boolean getMetered();
	public final native void setMetered(boolean v);
	
	public final native String getAddresses();
	public final native void setAddresses(String v);
	
	
	/**
	 * Compares fields in declaration order and returns at the first mismatch; for the string
	 * fields, null equals only null.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof BoxNetworkInterface)) {
			return false;
		}
		BoxNetworkInterface proxy = (BoxNetworkInterface) o;
		if(this.getIndex() != proxy.getIndex()) {
			return false;
		}
		if(this.getMTU() != proxy.getMTU()) {
			return false;
		}
		String thisName = this.getName();
		String proxyName = proxy.getName();
		if (thisName == null) {
			if (proxyName != null) {
				return false;
			}
		} else if (!thisName.equals(proxyName)) {
			return false;
		}
		if(this.getFlags() != proxy.getFlags()) {
			return false;
		}
		if(this.getType() != proxy.getType()) {
			return false;
		}
		if(this.getMetered() != proxy.getMetered()) {
			return false;
		}
		String thisAddresses = this.getAddresses();
		String proxyAddresses = proxy.getAddresses();
		if (thisAddresses == null) {
			if (proxyAddresses != null) {
				return false;
			}
		} else if (!thisAddresses.equals(proxyAddresses)) {
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		// Hashes the same seven fields that equals compares, read freshly from Go, so any setter
		// call afterwards changes the hash.
		return Arrays.hashCode(new Object[] {
			this.getIndex(), this.getMTU(), this.getName(), this.getFlags(), this.getType(), this.getMetered(), this.getAddresses()		});
	}
	
	/**
	 * Builds text such as "BoxNetworkInterface{Index:3,MTU:1500,...,}", with a comma after every
	 * field.
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("BoxNetworkInterface").append("{");
		b.append("Index:").append(this.getIndex()).append(",");
		b.append("MTU:").append(this.getMTU()).append(",");
		b.append("Name:").append(this.getName()).append(",");
		b.append("Flags:").append(this.getFlags()).append(",");
		b.append("Type:").append(this.getType()).append(",");
		b.append("Metered:").append(this.getMetered()).append(",");
		b.append("Addresses:").append(this.getAddresses()).append(",");
		return b.append("}").toString();
	}
}
