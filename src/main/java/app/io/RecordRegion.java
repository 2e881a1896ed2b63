/*
 * Plain holder for six public int values, each starting at zero.
 */
package app.io;

public class RecordRegion {
	public int program;
	public int matrixUniform;
	public int colorUniform;
	public int texmodUniform;
	public int tintUniformA;
	public int tintUniformB;
}
