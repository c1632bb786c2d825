// Stand-in for the M3G renderer (JSR-184): no registry serves it and a renderer is not rebuilt.
// Only the members that the games call: a 4x4 row-major float matrix.
package javax.microedition.m3g;

public class Transform {

	private final float[] m = new float[16];

	public Transform() {
		setIdentity();
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++)
			m[i] = (i % 5 == 0) ? 1 : 0;
	}

	/** Multiplies this matrix from the right by a rotation of angle degrees about the axis (x, y, z). */
	public void postRotate(float angle, float x, float y, float z) {
		float len = (float) Math.sqrt(x * x + y * y + z * z);
		if (angle == 0)
			return;
		if (len == 0)
			throw new IllegalArgumentException();
		x /= len; y /= len; z /= len;
		double rad = Math.toRadians(angle);
		float c = (float) Math.cos(rad), s = (float) Math.sin(rad), t = 1 - c;
		float[] r = {
			t * x * x + c,     t * x * y - s * z, t * x * z + s * y, 0,
			t * x * y + s * z, t * y * y + c,     t * y * z - s * x, 0,
			t * x * z - s * y, t * y * z + s * x, t * z * z + c,     0,
			0, 0, 0, 1 };
		float[] o = new float[16];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				for (int k = 0; k < 4; k++)
					o[i * 4 + j] += m[i * 4 + k] * r[k * 4 + j];
		System.arraycopy(o, 0, m, 0, 16);
	}

	public void get(float[] matrix) {
		System.arraycopy(m, 0, matrix, 0, 16);
	}
}
