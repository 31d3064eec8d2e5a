/*
 * Pairs an image with a numeric expiry value.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class TimedImage {
	public Image image;
	public long expiry;

	public TimedImage(Image image, long expiry) {
		this.image = image;
		this.expiry = expiry;
	}
}
