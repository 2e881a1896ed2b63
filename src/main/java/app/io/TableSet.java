/*
 * Public array of StringTableGroup slots and its length, initially null.
 */
package app.io;

public class TableSet {
	public int size;
	public StringTableGroup[] groups;

	public TableSet(int size) {
		this.size = size;
		this.groups = new StringTableGroup[size];
	}
}
