/*
 * Opens the details of a match for a ScanFragment.MatchHolder target. Kinds 0 and 1 behave the
 * same way: each shows the holder's match on the holder's fragment. Nothing happens when the
 * holder has no match, and any other kind throws a NullPointerException.
 */
package app.devices;

import android.view.View;

import app.color.contrast.ColorMatch;

public final class SelectionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public SelectionClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        if (this.kind != 0) {
            if (this.kind != 1) {
                throw null;
            }
            // The target must be a MatchHolder, or the cast fails.
            ColorMatch match = ((ScanFragment.MatchHolder)this.target).getMatch();
            if (match != null) {
                ((ScanFragment.MatchHolder)this.target).getFragment().showMatchDetails(match);
            }
        }
        else {
            ColorMatch match = ((ScanFragment.MatchHolder)this.target).getMatch();
            if (match != null) {
                ((ScanFragment.MatchHolder)this.target).getFragment().showMatchDetails(match);
            }
        }
    }
}
