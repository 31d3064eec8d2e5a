/*
 * Holds one displayed cell with its visibility, kind, caption, tooltip and icon; the third
 * constructor builds an option cell holding children plus current and saved option indexes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Cell {
	public boolean visible;
	public int kind;
	public String displayText;
	public String caption;
	public String tooltip;
	public Image icon;
	public int anchor = -1;
	public boolean selectable;
	public Vector children;
	public int optionIndex;
	public int savedOptionIndex;
	public int spacing;

	public Cell(boolean visible, String caption, int kind, String tooltip) {
		this.visible = visible;
		this.caption = caption;
		this.kind = kind;
		this.tooltip = tooltip;
		// The shown text starts out as the caption.
		this.displayText = this.caption;
	}

	public Cell(boolean visible, boolean selectable, String caption, int position, String tooltip) {
		this.visible = visible;
		this.caption = caption;
		// This constructor always produces kind 6.
		this.kind = 6;
		this.tooltip = tooltip;
		this.selectable = selectable;
		this.displayText = this.caption;
	}

	public Cell(boolean visibleFlag, int position, int optionIndex, int savedOptionIndex, Vector children, boolean selectableFlag, int spacing, String tooltip) {
		// Option cells are always visible, unselectable and of kind 12, and get no caption or
		// display text.
		this.visible = true;
		this.kind = 12;
		this.optionIndex = optionIndex;
		this.children = children;
		this.selectable = false;
		this.spacing = spacing;
		this.savedOptionIndex = savedOptionIndex;
		this.tooltip = tooltip;
	}
}
