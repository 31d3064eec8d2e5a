/*
 * Keeps an ordered Vector of Record rows, works out which of them fit in a fixed-height viewport,
 * paints them, and stores items and group headers in RMS record stores. The rows are a title bar,
 * a summary row, an optional separator, group headers each followed by their children, and
 * ungrouped items. Navigation methods move selectedIndex and then call layoutFromTop or
 * layoutFromFocus, which set the topIndex, focusIndex and scrollPixels that paintList reads. Items
 * with flags 1 take no space and are skipped by previousIndex and nextIndex. The thread's run loop
 * waits to be woken by notifyIfReady, then starts a PollerTask on a Timer to scroll the selected
 * row's second line.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Extends Thread only so that run can wait on this object's monitor. Until the thread is started,
 * the notify in notifyIfReady wakes nothing and the selected row's second line never scrolls.
 */
public final class MenuList
        extends Thread
{
    /**
     * When false, prepareItem gives items in state 99 flags 1, so they are hidden. setShowHidden
     * changes it and saves it as setting 20.
     */
    public boolean showHidden = true;
    /**
     * Viewport size in pixels, copied from BrowserCanvas once at construction. Layout stops adding
     * rows once their summed height minus scrollPixels passes viewHeight.
     */
    public int viewHeight;
    public int viewWidth;
    
    /**
     * Set by drawItem once the scrolling second line has moved far enough to show the end of the
     * tag. Cleared by stopScroll.
     */
    public boolean marqueeDone;
    /**
     * Horizontal shift, in pixels, of the selected row's tag. It grows by 3 on each marquee tick
     * and stopScroll resets it to 0.
     */
    public int marqueeOffset;
    
    /**
     * True from startScroll until stopScroll. While it is true the selected item row is drawn at
     * selectedRowHeight with its tag on a second line.
     */
    public boolean scrolling;
    /**
     * Shared row list. Most mutators and lookups lock on it, while paintList, startScroll,
     * stopScroll and notifyIfReady lock on this object instead.
     */
    private Vector items;
    /**
     * Index of the highlighted row.
     */
    private int selectedIndex;
    /**
     * Index of the last row that layout decided is on screen. paintList stops drawing after it,
     * and layoutFromFocus builds upward from it so that it sits at the bottom.
     */
    private int focusIndex;
    /**
     * Index of the first row drawn. It may be partly hidden above the view by scrollPixels.
     */
    private int topIndex;
    /**
     * Combined height of the title bar and summary row. It sizes bgGradient, which paints one
     * colour per pixel line behind those two rows.
     */
    private int totalHeight;
    private int rowHeight;
    
    /**
     * Height of the title bar: two text rows less one pixel plus 4 px. paintList draws the bar 4
     * px below the row's top.
     */
    private int wideRowHeight;
    
    private int headerRowHeight;
    private int separatorHeight;
    /**
     * Height of a selected item row while its tag is shown on a second line.
     */
    private int selectedRowHeight;
    /**
     * Per-pixel-line colours for a row, each with rowHeight entries. paintList indexes them by
     * line, so they must be rebuilt whenever rowHeight changes.
     */
    private int[] normalGradient;
    private int[] selectedGradient;
    private int[] bgGradient;
    /**
     * Pixels by which topIndex is pushed up past the top of the view. This lets the last visible
     * row end exactly at the bottom edge.
     */
    private int scrollPixels;
    private BrowserCanvas canvas;
    private Timer scrollTimer;
    private PollerTask scrollTask;
    
    /**
     * Left x of row content, set to 2 on each paint.
     */
    private int contentX;
    
    /**
     * y of the top of topIndex on screen, which is the header bottom plus 2 minus scrollPixels.
     * Row offsets are added to it.
     */
    private int drawY;
    /**
     * Width of two spaces plus profile short field 11, plus 2 px. drawTitleBar reserves this much
     * on the right of its second line.
     */
    private int labelWidth;
    
    /**
     * Vertical inset that centres 12 px icons in a rowHeight row.
     */
    private int textOffsetY;
    
    /**
     * Width left for the scrolling tag once a picture of BrowserCanvas.imageSize and 12 px of
     * margin are taken out. run compares the tag's width with it to decide whether the marquee is
     * needed.
     */
    private int textAreaWidth;
    
    public MenuList(BrowserCanvas browserCanvas)
    { canvas = browserCanvas;
        viewHeight = BrowserCanvas.listViewHeight;
        viewWidth = BrowserCanvas.listViewWidth;
        // For example, with viewWidth 176 and imageSize 32 the tag gets 132 px.
        textAreaWidth = viewWidth - BrowserCanvas.imageSize - 12;
        items = new Vector();
        selectedIndex = 0;
        // The row height tracks BrowserCanvas.textRowHeight plus 6 px and never drops below 13. The
        // text drawing assumes 12 px text, and textOffsetY centres it in the row.
        rowHeight = BrowserCanvas.textRowHeight + 6;
        if(rowHeight < 13) rowHeight = 13;
        // With textRowHeight 10, rowHeight is 16, the title bar 2*16-1+4 = 35, the selected row
        // 31, totalHeight 16+35 = 51, and textOffsetY (16-12)/2 = 2.
        wideRowHeight = 2 * rowHeight - 1 + 4;
        headerRowHeight = separatorHeight = rowHeight;
        selectedRowHeight = 2 * rowHeight - 1;
        totalHeight = headerRowHeight + wideRowHeight;
        textOffsetY = (rowHeight - 12) / 2;
        // Reads RmsStorage.profile, so the profile has to be loaded before the list is built.
        measureLabel();
        // Must come after the heights above, because the gradient lengths are totalHeight and
        // rowHeight.
        loadGradients();
    }
    
    public final void measureLabel()
    { labelWidth = BrowserCanvas.smallFont.stringWidth("  " +
            RmsStorage.profile.getShortField((short)11)) + 2;
    }
    
    /**
     * Rebuilds all three gradients from their colour-pair settings. It has to be called again
     * after any of those settings change.
     */
    public final void loadGradients()
    { bgGradient = Util.createGradient(Util.getSetting(72),
            Util.getSetting(73), totalHeight);
        selectedGradient = Util.createGradient(Util.getSetting(94),
                Util.getSetting(95), rowHeight);
        normalGradient = Util.createGradient(Util.getSetting(97),
                Util.getSetting(98), rowHeight);
    }
    
    public final int size()
    { return items.size();
    }
    
    /**
     * Keeps at most one separator row. A null name removes it; otherwise the existing separator's
     * name and header are updated in place, or a new separator is inserted, which insertItem
     * places at index 2, just under the title bar and summary row.
     */
    public final void putItem(String name, String header)
    { synchronized(items)
    { Record separator = new Record();
        separator.kind = 7;
        if(name == null)
        { removeItem(separator);
        } else
        { int index;
            if((index = this.findIndex(separator)) != -1)
            { getItem(index).name = name;
                getItem(index).header = header;
            } else
            { separator.name = name;
                separator.header = header;
                insertItem(separator, false, false, false);
            }
        }
    }
    }
    
    /**
     * Cancels any previous timer first, so that at most one PollerTask is live. Timer.schedule
     * with a delay of 0 runs the task once, immediately, on the timer's own thread.
     */
    private synchronized void startScroll(boolean needsMarquee)
    { stopScroll();
        scrolling = true;
        scrollTimer = new Timer();
        scrollTask = new PollerTask(this, canvas, needsMarquee);
        scrollTimer.schedule(scrollTask, 0);
    }
    
    /**
     * Resets the marquee fields even when no timer exists. paintList treats a null scrollTimer
     * together with a false scrolling flag as meaning no marquee is running.
     */
    public final synchronized void stopScroll()
    { scrolling = false;
        marqueeOffset = 0;
        marqueeDone = false;
        if(scrollTimer == null || scrollTask == null) return;
        scrollTimer.cancel();
        scrollTask.cancel();
        scrollTimer = null;
        scrollTask = null;
    }
    
    /**
     * Selects the last row that can be selected and lays out upward from it, so that it ends at
     * the bottom of the view. A trailing hidden item is stepped over with previousIndex.
     * scrollPixels is zeroed first because layoutFromFocus only sets it when the rows overflow.
     */
    public final void scrollToEnd()
    { synchronized(items)
    { int last = items.size() - 1;
        if(this.getItem(last).kind == 1 &&
                this.getItem(last).flags == 1)
        {
            last = this.previousIndex(last);
        }
        scrollPixels = 0;
        selectedIndex = last;
        focusIndex = last;
        layoutFromFocus(false);
    }
        canvas.addRedrawFlags(2);
    }
    
    /**
     * Zeroing scrollPixels after the layout does not change which rows layoutFromTop chose,
     * because it already drops the offset when the selection is the top row.
     */
    public final void scrollToTop()
    { synchronized(items)
    { topIndex = 0;
        selectedIndex = 0;
        layoutFromTop(false);
        scrollPixels = 0;
    }
        canvas.addRedrawFlags(2);
    }
    
    /**
     * Acts as a page down. If the selection has moved off the bottom row, the bottom row is
     * reselected and realigned. Otherwise, if a row follows, the bottom row becomes the new top,
     * layoutFromTop finds the new last visible row, and that row is selected and aligned to the
     * bottom by layoutFromFocus.
     */
    public final void restoreFocus()
    { synchronized(items)
    { if(selectedIndex != focusIndex)
    { selectedIndex = focusIndex;
        layoutFromFocus(false);
    } else
    { int newTop = nextIndex(focusIndex);
        if(newTop != focusIndex)
        { topIndex = focusIndex;
            selectedIndex = focusIndex;
            layoutFromTop(false);
        }
        scrollPixels = 0;
        selectedIndex = focusIndex;
        layoutFromFocus(false);
    }
    }
        canvas.addRedrawFlags(2);
    }
    
    /**
     * Acts as a page up. With the selection below the top row, it jumps to the top row. With the
     * selection already on the top row, layoutFromFocus uses that row as the bottom, which finds
     * the row one screen higher; the selection then moves to that new top and the view is laid out
     * downward from it.
     */
    public final void scrollPageUp()
    { synchronized(items)
    { if(topIndex == 0)
    { if(selectedIndex == 0)
                return;
        selectedIndex = topIndex;
        layoutFromTop(false);
    } else
    { if(selectedIndex != topIndex)
    { scrollPixels = 0;
        selectedIndex = topIndex;
        layoutFromTop(false);
    } else
    { focusIndex = topIndex;
        layoutFromFocus(false);
        scrollPixels = 0;
        selectedIndex = topIndex;
        layoutFromTop(false);
    }
    }
    }
        canvas.addRedrawFlags(2);
    }
    
    /**
     * Moves to the previous visible row, and from row 0 wraps to the end. If the new selection is
     * at or above the top, it becomes the top with no partial offset. Layout is compact, so the
     * selected row counts as one row until the marquee starts.
     */
    public final void selectPrevious()
    { synchronized(items)
    { if(selectedIndex == 0)
    { scrollToEnd();
    } else
    { int prevIdx = previousIndex(selectedIndex);
        if(prevIdx == selectedIndex)
            return;
        selectedIndex = prevIdx;
        if(selectedIndex <= topIndex)
        { topIndex = selectedIndex;
            scrollPixels = 0;
        }
        layoutFromTop(true);
        notifyIfReady();
    }
    }
    }
    
    /**
     * Moves to the next visible row. At the end it stays put when stopAtEnd is true, and otherwise
     * wraps to the top. fitsOnScreen decides between keeping the current top and anchoring the new
     * selection at the bottom.
     */
    public final void selectNext(boolean stopAtEnd)
    { synchronized(items)
    { int nextIdx = nextIndex(selectedIndex);
        if(nextIdx == selectedIndex)
    { if(!stopAtEnd)
                scrollToTop();
        return;
    }
        selectedIndex = nextIdx;
        if(fitsOnScreen())
    { layoutFromTop(true);
    } else
    { focusIndex = selectedIndex;
        layoutFromFocus(true);
    }
        notifyIfReady();
    }
        canvas.addRedrawFlags(2);
    }
    
    /**
     * Always stops the marquee. It wakes the run thread only when an item row is selected and
     * BrowserCanvas.currentState is 10. The method is synchronized, so it holds the monitor that
     * notify needs.
     */
    private synchronized void notifyIfReady()
    { stopScroll();
        if(getItem(selectedIndex).kind == 1 &&
                BrowserCanvas.currentState == 10)
    { try
    { notify();
    } catch(Exception e)
    { return;
    }
    }
    }
    
    /**
     * Keeps the current anchor. A selection sitting on the bottom row stays at the bottom;
     * otherwise the current top is kept.
     */
    public final void refreshView()
    { synchronized(items)
    { if(selectedIndex == focusIndex)
    { layoutFromFocus(false);
    } else
    { layoutFromTop(false);
    }
    }
    }
    
    /**
     * Same as refreshView, but in compact mode, so the selected row is measured at normal height.
     */
    public final void redrawSelected()
    { synchronized(items)
    { if(selectedIndex == focusIndex)
    { layoutFromFocus(true);
    } else
    { layoutFromTop(true);
    }
    }
    }
    
    /**
     * Walks upward from focusIndex, adding row heights, until the sum passes viewHeight. topIndex
     * ends at the last row added, and scrollPixels is set to the overflow. Example: with
     * viewHeight 100 and rows 4 to 10 each 16 px, the sum reaches 112 at row 4, giving topIndex 4
     * and scrollPixels 12. If everything above fits, scrollPixels keeps its previous value.
     */
    private void layoutFromFocus(boolean compact)
    { int height = 0;
        for(int idx = focusIndex; idx >= 0 && height <= viewHeight; ) {
            switch(getItem(idx).kind) {
            case 0:
                height += rowHeight;
            break;

            // Hidden items add nothing, and previousIndex already skips the hidden ones directly
            // above a row.
            case 1:
                switch(getItem(idx).flags) {
                case 0:
                    if(idx == selectedIndex && !compact)
                        height += selectedRowHeight;
                    else
                        height += rowHeight;
                break;
                }
            break;

            case 7:
                height += separatorHeight;
            break;

            case 6:
                height += headerRowHeight;
            break;

            case 8:
                height += wideRowHeight;
            break;
            }
            topIndex = idx;

            if(height > viewHeight) {
                scrollPixels = height - viewHeight;
                break;
            }
            int newTop = previousIndex(idx);
            if(idx == newTop) break;
            idx = newTop;
        }
    }
    
    /**
     * Walks downward from topIndex until the visible height passes viewHeight, leaving focusIndex
     * on the last row reached. Group headers consume their visible children inside the same case,
     * so focusIndex can land on a child. The early returns exit before the scrollPixels reset at
     * the end.
     */
    private void layoutFromTop(boolean compact)
    { int height = 0;
        int k = topIndex;
        for(int size = items.size(); k < size && height - scrollPixels <= viewHeight; )
        { Record item = getItem(k);
        switch(item.kind)
    {
        case 0:
            height += rowHeight;
        if(item.checked)
    {
        // a collapsed group is skipped as a whole
        if (k + item.counter == items.size() - 1)
            {
                focusIndex = k;
                return;
            }
            else
            {
                k+=item.counter+1;
                focusIndex = k;
            }
            break;
    }
        focusIndex=k;
        int groupIndex = k;
        int childCount = item.counter;
        if(childCount > 0)
    {
        // Children are laid out in order until the first hidden one. From there on the rest of the
        // group is skipped by jumping k to its last child.
        boolean stopLoop = false;
        int child = 1;
        while(child <= childCount )
            {
                Record childItem = getItem(groupIndex + child);
                if(childItem != null && childItem.flags == 0)
                {
                    if(groupIndex + child == selectedIndex && !compact)
                        height += selectedRowHeight;
                    else
                        height += rowHeight;
                    k = groupIndex + child;
                    focusIndex=k;
                    // A child that overflows still becomes focusIndex, so the partly visible
                    // bottom row is drawn.
                    if(height - scrollPixels > viewHeight)
                        return;
                } else
                {
                    stopLoop=true;
                    break;
                }
                child++;
            }
            if (stopLoop)
                k = groupIndex + childCount;
    } else
        focusIndex = k;
        // k has reached the group's last row, and one step more moves to the row after the group.
        // If there is none, the walk ends here.
        if(k + 1 < size)
        {
            k++;
            break;
        }
        return;

        case 1:
        if(item.flags == 0)
        {
            if(k == selectedIndex && !compact)
                height += selectedRowHeight;
            else
                height += rowHeight;
            focusIndex = k;
        }
        k++;
        break;

        case 7:
        height += separatorHeight;
        focusIndex = k;
        k++;
        break;

        case 6:
        height += headerRowHeight;
        focusIndex = k;
        k++;
        break;

        case 8:
        height += wideRowHeight;
        focusIndex = k;
        k++;
        break;
        }
    }
        // When the selection is the top row, the top row is shown in full rather than partly
        // scrolled.
        if(selectedIndex == topIndex)
    { scrollPixels = 0;
    }
    }
    
    /**
     * Reports whether the selected row, measured at full selected height, still ends inside the
     * view when counted from topIndex. It follows nextIndex, so collapsed groups and hidden items
     * are skipped. It returns false when topIndex is past the end of the list.
     */
    private boolean fitsOnScreen()
    { int height = 0;
        int idx = topIndex;
        for(int size = items.size(); idx < size;)
    {
        switch (getItem(idx).kind)
    {
        case 0:
            height += rowHeight;
        break;
        case 1:
        if (getItem(idx).flags == 0)
        {
            if (idx == selectedIndex)
                height += selectedRowHeight;
            else
                height += rowHeight;
        }
        break;
        case 6:
            height += headerRowHeight;
        break;
        case 7:
            height += separatorHeight;
        break;
        case 8:
            height += wideRowHeight;
        break;
    }
        if(selectedIndex == idx)
    {
        if (height - scrollPixels <= viewHeight)
            return true;
        else
            return false;
    }
            int newTop = nextIndex(idx);
        if (idx == newTop)
    {
        if (height - scrollPixels <= viewHeight)
            return true;
        else
            return false;
    }
        idx = newTop;
    }
        return false;
    }
    
    /**
     * Returns the nearest row above index, skipping a run of hidden items. Example: if rows 6 and
     * 7 are hidden, previousIndex(8) returns 5. At index 0 it returns 0, which callers use as the
     * sign that they are at the start.
     */
    private int previousIndex(int index)
    { if(index == 0)
        return index;
        if(getItem(index - 1).kind == 1)
    { while(getItem(index - 1).kind == 1 && getItem(index - 1).flags == 1)
        index--;
    }
        return index - 1;
    }
    
    /**
     * Returns the next visible row, or idx itself when none follows, which is how callers detect
     * the end. A collapsed header jumps past its counter children. An expanded header whose first
     * child is hidden jumps past its children too.
     */
    private int nextIndex(int idx)
    { Record item = getItem(idx);
        if(idx == items.size() - 1)
    {
        return idx;
    }
        switch(item.kind)
    {
        case 0:
            if (item.checked)
    {
        if (idx + item.counter == items.size() - 1)
                return idx;
            else
                return idx+item.counter+1;
    }
        int origin = idx;
        if(item.counter > 0)
    {
        if(getItem(idx + 1).flags == 0)
                return idx + 1;
            else
            {
                idx += item.counter;
            }
    }
        if(idx + 1 < items.size())
    {
            return idx + 1;
    }
        return origin;

        // Skips a run of hidden items that follows. If that run reaches the end, the start row is
        // returned unchanged. Otherwise control falls through to the default case.
        case 1:
        case 6:
        case 7:
            int start=idx;
        while(getItem(idx + 1).kind == 1 && getItem(idx + 1).flags == 1)
    { idx++;
        if(idx + 1 == items.size())
            return start;
    }
        default:
            return idx + 1;
    }
    }
    
    /**
     * Before the row is removed, a grouped item makes its header's child counter change with
     * adjustCounter(1, 1), the same call insertItem uses when it drops a duplicate. Afterwards
     * topIndex and selectedIndex are shifted back when the removed row was at or above them, or
     * when the selection falls off the end.
     */
    public final void removeItem(Record item)
    { synchronized(items)
    { int index;
      if((index = findIndex(item)) != -1)
    { if(item.kind == 1 && item.hasParent())
        getItem(indexOfHeader(item.parentId)).adjustCounter(1, 1);
        items.removeElementAt(index);
        if(index <= topIndex)
            topIndex = previousIndex(topIndex);
        if(selectedIndex > items.size() - 1)
            selectedIndex--;
        else if(index <= selectedIndex)
            selectedIndex = previousIndex(selectedIndex);
        layoutFromTop(false);
    }
    }
    }
    
    /**
     * Picks the sorted position for newItem and inserts it. Comparisons ignore case. Headers go
     * before the first header whose label is not smaller. Ungrouped items not in state 99 come
     * before the first state-99 item or header. State-99 ungrouped items are sorted after them.
     * Grouped items sit under their header, with the state-99 children after the others.
     * skipLayout leaves the indexes untouched during bulk loads.
     */
    public final void insertItem(Record newItem, boolean useFocus, boolean isHidden, boolean skipLayout)
    {
        synchronized(items)
        {
            int pos = 0;
            int size = items.size();
            Record item;

            if (newItem.kind == 0)
            {
                // group headers are kept in alphabetical order
                while (pos < size && ((item = getItem(pos)).kind != 0
                        || item.label.toLowerCase().compareTo(newItem.label.toLowerCase()) < 0))
                {
                    pos++;
                }
            }
            else if (newItem.kind == 7)
            {
                // Just below the title bar and the summary row that initItems puts at 0 and 1.
                pos = 2;
            }
            else if (newItem.kind == 1)
            {
                if (newItem.parentId == -1)
                {
                    if (newItem.state != 99)
                    {
                        for (; pos < size; pos++)
                        {
                            item = getItem(pos);
                            if (item.kind == 1 && item.name.toLowerCase().compareTo(newItem.name.toLowerCase()) >= 0)
                            {
                                // An older row with the same id is dropped only when it sits
                                // exactly at the insertion point, which is the case when the name
                                // is unchanged.
                                if (item.id == newItem.id)
                                {
                                    items.removeElementAt(pos);
                                }
                                break;
                            }
                            if (item.kind == 0 || item.state == 99)
                            {
                                break;
                            }
                        }
                    }
                    else
                    {
                        while (pos < size && ((item = getItem(pos)).kind != 0 && (item.kind != 1 || item.state != 99)))
                        {
                            pos++;
                        }
                        while (pos < size && (item = getItem(pos)).kind != 0)
                        {
                            if (item.kind == 1 && item.name.toLowerCase().compareTo(newItem.name.toLowerCase()) >= 0)
                            {
                                if (item.id == newItem.id)
                                {
                                    items.removeElementAt(pos);
                                }
                                break;
                            }
                            pos++;
                        }
                    }
                }
                else
                {
                    // Grouped item: find the header with the same parentId. If none exists, pos
                    // runs to size and the item is appended at the end without any counter change.
                    for (; pos < size; pos++)
                    {
                        item = getItem(pos);
                        if (item.kind == 0 && item.parentId == newItem.parentId)
                        {
                            int headerIndex = pos;
                            // Adding a visible item to a group expands the group and refreshes its
                            // children's hidden flags.
                            if (!isHidden && this.showHidden)
                            {
                                item.checked = false;
                                applyGroupState(pos);
                            }
                            item.adjustCounter(0, 1);
                            // The group was empty, so the item goes straight after the header.
                            if (item.counter == 1)
                            {
                                pos++;
                                break;
                            }
                            pos++;
                            Record child = getItem(pos);
                            if (newItem.state != 99)
                            {
                                // Moves past the leading children that are not in state 99 and
                                // sort before the new name.
                                while (pos <= size - 1 && child.kind == 1 && child.state != 99)
                                {
                                    if (child.name.toLowerCase().compareTo(newItem.name.toLowerCase()) < 0)
                                    {
                                        if (++pos <= size - 1)
                                        {
                                            child = getItem(pos);
                                        }
                                        continue;
                                    }
                                    if (child.id == newItem.id)
                                    {
                                        items.removeElementAt(pos);
                                        getItem(headerIndex).adjustCounter(1, 1);
                                    }
                                    break;
                                }
                                break;
                            }
                            // A state-99 child is placed after every non-99 child, and then in
                            // name order among the state-99 children.
                            while (pos <= size - 1 && getItem(pos).kind == 1 && getItem(pos).state != 99)
                            {
                                pos++;
                            }
                            while (pos <= size - 1 && getItem(pos).kind == 1)
                            {
                                if (getItem(pos).name.toLowerCase().compareTo(newItem.name.toLowerCase()) < 0)
                                {
                                    if (++pos <= size - 1)
                                    {
                                        getItem(pos);
                                    }
                                    continue;
                                }
                                if (getItem(pos).id == newItem.id)
                                {
                                    items.removeElementAt(pos);
                                    getItem(headerIndex).adjustCounter(1, 1);
                                }
                                break;
                            }
                            break;
                        }
                    }
                }
            }
            items.insertElementAt(newItem, pos);
            // With useFocus, a visible new item becomes both the top and the selected row.
            // Otherwise top and selection move forward one visible row when the insertion was at
            // or before them, so they keep pointing at the same rows, and the view is re-anchored
            // at the bottom if the selection was pushed out of view.
            if(!skipLayout)
            { if(useFocus && newItem.flags != 1)
            { topIndex = pos;
                selectedIndex = pos;
                layoutFromTop(false);
            } else
            { if(pos <= topIndex)
            { topIndex = nextIndex(topIndex);
                if(getItem(topIndex).flags == 1)
                    topIndex = previousIndex(topIndex);
            }
                if(pos <= selectedIndex)
            { selectedIndex = nextIndex(selectedIndex);
                if(getItem(selectedIndex).flags == 1)
                    selectedIndex = previousIndex(selectedIndex);
                if(!fitsOnScreen())
            { focusIndex = selectedIndex;
                layoutFromFocus(false);
            }
            }
                layoutFromTop(false);
            }
            }
        }
    }
    
    /**
     * Sets property 55 on canvas.groupBuddy, a group header, and re-sorts it together with its
     * children. The children are collected before removal, and they are removed from the last
     * upward so that the remaining indexes stay valid. Then the header is reinserted with focus,
     * the children are reinserted without layout, and the header is selected as the top row.
     */
    public final void updateItemText(String text)
    { synchronized(items)
    { canvas.groupBuddy.setProperty(55, text);
        int index = this.findIndex(canvas.groupBuddy);
        Vector children = new Vector();
        if(canvas.groupBuddy.counter > 0)
    { for(int idx = index + 1; idx <= index + canvas.groupBuddy.counter; idx++)
            children.addElement(getItem(idx));
        for(int idx = index + canvas.groupBuddy.counter; idx > index; idx--)
            this.removeItem(getItem(idx));
    }
        removeItem(canvas.groupBuddy);
        insertItem(canvas.groupBuddy, true, canvas.groupBuddy.checked, false);
        for(int idx = 0; idx < children.size(); idx++)
            insertItem((Record)children.elementAt(idx), true, canvas.groupBuddy.checked, true);
        selectedIndex = indexOfHeader(canvas.groupBuddy.parentId);
        topIndex = selectedIndex;
        layoutFromTop(false);
    }
    }
    
    /**
     * Updates only the first item with this id. Property 58 takes iState unless iState is -1, in
     * which case property 69 takes the first group state. Each group's value is then set. The item
     * is decorated and reported to canvas.handlePointer. If it has no description, no title and
     * state 99 it is dropped; otherwise it is re-sorted with the hidden flag of its group, keeping
     * the selection if it was selected.
     */
    public final void applyStateUpdate(int id, byte groupIds[], byte groupStates[], int iState)
    { synchronized(items)
    { for(int idx = 0, size = items.size(); idx < size; idx++)
    { if(getItem(idx).kind != 1 || getItem(idx).id != id) continue;
        boolean wasSelected = false;
        Record item = getItem(idx);
        if(iState != -1)
    { item.setProperty(58, iState + "");
    } else
    if(groupStates != null)
                item.setProperty(69, groupStates[0] + "");
        if(groupIds != null && groupStates != null)
    { for(int n = 0; n < groupIds.length; n++)
            item.setValue(-1, null, groupIds[n], groupStates[n]);
    }
    Record decorated = decorateItem(item);
        canvas.handlePointer(id, decorated.state);
        if(idx == selectedIndex)
            wasSelected = true;
        if(decorated.description == null && decorated.title == null && decorated.state == 99)
    {
        removeItem(getItem(idx));
    } else
    {
        Record prepared;
        if(decorated.hasParent()) {
            prepared = prepareItem(decorated, getItem(indexOfHeader(decorated.parentId)).checked);
        } else
        { prepared = prepareItem(decorated, false);
    }
        removeItem(getItem(idx));
        insertItem(prepared, wasSelected, prepared.flags == 1, false);
    }
        break;
    }
    }
    }

    /**
     * Sets the visibility flag in place and returns the same record. A child of a collapsed group
     * gets flags 1. Otherwise only a state-99 item with showHidden off gets flags 1, and every
     * other item gets 0.
     */
    public final Record prepareItem(Record item, boolean groupCollapsed)
    { boolean hidden=false;
        if(item.hasParent() && groupCollapsed)
    { item.flags = 1;
        hidden = true;
    }
            if(!hidden)
    { if(item.state != 99)
    { item.flags = 0;
    } else
                {
                    if (!this.showHidden)
                    {
                        item.flags = 1;
                    }
                    else
                    {
                        item.flags = 0;
                    }
                }
    }
        return item;
    }
    
    /**
     * Recomputes every item's flags. groupCollapsed holds the flag of the most recent header, and
     * prepareItem ignores it for items that have no parent. The view then returns to the top.
     */
    public final void setShowHidden(boolean show)
    { synchronized(items)
    { this.showHidden = show;
        boolean groupCollapsed = false;
        for (int idx=0;idx< this.items.size();idx++)
    {

        switch (this.getItem(idx).kind)
    {
        case 0:
            groupCollapsed = this.getItem(idx).checked;
        break;
        case 1:
        this.prepareItem(this.getItem(idx), groupCollapsed);
        break;

    }

    }

        topIndex = 0;
        selectedIndex = 0;
        this.layoutFromTop(false);
        RmsStorage.saveSetting(20, show ? 1 : 0);
    }
    }
    
    /**
     * Works out the display icon (property 92) and the state value (property 69) from the
     * description type or from the first attribute that is not 99. The description type maps 4 to
     * icon 9, 3 to 10 and 99 to 11, and any other type to 8.
     */
    private static Record decorateItem(Record item)
    { int state = 0;
        int icon;
        if(item.description != null && item.type != 99)
    { state = item.type;
        icon = 8;
        if(state == 4)
            icon++;
        else if(state == 3)
            icon += 2;
        else if(state == 99)
            icon += 3;
    } else if(item.description != null && item.type == 99)
    { state = item.type;
        icon = 8;
        icon += 3;
    } else
    {
        // No description: the first attribute whose value is not 99 gives the state, and the icon
        // then equals that state number.
        boolean found = false;
        Enumeration enumeration = item.getAttributeKeys();
        while(!found && enumeration.hasMoreElements())
    {
        String atrName = enumeration.nextElement().toString();
        if(item.getAttribute(atrName) != null && item.getIntAttribute(atrName) != 99)
    { state = item.getIntAttribute(atrName);
        found = true;
    }
    }
        if(!found)
    { if(item.description == null)
    { Enumeration keys = item.getAttributeKeys();
        while(!found)
    { String atrName = keys.nextElement().toString();
        if(item.getAttribute(atrName) != null)
    { state = item.getIntAttribute(atrName);
        found = true;
    }
    }
    } else
    { state = item.type;
    }
    }
        icon = state;
    }
        item.setProperty(92, icon+"");
        item.setProperty(69, state+"");
        return item;
    }
    
    /**
     * Returns the first item with this id, or null. A new text goes into property 2 and clears the
     * cached footer, so that drawItem fits the line again on the next paint.
     */
    public final Record findItem(int id, String text, String extra)
    { synchronized(items)
    { for(int idx = 0, size = items.size(); idx < size; idx++)
    { if(getItem(idx).kind == 1 && getItem(idx).id == id)
    { Record item = getItem(idx);
        if(text != null)
    { item.setProperty(2, text + "");
        item.footer = null;
        item.index = -1;
    }
            if(extra != null)
                item.setProperty(91, extra + "");
        return item;
    }
    }
    }
        return null;
    }
    
    /**
     * Copies the header's collapsed flag onto its counter rows that follow, through prepareItem.
     * It stops early if the list ends or the header index is out of range.
     */
    private void applyGroupState(int index)
    { synchronized(items)
    {
        Record header = getItem(index);
        if(header == null) return;
        int remaining = header.counter;
        boolean collapsed = header.checked;
        for(int idx = index + 1; remaining > 0; idx++)
    { Record currRec = getItem(idx);
        if(currRec == null) break;
        this.prepareItem(currRec, collapsed);
        remaining--;
    }
    }
    }
    
    /**
     * Resets the list to its two fixed rows: the title bar at 0 and the summary row at 1.
     * paintList's background, drawTitleBar's highlight, the summary highlight and getHeaders all
     * rely on these positions. Any separator is added back from BrowserCanvas.secondaryPacket.
     */
    public final void initItems()
    { synchronized(items)
    { items.removeAllElements();
        Record titleBar = new Record();
        titleBar.kind = 8;
        items.addElement(titleBar);
        Record summary = new Record();
        summary.kind = 6;
        items.addElement(summary);
        topIndex = 0;
        selectedIndex = 0;
        focusIndex = 1;
        if(BrowserCanvas.secondaryPacket != null) {
            putItem(BrowserCanvas.secondaryPacket.getStringField((short)1),
                    BrowserCanvas.secondaryPacket.getStringField((short)2));
        }
    }
    }
    
    /**
     * Clears every attribute of each item not in state 99 to 99 and gives it icon 11. Only items
     * that still have a description or a title are put back. Items are collected first because
     * removal changes the indexes.
     */
    public final void removeUserItems()
    { synchronized(items)
    {
        Vector userItems = new Vector();
        for(int j = 0, k = items.size(); j < k; j++)
    {
        if(getItem(j).kind == 1 && getItem(j).state != 99 )
        userItems.addElement(getItem(j));
    }
        Record item = null;
        for(int idx = 0; idx < userItems.size(); idx++)
    {
        item = (Record)userItems.elementAt(idx);
        removeItem(item);
        Enumeration enumeration = item.getAttributeKeys();
        if(enumeration != null)
            while (enumeration.hasMoreElements())
                item.setValue(-1, null, Integer.parseInt(enumeration.nextElement().toString()), 99);
        item.setProperty(92, "11");
        if(item.description != null || item.title != null)
            insertItem(item, false, item.flags == 1, false);
    }

    }
    }
    
    /**
     * Handles the items whose rank equals group. They are collected first because they are removed
     * and reinserted. An item with no description or title and no other group value is dropped.
     * Otherwise its state becomes 99, or its description type if it has a description. A state of
     * 99 is copied to every non-null attribute before the item is decorated and re-sorted.
     */
    public final void removeItemsByGroup(int group)
    { synchronized(items)
    { Vector groupItems = new Vector();
        for(int idx = 0; idx < items.size(); idx++)
    if(getItem(idx).kind == 1 && getItem(idx).rank == group)
            groupItems.addElement(getItem(idx));
        for(int idx = 0; idx < groupItems.size(); idx++)
    { Record item = (Record)groupItems.elementAt(idx);
        boolean onlyInGroup = true;
        Enumeration enumeration = item.attributes.keys();
        while(enumeration.hasMoreElements())
    {
        String key=enumeration.nextElement().toString();
        // Any non-null value under a different group key means the item still belongs to another
        // group.
        if(Integer.parseInt(key) != group && item.attributes.get(key) != null)
            onlyInGroup = false;
    }
        item.setValue(-1, null, group, 99);
        if(item.description == null && item.title == null && onlyInGroup)
    {
        removeItem(item);
    } else
    {
        removeItem(item);
        item.setProperty(69, "99");
        if(item.description != null)
    { item.setProperty(69, item.type+"");
    }
    if(item.state == 99)
    { enumeration = item.attributes.keys();
        while(enumeration.hasMoreElements())
    { String key = enumeration.nextElement().toString();
        if(item.getAttribute(key) != null)
        { item.setValue(-1, null, Integer.parseInt(key),
                    item.state);
    }
    }
    }
        Record decorated = decorateItem(item);
        insertItem(decorated, false, decorated.flags == 1, false);
    }
    }
        selectedIndex = 0;
        topIndex = 0;
        layoutFromTop(false);
    }
    }
    
    public final int indexOfId(int buddyId)
    { synchronized(items)
    { for(int idx = 0, itmsCount = items.size(); idx < itmsCount; idx++)
    { if(getItem(idx).kind == 1 && getItem(idx).id == buddyId)
    { return idx;
    }
    }
    }
        return -1;
    }
    
    /**
     * True if any item has the value under the given key, or has it as its description.
     */
    public final boolean hasItemValue(int key, String value)
    { synchronized(items)
    { Object attribute = null;
        int size = items.size();
        for(int idx = 0; idx < size; idx++)
    {
        Record item = this.getItem(idx);
        if(item.kind == 1)
        {
            if(( attribute = item.getAttribute(String.valueOf(key))) != null && attribute.equals(value))
                return true;
            if((item.description != null) && item.description.equals(value))
                return true;
        }
    }

        return false;
    }
    }
    
    public final int indexOfHeader(int groupId)
    { synchronized(items)
    { for(int idx = 0, size = items.size(); idx < size; idx++)
    { if(getItem(idx).kind == 0 && getItem(idx).parentId == groupId)
    { return idx;
    }
    }
    }
        return -1;
    }
    
    /**
     * Returns the index of aRec's row, or -1. For an ungrouped record only the rows before the
     * first header are searched, because insertItem keeps ungrouped rows and the separator there.
     * For a grouped item the scan finds its header and then checks the contiguous item rows after
     * it. A grouped header matches on parentId.
     */
    private int findIndex(Record aRec)
    { synchronized(items)
    { int size = items.size();
        if(aRec.parentId == -1)
    { for(int idx = 0; idx < size; idx++)
        {
            if(aRec.kind == 7 && getItem(idx).kind == 7 )
                return idx;
            if(getItem(idx).kind == 1 && getItem(idx).id == aRec.id)
                return idx;
            if(getItem(idx).kind == 0)
                return -1;
        }
        return -1;
    }
        for(int idx = 0; idx < size; idx++)
    { if(getItem(idx).kind != 0)
    continue;
        if(aRec.kind == 1)
    { if(getItem(idx).parentId != aRec.parentId)
    continue;
        // the scan of the group's children moves the outer index along
        idx++;
        for(; idx < size && getItem(idx).kind == 1; idx++)
    { if(getItem(idx).id == aRec.id)
            return idx;
    }
    } else
        if(aRec.kind == 0 && getItem(idx).parentId == aRec.parentId)
        { return idx;
        }
    }
        return -1;
    }
    }
    
    public final int getSelectedIndex()
    { return selectedIndex;
    }
    
    /**
     * Starts at 1, which skips the title bar. The result is the headers in list order.
     */
    public final Vector getHeaders()
    { synchronized(items)
    { Vector headers = new Vector();
        for(int idx=1, size = items.size(); idx<size; idx++) {
            if(this.getItem(idx).kind==0) {
                headers.addElement(this.getItem(idx));
            }
        }
        return headers;
    }
    }
    
    /**
     * Key 1 collects the descriptions whose type is not 99. Any other key is mapped by
     * BrowserCanvas.keyToCode and collects the attribute values under that code that are not 99.
     * Vector.removeElement then drops only the first entry equal to profile string field 1.
     */
    public final Vector getValues(int key)
    { synchronized(items)
    { Vector values = new Vector();
        int size=this.items.size();
        int code = BrowserCanvas.keyToCode(key);
        for(int idx=1; idx < size; idx++)
    {       if(this.getItem(idx).kind == 1)
    {
        switch(key)
    {
        case 1:
        if(this.getItem(idx).description != null && this.getItem(idx).type!=99)
    {
        values.addElement(this.getItem(idx).description);
    }
        break;
        default:
            if(this.getItem(idx).getAttribute(String.valueOf(code)) != null &&
                    this.getItem(idx).getIntAttribute(String.valueOf(code))!=99)
            {

                values.addElement(this.getItem(idx).getAttribute(String.valueOf(code)));
            }
        break;
    }
    }
    }
        if(values.contains(RmsStorage.profile.getStringField((short)1)))
    { values.removeElement(RmsStorage.profile.getStringField((short)1));
    }
        return values;
    }
    }
    
    /**
     * Returns null for an index at or past the end. The index must not be negative, since
     * Vector.elementAt throws for it.
     */
    public final Record getItem(int index)
    {
        if(items != null && index < items.size()) {
            return (Record)items.elementAt(index);
        } else {
            return null;
        }
    }
    
    /**
     * No bounds check: an index out of range makes elementAt throw.
     */
    public final int getItemType(int i)
    { return ((Record)items.elementAt(i)).kind;
    }
    
    /**
     * Stores the collapsed flag on the selected row, which has to be a header, and then updates
     * the children of the header at index. When that header is the last row it has no children to
     * update; it returns false and does not lay the list out again, although the flag stays set.
     */
    public final boolean setSelectedExpansion(boolean collapsed, int index)
    { synchronized(items)
    { Record selected = getItem(selectedIndex);
        selected.checked = collapsed;
            if(items.size() <= index + 1)
    { return false;
    } else
    { applyGroupState(index);
        layoutFromTop(false);
        return true;
    }
    }
    }
    
    /**
     * In draw mode, paints the rows from topIndex through focusIndex and returns screenHeight. In
     * measure mode with a selected item, nothing is painted until the selected row. There, if the
     * marquee is running, only the tag line is repainted and the height up to that row is
     * returned. Otherwise the selected row is drawn fully and the call returns the height through
     * focusIndex, after the loop passes it.
     */
    public final int paintList(Graphics g, boolean justMeasure)
    { synchronized(this)
    { if(justMeasure)
    { if(getItem(selectedIndex).kind != 1)
        return 0;
    } else if(!this.scrolling && this.scrollTimer == null)
    { notifyIfReady();
    }
        int currIndex = topIndex;
        int usedHeight = 0;
        contentX = 2;
        drawY = BrowserCanvas.headerHeight + 2 - scrollPixels;
        if(!justMeasure)
    { Util.drawPanel(g, 0, BrowserCanvas.headerHeight, 2, BrowserCanvas.screenWidth, BrowserCanvas.screenHeight - BrowserCanvas.headerHeight, false, false);
        if(currIndex < 2)
    { g.setClip(2, BrowserCanvas.headerHeight + 2, BrowserCanvas.screenWidth - 4, totalHeight + scrollPixels);
        if(bgGradient != null)
    { if(currIndex == 0)
    { for(int line = 0; line < totalHeight; line++)
    { g.setColor(bgGradient[line]);
        g.drawLine(contentX, drawY, BrowserCanvas.screenWidth - 4 + 1, drawY);
        drawY++;
    }
    } else
        if(currIndex == 1)
    { for(int line = wideRowHeight; line < totalHeight; line++)
    { g.setColor(bgGradient[line]);
        g.drawLine(contentX, drawY, BrowserCanvas.screenWidth - 4 + 1, drawY);
        drawY++;
    }
    }
    }
        Image image = null;
        int imageOffset = 0;
        if((image = StringTable.loadImage(74)) != null)
    {
        if(currIndex == 0)
    { imageOffset = totalHeight;
    } else
        if(currIndex == 1)
    { imageOffset = totalHeight - wideRowHeight;
    }
        // Setting 75 is passed to drawImage as a Graphics anchor. The branches are BOTTOM|RIGHT
        // (40), BOTTOM|LEFT (36), TOP|RIGHT (24), TOP|LEFT (20) and HCENTER|VCENTER (3). Bottom
        // anchors align the image with the bottom of the summary row, and top anchors with the
        // first visible of these rows.
        if(Util.getSetting(75) == 40)
    { if(currIndex == 0)
    { imageOffset = totalHeight;
    } else
        if(currIndex == 1)
    { imageOffset = totalHeight - wideRowHeight;
    }
        g.drawImage(image, BrowserCanvas.screenWidth - 2, BrowserCanvas.headerHeight + 2 - scrollPixels + imageOffset, Util.getSetting(75));
    } else
        if(Util.getSetting(75) == 36)
    { if(currIndex == 0)
    { imageOffset = totalHeight;
    } else
        if(currIndex == 1)
    { imageOffset = totalHeight - wideRowHeight;
    }
        g.drawImage(image, 2, BrowserCanvas.headerHeight + 2 - scrollPixels + imageOffset, Util.getSetting(75));
    } else
        if(Util.getSetting(75) == 24)
    { if(currIndex == 0)
    { imageOffset = 0;
    } else
        if(currIndex == 1)
    { imageOffset = wideRowHeight;
    }
        g.drawImage(image, BrowserCanvas.screenWidth - 2, BrowserCanvas.headerHeight + 2 - scrollPixels + imageOffset, Util.getSetting(75));
    } else
        if(Util.getSetting(75) == 20)
    { if(currIndex == 0)
    { imageOffset = 0;
    } else
        if(currIndex == 1)
    { imageOffset = wideRowHeight;
    }
        g.drawImage(image, 2, BrowserCanvas.headerHeight + 2 - scrollPixels + imageOffset, Util.getSetting(75));
    } else
        if(Util.getSetting(75) == 3)
    { if(currIndex == 0)
    { imageOffset = totalHeight / 2;
    } else
        if(currIndex == 1)
    { imageOffset = (totalHeight - wideRowHeight) / 2;
    }
        g.drawImage(image, BrowserCanvas.screenWidth / 2 + 2, BrowserCanvas.headerHeight + 2 - scrollPixels + imageOffset, Util.getSetting(75));
    }
    }
    }
        // Restores the panel clip and rewinds drawY, which the gradient loop moved down line by
        // line.
        setClipArea(g);
        drawY = BrowserCanvas.headerHeight + 2 - scrollPixels;
    }
        do
    {
        // Past the last row that layout placed. A down arrow shows when more rows follow, or when
        // the bottom row overflows with no offset. An up arrow shows when rows, or part of the top
        // row, are above the view.
        if(currIndex > focusIndex)
    {
        if(!justMeasure)
    { int next;
        if((next = this.nextIndex(focusIndex)) != focusIndex || (next == focusIndex && scrollPixels == 0 && usedHeight - scrollPixels > viewHeight))
                    StringTable.drawDownArrow(g, (BrowserCanvas.screenWidth - 2) - 12, (BrowserCanvas.screenHeight - 2 ) - 12);
            if(this.topIndex != 0 || (topIndex == 0 && scrollPixels != 0))
                StringTable.drawUpArrow(g, (BrowserCanvas.screenWidth - 2 ) - 12, BrowserCanvas.headerHeight + 2);
            Util.drawPanelFrame(g, 0, BrowserCanvas.headerHeight, 2, BrowserCanvas.screenWidth, BrowserCanvas.screenHeight - BrowserCanvas.headerHeight);
        }
        if(!justMeasure)
    { return BrowserCanvas.screenHeight;
    } else
    { return usedHeight;
    }
    }
            Record currRec = getItem(currIndex);
        if(currRec.kind == 0)
    {
        if(!justMeasure)
    { int x = this.contentX;
        int y = drawY + usedHeight;
        boolean selected = currIndex == selectedIndex;
        String label = currRec.label;
        boolean checked = currRec.checked;
        int cnt = currRec.counter;
        // Header count text is visible over total. Example: five children with two in state 99 at
        // the end shows (3/5).
        int parentsChildCnt = countChildren(currIndex, currRec.parentId, currRec.counter);
        int lineY = y;
        if(selected)
    { for(int line = 0; line < rowHeight; line++)
    { g.setColor(selectedGradient[line]);
        g.drawLine(contentX, lineY, BrowserCanvas.screenWidth - 4 + 1, lineY);
        lineY++;
    }
        g.setColor(Util.getSetting(96));
        g.drawLine(x, y, BrowserCanvas.screenWidth - 4 + 1, y);
        g.drawLine(x, y + rowHeight - 1, BrowserCanvas.screenWidth - 4 + 1, y + rowHeight - 1);
    } else
    { for(int line = 0; line < rowHeight; line++)
    { g.setColor(normalGradient[line]);
        g.drawLine(contentX, lineY, BrowserCanvas.screenWidth - 4 + 1, lineY);
        lineY++;
    }
        g.setColor(Util.getSetting(99));
        g.drawLine(x, y, BrowserCanvas.screenWidth - 4 + 1, y);
        g.drawLine(x, y + rowHeight - 1, BrowserCanvas.screenWidth - 4 + 1, y + rowHeight - 1);
    }
        StringTable.drawIcon(g, checked ? 5 : 4, x + 4, y + rowHeight / 2 - 6, 20);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The label is shortened to leave room for the count text, which is drawn right after it.
        String fitted = Util.fitText(label,
                viewWidth - 8 - 12 - g.getFont().stringWidth(" (" + parentsChildCnt + "/" + cnt + ")"), g);
        if(selected)
            g.setColor(Util.getSetting(92));
        else
            g.setColor(Util.getSetting(93));
        g.drawString(fitted, x + 8 + 12, y + rowHeight / 2 - BrowserCanvas.getLineHeight(g) / 2 - 1, 20);
        g.drawString(" (" + parentsChildCnt + "/" + cnt + ")", x + 8 + 12 + g.getFont().stringWidth(fitted),
                y + rowHeight / 2 - BrowserCanvas.getLineHeight(g) / 2 - 1, 20);
    }
        // A collapsed group skips its children here. currIndex++ below then moves past the last
        // child.
        if(currRec.counter > 0 && currRec.checked)
            currIndex += currRec.counter;
        usedHeight += rowHeight;
    } else
        if(currRec.kind == 1)
    {
        // Hidden items take no space.
        if(currRec.flags != 1)
    {
        if(currIndex == selectedIndex)
    {
        boolean finished;
        if(currRec.rank<=1)
            finished = drawItem(contentX, drawY + usedHeight, true, currRec, currRec.name, currRec.tag, currRec.state, g, currRec.level, currRec.hint, justMeasure,0);
        else
            finished = drawItem(contentX, drawY + usedHeight, true, currRec, currRec.name, currRec.tag, currRec.state, g, currRec.level, currRec.hint, justMeasure,currRec.rank);

            // A selected row counts double height only while the marquee is scrolling, which matches
            // layout's compact mode.
            if(!scrolling)
            usedHeight += rowHeight;
        else
            usedHeight += selectedRowHeight;
        // True only on a marquee tick, when this row's tag line is all that needed repainting.
        if(finished)
    return usedHeight;
    } else
    { if(!justMeasure)
    {
        if(currRec.rank<=1)
            this.drawItem(contentX, drawY + usedHeight, false, currRec, currRec.name, currRec.tag, currRec.state, g, currRec.level, currRec.hint, false,0);
        else
            this.drawItem(contentX, drawY + usedHeight, false, currRec, currRec.name, currRec.tag, currRec.state, g, currRec.level, currRec.hint, false,currRec.rank);
            g.setColor(Util.getSetting(125));
        // Stroke style 1 is Graphics.DOTTED. It is reset to SOLID (0) after the row divider is
        // drawn.
        g.setStrokeStyle(1);
        g.drawLine(contentX, drawY + usedHeight + rowHeight, BrowserCanvas.screenWidth - 4, drawY + usedHeight + rowHeight);
        g.setStrokeStyle(0);
    }
            usedHeight += rowHeight;
    }
    }
    } else
        if(currRec.kind == 8)
    {
        // The 4 px offset matches the extra 4 px that wideRowHeight adds.
        if(!justMeasure)
            drawTitleBar(g, contentX, drawY + 4 + usedHeight);
        usedHeight += wideRowHeight;
    } else
        if(currRec.kind == 7)
    {
        if(!justMeasure)
    { String name = currRec.name;
        int x = contentX;
        int y = drawY + usedHeight;
        boolean selected = currIndex == selectedIndex;
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if(selected)
    { g.setColor(Util.getSetting(76));
        g.fillRect(x, y, BrowserCanvas.screenWidth - 4, separatorHeight + 1);
    } else
    { g.setColor(Util.getSetting(100));
        g.fillRect(x, y, BrowserCanvas.screenWidth - 4, separatorHeight + 1);
    }
            StringTable.drawIcon(g, 39, x + 4, y + textOffsetY, 20);
        if(selected)
            g.setColor(Util.getSetting(77));
    else
            g.setColor(Util.getSetting(101));
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(Util.fitText(name, (viewWidth - 12) - 12, g),
        x + (8 + 12), (y + separatorHeight / 2) - BrowserCanvas.getLineHeight(g) / 2 - 1, 20);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Only 0 and 1 are valid stroke styles, so any larger setting falls back to a dotted line
        // in colour 125.
        if(Util.getSetting(135)<2)
    {g.setColor(Util.getSetting(27));
        g.setStrokeStyle(Util.getSetting(135));
    }
            else
    {
        g.setColor(Util.getSetting(125));
        g.setStrokeStyle(1);
    }
        g.drawLine(contentX, drawY + usedHeight, BrowserCanvas.screenWidth - 4, drawY + usedHeight);
        g.drawLine(contentX, drawY + usedHeight + separatorHeight, BrowserCanvas.screenWidth - 4, drawY + usedHeight + separatorHeight);
        g.setStrokeStyle(0);
    }
            usedHeight += separatorHeight;
    }
        else
    {
        // Any other kind is drawn as the summary row with the list size. It is highlighted when
        // index 1 is selected, which is where initItems puts it.
        if(!justMeasure)
    {
        int x = contentX;
        int y = drawY + usedHeight;
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if(selectedIndex == 1)
    {
        g.setColor(StringTable.getSetting(76));
        g.fillRect(x, y, BrowserCanvas.screenWidth - 4, headerRowHeight + 1);
    }
            StringTable.drawIcon(g, 38, x + 4, y + textOffsetY, 20);
        if(selectedIndex == 1)
            g.setColor(Util.getSetting(77));
        else
            g.setColor(Util.getSetting(81));
        g.drawString(StringTable.format(StringTable.text(111), String.valueOf(BrowserCanvas.listSize)),
                x + 8 + 12, y + headerRowHeight / 2 - BrowserCanvas.getLineHeight(g) / 2 - 1, 20);
        g.setColor(Util.getSetting(125));
        g.setStrokeStyle(1);
        g.drawLine(contentX, drawY + usedHeight, BrowserCanvas.screenWidth - 4, drawY + usedHeight);
        g.setStrokeStyle(0);
        g.drawLine(contentX, drawY + usedHeight + headerRowHeight, BrowserCanvas.screenWidth - 4, drawY + usedHeight + headerRowHeight);
    }
            usedHeight += headerRowHeight;
    }
        currIndex++;
    } while(true);
    }
    }
    
    /**
     * The list panel less a 2 px inset on each side, below the header.
     */
    private static void setClipArea(Graphics g)
    { g.setClip(2, BrowserCanvas.headerHeight + 2, BrowserCanvas.screenWidth - 4,
            BrowserCanvas.screenHeight - BrowserCanvas.headerHeight - 4);
    }
    
    /**
     * Counts the children directly after the header that are in the same group and not in state
     * 99. It stops at the first state-99 child, since insertItem sorts those last. A counter of 0
     * gives 0.
     */
    private int countChildren(int index, int groupId, int counter)
    { synchronized(items)
    { int count = 0;
        if(counter != 0)
    {
        for(int idx = index + 1; idx < items.size() && getItem(idx).kind == 1; idx++)
    { Record item = getItem(idx);
        if(groupId != item.parentId || item.state == 99) break;
        count++;
    }
        return count;
    }
        return 0;
    }
    }
    
    /**
     * Has three modes. A selected row with the marquee running is drawn in full as two lines,
     * unless justMeasure is set. A justMeasure call in that state is a marquee tick that repaints
     * and advances only the tag line, and it alone returns true. Any other row is one line holding
     * the name and tag.
     */
    private boolean drawItem(int x, int y, boolean selected, Record item,
                             String name, String tag, int presence, Graphics g, int icon, String hint, boolean
                                     justMeasure,int rank)
    {
        if(selected && scrolling)
    {
        int chopLimit;
        int clipRight;
        // With a picture shown, the text and tag stop short of the picture's space on the right.
        if(hint != null && !canvas.picturesOff)
    {
        chopLimit = viewWidth - 12 - 12 - BrowserCanvas.imageSize;
        clipRight = textAreaWidth;
    } else
    {
        chopLimit = viewWidth - 12 - 8;
        clipRight = viewWidth - 8;
    }
        if(!justMeasure)
    { g.setColor(Util.getSetting(87));
        g.fillRect(x, y, viewWidth, selectedRowHeight);
        g.setColor(Util.getSetting(88));
        g.drawLine(x, y, x + viewWidth, y);
        g.drawLine(x, y + selectedRowHeight, x + viewWidth, y + selectedRowHeight);
        if(rank<=1)
    StringTable.drawIcon(g, icon, x + 4, (y + rowHeight / 2) - 6, 20);
        else
        Util.drawIconWithCount(g, rank, presence, x + 4, (y + rowHeight / 2) - 6, 20);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(Util.getSetting(83));
        g.drawString(Util.fitText(name, chopLimit, g), (x + 8 + 12),
                (y + rowHeight / 2) - BrowserCanvas.getLineHeight(g) / 2 - 1, 20);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(Util.getSetting(85));
        if(tag != null)
    {
        g.setClip(x + 4, y + rowHeight, clipRight, rowHeight);
        g.drawString(tag, (x + 4) - marqueeOffset, y + rowHeight, 20);
        setClipArea(g);
    }
            if(hint != null && !canvas.picturesOff)
    { drawIcon(g, hint, (BrowserCanvas.screenWidth - 2 - 4) - BrowserCanvas.imageSize, y + 1, false);
    }
        return false;
    }
        // only the scrolling second line is repainted
        g.setClip(x + 4, y + rowHeight, clipRight, rowHeight - 1);
        g.setColor(Util.getSetting(87));
        g.fillRect(x + 4, y + rowHeight, clipRight, rowHeight);
        if(tag != null)
    {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(Util.getSetting(85));
        g.drawString(tag, (x + 4) - marqueeOffset, y + rowHeight, 20);
        // The tag keeps moving 3 px per tick until its end is within 3 px of the clip edge.
        // Example: a 200 px tag in a 120 px area sets marqueeDone once the offset passes 77, that
        // is at 78, after 26 ticks.
        if(marqueeOffset > g.getFont().stringWidth(tag) - clipRight - 3)
        { marqueeDone = true;
        } else
    { marqueeOffset += 3;
    }
    }
            return true;
    }
    if(selected)
    {
        g.setColor(Util.getSetting(87));
        g.fillRect(x, y, viewWidth, rowHeight);
        g.setColor(Util.getSetting(88));
        g.drawLine(x, y, x + viewWidth, y);
        g.drawLine(x, y + rowHeight, x + viewWidth, y + rowHeight);
    }
        if(rank<=1)
    StringTable.drawIcon(g, icon, x + 4, (y + rowHeight / 2) - 6, 20);
        else
        Util.drawIconWithCount(g, rank, presence, x + 4, (y + rowHeight / 2) - 6, 20);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if(tag != null)
    {
        // Caches the fitted "name - tag" line in footer, with index pointing just past the name
        // and its space. This lasts until findItem clears it. Without a tag the line is fitted
        // again on every paint.
        if(item.footer == null)
    { item.index = name.length() + 1;
        item.footer = Util.fitText(name + " - " + tag, (viewWidth - 12 - 12), g);
    }
    } else
    {
        item.index = -1;
        item.footer = Util.fitText(name, (viewWidth - 12 - 12), g);
    }

        if(selected)
            g.setColor(Util.getSetting(83));
        else
            g.setColor(Util.getSetting(84));
        // If fitting cut the text at or before the tag part, the whole line is drawn in the name
        // colour.
        if(item.index != -1 && item.index < item.footer.length())
    { g.drawString(item.index != -1 ? item.footer.substring(0, item.index) : item.footer,
                (x + 8 + 12), (y + rowHeight / 2) - BrowserCanvas.getLineHeight(g) / 2 - 1, 20);
        int nameWidth = g.getFont().stringWidth(item.footer.substring(0, item.index));
        if(selected)
            g.setColor(Util.getSetting(85));
        else
            g.setColor(Util.getSetting(86));
        g.drawString(item.footer.substring(item.index, item.footer.length()),
                (x + 8 + 12) + nameWidth, (y + rowHeight / 2) - BrowserCanvas.getLineHeight(g) / 2 - 1, 20);
    } else
    { g.drawString(item.footer, (x + 8 + 12),
                (y + rowHeight / 2) - BrowserCanvas.getLineHeight(g) / 2 - 1, 20);
    }
            return false;
    }
    
    /**
     * Draws the title bar's two lines. The first holds the own picture, the presence icon and the
     * profile name. The second holds the status text (text 215 when empty) and, on the right, an
     * image with profile short field 11 beside it. The row is highlighted when index 0 is
     * selected.
     */
    private void drawTitleBar(Graphics g, int x, int y)
    { int iconOffset = 0;
        if(selectedIndex == 0)
    { g.setColor(Util.getSetting(76));
        g.fillRect(x, y - 1 - 4, BrowserCanvas.screenWidth - 4, wideRowHeight + 1);
    }
            if(!canvas.picturesOff)
    { drawIcon(g, RmsStorage.profile.getStringField((short)3), x + 4, y, true);
        iconOffset = 8 + BrowserCanvas.imageSize;
    }
    int statusIcon = 8;

        // Presence 1, 3, 4 and 99 map to icons 8, 10, 9 and 11. Any other value keeps 8.
        switch(canvas.presence)
    {
        case 1:
    {statusIcon = 8;break;}
        case 3:
    {statusIcon = 10;break;}
        case 4:
    {statusIcon = 9;break;}
        case 99:
    {statusIcon = 11;break;}
    }
        StringTable.drawIcon(g, statusIcon, x + iconOffset, y, 20);
        int iconCount;
        if((iconCount = BrowserCanvas.countItemsOfType(2) + BrowserCanvas.countItemsOfType(1)) > 0)
    {
        int nameWidth;
        if(RmsStorage.profile.getStringField((short)1).length() > 5)
    {
        nameWidth = g.getFont().stringWidth(RmsStorage.profile.getStringField((short)1).
        substring(0, 5) + "...");
    } else
    {
        nameWidth = g.getFont().stringWidth(RmsStorage.profile.
        getStringField((short)1) + "...");
    }
        // Each service icon takes 16 px (iconCount*12 + iconCount<<2). They are drawn from the
        // right edge only if a five-character name plus "..." still fits beside them. Otherwise
        // iconCount becomes 0 so that the name gets the full width.
        if(nameWidth <= BrowserCanvas.screenWidth - 8 - iconOffset - 12 - (iconCount * 12) - (iconCount << 2))
    {
        iconCount = 0;
    ImService buddyObj;
        Enumeration enumeration = BrowserCanvas.buddyTable.elements();

        while(enumeration.hasMoreElements())
    {
        buddyObj = (ImService)enumeration.nextElement();
        // Only services whose accountState is 1 or 2 get an icon. State 2 is drawn with presence 1
        // and state 1 with 99.
        if (buddyObj.accountState == 2 || buddyObj.accountState==1)
            {
                Util.drawIconWithCount(g, buddyObj.kind, buddyObj.accountState==2?1: 99, BrowserCanvas.screenWidth - 2 - 4 - 12 - (iconCount * 12) - (iconCount << 2), y, 20);
                iconCount++;
            }
        }

    } else
    {
        iconCount = 0;
    }
    }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        if(selectedIndex == 0)
            g.setColor(Util.getSetting(77));
        else
            g.setColor(Util.getSetting(78));
        g.drawString(StringTable.fitText(RmsStorage.profile.getStringField((short)1), BrowserCanvas.screenWidth -
                12 - iconOffset - 12 - (iconCount * 12) - (iconCount << 2), g), x + iconOffset + 4 + 12,
                y, 20);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if(selectedIndex == 0)
            g.setColor(StringTable.getSetting(77));
        else
            if(StringTable.isEmpty(RmsStorage.profile.getStringField((short)4)))
            g.setColor(Util.getSetting(80));
        else
            g.setColor(Util.getSetting(79));
        g.drawString(StringTable.fitText(StringTable.isEmpty(RmsStorage.profile.
                getStringField((short)4)) ? StringTable.text(215) : RmsStorage.profile.getStringField((short)4),
                BrowserCanvas.screenWidth - 4 - 12 - iconOffset - 12 - labelWidth, g),
                x + iconOffset, y + rowHeight - 1, 20);
        if(!canvas.picturesOff && !RmsStorage.profile.getStringField((short)10).equals(""))
    {
        String imageName = RmsStorage.profile.getStringField((short)10);
        Image image = null;
        // The image is loaded once and cached in BrowserCanvas.iconImage. While it is missing and
        // a session is active, canvas.notifyUser is called with the name as its second argument.
        if(BrowserCanvas.iconImage != null)
    {
        image = BrowserCanvas.iconImage;
    } else if(RmsStorage.profile.getStringField((short)9) != null)
    {
        BrowserCanvas.iconImage = image = BrowserCanvas.loadImageFromStore(imageName, false);
    }
        if(image != null)
    {
        g.drawImage(image, (BrowserCanvas.screenWidth - 2 - 4 - 12) - labelWidth, y + rowHeight - 1, 20);
    } else if(GatewayThread.sessionActive)
    {
        canvas.notifyUser(null, imageName);
    }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(RmsStorage.profile.getShortField((short)11)+"", (BrowserCanvas.screenWidth - 2 - 4) - labelWidth, y + rowHeight - 1, 20);
    }
    }
    
    /**
     * Draws a picture centred in an imageSize square. The own picture is cached in
     * BrowserCanvas.backgroundImage, while other pictures are loaded from the store on every call
     * and scaled up when shorter than imageSize. A null or empty name draws image 132 instead.
     */
    private void drawIcon(Graphics g, String imageName, int x, int y, boolean ownIcon)
    { Image image = null;
        if(imageName != null && imageName.length() > 0)
    {
        if(ownIcon && BrowserCanvas.backgroundImage != null)
    {
        image = BrowserCanvas.backgroundImage;
    } else
        if(RmsStorage.profile.getStringField((short)9) != null)
    { image = BrowserCanvas.loadImageFromStore(BrowserCanvas.buildImageUrl(imageName), true);
        if(image != null && image.getHeight() < BrowserCanvas.imageSize)
    {
        image = Util.scaleImage(image,BrowserCanvas.imageSize,BrowserCanvas.imageSize);
    }
            if(ownIcon)
    { BrowserCanvas.backgroundImage = image;
    }
    }
        if(image != null)
    { g.drawImage(image, x + BrowserCanvas.imageSize / 2 - image.getWidth() / 2,
                y + BrowserCanvas.imageSize / 2 - image.getHeight() / 2, 20);
    } else
        if(GatewayThread.sessionActive)
            canvas.notifyUser(imageName, null);
    } else
    { Image placeholder = StringTable.loadImage(132);
        g.drawImage(placeholder, x + BrowserCanvas.imageSize / 2 - placeholder.getWidth() / 2,
                y + BrowserCanvas.imageSize / 2 - placeholder.getHeight() / 2, 20);
    }
    }
    
    public static final Record readItem(byte data[])
            throws IOException
    { Record item = null;
        boolean failed = false;
        int icon = 7;
        ByteArrayInputStream istream = null;
        DataInputStream dataIStream = null;
        try {
            istream = new ByteArrayInputStream(data);
            dataIStream = new DataInputStream(istream);
            item = new Record(null, 99, -1, 0);
            item.setProperty(53, dataIStream.readInt()+"");
            item.setProperty(54, dataIStream.readInt()+"");
            String field = dataIStream.readUTF();
            item.setProperty(4, field.equals("\u00a4") ? null : field);
            field = dataIStream.readUTF();
            item.setProperty(1, field.equals("\u00a4") ? null : field);
            if(!(field = dataIStream.readUTF()).equals("\u00a4")) {
                item.setProperty(57, field);
                item.setProperty(58, 99+"");
                // A value in this field replaces the default icon 7 with 11 and sets property 58
                // to 99.
                icon = 11;
            }
            field = dataIStream.readUTF();
            item.setProperty(91, field.equals("\u00a4") ? null : field);
            field = dataIStream.readUTF();
            item.setProperty(2, field.equals("\u00a4") ? null : field);
            // Each group entry is a value followed by a group id. For an item without a
            // description, the group's height picks icon 3 or 7.
            for(int count = dataIStream.readInt(); count > 0; count--) {
                String value = dataIStream.readUTF();
                if(!value.equals("\u00a4")) {
                    String groupId = dataIStream.readUTF();
                    item.setValue(-1, value, Integer.parseInt(groupId), 0);
                    if(item.description == null) {
                        // Looks up the service with this group id through
                        // BrowserCanvas.findItemById. An accountState of 2 gives icon 3, any other
                        // state gives icon 7.
                        if(BrowserCanvas.findItemById(Integer.parseInt(groupId)).accountState ==2)
                            icon =3;
                        else
                            icon = 7;
                    }
                }
            }

            // the trailing entry is optional in older records
            try {
                String last;
                if(!(last = dataIStream.readUTF()).equals("\u00a4")) {
                    item.setProperty(57, last);
                    item.setProperty(58, 99+"");
                    if(icon == 7)
                        icon = 3;
                }
            } catch(Exception exception) { }
        } catch(Exception exception) {
            failed = true;
        } finally {
            item.setProperty(69, 99+"");
            item.setProperty(92, icon+"");
            if(istream != null)
                istream.close();
            if(dataIStream != null)
                dataIStream.close();
        }
        return failed ? null : item;
    }
    
    /**
     * Inserts every readable record without layout, with flags set from showHidden, then lays out
     * once from the top. It returns false when the store is missing or unreadable. Headers must
     * already be loaded, or grouped items cannot find their header and are appended at the end.
     */
    public final boolean loadItems()
    { RecordStore store = null;
        RecordEnumeration enu = null;
        Record item = null;
        try {
            store = RecordStore.openRecordStore("31", false);
            enu = store.enumerateRecords(null, null, false);
            while(enu.hasNextElement()) {
                item = readItem(store.getRecord(enu.nextRecordId()));
                if(item != null)
                {

                    if (this.showHidden)
                    {
                        item.flags =0;
                        insertItem(item, false, false, true);
                    }
                    else
                    {
                        item.flags =1;
                        insertItem(item, false, true, true);
                    }
                }
            }
            topIndex = 0;
            selectedIndex = 0;
            layoutFromTop(false);
        } catch(Exception exception) {
            return false;
        } finally {
            BrowserCanvas.closeStore(store);
            if(enu != null) {
                enu.destroy();
                enu = null;
            }
        }
        return true;
    }
    
    /**
     * Appends one item record. On failure all stores are deleted and false is returned.
     */
    private static boolean appendItemRecord(Record record)
    { boolean result = true;
        RecordStore store = null;
        byte data[] = null;
        try {
            data = Record.serialize(record);
            store =
                    RecordStore.openRecordStore("31", true);
            store.addRecord(data, 0, data.length);

        } catch(Exception exception) {
            result = false;
            deleteStores();
        } finally {
            BrowserCanvas.closeStore(store);
        }
        return result;
    }
    
    /**
     * Adds every item with a non-empty description or title to store 31, and every header to store
     * 30. addRecord appends, so records already in the stores stay. Any failure deletes all the
     * stores.
     */
    public final boolean saveAll()
    { synchronized(items) {
        boolean result = true;
        RecordStore store = null;
        RecordStore headerStore = null;
        byte data[] = null;
        byte headerData[] = null;
        int i = 0;
        Record item = null;
        try {
            store =
                    RecordStore.openRecordStore("31", true);
            headerStore =
                    RecordStore.openRecordStore("30", true);

            for(i = 0; i < items.size(); i++) {
                item = (Record)items.elementAt(i);
                if(item.kind == 1) {
                    if((item.description != null && !item.description.equals("")) || (item.title != null && !item.title.equals(""))) {
                        data = Record.serialize(item);
                        store.addRecord(data, 0, data.length);
                    }
                } else if(item.kind == 0) {
                    headerData = serializeItem(item);
                    headerStore.addRecord(headerData, 0, headerData.length);
                }
            }

        } catch(Exception exception) {
            result = false;
            deleteStores();
        } finally {
            BrowserCanvas.closeStore(store);
            BrowserCanvas.closeStore(headerStore);
        }
        return result;
    }
    }
    
    /**
     * Returns the id of the first record in store 31 that RecordFilter(1, item.id) accepts, or -1
     * if there is none or on error.
     */
    private static int findRecordId(Record item)
    { int result = -1;
        RecordStore store = null;
        RecordEnumeration enu = null;
        try {
            store =
                    RecordStore.openRecordStore("31", false);
            enu = store.enumerateRecords(new RecordFilter(1, item.id), null, false);
            if(enu.hasNextElement())
                result = enu.nextRecordId();
        } catch(Exception exception) {
            result = -1;
        } finally {
            BrowserCanvas.closeStore(store);
            if(enu != null) {
                enu.destroy();
                enu = null;
            }
        }
        return result;
    }
    
    /**
     * Rewrites the item's existing record, or appends a new one. It returns false only when the
     * in-place rewrite fails; that failure also sets BrowserCanvas.autoLogin and deletes the
     * stores.
     */
    public static boolean storeItem(Record item)
    { if(item == null)
        return false;
        boolean result = true;
        int rid = findRecordId(item);
        if(rid != -1) {
            RecordStore store = null;
            byte data[] = null;
            try {
                store =
                        RecordStore.openRecordStore("31", false);
                data = Record.serialize(item);
                store.setRecord(rid, data, 0, data.length);
            } catch(Exception exception) {
                result = false;
                BrowserCanvas.autoLogin = true;
                deleteStores();
            } finally {
                BrowserCanvas.closeStore(store);
            }
        } else {
            appendItemRecord(item);
        }
        return result;
    }
    
    /**
     * Removes the item's record if one is found. A failure deletes all the stores.
     */
    public static void deleteItem(Record item)
    { int rid = findRecordId(item);
        if(rid != -1) {
            RecordStore store = null;
            try {
                store =
                        RecordStore.openRecordStore("31", false);
                store.deleteRecord(rid);
            } catch(Exception exception) {
                deleteStores();
            } finally {
                BrowserCanvas.closeStore(store);
            }
        }
    }
    
    /**
     * Header record format: an int parentId followed by the label as UTF. Returns null on failure.
     */
    private static byte[] serializeItem(Record item)
    { ByteArrayOutputStream ostream = null;
        DataOutputStream dataOStream = null;
        byte data[] = null;
        try {
            ostream = new ByteArrayOutputStream();
            dataOStream = new DataOutputStream(ostream);
            dataOStream.writeInt(item.parentId);
            dataOStream.writeUTF(item.label);
            dataOStream.flush();
            data = ostream.toByteArray();
        } catch(Exception exception) {
            data = null;
        } finally {
            if(ostream != null)
                try {
                    ostream.close();
                } catch(Exception exception) { }
            if(dataOStream != null)
                try {
                    dataOStream.close();
                } catch(Exception exception) { }
        }
        return data;
    }
    
    /**
     * Reads the parentId and label written by serializeItem and builds a header Record. Returns
     * null on bad data.
     */
    public static final Record readHeader(byte data[])
            throws IOException
    { Record result = null;
        ByteArrayInputStream istream = null;
        DataInputStream dataIStream = null;
        try {
            istream = new ByteArrayInputStream(data);
            dataIStream = new DataInputStream(istream);
            int parentId = dataIStream.readInt();
            String label = dataIStream.readUTF();
            result = new Record(label, parentId, false, 0);
        } catch(Exception exception) {
            result = null;
        } finally {
            if(istream != null)
                istream.close();
            if(dataIStream != null)
                dataIStream.close();
        }
        return result;
    }
    
    /**
     * Appends one header record. On failure all stores are deleted and false is returned.
     */
    private static boolean appendHeaderRecord(Record header)
    { boolean result = true;
        RecordStore store = null;
        try {
            byte data[] = serializeItem(header);
            store =
                    RecordStore.openRecordStore("30", true);
            store.addRecord(data, 0, data.length);
        } catch(Exception exception) {
            result = false;
            deleteStores();
        } finally {
            BrowserCanvas.closeStore(store);
        }
        return result;
    }
    
    /**
     * Inserts every readable header in sorted order without layout, then lays out once from the
     * top. It returns false when store 30 is missing or unreadable. This must run before loadItems
     * so that grouped items land under their headers.
     */
    public final boolean loadHeaders()
    { Record item = null;
        RecordStore store = null;
        RecordEnumeration enu = null;
        try {
            store = RecordStore.openRecordStore("30", false);
            enu = store.enumerateRecords(null, null, false);
            while(enu.hasNextElement()) {
                item = readHeader(store.getRecord(enu.nextRecordId()));
                if(item != null)
                    insertItem(item, false, false, true);
            }
            topIndex = 0;
            selectedIndex = 0;
            layoutFromTop(false);
        } catch(Exception exception) {
            return false;
        } finally {
            BrowserCanvas.closeStore(store);
            if(enu != null) {
                enu.destroy();
                enu = null;
            }
        }
        return true;
    }
    
    /**
     * Returns the id of the first record in store 30 that RecordFilter(0, item.parentId) accepts,
     * or -1.
     */
    private static int findHeaderRecordId(Record item)
    { int result = -1;
        RecordStore store = null;
        RecordEnumeration enu = null;
        try {
            store =
                    RecordStore.openRecordStore("30", false);
            enu = store.enumerateRecords(new RecordFilter(0, item.parentId), null, false);
            if(enu.hasNextElement())
                return enu.nextRecordId();
        } catch(Exception exception) {
            result = -1;
        } finally {
            BrowserCanvas.closeStore(store);
            if(enu != null) {
                enu.destroy();
                enu = null;
            }
        }
        return result;
    }
    
    /**
     * Rewrites the header's existing record, or appends one. A failed rewrite deletes all the
     * stores.
     */
    public static void storeHeader(Record header)
    { int rid = findHeaderRecordId(header);
        if(rid != -1) {
            RecordStore store = null;
            try {
                store =
                        RecordStore.openRecordStore("30", false);
                byte data[] = serializeItem(header);
                store.setRecord(rid, data, 0, data.length);
            } catch(Exception exception) {
                deleteStores();
            } finally {
                BrowserCanvas.closeStore(store);
            }
        } else {
            appendHeaderRecord(header);
        }
    }
    
    /**
     * Removes the header's record if one is found. A failure deletes all the stores.
     */
    public static void deleteHeader(Record header)
    { int rid = findHeaderRecordId(header);
        if(rid != -1) {
            RecordStore store = null;
            try {
                store =
                        RecordStore.openRecordStore("30", false);
                store.deleteRecord(rid);
            } catch(Exception exception) {
                deleteStores();
            } finally {
                BrowserCanvas.closeStore(store);
            }
        }
    }
    
    /**
     * Clears the saved uid and session id, then deletes stores 32, 30 and 31. Stores that are
     * already missing are ignored.
     */
    public static final void deleteStores()
    { BrowserCanvas.savedUid = null;
        BrowserCanvas.savedSessionId = null;
        try {
            RecordStore.deleteRecordStore("32");
        } catch(Exception exception) { }
        try {
            RecordStore.deleteRecordStore("30");
        } catch(Exception exception) { }
        try {
            RecordStore.deleteRecordStore("31");
        } catch(Exception exception) { }
    }
    
    /**
     * Sleeps on this object's monitor until notifyIfReady wakes it. It then polls every 500 ms
     * until the selection has stayed the same across one sleep, and starts the timer with the
     * scrolling marquee only when the tag is wider than textAreaWidth. Any exception, including an
     * interrupt, restarts the outer wait.
     */
    public final void run()
    { while(true)
        try {
            while(true) {
                synchronized(this) {
                    wait();
                }

                int selIdx = this.selectedIndex;
                stopScroll();

                // wait until the selection stays put before starting the marquee
                while(true) {
                    Thread.sleep(500);
                    if(selectedIndex == selIdx) {
                        if(getItem(selectedIndex).tag == null) {
                            startScroll(false);
                            break;
                        }
                        // A tag that fits still starts the timer, but with the marquee off.
                        if(BrowserCanvas.smallFont.stringWidth(getItem(selectedIndex).tag) > textAreaWidth) {
                            startScroll(true);
                            break;
                        }
                        startScroll(false);
                        break;
                    } else {
                        selIdx = this.selectedIndex;
                    }
                }
            }
        } catch(Exception exception) { }
    }


}
