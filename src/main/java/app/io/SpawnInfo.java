package app.io;

public class SpawnInfo {
	public float x;
	public float y;
	public int kind;
	public int team;
	public int level;
	public int score;
	public String name;
}
