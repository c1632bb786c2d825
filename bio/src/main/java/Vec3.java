/**
 * Integer 3D vector with cross and dot products that keep the product of both scales, and
 * normalize, which rescales to length 4096 via doubles, truncating: (3,0,4) becomes (2457,0,3276);
 * a zero vector yields (0,0,0) from NaN.
 */
public class Vec3 {

	public int x;
  	public int y;
  	public int z;

  	public Vec3() {

  	}

  	public Vec3( int x, int y, int z ) {

    	this.x = x;
    	this.y = y;
    	this.z = z;
  	}

  	public final void normalize() {

    	double tx = x;
    	double ty = y;
    	double tz = z;
    	double d = java.lang.Math.sqrt( tx * tx + ty * ty + tz * tz );
    	this.x = (int)( tx / d * 4096.0 );
    	this.y = (int)( ty / d * 4096.0 );
    	this.z = (int)( tz / d * 4096.0 );
  	}

  	public static final Vec3 cross( Vec3 a, Vec3 b ) {

  		Vec3 r = new Vec3();
    	r.x = a.y * b.z - a.z * b.y;
    	r.y = a.z * b.x - a.x * b.z;
    	r.z = a.x * b.y - a.y * b.x;

    	return r;
  	}

  	public static final int dot( Vec3 a, Vec3 b ) {

    	return a.x * b.x + a.y * b.y + a.z * b.z;
  	}
}
