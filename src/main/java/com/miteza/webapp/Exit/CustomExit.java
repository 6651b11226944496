/*
 * Chooses what a back press does by reading three integer resources on every call to show. The
 * modal path finishes the activity only from its yes button. The toast path finishes only when a
 * second call comes before exitDeadline, which the first call sets two seconds ahead in elapsed
 * time.
 */
package com.miteza.webapp.Exit;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.miteza.webapp.R;

/**
 * The exit on back: a plain finish (is_custom_exit 0), a dialog (exit_modal 1), or a toast that
 * asks for a second back within two seconds (exit_toast 1).
 */
public class CustomExit {

    private static final long DOUBLE_BACK_MILLIS = 2000;

    // Static, since a new CustomExit is made on every back press
    private static long exitDeadline = 0;

    public void show(Activity activity) {
        Resources resources = activity.getResources();
        // is_custom_exit gates both custom forms: at 0 the other two flags are never read and the
        // activity finishes. When exit_modal and exit_toast are both 1, the modal wins.
        boolean custom = resources.getInteger(R.integer.is_custom_exit) == 1;
        if (custom && resources.getInteger(R.integer.exit_modal) == 1) {
            showModal(activity);
        } else if (custom && resources.getInteger(R.integer.exit_toast) == 1) {
            showToast(activity);
        } else {
            activity.finish();
        }
    }

    private void showModal(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_exit_modal);
        ((TextView) dialog.findViewById(R.id.subject)).setText(R.string.exit_modal_title);
        ((TextView) dialog.findViewById(R.id.txt_dia)).setText(R.string.exit_modal_message);
        TextView yes = dialog.findViewById(R.id.btn_yes);
        yes.setText(R.string.exit_modal_yes_text);
        // The dialog is dismissed before finish so it is not left showing on a window that is
        // going away.
        yes.setOnClickListener(v -> {
            dialog.dismiss();
            activity.finish();
        });
        TextView no = dialog.findViewById(R.id.btn_no);
        no.setText(R.string.exit_modal_no_text);
        no.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void showToast(Activity activity) {
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime is monotonic, so changing the wall clock cannot shorten or stretch the
        // window. Example: a first back at 10000 ms sets the deadline to 12000. A back at 11500
        // finishes. A back at 12500 shows the toast again and moves the deadline to 14500.
        if (now < exitDeadline) {
            activity.finish();
            return;
        }
        exitDeadline = now + DOUBLE_BACK_MILLIS;
        View layout = activity.getLayoutInflater().inflate(R.layout.custom_exit_toast, null);
        ((TextView) layout.findViewById(R.id.text)).setText(R.string.exit_toast_message);
        Toast toast = new Toast(activity.getApplicationContext());
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
}
