/*
 * Plain holder: two floats, four ints and a name, with no behaviour.
 */
package app.io;

public class SpawnInfo {
	public float width;
	public float height;
	public int textureId;
	public int group;
	public int soundSlot;
	public int byteSize;
	public String name;
}
