// Stand-in for the updater library's AppInfoDialog (com.dorrivan.lib.updater, not served): shows
// the dialog_app_info layout for an offer; OK (tv_ok) opens the offer's download URL.
package com.dorrivan.lib.updater.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.dorrivan.lib.updater.R;
import com.dorrivan.lib.updater.net.model.AppInfo;

public class AppInfoDialog extends Dialog {
    private final AppInfo info;

    public AppInfoDialog(Activity activity, AppInfo info, boolean forced) {
        super(activity, R.style.UpdaterDialog);
        this.info = info;
        setCancelable(!forced);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_app_info);
        View ok = findViewById(R.id.tv_ok);
        if (ok != null) ok.setOnClickListener(ignored -> {
            try {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.getUrl())));
            } catch (ActivityNotFoundException ignoredMissing) {
                return;
            }
            dismiss();
        });
    }
}
