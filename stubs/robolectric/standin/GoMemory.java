/*
 * Stand-in for the memory of the core's Go library, which a phone build reaches through the
 * binding. Go objects live in one table and are named by reference number, so every proxy made
 * from the same number sees the same object. Each tracked proxy and each hand-over to Go counts as
 * a holder; the object is dropped when the last tracked proxy is collected and Go holds none.
 */
package standin;

import java.lang.ref.Cleaner;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.util.ReflectionHelpers;

public final class GoMemory {

	private static final Map<Integer, Object> objects = new ConcurrentHashMap<>();
	private static final Map<Integer, Integer> holders = new ConcurrentHashMap<>();
	private static final AtomicInteger nextRefnum = new AtomicInteger(1);
	private static final Cleaner cleaner = Cleaner.create();

	private GoMemory() {
	}

	static int put(Object object) {
		int refnum = nextRefnum.getAndIncrement();
		objects.put(refnum, object);
		return refnum;
	}

	/**
	 * A new Go struct whose fields start at their zero values.
	 */
	static int newRecord() {
		return put(new ConcurrentHashMap<String, Object>());
	}

	@SuppressWarnings("unchecked")
	static <T> T get(int refnum) {
		T object = (T) objects.get(refnum);
		if (object == null) {
			throw new IllegalStateException("no Go object with refnum " + refnum);
		}
		return object;
	}

	/**
	 * The Go object behind a binding proxy.
	 */
	static <T> T of(Object proxy) {
		return get((Integer) ReflectionHelpers.getField(proxy, "refnum"));
	}

	static void incGoRef(int refnum) {
		holders.merge(refnum, 1, Integer::sum);
	}

	static void trackGoRef(int refnum, Object proxy) {
		incGoRef(refnum);
		cleaner.register(proxy, () -> {
			if (holders.merge(refnum, -1, Integer::sum) <= 0) {
				holders.remove(refnum);
				objects.remove(refnum);
			}
		});
	}
}
