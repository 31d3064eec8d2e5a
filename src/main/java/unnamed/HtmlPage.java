/*
 * Turns a page held as a flat list of tag lines and text lines into positioned drawable items,
 * then paints them, scrolls them and handles keypad selection and form input. layout walks the
 * lines once. It keeps the pen position, fonts, colours, floated-image state and table state in
 * locals. From these it fills items, links (each a range of item indexes), forms and highlight
 * bands. paint draws the slice of items between scrollOffset and visibleBottom, shows loading
 * status and starts queued prefetches. The scroll and activation methods move that window and
 * selectedIndex, or act on the first item of the selected link, so layout must have run before any
 * of them is used.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Holds one page's source lines and everything derived from them. Every method that reads or
 * changes items, links, the selection or the scroll window locks the page, except resetScroll, so
 * layout, painting and key handling never interleave.
 */
public final class HtmlPage {
    /**
     * Kind stamped on each text item that layout creates. An anchor sets it to 7 and its close
     * sets it back to 1; a span with a background colour sets it to 10. paint picks the text
     * drawing mode from this kind.
     */
    private byte textKind = 1;
    /**
     * Index into links of the selected entry, or -1 when nothing is selected. layout and
     * resetScroll set it to 0 whenever the page has at least one link.
     */
    private int selectedIndex = -1;
    public String title;
    /**
     * Input to layout: each element is a String holding one tag or one run of text, trimmed again
     * before use.
     */
    public Vector lines;
    /**
     * MediaEntry ranges whose firstItem and lastItem are indexes into items, so links only make
     * sense against the items vector they were built with.
     */
    private Vector links;
    /**
     * Settings packets for body background images, one per background attribute seen by layout.
     */
    private Vector backgrounds;
    /**
     * Positioned FormItems in creation order. Outside table markers, paint relies on this order
     * and stops at the first item below the view.
     */
    private Vector items;
    /**
     * Items added inside a center block. The list is emptied when the block opens and again after
     * </center> has shifted them.
     */
    private Vector centerItems;
    /**
     * Form being built between <form> and </form>. It is null outside a form; controls there are
     * still laid out but are registered with no form.
     */
    private HttpRequestBuilder currentForm;
    /**
     * Completed forms in closing order. A button's formIndex indexes this vector.
     */
    private Vector forms;
    /**
     * Coloured bands in page coordinates behind div text that has a background colour. paint fills
     * them before drawing any item.
     */
    private Vector highlights;
    public ActionMenu menu;
    /**
     * Base derived from pageUrl in the constructor and used only to resolve form actions.
     */
    private String baseUrl;
    public long loadStartTime;
    public String pageUrl;
    public String pageName;
    public boolean loaded;
    public boolean ready;
    public boolean focused;
    public Vector imageUrls;
    /**
     * Left edge for lines outside tables; the constructor fixes it at 4.
     */
    private int leftMargin;
    /**
     * Screen y of page y 0. paint draws every box at topOffset + top - scrollOffset.
     */
    private int topOffset;
    /**
     * Widest image seen by layout, plus twice its hspace. paint shows a right-scroll hint when
     * this exceeds PageLoader.contentWidth.
     */
    private int contentWidth;
    private int backgroundColor;
    /**
     * Page y reached by the last line break, paragraph end or control. The scroll methods never
     * move visibleBottom past it.
     */
    private int contentHeight;
    /**
     * Set by a bare stretched attribute on <body> and handed to drawBackground by paint.
     */
    private boolean stretched;
    /**
     * Set when a <style> tag carries midletTheme. It switches text, link and selection colours to
     * theme settings, and the page background to a panel.
     */
    private boolean themed;
    /**
     * Fonts opened by style tags and anchors. The bottom entry is the constructor's small font;
     * each closing tag pops one entry and restores the new top.
     */
    private Vector fontStack;
    /**
     * scrollOffset and visibleBottom bound the window of page y values shown on screen. The scroll
     * methods move both together, so the window normally spans PageLoader.contentHeight.
     */
    private int scrollOffset;
    private int visibleBottom;
    private PageLoader host;
    private BrowserCanvas display;
    /**
     * Counts distinct image URLs plus body backgrounds. paint only checks whether it is above zero
     * while deciding the status text.
     */
    private int imageCount;
    /**
     * Status line text shown while the page is not ready. It is cleared by scrolling and set by
     * paint.
     */
    private String statusText;
    /**
     * When set, each paint of a loaded page calls the display's onPause.
     */
    public boolean repaintPending;

    /**
     * Sets up empty collections and page geometry only. Nothing is parsed until layout runs over
     * lines.
     */
    public HtmlPage(BrowserCanvas browserCanvas, PageLoader pageLoader, String pageUrl, String pageName) {
        this.host = pageLoader;
        this.display = browserCanvas;
        this.pageUrl = pageUrl;
        this.pageName = pageName;
        this.leftMargin = 4;
        // Content starts two pixels below the browser header, and paint offsets every item by this
        // value.
        this.topOffset = BrowserCanvas.headerHeight + 2;
        this.backgroundColor = 0xFFFFFF;
        // Time of construction, kept so callers can measure how long the page took.
        this.loadStartTime = System.currentTimeMillis();
        this.imageUrls = new Vector();
        // Starts with the same status text that paint shows while the page is not yet loaded.
        this.statusText = StringTable.getText(177);
        this.lines = new Vector();
        this.links = new Vector();
        this.highlights = new Vector();
        this.backgrounds = new Vector();
        this.forms = new Vector();
        this.items = new Vector();
        this.centerItems = new Vector();
        this.fontStack = new Vector();
        // Seeds fontStack so closing tags can restore a font, as long as closes never outnumber
        // opens.
        this.fontStack.addElement(BrowserCanvas.smallFont);
        // Resolved once here, because form actions in layout are resolved against this base rather
        // than against pageUrl.
        this.baseUrl = StringTable.getBaseUrl(this.pageUrl);
    }

    /**
     * Builds a text item sized from the font currently set on graphics. right is x plus the string
     * width and bottom is y plus the font height, so it must be called while the drawing font is
     * still set. A non-null background replaces the label's backColor; null keeps the label's own.
     */
    private static FormItem createText(String text, Graphics graphics, int x, int y, int align, int kind, Integer background) {
        FormItem formItem = new FormItem();
        formItem.kind = kind;
        formItem.labelField = new TextLabel(graphics, text);
        if (background != null) {
            formItem.labelField.backColor = background;
        }
        formItem.left = x;
        formItem.top = y;
        formItem.right = x + graphics.getFont().stringWidth(text);
        formItem.bottom = y + graphics.getFont().getHeight();
        return formItem;
    }

    /**
     * Submit or reset button. formIndex holds the index of the form it submits.
     */
    private static FormItem createButtonItem(String name, String value, int x, int y, int itemWidth, int itemHeight, int formIndex) {
        FormItem formItem = new FormItem();
        formItem.buttonField = new FormButton(name, value);
        formItem.kind = 2;
        formItem.formIndex = formIndex;
        formItem.left = x;
        formItem.top = y;
        // Width comes from the caller (layout passes the value's string width) and height from
        // itemHeight, which layout sets to PageLoader.lineSpacing.
        formItem.right = x + itemWidth;
        formItem.bottom = y + itemHeight;
        return formItem;
    }

    /**
     * Creates a kind 4 text input box at (x, y) of the given size. The name, value, alt and
     * password flag go into the MenuItem that paint and activateSelected read back.
     */
    private static FormItem createTextField(String name, String value, String alt, boolean password, int x, int y, int itemWidth, int itemHeight, int color) {
        FormItem formItem = new FormItem();
        formItem.textField = new MenuItem(name, value, alt, password, color);
        formItem.kind = 4;
        formItem.left = x;
        formItem.top = y;
        formItem.right = x + itemWidth;
        formItem.bottom = y + itemHeight;
        return formItem;
    }

    /**
     * Wraps an already filled ScrollList as a kind 6 item. layout calls this only on </select>,
     * after every option has been added.
     */
    private static FormItem createSelectItem(ScrollList scrollList, int x, int y, int itemWidth, int itemHeight) {
        FormItem formItem = new FormItem();
        formItem.listField = scrollList;
        formItem.kind = 6;
        formItem.left = x;
        formItem.top = y;
        formItem.right = x + itemWidth;
        formItem.bottom = y + itemHeight;
        return formItem;
    }

    /**
     * The box is always 12 pixels wide, matching the 12 that layout adds to the pen after a
     * checkbox. Its height is itemHeight.
     */
    private static FormItem createCheckBox(String name, boolean checked, int x, int y, int itemWidth, int itemHeight) {
        FormItem formItem = new FormItem();
        formItem.checkField = new CheckBoxField(name, checked);
        formItem.kind = 3;
        formItem.left = x;
        formItem.top = y;
        formItem.right = x + 12;
        formItem.bottom = y + itemHeight;
        return formItem;
    }

    /**
     * Creates a kind 5 item whose name holds the resolved image URL. paint looks the bitmap up
     * through the host by that name.
     */
    private static FormItem createImageItem(String url, int x, int y, int align, int itemWidth, int itemHeight) {
        FormItem formItem = new FormItem();
        formItem.kind = 5;
        formItem.left = x;
        formItem.top = y;
        formItem.right = x + itemWidth;
        formItem.bottom = y + itemHeight;
        formItem.name = url;
        return formItem;
    }

    /**
     * The box spans page x 2 to itemWidth + 2 whatever x is passed. Its height comes from the
     * caller as rows times line spacing.
     */
    private static FormItem createTextArea(int x, int y, int itemWidth, int itemHeight, WrappedText wrappedText) {
        FormItem formItem = new FormItem();
        formItem.areaField = wrappedText;
        formItem.kind = 8;
        formItem.left = 2;
        formItem.top = y;
        formItem.right = itemWidth + 2;
        formItem.bottom = y + itemHeight;
        return formItem;
    }

    /**
     * Creates a marker item with no box that tells paint the items after it are table cells. These
     * may not be in top order; kind 12 ends the run.
     */
    private static FormItem createTableStart() {
        FormItem formItem = new FormItem();
        formItem.kind = 11;
        return formItem;
    }

    private static FormItem createTableEnd() {
        FormItem formItem = new FormItem();
        formItem.kind = 12;
        return formItem;
    }

    /**
     * Every item goes into items, and centered ones are also tracked so </center> can shift them.
     * Callers that tie an item to a link or form read items.size() before calling this; that value
     * equals the index the item receives.
     */
    private void addItem(boolean centered, FormItem formItem) {
        this.items.addElement(formItem);
        if (centered) {
            this.centerItems.addElement(formItem);
        }
    }

    /**
     * Lays out the flat tag and text lines in lines into positioned FormItems, links, forms and
     * highlight bands. Each entry of lines is trimmed and handled as one whole tag or one run of
     * text. The method runs under the page lock, so paint and navigation never see a half-built
     * item list. Every FormItem gets its box in the fields left, top, right and bottom.
     */
    public final synchronized void layout(Graphics graphics) {
        // Starts from the top of the page with a white background, a fresh items vector and no
        // selection. The selection is re-chosen at the end.
        this.scrollOffset = 0;
        this.visibleBottom = 0;
        this.backgroundColor = 0xFFFFFF;
        this.items = new Vector();
        this.selectedIndex = -1;
        // x is the pen position for the next word, and lineStartX is where the current line's
        // pending text item will begin. y is the top of the current line, and lineHeight is the
        // tallest font used on it so far.
        int x = this.leftMargin;
        int lineStartX = this.leftMargin;
        int textColor = 0;
        Integer spanBackground = null;
        int divColor = -1;
        int divBackground = -1;
        int y = 0;
        int lineHeight = 0;
        boolean centered = false;
        int imageHeight = 0;
        int imageWidth = 0;
        // floatBottom and floatRight describe a floated image. Until y reaches floatBottom, new
        // lines start at floatRight instead of the margin; 0 means no float.
        int floatBottom = 0;
        int floatRight = 0;
        String linkUrl = null;
        String menuTitle = "";
        boolean inSelect = false;
        boolean divHasBackground = false;
        this.contentWidth = 0;
        this.themed = false;
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0);
        // skipNext drops the next line that reaches its check. collectText makes lines store into
        // collectedText instead of being laid out, for <title> and <textarea>.
        boolean skipNext = false;
        boolean collectText = false;
        String pendingText = "";
        this.textKind = 1;
        String collectedText = null;
        MediaEntry link = null;
        Highlight highlight = null;
        this.currentForm = null;
        ScrollList select = null;
        ListField option = null;
        WrappedText textArea = null;
        // In a table, cellX is the current cell's left edge and rowY the top shared by the row's
        // cells. cellWidth is each cell's width and tableBottom the lowest y any cell has reached.
        // Inside a cell, width narrows to cellWidth.
        boolean inTable = false;
        int cellX = 0;
        int rowY = 0;
        int cellWidth = 0;
        // Available line width, starting at the full content width.
        int width = PageLoader.contentWidth;
        int tableBottom = 0;
        for (int i = 0; i < this.lines.size(); ++i) {
            String line = ((String) this.lines.elementAt(i)).trim();
            if (line.length() == 0) continue;
            // Structural closing tags produce nothing and also cancel a pending skipNext. The html
            // check uses endsWith, so any line ending in </html> qualifies.
            if (line.endsWith("</html>") || line.equals("</head>") || line.equals("</body>") || line.equals("</style>")) {
                skipNext = false;
                continue;
            }
            // The line after <html> is dropped unless it is one of the closing tags handled above.
            if (line.equals("<html>")) {
                skipNext = true;
                continue;
            }
            if (line.equals("<title>")) {
                collectText = true;
                continue;
            }
            // Each text line inside the title overwrites collectedText, so only the last one is
            // kept. With no text line at all, the title becomes null.
            if (line.equals("</title>")) {
                this.title = collectedText;
                collectedText = null;
                collectText = false;
                continue;
            }
            // Relies on a preceding <textarea> having created textArea. The height is maxLines
            // rows of PageLoader.lineSpacing: with rows 3 and spacing 16 the box is 48 high, and y
            // moves below it. A missing alt makes the name the hint.
            if (line.equals("</textarea>")) {
                textArea.text = collectedText;
                collectedText = null;
                collectText = false;
                if (textArea.hint == null) {
                    textArea.hint = textArea.name;
                }
                this.addItem(centered, HtmlPage.createTextArea(2, y, textArea.maxWidth, textArea.maxLines * PageLoader.lineSpacing, textArea));
                y += textArea.maxLines * PageLoader.lineSpacing;
                textArea = null;
                continue;
            }
            // Each style tag pushes its new font so the matching close can pop it. <b>, <strong>
            // and <em> all switch to bold at the current size.
            if (line.equals("<b>") || line.equals("<strong>") || line.equals("<em>")) {
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, graphics.getFont().getSize()));
                this.fontStack.addElement(graphics.getFont());
                continue;
            }
            if (line.equals("<big>")) {
                // <big> and <small> change only the size and keep the current style.
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, graphics.getFont().getStyle(), Font.SIZE_LARGE));
                this.fontStack.addElement(graphics.getFont());
                continue;
            }
            if (line.equals("<small>")) {
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, graphics.getFont().getStyle(), Font.SIZE_SMALL));
                this.fontStack.addElement(graphics.getFont());
                continue;
            }
            // <u> replaces the style rather than adding to it, so bold text inside it loses bold
            // until the close tag. <i> behaves the same way.
            if (line.equals("<u>")) {
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, graphics.getFont().getSize()));
                this.fontStack.addElement(graphics.getFont());
                continue;
            }
            // All these close tags share one pop, so each restores whatever font was opened last,
            // whichever tag opened it. The colour returns to the div colour inside a div that has
            // both colour and background; otherwise it returns to the paragraph colour.
            if (line.equals("</u>") || line.equals("</i>") || line.equals("</b>") || line.equals("</big>") || line.equals("</small>") || line.equals("</strong>") || line.equals("</em>")) {
                if (divHasBackground && divColor != -1) {
                    graphics.setColor(divColor);
                } else {
                    graphics.setColor(textColor);
                }
                this.fontStack.removeElementAt(this.fontStack.size() - 1);
                graphics.setFont((Font) this.fontStack.elementAt(this.fontStack.size() - 1));
                continue;
            }
            if (line.equals("<i>")) {
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, graphics.getFont().getSize()));
                this.fontStack.addElement(graphics.getFont());
                continue;
            }
            // Starts a new tracked group; items added until </center> will be shifted.
            if (line.equals("<center>")) {
                centered = true;
                this.centerItems.removeAllElements();
                continue;
            }
            if (line.equals("</center>")) {
                // shift each row of centered items to the middle of the available width
                int runStart = -1;
                int runWidth = 0;
                int runY = -1;
                int count = this.centerItems.size();
                for (int j = 0; j < count; ++j) {
                    FormItem formItem = (FormItem) this.centerItems.elementAt(j);
                    if (runY == formItem.top) {
                        runWidth += formItem.right - formItem.left;
                    } else {
                        if (runStart >= 0) {
                            int shift = width - runWidth >> 1;
                            for (int k = runStart; k < j; ++k) {
                                FormItem moved = (FormItem) this.centerItems.elementAt(k);
                                moved.left += shift;
                                moved.right += shift;
                            }
                        }
                        runStart = j;
                        runWidth = formItem.right - formItem.left;
                        runY = formItem.top;
                    }
                }
                // The loop only shifts a row when a later row starts, so the last row is shifted
                // here.
                if (runStart >= 0) {
                    int shift = width - runWidth >> 1;
                    for (int k = runStart; k < count; ++k) {
                        FormItem moved = (FormItem) this.centerItems.elementAt(k);
                        moved.left += shift;
                        moved.right += shift;
                    }
                }
                centered = false;
                this.centerItems.removeAllElements();
                continue;
            }
            // Files the form at index forms.size(), the same value its buttons received as
            // formIndex when they were created.
            if (line.equals("</form>")) {
                this.forms.addElement(this.currentForm);
                this.currentForm = null;
                continue;
            }
            // Leaving a div drops its colours, so text lines stop recording highlight bands.
            if (line.equals("</div>")) {
                divHasBackground = false;
                divBackground = -1;
                divColor = -1;
                graphics.setColor(textColor);
                continue;
            }
            // Ends the line below whichever is lower: the line itself or a floated image. Example:
            // y 40, lineHeight 14 and floatBottom 70 give y 70; with floatBottom 0, y becomes 54.
            // The float and the paragraph colour are then cleared.
            if (line.equals("</p>")) {
                x = lineStartX = inTable ? cellX : this.leftMargin;
                y = floatBottom > 0 && floatBottom > y + lineHeight ? floatBottom : y + lineHeight;
                this.contentHeight = y;
                lineHeight = graphics.getFont().getHeight();
                imageHeight = 0;
                floatBottom = 0;
                // Paragraph colour falls back to the theme setting on themed pages, otherwise to
                // black.
                if (this.themed) {
                    textColor = StringTable.getSetting(120);
                } else {
                    textColor = 0;
                }
                graphics.setColor(textColor);
                continue;
            }
            // The link covers every item created since its <a>, so lastItem is the newest item
            // index. If no item was added, lastItem ends one below firstItem and no item is drawn
            // as selected. Only here is an anchor link added to links.
            if (line.equals("</a>")) {
                this.fontStack.removeElementAt(this.fontStack.size() - 1);
                graphics.setFont((Font) this.fontStack.elementAt(this.fontStack.size() - 1));
                graphics.setColor(textColor);
                link.lastItem = this.items.size() - 1;
                this.links.addElement(link);
                link = null;
                linkUrl = null;
                this.textKind = 1;
                continue;
            }
            // Span colour and background end together, but textKind keeps its value until an
            // anchor changes it.
            if (line.equals("</span>")) {
                graphics.setColor(textColor);
                spanBackground = null;
                continue;
            }
            if (line.equals("</menu>")) continue;
            // Consumes the line after <html> once, then lets later lines through.
            if (skipNext) {
                skipNext = false;
                continue;
            }
            // Inside <title> or <textarea>, text and any tag not matched above are stored instead
            // of being laid out.
            if (collectText) {
                collectedText = line;
                continue;
            }
            // If the next line would still lie beside a float (y + lineHeight < floatBottom), it
            // starts at floatRight; otherwise it starts at the cell or page margin. Example: y 20,
            // lineHeight 14 and floatBottom 64 give 34 < 64, so the pen goes to floatRight.
            if (line.equals("<br>")) {
                x = lineStartX = y + lineHeight < floatBottom ? floatRight : (inTable ? cellX : this.leftMargin);
                y += lineHeight;
                lineHeight = graphics.getFont().getHeight();
                this.contentHeight = y;
                continue;
            }
            // Remaining closing tags. Only option, select, table, tr and td act; every other close
            // is ignored.
            if (line.startsWith("</")) {
                // The option is stored only now, after its label text has been read through
                // inSelect.
                if (line.equals("</option>")) {
                    select.items.addElement(option);
                    option = null;
                    continue;
                }
                // Registers the select as a one-item link and form control at the index it is
                // about to take. resetToSelected runs first, before the item is created, and the
                // pen then drops to a new line below the control.
                if (line.equals("</select>")) {
                    inSelect = false;
                    select.resetToSelected();
                    link = new MediaEntry(this.items.size(), this.items.size());
                    this.links.addElement(link);
                    if (this.currentForm != null) {
                        this.currentForm.addIndex(this.items.size());
                    }
                    this.addItem(centered, HtmlPage.createSelectItem(select, lineStartX, y, select.width, PageLoader.lineSpacing));
                    select = null;
                    x = lineStartX = inTable ? cellX : this.leftMargin;
                    y += PageLoader.lineSpacing;
                    this.contentHeight = y;
                    lineHeight = graphics.getFont().getHeight();
                    imageHeight = 0;
                    floatBottom = 0;
                    continue;
                }
                // Adds the end marker and, once the pen is right of page x 0, breaks the line and
                // moves y at least down to the deepest cell so later text clears the table.
                if (line.startsWith("</table")) {
                    inTable = false;
                    this.addItem(centered, HtmlPage.createTableEnd());
                    if (x > 0 || lineStartX > 0) {
                        x = lineStartX = this.leftMargin;
                        y = floatBottom > 0 && floatBottom > y + lineHeight ? floatBottom : y + lineHeight;
                        if (y < tableBottom) {
                            y = tableBottom;
                        }
                        this.contentHeight = y;
                        lineHeight = graphics.getFont().getHeight();
                        imageHeight = 0;
                        floatBottom = 0;
                    }
                    continue;
                }
                // Ends the row below its deepest cell and restores the full width for content that
                // follows the row.
                if (line.startsWith("</tr")) {
                    if (x > 0 || lineStartX > 0) {
                        x = lineStartX = inTable ? cellX : this.leftMargin;
                        y = floatBottom > 0 && floatBottom > y + lineHeight ? floatBottom : y + lineHeight;
                        if (y < tableBottom) {
                            y = tableBottom;
                        }
                        this.contentHeight = y;
                        lineHeight = graphics.getFont().getHeight();
                        imageHeight = 0;
                        floatBottom = 0;
                    }
                    width = PageLoader.contentWidth;
                    continue;
                }
                // Each </td> moves cellX right by one cell width and records how deep the cell
                // went. Example: cellWidth 88 starting at cellX 4 puts the next cell at 92.
                if (!line.startsWith("</td")) continue;
                cellX += cellWidth;
                if (y > tableBottom) {
                    tableBottom = y;
                }
                continue;
            }
            // Opening tags. Values are cut with substring(prefixLength + 1, length - 1), which
            // drops the opening and closing quote, so they are read as double-quoted: name="q"
            // yields q.
            if (line.startsWith("<")) {
                Vector attributes = StringTable.parseAttributes(line);
                // From here on, the text lines of the area are captured by collectText and become
                // its text on </textarea>.
                if (line.startsWith("<textarea")) {
                    textArea = new WrappedText();
                    collectText = true;
                    for (int j = 0; j < attributes.size(); ++j) {
                        String attribute = (String) attributes.elementAt(j);
                        if (attribute.toLowerCase().startsWith("name=")) {
                            textArea.name = attribute.substring(6, attribute.length() - 1);
                            continue;
                        }
                        if (attribute.toLowerCase().startsWith("rows=")) {
                            textArea.maxLines = Integer.parseInt(attribute.substring(6, attribute.length() - 1));
                            continue;
                        }
                        // cols maps to three widths, like input size. 5 gives half the width, 7
                        // three quarters and 10 width minus 4; any other value leaves maxWidth as
                        // WrappedText set it. With width 176 these are 88, 132 and 172.
                        if (attribute.toLowerCase().startsWith("cols=")) {
                            int cols = Integer.parseInt(attribute.substring(6, attribute.length() - 1));
                            if (cols == 5) {
                                textArea.maxWidth = width / 2;
                                continue;
                            }
                            if (cols == 7) {
                                textArea.maxWidth = width / 4 * 3;
                                continue;
                            }
                            if (cols != 10) continue;
                            textArea.maxWidth = width - 4;
                            continue;
                        }
                        if (attribute.toLowerCase().startsWith("alt=")) {
                            textArea.hint = attribute.substring(5, attribute.length() - 1);
                            continue;
                        }
                        if (!attribute.toLowerCase().startsWith("size=")) continue;
                        textArea.areaWidth = Integer.parseInt(attribute.substring(6, attribute.length() - 1));
                    }
                    // The area is tied to its form and link now, by the index its item will take
                    // when </textarea> creates it.
                    if (this.currentForm != null) {
                        this.currentForm.addIndex(this.items.size());
                    }
                    link = new MediaEntry(this.items.size(), this.items.size());
                    this.links.addElement(link);
                    continue;
                }
                // Reads color, background-color and display from the style attribute one
                // declaration at a time, cutting each at its ';'. The last declaration has no ';'
                // and is cut one character short to drop the closing quote.
                if (line.startsWith("<div")) {
                    for (int j = 0; j < attributes.size(); ++j) {
                        String attribute = (String) attributes.elementAt(j);
                        if (!attribute.toLowerCase().startsWith("style=\"")) continue;
                        String style = attribute.substring(7);
                        int semicolon;
                        do {
                            if ((style = style.trim()).startsWith("color:")) {
                                if ((semicolon = style.indexOf(";")) != -1) {
                                    divColor = StringTable.parseColor(style.substring(6, semicolon));
                                    style = style.substring(semicolon + 1, style.length());
                                } else {
                                    divColor = StringTable.parseColor(style.substring(6, style.length() - 1));
                                }
                            } else if (style.startsWith("background-color:")) {
                                if ((semicolon = style.indexOf(";")) != -1) {
                                    divBackground = StringTable.parseColor(style.substring(17, semicolon));
                                    style = style.substring(semicolon + 1, style.length());
                                } else {
                                    divBackground = StringTable.parseColor(style.substring(17, style.length() - 1));
                                }
                            } else if (style.startsWith("display:")) {
                                String displayValue;
                                if ((semicolon = style.indexOf(";")) != -1) {
                                    displayValue = style.substring(8, semicolon);
                                    style = style.substring(semicolon + 1, style.length());
                                } else {
                                    displayValue = style.substring(8, style.length() - 1);
                                }
                                if (!displayValue.equals("block")) {
                                }
                            } else {
                                semicolon = style.indexOf(";");
                                if (style.length() > 0) {
                                    style = style.substring(semicolon + 1, style.length());
                                }
                            }
                            try {
                                Thread.sleep(200L);
                            } catch (Exception exception) {
                            }
                        } while (semicolon != -1);
                    }
                    // The div colour applies at once. A background colour only sets
                    // divHasBackground, which makes later text lines record highlight bands in
                    // divBackground.
                    if (divColor != -1) {
                        graphics.setColor(divColor);
                    } else {
                        graphics.setColor(textColor);
                    }
                    if (divBackground != -1) {
                        divHasBackground = true;
                    }
                    continue;
                }
                // bgcolor sets the colour paint fills behind the page. Each background attribute
                // queues one image request packet.
                if (line.startsWith("<body")) {
                    skipNext = false;
                    for (int j = 0; j < attributes.size(); ++j) {
                        String attribute = (String) attributes.elementAt(j);
                        if (attribute.toLowerCase().startsWith("bgcolor=")) {
                            this.backgroundColor = StringTable.parseColor(attribute.substring(9, attribute.length() - 1));
                            continue;
                        }
                        if (attribute.toLowerCase().startsWith("background=")) {
                            // A background image becomes a settings packet in backgrounds and
                            // raises imageCount. While that count is above zero and images
                            // are still listed, paint keeps showing the loading status.
                            SettingsPacket packet = new SettingsPacket((short) 922);
                            packet.putField(new PacketField((short) 1, (byte) 1));
                            String imageUrl = StringTable.resolveUrl(this.pageUrl, attribute.substring(12, attribute.length() - 1));
                            packet.putField(new PacketField((short) 2, imageUrl));
                            packet.putField(new PacketField((short) 4, 2));
                            this.backgrounds.addElement(packet);
                            ++this.imageCount;
                            continue;
                        }
                        if (!attribute.toLowerCase().equals("stretched")) continue;
                        this.stretched = true;
                    }
                    continue;
                }
                // Prefetch URLs are queued on the host only when this page is the host's current
                // page. paint later opens them one per call.
                if (line.startsWith("<prefetch") && this.pageUrl.equals(this.host.current.pageUrl)) {
                    for (int j = 0; j < attributes.size(); ++j) {
                        String attribute = (String) attributes.elementAt(j);
                        if (!attribute.toLowerCase().startsWith("url=")) continue;
                        String prefetchUrl = StringTable.resolveUrl(this.pageUrl, attribute.substring(5, attribute.length() - 1));
                        this.host.prefetchUrls.addElement(prefetchUrl);
                    }
                    continue;
                }
                // Breaks the line only if the pen is away from the line start, so a <p> right
                // after a break adds no empty line. The colour is then reset, and a
                // style="color:..." attribute overrides it.
                if (line.startsWith("<p")) {
                    if (x != (inTable ? cellX : this.leftMargin) || lineStartX != (inTable ? cellX : this.leftMargin)) {
                        x = lineStartX = inTable ? cellX : this.leftMargin;
                        y = floatBottom > 0 && floatBottom > y + lineHeight ? floatBottom : y + lineHeight;
                        this.contentHeight = y;
                        lineHeight = graphics.getFont().getHeight();
                        imageHeight = 0;
                        floatBottom = 0;
                    }
                    if (this.themed) {
                        textColor = StringTable.getSetting(120);
                    } else {
                        textColor = 0;
                    }
                    for (int j = 0; j < attributes.size(); ++j) {
                        String attribute = (String) attributes.elementAt(j);
                        if (!attribute.toLowerCase().startsWith("style=\"color:")) continue;
                        textColor = StringTable.parseColor(attribute.substring(13, attribute.length() - 1));
                    }
                    graphics.setColor(textColor);
                    continue;
                }
                // Span colour goes straight to graphics. The loop stops at the first declaration
                // it does not recognise, because semicolon is reset to -1 on each pass.
                if (line.startsWith("<span")) {
                    for (int j = 0; j < attributes.size(); ++j) {
                        String attribute = (String) attributes.elementAt(j);
                        if (!attribute.toLowerCase().startsWith("style=\"")) continue;
                        String style = attribute.substring(7);
                        int semicolon;
                        do {
                            style = style.trim();
                            semicolon = -1;
                            if (style.startsWith("color:")) {
                                int color;
                                if ((semicolon = style.indexOf(";")) != -1) {
                                    color = StringTable.parseColor(style.substring(6, semicolon));
                                    style = style.substring(semicolon + 1, style.length());
                                } else {
                                    color = StringTable.parseColor(style.substring(6, style.length() - 1));
                                }
                                graphics.setColor(color);
                            } else if (style.startsWith("background-color:")) {
                                if ((semicolon = style.indexOf(";")) != -1) {
                                    spanBackground = new Integer(StringTable.parseColor(style.substring(17, semicolon)));
                                    style = style.substring(semicolon + 1, style.length());
                                } else {
                                    spanBackground = new Integer(StringTable.parseColor(style.substring(17, style.length() - 1)));
                                }
                                // Text items made from here on are drawn with a background until
                                // an anchor resets the kind.
                                this.textKind = 10;
                            }
                        } while (semicolon != -1);
                    }
                    continue;
                }
                // Link text uses the theme setting or 255, pure blue in the platform's 0xRRGGBB
                // colours. An underlined font is pushed for </a> to pop.
                if (line.startsWith("<a")) {
                    this.textKind = 7;
                    boolean isSound = false;
                    if (this.themed) {
                        graphics.setColor(StringTable.getSetting(61));
                    } else {
                        graphics.setColor(255);
                    }
                    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, graphics.getFont().getSize()));
                    this.fontStack.addElement(graphics.getFont());
                    for (int j = 0; j < attributes.size(); ++j) {
                        String attribute = (String) attributes.elementAt(j);
                        if (!attribute.toLowerCase().startsWith("href=")) continue;
                        linkUrl = attribute.substring(6, attribute.length() - 1);
                        // hrefs starting with the fixed scheme prefix checked here are kept as
                        // written; all others are resolved against pageUrl.
                        if (!linkUrl.startsWith("mig33:")) {
                            linkUrl = StringTable.resolveUrl(this.pageUrl, linkUrl);
                        }
                        // hrefs ending in .wav, .mid or .mp3 get a SoundPlayer, and activating
                        // them plays the sound instead of returning a URL.
                        if (!linkUrl.endsWith(".wav") && !linkUrl.endsWith(".mid") && !linkUrl.endsWith(".mp3")) continue;
                        isSound = true;
                    }
                    // The entry starts at the next item's index but joins links only on </a>,
                    // where its lastItem is set.
                    link = new MediaEntry(this.items.size(), this.items.size());
                    if (isSound) {
                        link.sound = new SoundPlayer(linkUrl);
                        continue;
                    }
                    link.title = linkUrl;
                    continue;
                }
                // A style float attribute is honoured only outside center blocks, and only the
                // word right changes align.
                if (line.startsWith("<img")) {
                    String src = "";
                    int align = 0;
                    int vspace = 0;
                    int hspace = 0;
                    lineHeight = 0;
                    for (int j = 0; j < attributes.size(); ++j) {
                        String attribute = (String) attributes.elementAt(j);
                        if (attribute.toLowerCase().startsWith("src=")) {
                            src = StringTable.resolveUrl(this.pageUrl, attribute.substring(5, attribute.length() - 1));
                            continue;
                        }
                        if (!centered && attribute.toLowerCase().startsWith("style=\"float:")) {
                            if (attribute.toLowerCase().indexOf("right") == -1) continue;
                            align = 2;
                            continue;
                        }
                        if (attribute.toLowerCase().startsWith("hspace=")) {
                            hspace = Integer.parseInt(attribute.substring(8, attribute.length() - 1));
                            continue;
                        }
                        if (attribute.toLowerCase().startsWith("vspace=")) {
                            vspace = Integer.parseInt(attribute.substring(8, attribute.length() - 1));
                            continue;
                        }
                        if (attribute.toLowerCase().startsWith("width=")) {
                            imageWidth = Integer.parseInt(attribute.substring(7, attribute.length() - 1));
                            continue;
                        }
                        if (!attribute.toLowerCase().startsWith("height=")) continue;
                        imageHeight = Integer.parseInt(attribute.substring(8, attribute.length() - 1));
                    }
                    // Records the widest image, including its horizontal spacing, for the
                    // right-scroll hint.
                    if (imageWidth > this.contentWidth) {
                        this.contentWidth = imageWidth + hspace * 2;
                    }
                    // Each distinct URL is listed and counted once, so two tags with the same src
                    // raise imageCount by one.
                    if (!this.imageUrls.contains(src)) {
                        this.imageUrls.addElement(src);
                        ++this.imageCount;
                    }
                    // Outside tables, an image too wide for the rest of the line sits at the pen
                    // and pushes y below itself instead of floating. Example: x 100, width 176 and
                    // an image 120 wide give 220 > 176, so y grows by the height plus twice
                    // vspace.
                    if (!inTable && x + imageWidth > width) {
                        this.addItem(centered, HtmlPage.createImageItem(src, x + hspace, y + vspace, 0, imageWidth, imageHeight));
                        y += imageHeight + vspace * 2;
                        continue;
                    }
                    if (centered) {
                        this.addItem(centered, HtmlPage.createImageItem(src, x + hspace, y + vspace, centered ? 1 : align, imageWidth, imageHeight));
                        y += imageHeight + vspace * 2;
                        continue;
                    }
                    // the image floats: following text flows to its right until its bottom
                    this.addItem(centered, HtmlPage.createImageItem(src, x + hspace, y + vspace, centered ? 1 : align, imageWidth, imageHeight));
                    // Example: y 20, height 40, vspace 2, x 4, width 50 and hspace 3 give
                    // floatBottom 64 and floatRight 60. Text continues at x 60 until a line starts
                    // at or below 64.
                    floatBottom = y + imageHeight + vspace * 2;
                    lineStartX = floatRight = x + imageWidth + hspace * 2;
                    x = floatRight;
                    continue;
                }
                // Without attributes the form uses get and an empty action.
                if (line.startsWith("<form")) {
                    String method = "get";
                    String action = "";
                    for (int j = 0; j < attributes.size(); ++j) {
                        String attribute = (String) attributes.elementAt(j);
                        if (attribute.toLowerCase().startsWith("method=")) {
                            method = attribute.substring(8, attribute.length() - 1).toLowerCase();
                            continue;
                        }
                        if (!attribute.toLowerCase().startsWith("action=")) continue;
                        action = StringTable.resolveAction(attribute.substring(8, attribute.length() - 1), this.baseUrl);
                    }
                    this.currentForm = new HttpRequestBuilder(method, action);
                    continue;
                }
                // Without a size attribute, size stays 5, which maps to half width below.
                if (line.startsWith("<input")) {
                    String type = "";
                    String name = "";
                    String value = "";
                    String alt = "";
                    int size = 5;
                    boolean checked = false;
                    for (int j = 0; j < attributes.size(); ++j) {
                        String attribute = (String) attributes.elementAt(j);
                        if (attribute.toLowerCase().startsWith("type=")) {
                            type = attribute.substring(6, attribute.length() - 1);
                            continue;
                        }
                        if (attribute.toLowerCase().startsWith("name=")) {
                            name = attribute.substring(6, attribute.length() - 1);
                            continue;
                        }
                        if (attribute.toLowerCase().startsWith("value=")) {
                            value = attribute.substring(7, attribute.length() - 1);
                            continue;
                        }
                        if (attribute.toLowerCase().equals("checked")) {
                            checked = true;
                            continue;
                        }
                        if (attribute.toLowerCase().startsWith("alt=")) {
                            alt = attribute.substring(5, attribute.length() - 1);
                            continue;
                        }
                        if (!attribute.toLowerCase().startsWith("size=")) continue;
                        size = Integer.parseInt(attribute.substring(6, attribute.length() - 1));
                    }
                    if (type.length() == 0) {
                        type = "text";
                    }
                    // Hidden inputs add a name/value pair straight to the form and create no item.
                    // Outside a form they produce nothing, as do types other than text, password,
                    // checkbox, submit and reset.
                    if (type.equals("hidden") && this.currentForm != null) {
                        this.currentForm.addParameter(new NameValue(name, value));
                        continue;
                    }
                    if (type.equals("text") || type.equals("password")) {
                        boolean password = false;
                        if (type.equals("password")) {
                            password = true;
                        }
                        int fieldWidth;
                        // With width 176: size 5 gives 88, size 7 gives 176 / 4 * 3 = 132
                        // (dividing first), and any other size gives 172.
                        if (size == 5) {
                            fieldWidth = width / 2;
                        } else if (size == 7) {
                            fieldWidth = width / 4 * 3;
                        } else {
                            fieldWidth = width - 4;
                        }
                        // Link, form index and item all use the same index, items.size(), read
                        // before the item is added.
                        link = new MediaEntry(this.items.size(), this.items.size());
                        this.links.addElement(link);
                        if (this.currentForm != null) {
                            this.currentForm.addIndex(this.items.size());
                        }
                        this.addItem(centered, HtmlPage.createTextField(name, value, alt, password, lineStartX, y, fieldWidth, PageLoader.lineSpacing, graphics.getColor()));
                        // Every text field ends its line, so the next content starts one line
                        // spacing lower at the margin.
                        x = lineStartX = inTable ? cellX : this.leftMargin;
                        y += PageLoader.lineSpacing;
                        this.contentHeight = y;
                        lineHeight = graphics.getFont().getHeight();
                        continue;
                    }
                    if (!type.equals("submit") && !type.equals("reset")) {
                        if (type.equals("checkbox")) {
                            link = new MediaEntry(this.items.size(), this.items.size());
                            this.links.addElement(link);
                            if (this.currentForm != null) {
                                this.currentForm.addIndex(this.items.size());
                            }
                            this.addItem(centered, HtmlPage.createCheckBox(name, checked, lineStartX, y, 12, PageLoader.lineSpacing));
                            // Text after the box starts 14 pixels right of the cell or page
                            // margin, a 2-pixel gap plus the 12-pixel box. The line is at least 12
                            // high so the box fits.
                            int nextX = (inTable ? cellX : this.leftMargin) + 2 + 12;
                            floatRight = nextX;
                            lineStartX = nextX;
                            x = nextX;
                            lineHeight = graphics.getFont().getHeight() > 12 ? graphics.getFont().getHeight() : 12;
                        }
                        continue;
                    }
                    // Submit and reset both become kind 2 buttons tied to the form still open,
                    // through formIndex = forms.size().
                    link = new MediaEntry(this.items.size(), this.items.size());
                    this.links.addElement(link);
                    if (this.currentForm != null) {
                        this.currentForm.addIndex(this.items.size());
                    }
                    this.addItem(centered, HtmlPage.createButtonItem(name, value, lineStartX, y, graphics.getFont().stringWidth(value), PageLoader.lineSpacing, this.forms.size()));
                    x = lineStartX = inTable ? cellX : this.leftMargin;
                    y += PageLoader.lineSpacing;
                    this.contentHeight = y;
                    lineHeight = graphics.getFont().getHeight();
                    continue;
                }
                if (line.startsWith("<select")) {
                    inSelect = true;
                    String selectName = "";
                    for (int j = 0; j < attributes.size(); ++j) {
                        String attribute = (String) attributes.elementAt(j);
                        if (attribute.toLowerCase().startsWith("name=")) {
                            selectName = attribute.substring(6, attribute.length() - 1);
                            continue;
                        }
                        if (!attribute.toLowerCase().startsWith("size=")) continue;
                        Integer.parseInt(attribute.substring(6, attribute.length() - 1));
                    }
                    // The list starts at the pen, half of PageLoader.contentWidth minus 4 wide.
                    // Options collect into its items until </select>.
                    select = new ScrollList(selectName, lineStartX, y, 0, PageLoader.contentWidth / 2 - 4, null, graphics.getColor());
                    select.items = new Vector();
                    continue;
                }
                if (line.startsWith("<option")) {
                    String optionValue = "";
                    for (int j = 0; j < attributes.size(); ++j) {
                        String attribute = (String) attributes.elementAt(j);
                        if (attribute.toLowerCase().startsWith("value=")) {
                            optionValue = attribute.substring(7, attribute.length() - 1);
                            continue;
                        }
                        if (!attribute.toLowerCase().equals("selected")) continue;
                        // Stores the position this option will take, since it joins items only on
                        // </option>. With several selected options, the last one wins.
                        select.selected = select.items.size();
                    }
                    // The option's label is filled from the next text line while inSelect is set.
                    option = new ListField(null, optionValue, false);
                    continue;
                }
                // Matches only "<menu " with a trailing space, so <menuitem> lines do not reach
                // this branch. Each menu tag replaces any earlier menu.
                if (line.startsWith("<menu ")) {
                    for (int j = 0; j < attributes.size(); ++j) {
                        String attribute = (String) attributes.elementAt(j);
                        if (!attribute.toLowerCase().startsWith("title=")) continue;
                        menuTitle = attribute.substring(7, attribute.length() - 1);
                    }
                    this.menu = new ActionMenu(38, menuTitle);
                    continue;
                }
                if (line.startsWith("<menuitem")) {
                    String label = null;
                    String href = null;
                    for (int j = 0; j < attributes.size(); ++j) {
                        String attribute = (String) attributes.elementAt(j);
                        if (attribute.toLowerCase().startsWith("label=")) {
                            label = attribute.substring(7, attribute.length() - 1);
                            continue;
                        }
                        if (!attribute.toLowerCase().startsWith("href=")) continue;
                        href = attribute.substring(6, attribute.length() - 1);
                    }
                    // Items seen before any <menu> tag are dropped.
                    if (this.menu != null) {
                        this.menu.addItem(label, href);
                    }
                    continue;
                }
                // The theme flag is read only from an attribute spelled exactly midletTheme; it is
                // compared case-sensitively.
                if (line.startsWith("<style")) {
                    for (int j = 0; j < attributes.size(); ++j) {
                        String attribute = (String) attributes.elementAt(j);
                        if (!attribute.startsWith("midletTheme")) continue;
                        this.themed = true;
                        textColor = StringTable.getSetting(120);
                        graphics.setColor(textColor);
                    }
                    continue;
                }
                // Breaks the line unless the pen is at the page margin, then measures the table's
                // depth from the new y. The start marker lets paint scan past cell items that are
                // out of top order.
                if (line.startsWith("<table")) {
                    if (x != this.leftMargin || lineStartX != this.leftMargin) {
                        x = lineStartX = inTable ? cellX : this.leftMargin;
                        y = floatBottom > 0 && floatBottom > y + lineHeight ? floatBottom : y + lineHeight;
                        this.contentHeight = y;
                        lineHeight = graphics.getFont().getHeight();
                        imageHeight = 0;
                        floatBottom = 0;
                    }
                    tableBottom = y;
                    inTable = true;
                    this.addItem(centered, HtmlPage.createTableStart());
                    continue;
                }
                if (line.startsWith("<tr")) {
                    cellX = this.leftMargin;
                    // A row starts below the deepest cell of the previous row. Without cols, a
                    // cell spans the full content width.
                    rowY = tableBottom > y ? tableBottom : y;
                    cellWidth = PageLoader.contentWidth;
                    for (int j = 0; j < attributes.size(); ++j) {
                        String attribute = (String) attributes.elementAt(j);
                        if (!attribute.toLowerCase().startsWith("cols=")) continue;
                        int cols = Integer.parseInt(attribute.substring(6, attribute.length() - 1));
                        // cols of 0 or less is treated as 1, so the division below never divides
                        // by zero. With width 176, cols 2 gives cells 88 wide.
                        if (cols <= 0) {
                            cols = 1;
                        }
                        cellWidth = width / cols;
                    }
                    continue;
                }
                // Every cell of a row starts at the same top and is limited to one cell width.
                if (line.startsWith("<td")) {
                    y = rowY;
                    width = cellWidth;
                    lineStartX = cellX;
                    x = cellX;
                }
                continue;
            }
            // Text inside a select names the open option and is not drawn.
            if (inSelect) {
                option.label = line;
                continue;
            }
            // decode numeric and named entities
            if (line.indexOf('&') >= 0) {
                int entityStart;
                // Replaces each numeric entity by its character. Example: "A&#66;C" finds ';' at
                // 5, parses 66 and yields "ABC".
                while ((entityStart = line.indexOf("&#")) != -1) {
                    int entityEnd = entityStart;
                    int length = line.length();
                    for (int j = entityStart; j < length; ++j) {
                        if (line.charAt(j) != ';') continue;
                        entityEnd = j;
                        break;
                    }
                    // A &# with no later ';' stops numeric decoding and leaves the rest of the
                    // line as it is.
                    if (entityEnd == entityStart) break;
                    // A body that does not parse as a number becomes '*'.
                    char decoded = '*';
                    try {
                        decoded = (char) Integer.parseInt(line.substring(entityStart + 2, entityEnd));
                    } catch (Exception exception) {
                    }
                    line = new StringBuffer(String.valueOf(line.substring(0, entityStart))).append(decoded).append(line.substring(entityEnd + 1)).toString();
                }
                line = StringTable.replace(line, "&copy;", "(c)");
                // &amp; is replaced after numeric entities are decoded, so text that reads
                // &amp;#65; ends up as &#65; and is not decoded again.
                line = StringTable.replace(line, "&amp;", "&");
                line = StringTable.replace(line, "&lt;", "<");
                line = StringTable.replace(line, "&gt;", ">");
                line = StringTable.replace(line, "&nbsp;", " ");
            }
            // Splits on single spaces. "a b" gives "a" and "b". A space at index 0, which a
            // leading &nbsp; can produce, becomes a " " word. Two spaces in a row later in the
            // line give an empty word.
            Vector words = new Vector();
            int wordStart = 0;
            int space;
            while ((space = line.indexOf(" ", wordStart)) >= 0) {
                if (space > 0) {
                    words.addElement(line.substring(wordStart, space));
                } else {
                    words.addElement(" ");
                }
                wordStart = space + 1;
            }
            // This always holds after the loop, so the text after the last space, or the whole
            // line when it has no space, is always the final word.
            if (space == -1 && wordStart >= 0) {
                words.addElement(line.substring(wordStart, line.length()));
            }
            // The line keeps the tallest font seen on it, so mixed sizes do not overlap the next
            // line.
            lineHeight = lineHeight > graphics.getFont().getHeight() ? lineHeight : graphics.getFont().getHeight();
            if (divHasBackground) {
                // The band starts at 0 when the pen is at the margin, so it covers the full row;
                // otherwise it starts at the pen.
                highlight = new Highlight(divBackground, x == (inTable ? cellX : this.leftMargin) ? 0 : x, y);
            }
            for (int j = 0; j < words.size(); ++j) {
                int wordWidth = graphics.getFont().stringWidth(words.elementAt(j).toString());
                // Four cases per word: append it with a space, start the pending text with it,
                // wrap it to a fresh line, or break it. In a table x is absolute, so cellX is
                // added back. Example: width 88, cellX 92 and x 100 leave 80 pixels.
                if (pendingText.length() > 0 && graphics.getFont().stringWidth(" ") + wordWidth <= width - x + (inTable ? cellX : 0)) {
                    pendingText = pendingText.concat(new StringBuffer(" ").append(words.elementAt(j)).toString());
                    x += graphics.getFont().stringWidth(" ") + wordWidth;
                } else if (pendingText.length() == 0 && graphics.getFont().stringWidth(words.elementAt(j).toString()) <= width - x + (inTable ? cellX : 0)) {
                    pendingText = words.elementAt(j).toString();
                    x += wordWidth;
                } else if (graphics.getFont().stringWidth(words.elementAt(j).toString()) <= width - floatRight) {
                    // the word fits on a fresh line: flush the current one and wrap
                    if (j != 0) {
                        graphics.getFont().getSize();
                        // When j is 0 the pending text was flushed at the end of the previous run,
                        // so only later words have text to flush.
                        this.addItem(centered, HtmlPage.createText(pendingText, graphics, lineStartX, y, 0, this.textKind, spanBackground));
                        if (divHasBackground) {
                            highlight.right = BrowserCanvas.screenWidth;
                            highlight.bottom = y + graphics.getFont().getHeight();
                            this.highlights.addElement(highlight);
                        }
                        if (linkUrl != null) {
                            link.lastItem = this.items.size() - 1;
                        }
                    }
                    pendingText = words.elementAt(j).toString();
                    y += lineHeight;
                    lineHeight = graphics.getFont().getHeight();
                    // The new line still lies beside a float, so it starts at floatRight; below
                    // the float, the float is forgotten and the line starts at the margin.
                    if (y < floatBottom) {
                        lineStartX = floatRight;
                        x = wordWidth + floatRight;
                        if (divHasBackground) {
                            highlight = new Highlight(divBackground, floatRight, y);
                        }
                    } else {
                        lineStartX = inTable ? cellX : this.leftMargin;
                        x = wordWidth + (inTable ? cellX : this.leftMargin);
                        floatRight = 0;
                        imageHeight = 0;
                        if (divHasBackground) {
                            highlight = new Highlight(divBackground, 0, y);
                        }
                    }
                } else {
                    // the word is wider than a line: break it into pieces
                    String rest = words.elementAt(j).toString();
                    do {
                        int fit;
                        if (pendingText.length() > 0) {
                            // The first piece shares the line with the pending text plus one
                            // space, so its room is reduced by that width.
                            fit = StringTable.fitLength(rest, width - floatRight - graphics.getFont().stringWidth(new StringBuffer(String.valueOf(pendingText)).append(" ").toString()), graphics);
                        } else {
                            fit = StringTable.fitLength(rest, width - floatRight, graphics);
                        }
                        if (pendingText.length() > 0) {
                            String piece = new StringBuffer(String.valueOf(pendingText)).append(" ").append(rest.substring(0, fit)).toString();
                            graphics.getFont().getSize();
                            this.addItem(centered, HtmlPage.createText(piece, graphics, lineStartX, y, 0, this.textKind, spanBackground));
                        } else {
                            String piece = rest.substring(0, fit);
                            graphics.getFont().getSize();
                            this.addItem(centered, HtmlPage.createText(piece, graphics, lineStartX, y, 0, this.textKind, spanBackground));
                        }
                        pendingText = "";
                        // The piece just placed is removed and the rest goes round again on the
                        // next line.
                        rest = rest.substring(fit, rest.length());
                        if (divHasBackground) {
                            highlight.right = BrowserCanvas.screenWidth;
                            highlight.bottom = y + lineHeight;
                            this.highlights.addElement(highlight);
                        }
                        y += lineHeight;
                        lineHeight = graphics.getFont().getHeight();
                        if (y < floatBottom) {
                            lineStartX = floatRight;
                            x = wordWidth + floatRight;
                            if (divHasBackground) {
                                highlight = new Highlight(divBackground, floatRight, y);
                            }
                        } else {
                            lineStartX = inTable ? cellX : this.leftMargin;
                            x = wordWidth + (inTable ? cellX : this.leftMargin);
                            floatRight = 0;
                            imageHeight = 0;
                            if (divHasBackground) {
                                highlight = new Highlight(divBackground, 0, y);
                            }
                        }
                    } while (graphics.getFont().stringWidth(rest) > width - floatRight);
                    pendingText = rest;
                }
                // At the end of a run the pending text becomes an item, and the next run continues
                // on the same line one space further on. Example: x 80 with a 3-pixel space makes
                // the next run start at 83.
                if (pendingText != null && pendingText.length() > 0 && j == words.size() - 1) {
                    graphics.getFont().getSize();
                    this.addItem(centered, HtmlPage.createText(pendingText, graphics, lineStartX, y, 0, this.textKind, spanBackground));
                    lineStartX = x += graphics.getFont().stringWidth(" ");
                    pendingText = "";
                    if (linkUrl != null) {
                        link.lastItem = this.items.size() - 1;
                    }
                    if (divHasBackground) {
                        highlight.right = BrowserCanvas.screenWidth;
                        highlight.bottom = y + lineHeight;
                        this.highlights.addElement(highlight);
                    }
                }
            }
        }
        // Layout always leaves the view on the first screen, with the first link selected if there
        // is one.
        this.visibleBottom = PageLoader.contentHeight;
        if (this.links.size() > 0) {
            this.selectedIndex = 0;
        }
        // From now on paint draws the items instead of only the background.
        this.loaded = true;
    }

    /**
     * Same window and selection reset as the end of layout, without laying out again. Unlike the
     * other state methods it does not take the page lock.
     */
    public final void resetScroll() {
        this.scrollOffset = 0;
        this.visibleBottom = PageLoader.contentHeight;
        if (this.links.size() > 0) {
            this.selectedIndex = 0;
        }
    }

    /**
     * Draws the visible slice of the page and returns whether any item of the selected link was
     * reached. Items appear at topOffset + top - scrollOffset: top 300 with scrollOffset 200 lands
     * 100 pixels below topOffset.
     */
    public final synchronized boolean paint(Graphics graphics) {
        int firstItem = -1;
        int lastItem = -1;
        boolean selectionVisible = false;
        if (this.loaded) {
            if (this.themed) {
                StringTable.drawPanel(graphics, 0, BrowserCanvas.headerHeight, 2, BrowserCanvas.screenWidth, BrowserCanvas.screenHeight - BrowserCanvas.headerHeight, false, false);
            } else {
                StringTable.drawBackground(graphics, 0, BrowserCanvas.headerHeight, 2, BrowserCanvas.screenWidth, BrowserCanvas.screenHeight - BrowserCanvas.headerHeight, null, this.backgroundColor, this.stretched);
            }
            if (this.lines != null && this.lines.size() > 0) {
                // The selected link's item range decides which items are drawn highlighted.
                if (this.selectedIndex != -1) {
                    firstItem = ((MediaEntry) this.links.elementAt(this.selectedIndex)).firstItem;
                    lastItem = ((MediaEntry) this.links.elementAt(this.selectedIndex)).lastItem;
                }
                if (this.highlights.size() > 0) {
                    Highlight highlight;
                    // Bands are in page order, so the loop stops at the first band starting below
                    // the window and skips bands ending above it. A colour of -1 draws nothing.
                    for (int index = 0; index <= this.highlights.size() - 1 && (highlight = (Highlight) this.highlights.elementAt(index)).top <= this.visibleBottom; ++index) {
                        if (highlight.bottom >= this.scrollOffset) {
                            int shiftY = this.topOffset - this.scrollOffset;
                            if (highlight.color != -1) {
                                graphics.setColor(highlight.color);
                                graphics.fillRect(highlight.left, highlight.top + shiftY, highlight.right - highlight.left, highlight.bottom - highlight.top);
                            }
                        }
                    }
                }
                // Table cell items are not in top order, so within markers every item is checked;
                // elsewhere drawing stops at the first item below the window.
                boolean inTableRows = false;
                for (int index = 0; index <= this.items.size() - 1; ++index) {
                    FormItem formItem = (FormItem) this.items.elementAt(index);
                    switch (formItem.kind) {
                        case 11: {
                            inTableRows = true;
                            break;
                        }
                        case 12: {
                            inTableRows = false;
                            break;
                        }
                        default:
                            break;
                    }
                    // table rows are not sorted by position, so keep scanning past them
                    if (inTableRows) {
                        if (formItem.top > this.visibleBottom) continue;
                    } else if (formItem.top > this.visibleBottom) break;
                    // Selection is noted before the above-view check, so a selected item scrolled
                    // above the top still makes paint return true.
                    boolean selected = this.selectedIndex != -1 && index >= firstItem && index <= lastItem;
                    if (selected) {
                        selectionVisible = true;
                    }
                    if (formItem.bottom < this.scrollOffset) continue;
                    // Plain and link text draw without a background; kind 10 text passes true to
                    // draw the span background.
                    if (formItem.kind == 1 || formItem.kind == 7) {
                        formItem.labelField.paint(graphics, formItem.left, this.topOffset + formItem.top - this.scrollOffset, selected, this.themed, false);
                    } else if (formItem.kind == 10) {
                        formItem.labelField.paint(graphics, formItem.left, this.topOffset + formItem.top - this.scrollOffset, selected, this.themed, true);
                    } else if (formItem.kind == 5) {
                        TimedImage timedImage = this.host.getImage(formItem.name);
                        if (timedImage != null && timedImage.image != null) {
                            // Anchor 20 is TOP | LEFT, so the bitmap's corner sits at the item's
                            // top-left.
                            graphics.drawImage(timedImage.image, formItem.left, this.topOffset + formItem.top - this.scrollOffset, 20);
                        } else {
                            // Until the bitmap arrives, an icon is drawn at the box centre, with a
                            // different icon once the page is focused.
                            StringTable.drawIcon(graphics, this.focused ? 37 : 33, formItem.left + (formItem.right - formItem.left) / 2, this.topOffset + formItem.top + (formItem.bottom - formItem.top) / 2 - this.scrollOffset, 20);
                        }
                        if (selected) {
                            if (this.themed) {
                                graphics.setColor(StringTable.getSetting(121));
                            } else {
                                graphics.setColor(0);
                            }
                            graphics.drawRect(formItem.left, this.topOffset + formItem.top - this.scrollOffset, formItem.right - formItem.left, formItem.bottom - formItem.top);
                            // A selected image also replaces the status text.
                            this.statusText = StringTable.getText(132);
                        }
                    } else if (formItem.kind == 4) {
                        MenuItem textField = formItem.textField;
                        int left = formItem.left;
                        int top = this.topOffset + formItem.top - this.scrollOffset;
                        int right = formItem.right;
                        int bottom = this.topOffset + formItem.bottom - this.scrollOffset;
                        StringTable.drawField(graphics, left, right, top, bottom, StringTable.getSetting(52), StringTable.getSetting(53));
                        if (selected) {
                            StringTable.drawFrame(graphics, left, right, top, bottom);
                        }
                        // Text is drawn in the field's order value with a fixed small plain font,
                        // whatever font the page used.
                        graphics.setColor(textField.order);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        String shown = "";
                        if (textField.enabled) {
                            // masked input shows one asterisk per character
                            for (int c = 0; c < textField.value.length(); ++c) {
                                shown = new StringBuffer(String.valueOf(shown)).append("*").toString();
                            }
                        } else {
                            shown = textField.value;
                        }
                        // The value is shortened to the box width minus 10, drawn 2 pixels in from
                        // the left edge.
                        graphics.drawString(StringTable.fitText(shown, right - left - 10, graphics), left + 2, top + 1, 20);
                    } else if (formItem.kind == 2) {
                        formItem.buttonField.paint(graphics, formItem.left, this.topOffset + formItem.top - this.scrollOffset, this.topOffset + formItem.bottom - this.scrollOffset, selected);
                    } else if (formItem.kind == 6) {
                        ScrollList scrollList = formItem.listField;
                        int left = formItem.left;
                        int top = this.topOffset + formItem.top - this.scrollOffset;
                        int right = formItem.right;
                        int bottom = this.topOffset + formItem.bottom - this.scrollOffset;
                        // The list's top is updated each paint to its on-screen position.
                        scrollList.top = top;
                        StringTable.drawField(graphics, left, right, top, bottom, StringTable.getSetting(52), StringTable.getSetting(53));
                        if (selected) {
                            StringTable.drawFrame(graphics, left, right, top, bottom);
                        }
                        // A 12-pixel icon is drawn at the right of the box, vertically centred on
                        // one line spacing.
                        StringTable.drawIcon(graphics, 6, right - 2 - 12, top + PageLoader.lineSpacing / 2 - 6 + 1, 20);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.setColor(scrollList.color);
                        // The box shows the label of the option at selected, with 16 pixels of
                        // width kept for the icon and padding.
                        graphics.drawString(StringTable.fitText(((ListField) scrollList.items.elementAt(scrollList.selected)).label, right - left - 4 - 12, graphics), left + 2, top + 1, 20);
                    } else if (formItem.kind == 8) {
                        formItem.areaField.paint(graphics, formItem.left, this.topOffset + formItem.top - this.scrollOffset, formItem.right, this.topOffset + formItem.bottom - this.scrollOffset, selected);
                    } else if (formItem.kind == 3) {
                        CheckBoxField checkBox = formItem.checkField;
                        int left = formItem.left;
                        int top = this.topOffset + formItem.top - this.scrollOffset;
                        if (selected) {
                            // Each of the four icon indexes stands for one combination of checked
                            // state and selection.
                            StringTable.drawIcon(graphics, checkBox.checked ? 3 : 2, left, top + 1, 20);
                        } else {
                            StringTable.drawIcon(graphics, checkBox.checked ? 1 : 0, left, top + 1, 20);
                        }
                    }
                }
                // An open list of the selected link is drawn last so it covers the page items.
                if (this.host.pending) {
                    FormItem formItem = (FormItem) this.items.elementAt(((MediaEntry) this.links.elementAt(this.selectedIndex)).firstItem);
                    formItem.listField.paint(graphics);
                }
                // The arrows show when content lies above or below the window.
                if (this.scrollOffset > 0) {
                    StringTable.drawUpArrow(graphics, BrowserCanvas.screenWidth - 12 - 1, BrowserCanvas.headerHeight + 2);
                }
                if (this.visibleBottom < this.contentHeight) {
                    StringTable.drawDownArrow(graphics, BrowserCanvas.screenWidth - 12 - 1, BrowserCanvas.screenHeight - 12 - 2);
                }
                if (this.contentWidth > PageLoader.contentWidth && this.contentWidth - PageLoader.contentWidth > 0) {
                    StringTable.drawScrollRight(graphics, true, BrowserCanvas.screenWidth - 2, BrowserCanvas.screenHeight - PageLoader.rowHeight + 6);
                }
            }
            if (this.repaintPending) {
                this.display.onPause();
            }
        } else {
            // Before layout finishes, only the background is drawn.
            StringTable.drawBackground(graphics, 0, BrowserCanvas.headerHeight, 2, BrowserCanvas.screenWidth, BrowserCanvas.screenHeight - BrowserCanvas.headerHeight, null, this.backgroundColor, this.stretched);
        }
        // The status runs from the loading text, to the image text while images are counted and
        // listed, and finally to none. At that point the page is marked ready and focused.
        if (!this.loaded || !this.ready) {
            if (!this.loaded) {
                this.statusText = StringTable.getText(177);
            } else if (this.imageCount > 0 && this.imageUrls.size() > 0) {
                this.statusText = StringTable.getText(180);
            } else {
                this.statusText = null;
                this.focused = true;
                this.ready = true;
            }
        }
        // Opens at most one queued prefetch per paint, and only once the page is ready, focused
        // and the host reports loading.
        if (this.focused && this.ready && this.host.prefetchUrls.size() > 0 && this.host.loading) {
            this.host.openPage((String) this.host.prefetchUrls.firstElement(), null, true, true);
            this.host.prefetchUrls.removeElementAt(0);
        }
        // The status bar is clipped to the bottom row, with the status in white and an animation
        // icon at the right.
        if (!this.ready) {
            String status = this.statusText;
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.setClip(2, BrowserCanvas.screenHeight - PageLoader.rowHeight - 2, BrowserCanvas.screenWidth - 4, PageLoader.rowHeight);
            StringTable.drawStatusBar(graphics, 2, BrowserCanvas.screenHeight - PageLoader.rowHeight - 2, BrowserCanvas.screenWidth - 4, PageLoader.rowHeight);
            if (status != null) {
                graphics.setColor(0xFFFFFF);
                graphics.drawString(StringTable.fitText(status, PageLoader.contentWidth - 8 - 12, graphics), 2 + this.leftMargin, BrowserCanvas.screenHeight - PageLoader.rowHeight - 2, 20);
            }
            // cycle the loading animation through icons 28..31
            if (PageLoader.maxEntries > 31) {
                PageLoader.maxEntries = 28;
            }
            StringTable.drawIcon(graphics, PageLoader.maxEntries, BrowserCanvas.screenWidth - 2 - 2 - 12, BrowserCanvas.screenHeight - 2 - PageLoader.rowHeight / 2 - 6 - 1, 20);
            ++PageLoader.maxEntries;
        }
        // The frame is drawn last so it stays on top of any item that extends past the content
        // area.
        StringTable.drawPanelFrame(graphics, 0, BrowserCanvas.headerHeight, 2, BrowserCanvas.screenWidth, BrowserCanvas.screenHeight - BrowserCanvas.headerHeight);
        return selectionVisible;
    }

    /**
     * Acts on the first item of the selected link and needs a valid selectedIndex. Buttons return
     * the request built by their form. Plain links and images without sound return a three-element
     * array: "0", the link title, and null. Every other case returns null.
     */
    public final synchronized String[] activateSelected() {
        MediaEntry mediaEntry = (MediaEntry) this.links.elementAt(this.selectedIndex);
        FormItem formItem = (FormItem) this.items.elementAt(mediaEntry.firstItem);
        if (formItem.kind == 2) {
            // formIndex is the form's position in forms, so a button whose form never reached
            // </form> has no entry to look up.
            HttpRequestBuilder httpRequestBuilder = (HttpRequestBuilder) this.forms.elementAt(formItem.formIndex);
            return httpRequestBuilder.buildRequest(this.items);
        }
        if (formItem.kind == 3) {
            // A checkbox toggles in place, and the new state shows on the next paint.
            formItem.checkField.checked = !formItem.checkField.checked;
        } else if (formItem.kind == 6) {
            // Opening a select sets host.pending: paint then draws the list on top, and the line
            // and page keys move within it instead of scrolling.
            this.host.pending = true;
        } else if (formItem.kind == 4) {
            // Fields created as passwords get the platform's password constraint for text input.
            int constraints = formItem.textField.enabled ? TextField.PASSWORD : TextField.ANY;
            // The edited text comes back through setInputText, which writes into the same selected
            // item.
            this.display.showTextInput(formItem.textField.key, formItem.textField.value, 320, constraints, 47);
        } else if (formItem.kind == 8) {
            // A text area uses its hint as the prompt and passes areaWidth where text fields pass
            // 320.
            this.display.showTextInput(formItem.areaField.hint, formItem.areaField.text, formItem.areaField.areaWidth, TextField.ANY, 47);
        } else if (formItem.kind == 7 || formItem.kind == 5) {
            // Links with a sound play it and return null.
            if (mediaEntry.sound != null) {
                mediaEntry.sound.start();
            } else {
                String[] result = new String[3];
                this.links.elementAt(this.selectedIndex);
                result[0] = new StringBuffer().append(0).toString();
                result[1] = ((MediaEntry) this.links.elementAt(this.selectedIndex)).title;
                return result;
            }
        }
        return null;
    }

    /**
     * For a select item, copies focused into selected under the list's own lock; selected is the
     * option paint shows in the closed box.
     */
    public final synchronized void resetSelect() {
        FormItem formItem = (FormItem) this.items.elementAt(((MediaEntry) this.links.elementAt(this.selectedIndex)).firstItem);
        if (formItem.kind == 6) {
            ScrollList scrollList = formItem.listField;
            synchronized (scrollList) {
                scrollList.selected = scrollList.focused;
            }
        }
    }

    /**
     * Stores text entered for the selected text field or text area; other item kinds ignore it.
     */
    public final synchronized void setInputText(String text) {
        FormItem formItem = (FormItem) this.items.elementAt(((MediaEntry) this.links.elementAt(this.selectedIndex)).firstItem);
        if (formItem.kind == 4) {
            formItem.textField.value = text;
        } else if (formItem.kind == 8) {
            formItem.areaField.text = text;
        }
    }

    /**
     * Returns the kind of the selected link's first item, or 1 (the plain text kind) when nothing
     * is selected.
     */
    public final synchronized int getSelectedType() {
        if (this.selectedIndex == -1) {
            return 1;
        }
        MediaEntry mediaEntry = (MediaEntry) this.links.elementAt(this.selectedIndex);
        return ((FormItem) this.items.elementAt(mediaEntry.firstItem)).kind;
    }

    /**
     * With a list open, moves within the list instead. Otherwise scrolls up one page. Example:
     * scrollOffset 320 with a 180 page gives visibleBottom 320 and scrollOffset 140. From 140 the
     * window goes to 0, and visibleBottom becomes the smaller of contentHeight and the page
     * height.
     */
    public final synchronized void pageUp() {
        if (this.host.pending) {
            FormItem formItem = (FormItem) this.items.elementAt(((MediaEntry) this.links.elementAt(this.selectedIndex)).firstItem);
            formItem.listField.moveUp();
            return;
        }
        if (this.scrollOffset == 0) {
            return;
        }
        if (this.scrollOffset - PageLoader.contentHeight > 0) {
            this.visibleBottom = this.scrollOffset;
            this.scrollOffset -= PageLoader.contentHeight;
        } else {
            this.scrollOffset = 0;
            this.visibleBottom = this.contentHeight > PageLoader.contentHeight ? PageLoader.contentHeight : this.contentHeight;
        }
        // select the first link that is visible after scrolling
        boolean found = false;
        // Walks past links whose next entry starts at or above scrollOffset. It picks the first
        // link starting inside the window, otherwise the last one passed. Example: tops 10, 150
        // and 400 with a window of 140 to 320 select link 1.
        int index = 0;
        int previous = 0;
        while (index + 1 <= this.links.size() - 1) {
            previous = index;
            int itemY = ((FormItem) this.items.elementAt(((MediaEntry) this.links.elementAt(index + 1)).firstItem)).top;
            if (itemY <= this.scrollOffset) {
                ++index;
                continue;
            }
            if (itemY < this.visibleBottom) {
                ++index;
                found = true;
            }
            break;
        }
        if (found) {
            this.selectedIndex = index;
        } else {
            this.selectedIndex = previous;
        }
        // A page with no links keeps no selection.
        if (this.links.size() == 0) {
            this.selectedIndex = -1;
        }
        this.statusText = null;
        // Requests a full redraw after the window changes.
        this.display.addRedrawFlags(Integer.MAX_VALUE);
    }

    /**
     * Scrolls down one page unless a list is open or the end is shown. Example: visibleBottom 200
     * with a 180 page and content 500 gives 200 to 380. From there, 560 > 500 clamps the window to
     * 320 to 500.
     */
    public final synchronized void pageDown() {
        if (!this.host.pending) {
            if (this.visibleBottom == this.contentHeight) {
                return;
            }
            if (this.visibleBottom + PageLoader.contentHeight <= this.contentHeight) {
                this.scrollOffset = this.visibleBottom;
                this.visibleBottom += PageLoader.contentHeight;
            } else {
                this.visibleBottom = this.contentHeight;
                this.scrollOffset = this.contentHeight <= PageLoader.contentHeight ? 0 : this.contentHeight - PageLoader.contentHeight;
            }
            // Same selection rule as pageUp, applied to the new window.
            boolean found = false;
            int index = 0;
            int previous = 0;
            while (index + 1 <= this.links.size() - 1) {
                previous = index;
                int itemY = ((FormItem) this.items.elementAt(((MediaEntry) this.links.elementAt(index + 1)).firstItem)).top;
                if (itemY <= this.scrollOffset) {
                    ++index;
                    continue;
                }
                if (itemY < this.visibleBottom) {
                    ++index;
                    found = true;
                }
                break;
            }
            if (found) {
                this.selectedIndex = index;
            } else {
                this.selectedIndex = previous;
            }
            if (this.links.size() == 0) {
                this.selectedIndex = -1;
            }
        }
        this.statusText = null;
        this.display.addRedrawFlags(Integer.MAX_VALUE);
    }

    /**
     * With a list open, moves within it. Otherwise it first moves the selection to the next link
     * when that link is close enough, and scrolls only when it is not.
     */
    public final synchronized void scrollDownLine() {
        if (this.host.pending) {
            FormItem formItem = (FormItem) this.items.elementAt(((MediaEntry) this.links.elementAt(this.selectedIndex)).firstItem);
            formItem.listField.moveDown();
        } else {
            if (this.selectedIndex != -1 && this.selectedIndex < this.links.size() - 1) {
                int next = this.selectedIndex;
                int nextY = 0;
                boolean hasNext = false;
                if (next + 1 < this.links.size()) {
                    nextY = ((FormItem) this.items.elementAt(((MediaEntry) this.links.elementAt(next + 1)).firstItem)).top;
                    ++next;
                    hasNext = true;
                }
                if (hasNext) {
                    // The next link is selected when it starts above scrollOffset +
                    // scrollDownLimit, or when the end of the content is already shown.
                    if (this.visibleBottom >= this.contentHeight || nextY < PageLoader.scrollDownLimit + this.scrollOffset) {
                        this.selectedIndex = next;
                        if (this.links.size() == 0) {
                            this.selectedIndex = -1;
                        }
                    }
                    // The next link is near enough, so the view stays put and only the selection
                    // moves.
                    if (nextY < PageLoader.scrollDownLimit + this.scrollOffset) {
                        this.display.addRedrawFlags(Integer.MAX_VALUE);
                        return;
                    }
                }
            }
            // Scrolls 20 pixels at a time. Example: contentHeight 500 and visibleBottom 490 leave
            // 10, so both bounds move by 10 and visibleBottom becomes 500.
            if (this.visibleBottom < this.contentHeight) {
                if (this.contentHeight - this.visibleBottom > 20) {
                    this.scrollOffset += 20;
                    this.visibleBottom += 20;
                } else {
                    // Near the end, the view moves only as far as the content goes, so its height
                    // stays the same.
                    this.scrollOffset += this.contentHeight - this.visibleBottom;
                    this.visibleBottom = this.contentHeight;
                }
            }
            // With no selection, the first link becomes selected once scrolling brings its top
            // above scrollOffset + scrollDownLimit.
            if (this.selectedIndex == -1 && this.links.size() > 0 && ((FormItem) this.items.elementAt(((MediaEntry) this.links.elementAt(0)).firstItem)).top < this.scrollOffset + PageLoader.scrollDownLimit) {
                this.selectedIndex = 0;
            }
            this.statusText = null;
        }
        this.display.addRedrawFlags(Integer.MAX_VALUE);
    }

    /**
     * Mirror of scrollDownLine: with a list open it moves within the list. Otherwise it steps the
     * selection back one link before scrolling.
     */
    public final void scrollUpLine() {
        synchronized (this) {
            if (this.host.pending) {
                FormItem formItem = (FormItem) this.items.elementAt(((MediaEntry) this.links.elementAt(this.selectedIndex)).firstItem);
                formItem.listField.moveUp();
            } else {
                if (this.selectedIndex > 0) {
                    int previous = this.selectedIndex;
                    int previousY = 0;
                    boolean hasPrevious = false;
                    if (previous - 1 >= 0) {
                        previousY = ((FormItem) this.items.elementAt(((MediaEntry) this.links.elementAt(previous - 1)).firstItem)).top;
                        --previous;
                        hasPrevious = true;
                    }
                    // The previous link is selected when the page is at the top, or when the link
                    // still starts below scrollOffset + scrollUpLimit. In the second case the view
                    // does not scroll.
                    if (hasPrevious && (this.scrollOffset == 0 || previousY > PageLoader.scrollUpLimit + this.scrollOffset)) {
                        this.selectedIndex = previous;
                        if (previousY > PageLoader.scrollUpLimit + this.scrollOffset) {
                            return;
                        }
                    }
                }
                if (this.scrollOffset == 0) {
                    return;
                }
                // Scrolls up 20 pixels. Example: scrollOffset 12 moves both bounds by 12, leaving
                // scrollOffset 0.
                if (this.scrollOffset > 20) {
                    this.scrollOffset -= 20;
                    this.visibleBottom -= 20;
                } else {
                    this.visibleBottom -= this.scrollOffset;
                    this.scrollOffset = 0;
                }
                this.statusText = null;
            }
            return;
        }
    }
}
