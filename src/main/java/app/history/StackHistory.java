package app.history;

import java.util.ArrayList;
import java.util.Stack;

import app.navigation.HistoryHost;

/**
 * History that keeps every push, duplicates included, in push order.
 */
public class StackHistory extends BundleHistory {
    public StackHistory(HistoryHost host) {
        super(host);
    }

    /**
     * Discards the top and returns the one beneath, removing both; fewer than two entries throws
     * EmptyStackException.
     */
    @Override
    public int pop() {
        this.entries.pop();
        return this.entries.pop();
    }

    @Override
    public int size() {
        return this.entries.size();
    }

    @Override
    public void setEntries(ArrayList<Integer> entries) {
        this.entries.clear();
        this.entries.addAll(entries);
    }

    @Override
    public void push(int count) {
        this.entries.push(count);
    }

    public Stack<Integer> entries = new Stack<>();
}
