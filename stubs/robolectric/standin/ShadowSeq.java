/*
 * Stand-in for the Go half of go.Seq's reference counting, kept by GoMemory.
 */
package standin;

import go.Seq;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Seq.class)
public class ShadowSeq {

	@Implementation
	protected static void incGoRef(int refnum, Seq.Proxy proxy) {
		GoMemory.incGoRef(refnum);
	}

	@Implementation
	protected static void trackGoRef(int refnum, Seq.Proxy proxy) {
		GoMemory.trackGoRef(refnum, proxy);
	}
}
