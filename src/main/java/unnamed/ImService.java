package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The four images start null; the constructor sets only text, kind, imType, accountState and
 * state.
 */
public final class ImService {
	public String text;
	public byte kind;
	public Image image = null;
	public Image activeImage = null;
	public Image disabledImage = null;
	public Image pressedImage = null;
	public byte imType;
	public byte accountState;
	public byte state = 0;

	/**
	 * imType and accountState are bytes, so values above 127 wrap to negative values.
	 */
	public ImService(String text, byte kind, byte imType, byte accountState, byte state) {
		this.text = text;
		this.kind = kind;
		this.imType = imType;
		this.accountState = accountState;
		this.state = state;
	}
}
