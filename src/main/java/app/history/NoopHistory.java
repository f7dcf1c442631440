package app.history;

import android.os.Bundle;

import app.navigation.ChangeHandler;
import app.navigation.HistoryHost;

/**
 * History that records nothing; push and restoreState do nothing, and popTo only delegates to the
 * navigator.
 */
public class NoopHistory extends HistoryBase {
    public NoopHistory(HistoryHost host) {
        super(host);
    }

    @Override
    public void push(int count) {

    }

    @Override
    public boolean popTo(int count, ChangeHandler changeHandler) {
        // True only when popBack reports at least one popped entry.
        return host.popBack(count, changeHandler) > 0;
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {

    }
}
