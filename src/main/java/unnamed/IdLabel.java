/*
 * Pairs a numeric id with text; startIndex and position start at zero.
 */
package unnamed;

public final class IdLabel {
	public int id;
	public String text;
	public int startIndex;
	public int position;

	public IdLabel(int id, String text) {
		this.id = id;
		this.text = text;
	}
}
