/*
 * Stand-in for the Go side of mobile.BoxSetupOptions, which Mobile.boxSetup reads.
 */
package standin;

import mobile.BoxSetupOptions;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BoxSetupOptions.class)
public class ShadowBoxSetupOptions extends GoRecord {

	@Implementation protected static int __New() { return GoMemory.newRecord(); }

	@Implementation protected void setBasePath(String v) { set("BasePath", v); }

	@Implementation protected void setWorkingPath(String v) { set("WorkingPath", v); }

	@Implementation protected void setTempPath(String v) { set("TempPath", v); }

	@Implementation protected void setFixAndroidStack(boolean v) { set("FixAndroidStack", v); }
}
