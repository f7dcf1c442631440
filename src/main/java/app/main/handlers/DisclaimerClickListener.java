/*
 * Handles the two buttons of a disclaimer dialog through a DialogShowListener target that holds
 * the activity and the dialog. Kind 0 logs a Sentry breadcrumb and opens the configured disclaimer
 * action URL with an ACTION_VIEW intent. Kind 1 stores true under the activity's disclaimer key in
 * the app preferences, dismisses the dialog and logs a breadcrumb. Any other kind throws a
 * NullPointerException.
 */
package app.main.handlers;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.auth.AppConfiguration;

import io.sentry.Sentry;
import io.sentry.event.BreadcrumbBuilder;

public final class DisclaimerClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public DisclaimerClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        if (kind != 0) {
            if (kind != 1) {
                throw null;
            }
            // apply writes the flag asynchronously, so the flag is set in memory before the dialog
            // closes.
            AppConfiguration.Companion.getPreferences(((DialogShowListener)this.target).activity).edit().putBoolean(((DialogShowListener)this.target).activity.getDisclaimerKey(), true).apply();
            ((DialogShowListener)this.target).dialog.dismiss();
            Sentry.getContext().recordBreadcrumb(new BreadcrumbBuilder().setMessage("dismiss disclaimer").setCategory("app").build());
        }
        else {
            Sentry.getContext().recordBreadcrumb(new BreadcrumbBuilder().setMessage("open disclaimer action URL").setCategory("app").build());
            // startActivity throws ActivityNotFoundException if no installed app can view this
            // URI.
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(AppConfiguration.Companion.getInstance().getDisclaimerActionUrl()));
            ((DialogShowListener)this.target).activity.startActivity(intent);
        }
    }
}
