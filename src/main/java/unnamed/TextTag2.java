/*
 * Holds a numeric code with a key and value string.
 */
package unnamed;

public final class TextTag2 {
	public int code;
	public String key;
	public String value;

	public TextTag2(int code, int index, String key, String value) {
		this.code = code;
		this.key = key;
		this.value = value;
	}
}
