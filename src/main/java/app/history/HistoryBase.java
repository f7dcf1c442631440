package app.history;

import android.os.Bundle;

import app.navigation.ChangeHandler;
import app.navigation.HistoryHost;

/**
 * Navigation history contract; subclasses decide how pushed counts are recorded, popped and
 * restored.
 */
public abstract class HistoryBase {
    public HistoryBase(HistoryHost host) {
       this.host = host;
    }

    public abstract void push(int count);

    public abstract boolean popTo(int count, ChangeHandler changeHandler);

    public abstract void restoreState(Bundle savedInstanceState);

    public HistoryHost host;
}
