/*
 * Wraps a public string array and its length; the two-argument constructor fills every slot with
 * one given string.
 */
package app.io;

public class StringTable {
	public String[] strings;
	public int size;

	public StringTable() {
	}

	public void reserve(int n) {
	}

	public StringTable(int size) {
		this.size = size;
		this.strings = new String[size];
	}

	public StringTable(int size, String s) {
		this.size = size;
		this.strings = new String[size];
		for (int i = 0; i < size; i++) {
			this.strings[i] = s;
		}
	}
}
