package unnamed;

import javax.microedition.lcdui.Image;

public final class Token {
	public String text;
	public byte kind;
	public Image image = null;
	public Image activeImage = null;
	public Image disabledImage = null;
	public Image pressedImage = null;
	public byte width;
	public byte height;
	public byte state = 0;

	/**
	 * width and height are bytes, so sizes above 127 wrap to negative values.
	 */
	public Token(String text, byte kind, byte width, byte height, byte state) {
		this.text = text;
		this.kind = kind;
		this.width = width;
		this.height = height;
		this.state = state;
	}
}
