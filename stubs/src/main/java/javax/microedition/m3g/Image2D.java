// Stand-in for the M3G renderer (JSR-184): no registry serves it and a renderer is not rebuilt.
// Only the members that the games call; it keeps the image and draws nothing.
package javax.microedition.m3g;

public class Image2D {

	private final int format;
	private final Object image;

	public Image2D(int format, Object image) {
		if (image == null)
			throw new NullPointerException();
		this.format = format;
		this.image = image;
	}
}
