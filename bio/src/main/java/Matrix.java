/*
 * Fixed-point 4x4 matrix where 4096 is 1.0, with an M3G Transform as scratch space for building
 * rotations. Rotation angles are fixed point too, with 4096 as a full turn. They are turned into
 * degrees, applied by the Transform, and copied back scaled by 4096. The products read only the
 * upper three rows of the left factor, then set the bottom row to 0,0,0,4096.
 */
import javax.microedition.m3g.Transform;

// 4x4 fixed-point matrix (4096 = 1.0)

public class Matrix {
	
	/**
	 * Named by row then column, each holding a value times 4096.
	 */
	public int m00, m01, m02, m03;
	public int m10, m11, m12, m13;
	public int m20, m21, m22, m23;
	public int m30, m31, m32, m33;
	
	/**
	 * Reused by every rotate call, which resets it to identity before use.
	 */
	public Transform transform = null;
	
	
	public Matrix() {
		
		this.loadIdentity();
		
		transform = new Transform();
	}
	
	public final void loadIdentity() {
		
		m00 = 4096;	m01 = 0;	m02 = 0;	m03 = 0;
		m10 = 0;	m11 = 4096;	m12 = 0;	m13 = 0;
		m20 = 0;	m21 = 0;	m22 = 4096;	m23 = 0;
		m30 = 0;	m31 = 0;	m32 = 0;	m33 = 4096;
		
	}
	
	/**
	 * Takes the first 12 floats of a row-major array, as Transform.get fills it, scales each by
	 * 4096 and truncates toward zero, so 0.5 becomes 2048 and 0.9999 becomes 4095; the bottom row
	 * keeps its old values.
	 */
	public void setFromFloats( float f[] ) {
		
		m00 = (int) ( f[0] * 4096.0f );
		m01 = (int) ( f[1] * 4096.0f );
		m02 = (int) ( f[2] * 4096.0f );
		m03 = (int) ( f[3] * 4096.0f );
		
		m10 = (int) ( f[4] * 4096.0f );
		m11 = (int) ( f[5] * 4096.0f );
		m12 = (int) ( f[6] * 4096.0f );
		m13 = (int) ( f[7] * 4096.0f );
		
		m20 = (int) ( f[8] * 4096.0f );
		m21 = (int) ( f[9] * 4096.0f );
		m22 = (int) ( f[10] * 4096.0f );
		m23 = (int) ( f[11] * 4096.0f );
	}
	
	/**
	 * Replaces the upper three rows with a pure rotation rather than composing with the current
	 * matrix.
	 */
	private void rotate( float deg, float x, float y, float z ) {
		
		transform.setIdentity();		
		transform.postRotate( deg, x, y, z );
			
		float f[] = new float[16];
		
		transform.get( f );
		setFromFloats( f );
	}
	
	public void rotateX( int deg ) {
		
		// deg is a fraction of a turn over 4096: 1024 gives 360 * 1024 / 4096 = 90 degrees about
		// X.
		rotate( 360 * (float)deg / 4096.0f, 1, 0, 0 );
	}
	
	public void rotateY( int deg ) {
		
		rotate( 360 * (float)deg / 4096.0f, 0, 1, 0 );
	}
	
	public void rotateZ( int deg ) {
		
		rotate( 360 * (float)deg / 4096.0f, 0, 0, 1 );
	}
	
	/**
	 * Copies only the first three rows; entries must already be scaled by 4096.
	 */
	public void setFromInts( int i[][] ) {
		
		m00 = i[0][0]; m01 = i[0][1]; m02 = i[0][2]; m03 = i[0][3];
		m10 = i[1][0]; m11 = i[1][1]; m12 = i[1][2]; m13 = i[1][3];
		m20 = i[2][0]; m21 = i[2][1]; m22 = i[2][2]; m23 = i[2][3];
	}
	
	/**
	 * Sets this to this times m: each sum of four scaled products is divided by 4096 to drop one
	 * scale, so 4096 * 4096 / 4096 = 4096. All twelve results go to temporaries before any field
	 * is written, so m may be this. Every product and sum must fit in an int.
	 */
	public final void multiply( Matrix m ) {
		
		int m00t, m01t, m02t, m03t;
		int m10t, m11t, m12t, m13t;
		int m20t, m21t, m22t, m23t;	
		
		m00t = (this.m00 * m.m00 + this.m01 * m.m10 + this.m02 * m.m20 + this.m03 * m.m30) / 4096;
		m01t = (this.m00 * m.m01 + this.m01 * m.m11 + this.m02 * m.m21 + this.m03 * m.m31) / 4096;
		m02t = (this.m00 * m.m02 + this.m01 * m.m12 + this.m02 * m.m22 + this.m03 * m.m32) / 4096;
		m03t = (this.m00 * m.m03 + this.m01 * m.m13 + this.m02 * m.m23 + this.m03 * m.m33) / 4096;
				
		m10t = (this.m10 * m.m00 + this.m11 * m.m10 + this.m12 * m.m20 + this.m13 * m.m30) / 4096;
		m11t = (this.m10 * m.m01 + this.m11 * m.m11 + this.m12 * m.m21 + this.m13 * m.m31) / 4096;
		m12t = (this.m10 * m.m02 + this.m11 * m.m12 + this.m12 * m.m22 + this.m13 * m.m32) / 4096;
		m13t = (this.m10 * m.m03 + this.m11 * m.m13 + this.m12 * m.m23 + this.m13 * m.m33) / 4096;
		
		m20t = (this.m20 * m.m00 + this.m21 * m.m10 + this.m22 * m.m20 + this.m23 * m.m30) / 4096;
		m21t = (this.m20 * m.m01 + this.m21 * m.m11 + this.m22 * m.m21 + this.m23 * m.m31) / 4096;
		m22t = (this.m20 * m.m02 + this.m21 * m.m12 + this.m22 * m.m22 + this.m23 * m.m32) / 4096;
		m23t = (this.m20 * m.m03 + this.m21 * m.m13 + this.m22 * m.m23 + this.m23 * m.m33) / 4096;
		
		m00 = m00t; m01 = m01t; m02 = m02t; m03 = m03t;
		m10 = m10t; m11 = m11t; m12 = m12t; m13 = m13t;
		m20 = m20t; m21 = m21t; m22 = m22t; m23 = m23t;
		m30 = 0; 	  m31 = 0; 	  m32 = 0; 	  m33 = 4096;
		
	}
	
	
	/**
	 * Same product as multiply, but m1 times m2 stored into this; results are stored only after
	 * all are computed, so this may be either argument.
	 */
	public final void multiplyOf( Matrix m1, Matrix m2 ) {
		
		int m00t, m01t, m02t, m03t;
		int m10t, m11t, m12t, m13t;
		int m20t, m21t, m22t, m23t;	
		
		m00t = (m1.m00 * m2.m00 + m1.m01 * m2.m10 + m1.m02 * m2.m20 + m1.m03 * m2.m30) / 4096;
		m01t = (m1.m00 * m2.m01 + m1.m01 * m2.m11 + m1.m02 * m2.m21 + m1.m03 * m2.m31) / 4096;
		m02t = (m1.m00 * m2.m02 + m1.m01 * m2.m12 + m1.m02 * m2.m22 + m1.m03 * m2.m32) / 4096;
		m03t = (m1.m00 * m2.m03 + m1.m01 * m2.m13 + m1.m02 * m2.m23 + m1.m03 * m2.m33) / 4096;
				
		m10t = (m1.m10 * m2.m00 + m1.m11 * m2.m10 + m1.m12 * m2.m20 + m1.m13 * m2.m30) / 4096;
		m11t = (m1.m10 * m2.m01 + m1.m11 * m2.m11 + m1.m12 * m2.m21 + m1.m13 * m2.m31) / 4096;
		m12t = (m1.m10 * m2.m02 + m1.m11 * m2.m12 + m1.m12 * m2.m22 + m1.m13 * m2.m32) / 4096;
		m13t = (m1.m10 * m2.m03 + m1.m11 * m2.m13 + m1.m12 * m2.m23 + m1.m13 * m2.m33) / 4096;
		
		m20t = (m1.m20 * m2.m00 + m1.m21 * m2.m10 + m1.m22 * m2.m20 + m1.m23 * m2.m30) / 4096;
		m21t = (m1.m20 * m2.m01 + m1.m21 * m2.m11 + m1.m22 * m2.m21 + m1.m23 * m2.m31) / 4096;
		m22t = (m1.m20 * m2.m02 + m1.m21 * m2.m12 + m1.m22 * m2.m22 + m1.m23 * m2.m32) / 4096;
		m23t = (m1.m20 * m2.m03 + m1.m21 * m2.m13 + m1.m22 * m2.m23 + m1.m23 * m2.m33) / 4096;
		
		m00 = m00t; m01 = m01t; m02 = m02t; m03 = m03t;
		m10 = m10t; m11 = m11t; m12 = m12t; m13 = m13t;
		m20 = m20t; m21 = m21t; m22 = m22t; m23 = m23t;
		m30 = 0; 	  m31 = 0; 	  m32 = 0; 	  m33 = 4096;
		
	}
	
	
	// resets to identity and pauses briefly; the vectors are not used
	public final void resetWait( Vec3 u, Vec3 f, Vec3 r ) {
		
		this.loadIdentity();
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}
}
