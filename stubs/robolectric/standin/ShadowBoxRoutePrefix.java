/*
 * Stand-in for the Go side of mobile.BoxRoutePrefix: address, prefix length and mask.
 */
package standin;

import mobile.BoxRoutePrefix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BoxRoutePrefix.class)
public class ShadowBoxRoutePrefix extends GoRecord {

	@Implementation protected static int __New() { return GoMemory.newRecord(); }

	@Implementation protected String getAddress() { return string("Address"); }
	@Implementation protected void setAddress(String v) { set("Address", v); }

	@Implementation protected int getPrefix() { return integer("Prefix"); }
	@Implementation protected void setPrefix(int v) { set("Prefix", v); }

	@Implementation protected String getMask() { return string("Mask"); }
	@Implementation protected void setMask(String v) { set("Mask", v); }
}
