package app.history;

import android.os.Bundle;

import java.util.ArrayList;

import app.navigation.ChangeHandler;
import app.navigation.HistoryHost;

/**
 * Base for histories restored from a Bundle; subclasses supply storage through size, pop and
 * setEntries.
 */
public abstract class BundleHistory extends HistoryBase {
    public BundleHistory(HistoryHost host) {
        super(host);
    }

    /**
     * Repeats popBack until count is used up or a pass pops nothing; returns true if anything was
     * popped.
     */
    @Override
    public boolean popTo(int count, ChangeHandler changeHandler) {
        boolean changed = false;
        boolean popped;

        do {
            int poppedCount = host.popBack(count, changeHandler);
            popped = true;
            if (poppedCount > 0) {
                // Example: count 3 with popBack returning 2 leaves 1 for the next pass.
                count -= poppedCount;
                changed = true;
            } else {
                if (this.size() > 1) {
                    this.pop();
                    continue;
                }
                popped = false;
            }
        } while (count > 0 && popped);

        return changed;
    }

    /**
     * A null bundle or a missing EXTRA_STACK_HISTORY list leaves the current entries as they are.
     */
    @Override
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;

        ArrayList<Integer> extra = savedInstanceState.getIntegerArrayList("EXTRA_STACK_HISTORY");
        if (extra != null) {
            this.setEntries(extra);
        }
    }

    public abstract int size();
    public abstract int pop();
    public abstract void setEntries(ArrayList<Integer> entries);
}
