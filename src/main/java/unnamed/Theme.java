/*
 * Holds the app's look: colours, row height and background image. Each value is an optional
 * override held as an object, checked by its getter before the skin data in StringTable is
 * consulted. getInstance hands out one lazily created shared instance, while the public
 * constructors make independent ones. The background image is loaded from its path on first
 * request and cached until the path changes.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Theme {
	private static Theme instance = null;
	/**
	 * Null means no override; every setter accepts null to clear one and bring back the fallback.
	 */
	private Integer backgroundColor = null;
	private String backgroundImagePath = null;
	private Image backgroundImage = null;
	private Integer rowHeight = null;
	private Integer focusColor = null;
	private Integer focusTextColor = null;
	private Integer textColor = null;
	private Integer highlightColor = null;
	private Integer selectionColor = null;
	private Integer outlineColor = null;
	private Integer errorColor = null;
	private Integer alertColor = null;
	private Integer warningColor = null;
	private Integer borderColor = null;
	private Integer separatorColor = null;

	public Theme() {
	}

	public Theme(Integer value) {
	}

	/**
	 * Created on first call; every later call returns that same object, separate from any made
	 * with new Theme().
	 */
	public static Theme getInstance() {
		if(instance == null) {
			instance = new Theme();
		}

		return instance;
	}

	// Unset values fall back to the skin's entry, then to a built-in default.
	public final int getBackgroundColor() {
		if(this.backgroundColor == null) {
			// Skin entries are looked up by number: 139 here, 141 to 151 for the later getters in
			// field order, and 138 for the separator.
			return StringTable.has(139)?StringTable.getSetting(139):16777215;
		} else {
			return this.backgroundColor.intValue();
		}
	}

	public final void setBackgroundColor(Integer value) {
		this.backgroundColor = value;
	}

	public final String getBackgroundImagePath() {
		return this.backgroundImagePath;
	}

	public final void setBackgroundImagePath(String value) {
		this.backgroundImagePath = value;
		// Changing the path drops the cached image so the next getBackgroundImage loads from the
		// new path.
		this.backgroundImage = null;
	}

	public final Image getBackgroundImage() {
		// Loads only when a path is set and nothing is cached; if the load yields null, the next
		// call tries again.
		if(this.backgroundImagePath != null && this.backgroundImage == null) {
			this.backgroundImage = BrowserCanvas.getImage(this.backgroundImagePath);
		}

		// Without a loaded image, skin image 140 is used; it is not cached, so it is fetched on
		// every call.
		return this.backgroundImage == null?StringTable.loadImage(140):this.backgroundImage;
	}

	public final void setBackgroundImage(Image value) {
		// A later getBackgroundImage returns this image until setBackgroundImagePath clears it.
		this.backgroundImage = value;
	}

	public final int getRowHeight() {
		if(this.rowHeight == null) {
			// Example: with no override and no entry 141, rows are 40 high; setRowHeight(new
			// Integer(30)) makes them 30 whatever the skin says.
			return StringTable.has(141)?StringTable.getSetting(141):40;
		} else {
			return this.rowHeight.intValue();
		}
	}

	public final void setRowHeight(Integer value) {
		this.rowHeight = value;
	}

	public final int getFocusColor() {
		if(this.focusColor == null) {
			return StringTable.has(142)?StringTable.getSetting(142):550964;
		} else {
			return this.focusColor.intValue();
		}
	}

	public final void setFocusColor(Integer value) {
		this.focusColor = value;
	}

	public final int getFocusTextColor() {
		if(this.focusTextColor == null) {
			return StringTable.has(143)?StringTable.getSetting(143):0;
		} else {
			return this.focusTextColor.intValue();
		}
	}

	public final void setFocusTextColor(Integer value) {
		this.focusTextColor = value;
	}

	public final int getTextColor() {
		if(this.textColor == null) {
			return StringTable.has(144)?StringTable.getSetting(144):4221632;
		} else {
			return this.textColor.intValue();
		}
	}

	public final void setTextColor(Integer value) {
		this.textColor = value;
	}

	public final int getHighlightColor() {
		if(this.highlightColor == null) {
			return StringTable.has(145)?StringTable.getSetting(145):0;
		} else {
			return this.highlightColor.intValue();
		}
	}

	public final void setHighlightColor(Integer value) {
		this.highlightColor = value;
	}

	public final int getSelectionColor() {
		if(this.selectionColor == null) {
			return StringTable.has(146)?StringTable.getSetting(146):16565508;
		} else {
			return this.selectionColor.intValue();
		}
	}

	public final void setSelectionColor(Integer value) {
		this.selectionColor = value;
	}

	public final int getOutlineColor() {
		if(this.outlineColor == null) {
			return StringTable.has(147)?StringTable.getSetting(147):0;
		} else {
			return this.outlineColor.intValue();
		}
	}

	public final void setOutlineColor(Integer value) {
		this.outlineColor = value;
	}

	public final int getErrorColor() {
		if(this.errorColor == null) {
			return StringTable.has(148)?StringTable.getSetting(148):10040064;
		} else {
			return this.errorColor.intValue();
		}
	}

	public final void setErrorColor(Integer value) {
		this.errorColor = value;
	}

	public final int getAlertColor() {
		if(this.alertColor == null) {
			return StringTable.has(149)?StringTable.getSetting(149):16711680;
		} else {
			return this.alertColor.intValue();
		}
	}

	public final void setAlertColor(Integer value) {
		this.alertColor = value;
	}

	public final int getWarningColor() {
		if(this.warningColor == null) {
			return StringTable.has(150)?StringTable.getSetting(150):16741120;
		} else {
			return this.warningColor.intValue();
		}
	}

	public final void setWarningColor(Integer value) {
		this.warningColor = value;
	}

	public final int getBorderColor() {
		if(this.borderColor == null) {
			return StringTable.has(151)?StringTable.getSetting(151):0;
		} else {
			return this.borderColor.intValue();
		}
	}

	public final void setBorderColor(Integer value) {
		this.borderColor = value;
	}

	public final int getSeparatorColor() {
		if(this.separatorColor == null) {
			return StringTable.has(138)?StringTable.getSetting(138):10461087;
		} else {
			return this.separatorColor.intValue();
		}
	}

	public final void setSeparatorColor(Integer value) {
		this.separatorColor = value;
	}
}
