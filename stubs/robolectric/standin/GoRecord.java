/*
 * Stand-in for the Go side of the binding's record proxies: the shadow of each record class keeps
 * its fields in the Go object that the proxy's reference number names, with Go's zero values for
 * fields never set.
 */
package standin;

import java.util.Map;

import org.robolectric.annotation.RealObject;

abstract class GoRecord {

	@RealObject
	private Object proxy;

	private Object field(String name, Object zero) {
		Map<String, Object> fields = GoMemory.of(proxy);
		return fields.getOrDefault(name, zero);
	}

	/**
	 * Go strings are never nil, so a null from Java is kept as "".
	 */
	protected void set(String name, Object value) {
		Map<String, Object> fields = GoMemory.of(proxy);
		fields.put(name, value == null ? "" : value);
	}

	protected String string(String name) {
		return (String) field(name, "");
	}

	protected int integer(String name) {
		return (Integer) field(name, 0);
	}

	protected boolean bool(String name) {
		return (Boolean) field(name, false);
	}
}
