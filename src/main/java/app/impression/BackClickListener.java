/*
 * Handles two ImpressionFragment buttons. Kind 0 acts as a back button by forwarding to the host
 * activity, kind 1 asks for storage permission, and any other kind throws a NullPointerException.
 */
package app.impression;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

public final class BackClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public BackClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        if (this.kind != 0) {
            if (this.kind != 1) {
                throw null;
            }
            ((ImpressionFragment)this.target).requestStoragePermission();
        }
        else {
            FragmentActivity activity = ((ImpressionFragment)this.target).getActivity();
            // getActivity is null while the fragment is detached, and then the back click is
            // dropped.
            if (activity != null) {
                activity.onBackPressed();
            }
        }
    }
}
