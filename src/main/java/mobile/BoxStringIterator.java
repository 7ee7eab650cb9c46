/*
 * Yields strings one at a time and also reports a length through len.
 */
package mobile;

public interface BoxStringIterator {
	
	public boolean hasNext();
	
	public int len();
	
	public String next();
}
