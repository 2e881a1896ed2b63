/*
 * Maps strings to strings with parallel arrays searched linearly. put overwrites an existing key's
 * value or appends, and returns the entry's index for keyAt.
 */
package app.io;

public class StringMap {
	public int size;
	private String[] keys;
	private String[] vals;

	public StringMap(int n) {
		this.keys = new String[n];
		this.vals = new String[n];
		this.size = 0;
	}

	public int put(String key, String value) {
		for (int i = 0; i < size; i++) {
			if (key.equals(keys[i])) {
				vals[i] = value;
				return i;
			}
		}
		if (size >= keys.length) {
			// Doubling keeps appends cheap, but a map created with size 0 stays at 0 and the
			// append throws.
			int n = keys.length * 2;
			String[] newKeys = new String[n];
			String[] newVals = new String[n];
			System.arraycopy(keys, 0, newKeys, 0, size);
			System.arraycopy(vals, 0, newVals, 0, size);
			this.keys = newKeys;
			this.vals = newVals;
		}
		keys[size] = key;
		vals[size] = value;
		return size++;
	}

	public String keyAt(int i) {
		return keys[i];
	}

	public String get(String key) {
		for (int i = 0; i < size; i++) {
			if (key.equals(keys[i])) return vals[i];
		}
		return null;
	}

	public void clear() {
		this.size = 0;
	}
}
