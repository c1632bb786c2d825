// Stand-in for the M3G renderer (JSR-184): no registry serves it and a renderer is not rebuilt.
// Only the members that the games call; it holds its texture and draws nothing.
package javax.microedition.m3g;

public class Appearance {

	private Texture2D texture;

	public void setTexture(int index, Texture2D texture) {
		if (index != 0)
			throw new IndexOutOfBoundsException();
		this.texture = texture;
	}
}
