/*
 * Counts launches in the private RateAppDialog preferences and, once the count reaches the
 * maximum, shows a rate-or-later prompt whose Rate button opens the store page for the package
 * name. Configure it through the chained setters before calling show, which reads the fields as
 * they are at that moment.
 */
package com.raltero.vinedownload.UT;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.raltero.vinedownload.R;

// Asks for a rating once every (maximum - minimum) launches
public class RateAppDialog {
    private final Context context;
    private int minimum;
    private int maximum;
    private String message;
    private String packageName;

    public RateAppDialog(Context context) {
        this.context = context;
    }

    public RateAppDialog setMinimum(int minimum) {
        this.minimum = minimum;
        return this;
    }

    public RateAppDialog setMaximum(int maximum) {
        this.maximum = maximum;
        return this;
    }

    public RateAppDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public RateAppDialog setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    // Counts this launch; on the one that reaches the maximum, asks and starts the count again
    public void show() {
        SharedPreferences preferences = context.getSharedPreferences("RateAppDialog", Context.MODE_PRIVATE);
        // A first launch starts from minimum. With minimum 0 and maximum 3, launches 1 and 2 store
        // 1 and 2, launch 3 reaches 3, shows the prompt and stores 0, and launch 6 shows it again.
        // A maximum at or below minimum + 1 prompts on every launch.
        int count = preferences.getInt("launchCount", minimum) + 1;
        if (count >= maximum) {
            count = minimum;
            new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        }
                    })
                    .setNegativeButton(R.string.later, null)
                    .show();
        }
        // The count is saved whether or not the prompt showed; apply() writes it in the
        // background.
        preferences.edit().putInt("launchCount", count).apply();
    }
}
