/*
 * A non-cancellable dialog built on the exit modal's layout, so the ids subject, txt_dia, btn_yes
 * and btn_no must stay in custom_exit_modal. The update button starts an ACTION_VIEW for the url.
 * The no button dismisses the dialog and then finishes the given activity.
 */
package com.miteza.webapp.ForceUpdate;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;
import android.widget.TextView;

import com.miteza.webapp.MainActivity;
import com.miteza.webapp.R;

// The forced update: it cannot be cancelled; update opens the new version's url, no closes the app
public class ForceUpdate extends Dialog {

    public ForceUpdate(MainActivity mainActivity, String url) {
        super(mainActivity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_exit_modal);
        setCancelable(false);
        ((TextView) findViewById(R.id.subject)).setText(R.string.update_available_subject);
        ((TextView) findViewById(R.id.txt_dia)).setText(R.string.update_available_text);
        TextView update = findViewById(R.id.btn_yes);
        update.setText(R.string.update_btn_update);
        // The dialog is not dismissed here, so it is still showing when the user comes back from
        // the viewer.
        update.setOnClickListener(v ->
                mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
        TextView no = findViewById(R.id.btn_no);
        no.setText(R.string.update_btn_no);
        no.setOnClickListener(v -> {
            dismiss();
            mainActivity.finish();
        });
    }
}
