/*
 * Holds a named image with a caption, or only an index; index stays -1 unless the index
 * constructor runs.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Icon {
	public String name;
	public Image image;
	public String caption;
	public int index = -1;

	public Icon(String name, String caption, Image image) {
		this.name = name;
		this.caption = caption;
		this.image = image;
	}

	public Icon(int index) {
		this.index = index;
	}
}
