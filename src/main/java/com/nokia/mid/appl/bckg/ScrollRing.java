/*
 * ScrollRing tracks a selection over board rows 0..25, plus focus targets above 25. While idle,
 * moveNext and movePrevious cycle the current row through rows that have a used slot; that cycle
 * is built when setSlots hands in the slot table. After activate, the same moves cycle a focused
 * row through the current row and the distinct targets of its first five slots, and they record
 * the reaching slot in pending. saveState reports and then ends that mode. setSlots must run
 * before the moves, selectRow or activate, because they all read slots or activeRows.
 */
package com.nokia.mid.appl.bckg;

import javax.microedition.lcdui.Graphics;

// Cycles through the board rows that hold pieces: a current row and,
// once activated, a focused target row chosen from the current row's slots.
public class ScrollRing {

    /**
     * The board cells; drawRow reads each row's count (element 0) and caps it at 5.
     */
    private byte[][] cells;
    /**
     * Layout values taken once from the sound manager; drawRow reads them only by fixed index.
     */
    private int[] metrics;
    private BackgroundSoundManager config;
    private boolean active;
    private byte currentRow;
    private byte focusedRow;
    /**
     * In active mode this is the slot that reaches the focused row; otherwise it is -1.
     */
    private byte pending;
    /**
     * Position in activeRows that nextRow and previousRow step from. buildCycle and buildOrder
     * reset it to 0, and selectRow can move it.
     */
    private byte cursor;
    /**
     * The rows being cycled: rows with used slots from buildCycle, or the origin and its targets
     * from buildOrder.
     */
    private byte[] activeRows;
    private byte[] targetSlots;
    /**
     * Current row remembered by clearState; jumpTo prefers it.
     */
    private byte savedRow;
    private byte[][][] slots;
    private boolean armed;

    public ScrollRing(byte[][] cells) {
        this.cells = cells;
        // The sound manager is a shared instance, and its index table is read once here.
        config = BackgroundSoundManager.getInstance();
        armed = false;
        metrics = config.getIndexTable();
        pending = -1;
        setFocusedRow((byte)-1);
    }

    public byte getCurrentRow() {
        return currentRow;
    }

    public void setCurrentRow(byte row) {
        currentRow = row;
    }

    public byte getFocusedRow() {
        return focusedRow;
    }

    public void setFocusedRow(byte row) {
        focusedRow = row;
    }

    /**
     * Sets both values directly, without moving cursor.
     */
    public void setFocusPair(byte focus, byte pend) {
        focusedRow = focus;
        pending = pend;
    }

    public void moveNext() {
        if (isActive()) {
            setFocusedRow(nextRow());
        } else {
            setCurrentRow(nextRow());
        }
    }

    public void movePrevious() {
        byte previous = previousRow();
        if (isActive()) {
            setFocusedRow(previous);
        } else {
            setCurrentRow(previous);
        }
    }

    public void jumpTo(byte row) {
        // Delegates to selectRow, passing the row saved by clearState as the preferred row.
        selectRow(row, savedRow);
    }

    public void selectRow(byte index, byte preferred) {
        // Finding the row relies on activeRows containing it, which holds when buildCycle built
        // activeRows from the same slots.
        if (hasSlots(preferred)) {
            cursor = 0;
            while (activeRows[cursor] != preferred) {
                cursor++;
            }
        } else {
            byte next = preferred;
            // Otherwise takes the lowest row with slots. Each empty row sets next to -1, so -1
            // remains if none is found. For example, if rows 0..3 are empty and row 4 is used,
            // next becomes 4.
            for (byte j = 0; j < slots.length; j++) {
                if (hasSlots(j)) {
                    next = j;
                    break;
                }
                next = -1;
            }
            preferred = next;
        }
        // -1 means no row has slots, so armed and the current row are left unchanged.
        if (preferred != -1) {
            armed = true;
            setCurrentRow(preferred);
        }
    }

    public void clearState() {
        armed = false;
        // Stores the current row for jumpTo. Because slots becomes null, setSlots must run before
        // hasSlots, buildCycle or buildOrder are used again.
        savedRow = getCurrentRow();
        slots = null;
    }

    public void setSlots(byte[][][] table) {
        slots = table;
        buildCycle();
    }

    // draw to the graphics
    public void draw(Graphics g) {
        drawCurrent(g);
        drawFocus(g);
    }

    private void drawCurrent(Graphics g) {
        int index = -1;
        // Rows 12..23 and 25 use frame 12, or 17 while active. Rows 0..11 and 24 use 13, or 18.
        // Rows above 25 keep -1, so drawRow skips them.
        if (getCurrentRow() > 11 && getCurrentRow() < 24) {
            index = (isActive()) ? 17 : 12;
        } else if (getCurrentRow() < 12) {
            index = (isActive()) ? 18 : 13;
        } else if (getCurrentRow() == 24) {
            index = (isActive()) ? 18 : 13;
        } else if (getCurrentRow() == 25) {
            index = (isActive()) ? 17 : 12;
        }
        drawRow(g, getCurrentRow(), (byte)index);
    }

    private void drawFocus(Graphics g) {
        int index = -1;

        if (getFocusedRow() == -1)
            return;

        // Same split as drawCurrent with frames 14 and 15, and rows above 25 use 16.
        if (getFocusedRow() > 11 && getFocusedRow() < 24) {
            index = 14;
        } else if (getFocusedRow() < 12) {
            index = 15;
        } else if (getFocusedRow() == 24) {
            index = 15;
        } else if (getFocusedRow() == 25) {
            index = 14;
        } else if (getFocusedRow() > 25) {
            index = 16;
        }
        drawRow(g, getFocusedRow(), (byte)index);
    }

    private void drawRow(Graphics g, byte row, byte index) {
        // Read before the armed check, so the row must be a valid index of cells even when
        // nothing is drawn.
        byte cols = cells[row][0];
        int rowOffset = 0;
        int colOffset = 0;
        // Nothing is drawn until selectRow arms the ring.
        if (!armed || index == -1) {
            return;
        }
        if (cols > 5) {
            cols = 5;
        }
        if (row > 11 && row < 24) {
            // Rows 12..23 run in reverse, so row 23 sits at the base and row 12 at base plus 11
            // times metrics[10]. Rows 12..17 also add metrics[6]. With 3 pieces, colOffset is m2 +
            // 3*m5 + m11 + 2*m23.
            rowOffset = metrics[3] + (metrics[4] - metrics[17]) / 2 + (23 - row) * metrics[10];
            if (row < 18) {
                rowOffset += metrics[6];
            }
            colOffset = metrics[2] + (cols * metrics[5]) + metrics[11];
            if (cols > 1) {
                colOffset += (cols - 1) * metrics[23];
            }
        } else if (row < 12) {
            // Rows 0..11 run forward, and rows 6..11 add metrics[6]. colOffset is measured back
            // from metrics[20], mirroring the other side.
            rowOffset = metrics[3] + (metrics[4] - metrics[17]) / 2 + row * metrics[10];
            if (row > 5) {
                rowOffset += metrics[6];
            }
            colOffset = metrics[20] - metrics[2] - cols * metrics[5] - metrics[11] - metrics[18];
            if (cols > 1) {
                colOffset -= (cols - 1) * metrics[23];
            }
        } else if (row == 24) {
            rowOffset = metrics[1] + (metrics[6] - metrics[17]) / 2;
            colOffset = metrics[20] - metrics[27] - metrics[25] - metrics[26] - metrics[11] - metrics[18];
            // The condition reduces to not active or cols above 0. The metrics[5] shift is skipped
            // only for an empty row while active.
            if (!isActive() || isActive() && cols > 0) {
                colOffset -= metrics[5];
            }
        } else if (row == 25) {
            rowOffset = metrics[1] + (metrics[6] - metrics[17]) / 2;
            colOffset = metrics[27] + metrics[25] + metrics[26] + metrics[11];
            if (!isActive() || isActive() && cols > 0) {
                colOffset += metrics[5];
            }
        } else if (row > 25) {
            rowOffset = 0;
            // Rows above 25 are centred between metrics[20] and metrics[18].
            colOffset = (metrics[20] - metrics[18]) / 2;
        }
        config.drawFrame(g, index, rowOffset, colOffset);
    }

    private boolean hasSlots(byte row) {
        boolean found = false;
        // Rows outside 0..25 count as empty, which covers the -1 that selectRow may pass.
        if (row < 0 || row > 25) {
            return false;
        }
        for (int i = 0; i < slots[row].length; i++) {
            // A slot counts as used when its first byte is not negative.
            if (slots[row][i][0] > -1) {
                found = true;
                break;
            }
        }
        return found;
    }

    public boolean isArmed() {
        return armed;
    }

    public boolean isActive() {
        return active;
    }

    public void activate() {
        active = true;
        // Focus starts on the origin, which matches cursor 0 and index 0 of the order that
        // buildOrder builds.
        setFocusedRow(getCurrentRow());
        buildOrder();
    }

    public byte[] saveState() {
        byte[] result = new byte[3];
        // The returned array holds the current row, focused row and pending slot from before the
        // reset. activeRows keeps the buildOrder list until setSlots rebuilds it.
        active = false;
        result[0] = getCurrentRow();
        result[1] = getFocusedRow();
        result[2] = pending;
        setCurrentRow(getFocusedRow());
        setFocusedRow((byte)-1);
        pending = -1;
        return result;
    }

    public void clearPending() {
        pending = -1;
    }

    public byte getPending() {
        return pending;
    }

    private void buildCycle() {
        int count = 0;
        int pos = 0;

        // The first pass counts rows to size the array, and the second fills it in ascending row
        // order.
        for (int row = 0; row < slots.length; row++) {
            for (int slot = 0; slot < slots[row].length; slot++) {
                if (slots[row][slot][0] > -1) {
                    count++;
                    break;
                }
            }
        }
        activeRows = new byte[count];
        for (byte row = 0; row < slots.length; row++) {
            for (byte slot = 0; slot < slots[row].length; slot++) {
                if (slots[row][slot][0] > -1) {
                    activeRows[pos] = row;
                    pos++;
                    break;
                }
            }
        }
        cursor = 0;
    }

    /**
     * Index 0 holds the origin. The other entries are the distinct target rows from the origin's
     * first five slots, in ascending order, each paired with the first slot that reaches it. For
     * example, origin 3 with targets 7, 7 and 10 in slots 0..2 gives rows {3,7,10} and target slots
     * {-1,0,2}. Targets must be below 28.
     */
    private void buildOrder() {
        byte origin = getCurrentRow();
        // Indexed by target row, each entry holds the first slot reaching that row, or -1. Its
        // size bounds targets below 28.
        byte[] anchors = new byte[28];
        byte count = 1;
        cursor = 0;
        for (byte slot = 0; slot < 28; slot++) {
            anchors[slot] = -1;
        }
        // Reads slots 0..4, so the origin needs at least five slot entries.
        for (byte slot = 0; slot < 5; slot++) {
            if (slots[origin][slot][0] > -1 && anchors[slots[origin][slot][0]] == -1) {
                anchors[slots[origin][slot][0]] = slot;
                count++;
            }
        }
        activeRows = new byte[count];
        targetSlots = new byte[count];
        // Filling from the highest row downward leaves activeRows ascending. count ends at 1,
        // which leaves index 0 free for the origin.
        for (byte slot = (byte)(anchors.length - 1); slot > -1; slot--) {
            if (anchors[slot] > -1) {
                activeRows[--count] = slot;
                targetSlots[count] = anchors[slot];
            }
        }
        activeRows[0] = origin;
        targetSlots[0] = -1;
    }

    private byte nextRow() {
        // An empty cycle leaves cursor and pending unchanged and returns the current row.
        if (activeRows.length == 0) {
            return getCurrentRow();
        }
        cursor++;
        // Wraps around. With 3 entries, cursor goes 2, then 3, then 0.
        if (cursor == activeRows.length) {
            cursor = 0;
        }
        if (isActive()) {
            // Index 0 is the origin, which gives a pending value of -1.
            pending = targetSlots[cursor];
        } else {
            pending = -1;
        }
        return activeRows[cursor];
    }

    private byte previousRow() {
        if (activeRows.length == 0) {
            return getCurrentRow();
        }
        cursor--;
        // Wraps from the first entry back to the last.
        if (cursor == -1) {
            cursor = (byte)(activeRows.length - 1);
        }
        if (isActive()) {
            pending = targetSlots[cursor];
        } else {
            pending = -1;
        }
        return activeRows[cursor];
    }

}
