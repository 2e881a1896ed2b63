/*
 * Fills 16-element float arrays as 4x4 matrices stored column by column, so element (row r, column
 * c) sits at index r + 4*c, and each method writes every element of the target in place.
 */
package app.io;

public class Matrix
{

	public static void setIdentity(float[] m)
	{
		for (int i = 0; i < 16; i++)
		{
			m[i] = 0.0f;
		}

		m[0] = 1.0f;
		m[5] = 1.0f;
		m[10] = 1.0f;
		m[15] = 1.0f;
	}

	// ----------------------------------------------------------

	public final static void setFrustum(float[] m, float left,
			float right, float bottom, float top, float near, float far)
	{
		// Perspective projection, for example with left=-1, right=1, bottom=-1, top=1 and near=1:
		// A, B and C are all 2, so m[0] and m[5] become 1, and tx and ty are 0.
		float A = 2f * near;
		float B = right - left;
		float C = top - bottom;
		float D = far - near;

		float tx = (right + left) / B;
		float ty = (top + bottom) / C;

		float a = -1f * (far + near) / D;
		float b = -2f * (far * near) / D;

		for (int i = 0; i < 16; i++)
		{
			m[i] = 0.0f;
		}

		m[0] = A / B;
		m[5] = A / C;

		m[10] = a;

		m[8] = tx;
		m[9] = ty;

		m[14] = b;
		m[11] = -1.0f;
	}

	// ----------------------------------------------------------

	public static void multiply(float[] result, float[] M1, float[] M2)
	{
		// Computes result = M1 times M2. Row i of M1 is read into locals before row i of result is
		// written, so result may be the same array as M1. It must not be M2, whose columns are
		// read again on every pass.
		for (int i = 0; i < 4; i++)
		{
			float M1i0 = M1[i + 4 * 0];
			float M1i1 = M1[i + 4 * 1];
			float M1i2 = M1[i + 4 * 2];
			float M1i3 = M1[i + 4 * 3];

			result[i + 4 * 0] = (M2[4 * 0 + 0] * M1i0)
					+ (M2[4 * 0 + 1] * M1i1) + (M2[4 * 0 + 2] * M1i2)
					+ (M2[4 * 0 + 3] * M1i3);

			result[i + 4 * 1] = (M2[4 * 1 + 0] * M1i0)
					+ (M2[4 * 1 + 1] * M1i1) + (M2[4 * 1 + 2] * M1i2)
					+ (M2[4 * 1 + 3] * M1i3);

			result[i + 4 * 2] = (M2[4 * 2 + 0] * M1i0)
					+ (M2[4 * 2 + 1] * M1i1) + (M2[4 * 2 + 2] * M1i2)
					+ (M2[4 * 2 + 3] * M1i3);

			result[i + 4 * 3] = (M2[4 * 3 + 0] * M1i0)
					+ (M2[4 * 3 + 1] * M1i1) + (M2[4 * 3 + 2] * M1i2)
					+ (M2[4 * 3 + 3] * M1i3);
		}
	}

	// ----------------------------------------------------------

	public final static void setOrtho(float[] m, float left, float right,
			float bottom, float top, float zNear, float zFar)
	{
		// 0 4 8 12
		// 1 5 9 13
		// 2 6 10 14
		// 3 7 11 15
		
		float A = right - left;
		float B = top - bottom;
		float C = zFar - zNear;

		float tx = -1f * (right + left) / A;
		float ty = -1f * (top + bottom) / B;
		float tz = -1f * (zFar + zNear) / C;

		for (int i = 0; i < 15; i++)
		{
			m[i] = 0f;
		}

		// With left=-1 and right=1, A is 2, so m[0] = 1 and tx = 0. The loop above clears only
		// indices 0 to 14 because m[15] is set here.
		m[0] = 2f / A;
		m[5] = 2f / B;
		m[10] = -2f / C;
		
		m[12] = tx;
		m[13] = ty;
		m[14] = tz;

		m[15] = 1f;		
	}
}
