package com.nokia.mid.appl.bckg.s;

import com.nokia.mid.appl.bckg.AlertDialog;
import com.nokia.mid.appl.bckg.GameView;
import com.nokia.mid.appl.bckg.Stage;
import com.nokia.mid.appl.bckg.StateListener;
import com.nokia.mid.appl.bckg.Strings;
import com.nokia.mid.appl.bckg.Track;
import com.nokia.mid.appl.bckg.stages.BasicStage;

import javax.microedition.lcdui.Display;

// Stage that asks the player through a dialog and blocks until the user
// makes a selection on the board.
public class BlockingPrompt extends Stage implements StateListener, BasicStage {
    private Display display;
    private boolean cancelled, chosen;
    private byte resultFrom, resultTo, resultSlot;

    public BlockingPrompt(GameView owner, Display disp, byte type) {
        super(owner, type);
        display = disp;
    }

    public synchronized void reset() {
        cancelled = true;
        notify();
    }

    /**
     * Message 13 is used for kind 0 and 16 otherwise, with number as its argument.
     */
    public boolean accepts(byte[][] cells, int number) {
        int ref = (super.kind == 0) ? 13 : 16;
        AlertDialog dialog = new AlertDialog(display, Strings.getString(4),
                Strings.getStringWithArgs(ref, new String[]{Integer.toString(number)}),
                Strings.getString(3), Strings.getString(41));
        return dialog.ask();
    }

    /**
     * Blocks until update or reset calls notify. Returns null on reset or interrupt. Otherwise it
     * returns one 4-byte move holding the chosen from, to and slot at 1..3, with element 0 left
     * at 0.
     */
    public byte[][] nextMove(byte[][] cells, Track track) {
        byte[] coords;
        super.owner.setStateListener(this);
        try {
            super.owner.enableSelection();
            synchronized (this) {
                // A selection or reset made before this wait is kept by its flag.
                while (!chosen && !cancelled) {
                    wait();
                }
                chosen = false;
                if (cancelled) {
                    // Cleared so the next call does not return at once.
                    cancelled = false;
                    return null;
                }
            }
        } catch (InterruptedException ex) {
            return null;
        }
        super.owner.disableSelection();
        super.owner.refresh();
        coords = new byte[4];
        coords[1] = resultFrom;
        coords[2] = resultTo;
        coords[3] = resultSlot;
        byte[][] result = new byte[1][];
        result[0] = coords;
        return result;
    }

    public synchronized void update(byte from, byte to, byte slot, boolean selected) {
        resultFrom = from;
        resultTo = to;
        resultSlot = slot;
        chosen = true;
        notify();
    }
}
