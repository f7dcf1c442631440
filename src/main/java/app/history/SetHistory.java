package app.history;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import app.navigation.HistoryHost;

/**
 * History without duplicates, ordered by the most recent push of each count.
 */
public class SetHistory extends BundleHistory {
    public SetHistory(HistoryHost host) {
        super(host);
        entries = new LinkedHashSet<>();
    }

    /**
     * Removing first moves an existing count to the end, since re-adding to a LinkedHashSet keeps
     * its old position. Example: {1,2,3} push 1 gives {2,3,1}.
     */
    @Override
    public void push(int count) {
        entries.remove(count);
        entries.add(count);
    }

    @Override
    public int size() {
        return entries.size();
    }

    /**
     * Needs at least two entries, or get throws IndexOutOfBoundsException. Example: {2,3,1}
     * returns 3 and leaves {2}.
     */
    @Override
    public int pop() {
        ArrayList<Integer> ordered = new ArrayList<>(entries);
        int element = ordered.get(entries.size() - 1);
        int prev = ordered.get(entries.size() - 2);
        entries.remove(element);
        entries.remove(prev);
        return prev;
    }

    /**
     * Duplicates in the list collapse, keeping the position of the first occurrence.
     */
    @Override
    public void setEntries(ArrayList<Integer> entries) {
        this.entries.clear();
        this.entries.addAll(entries);
    }

    public Set<Integer> entries;
}
