/**
 * Truncated square root: isqrt(10) takes 3.16 and returns 3.
 */
public class MathUtil {

	public static int isqrt( int i ) {

		return (int)Math.sqrt( i );
	}
}
