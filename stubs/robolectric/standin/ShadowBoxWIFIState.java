/*
 * Stand-in for the Go side of mobile.BoxWIFIState: SSID and BSSID.
 */
package standin;

import mobile.BoxWIFIState;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BoxWIFIState.class)
public class ShadowBoxWIFIState extends GoRecord {

	@Implementation protected static int __New() { return GoMemory.newRecord(); }

	@Implementation protected String getSSID() { return string("SSID"); }
	@Implementation protected void setSSID(String v) { set("SSID", v); }

	@Implementation protected String getBSSID() { return string("BSSID"); }
	@Implementation protected void setBSSID(String v) { set("BSSID", v); }
}
