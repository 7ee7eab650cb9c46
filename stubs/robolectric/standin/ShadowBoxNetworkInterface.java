/*
 * Stand-in for the Go side of mobile.BoxNetworkInterface: the seven fields of an interface record.
 */
package standin;

import mobile.BoxNetworkInterface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BoxNetworkInterface.class)
public class ShadowBoxNetworkInterface extends GoRecord {

	@Implementation protected static int __New() { return GoMemory.newRecord(); }

	@Implementation protected int getIndex() { return integer("Index"); }
	@Implementation protected void setIndex(int v) { set("Index", v); }

	@Implementation protected int getMTU() { return integer("MTU"); }
	@Implementation protected void setMTU(int v) { set("MTU", v); }

	@Implementation protected String getName() { return string("Name"); }
	@Implementation protected void setName(String v) { set("Name", v); }

	@Implementation protected int getFlags() { return integer("Flags"); }
	@Implementation protected void setFlags(int v) { set("Flags", v); }

	@Implementation protected int getType() { return integer("Type"); }
	@Implementation protected void setType(int v) { set("Type", v); }

	@Implementation protected boolean getMetered() { return bool("Metered"); }
	@Implementation protected void setMetered(boolean v) { set("Metered", v); }

	@Implementation protected String getAddresses() { return string("Addresses"); }
	@Implementation protected void setAddresses(String v) { set("Addresses", v); }
}
