package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.auth.AppConfiguration;
import app.main.handlers.DialogShowListener;

import com.bratavan.prisma.MainActivity;

import reporting.client.ErrorReporter;
import reporting.client.event.ErrorEvent;

public final class DisclaimerClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public DisclaimerClickListener(int n, Object target) {
        this.kind = n;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // kind 0 opens the configured disclaimer URL and kind 1 records acceptance and closes the
        // dialog. Any other value throws.
        int n = this.kind;
        if (n != 0) {
            if (n != 1) {
                throw null;
            }
            // Stores true under the activity's disclaimer key before the dialog is dismissed.
            AppConfiguration.Companion.preferences(((DialogShowListener)this.target).activity).edit().putBoolean(MainActivity.getDisclaimerKey(((DialogShowListener)this.target).activity), true).apply();
            ((DialogShowListener)this.target).dialog.dismiss();
            ErrorReporter.getInstance().report(new ErrorEvent(null, null, null, "dismiss disclaimer", "app", null));
        }
        else {
            // The event is reported before the VIEW intent is started.
            ErrorReporter.getInstance().report(new ErrorEvent(null, null, null, "open disclaimer action URL", "app", null));
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(AppConfiguration.Companion.getConfig().getDisclaimerActionUrl()));
            ((DialogShowListener)this.target).activity.startActivity(intent);
        }
    }
}
