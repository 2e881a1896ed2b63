package app.io;

public class RecordRegion {
	public int minX;
	public int minY;
	public int maxX;
	public int maxY;
	public int tileX;
	public int tileY;
}
