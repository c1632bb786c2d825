// Stand-in for the M3G renderer (JSR-184): no registry serves it and a renderer is not rebuilt.
// Only the members that the games call; it holds its image and draws nothing.
package javax.microedition.m3g;

public class Texture2D {

	private final Image2D image;

	public Texture2D(Image2D image) {
		if (image == null)
			throw new NullPointerException();
		this.image = image;
	}
}
