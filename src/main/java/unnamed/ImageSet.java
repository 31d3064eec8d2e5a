/*
 * Holds an image with its frames, raw bytes, thumbnail, name, path and description; frameCount
 * starts at one.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageSet {
	public int currentFrame = 0;
	public int frameCount = 1;
	public String name;
	public Image image;
	public Image frames[];
	public byte data[];
	public byte thumbnail[];
	public String path;
	public String description;

	public ImageSet() {
	}

	public ImageSet(int frameCount, String name, String path, String description, Image image, Image[] frames, byte[] thumbnail, byte[] data) {
		this.frameCount = frameCount;
		this.name = name;
		// Whitespace around the path is trimmed; a null path stays null.
		if(path != null) {
			path = path.trim();
		}

		this.path = path;
		this.description = description;
		this.image = image;
		this.frames = frames;
		this.thumbnail = thumbnail;
		this.data = data;
	}
}
