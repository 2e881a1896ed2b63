/*
 * Public array of StringTable slots with its length; slots start null.
 */
package app.io;

public class StringTableGroup {
	public int size;
	public StringTable[] tables;

	public StringTableGroup(int size) {
		this.size = size;
		this.tables = new StringTable[size];
	}

	public void reserve(int n) {
	}
}
