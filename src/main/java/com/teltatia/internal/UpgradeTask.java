/*
 * Loops the migration on a background thread, then does the closing work back on the main thread.
 */
package com.teltatia.internal;

import android.os.AsyncTask;

import com.teltatia.narrate.app.GlobalApplication;
import com.teltatia.narrate.app.legacy.AppUpgradeActivity;

/**
 * Runs the upgrade screen's migration steps off the main thread until the stored migrationLevel
 * stops changing, then runs onFinished, if any, and closes the screen.
 */
public class UpgradeTask extends AsyncTask<Void, Void, Void> {

    private final AppUpgradeActivity activity;
    private final Runnable onFinished;

    public UpgradeTask(AppUpgradeActivity activity, Runnable onFinished) {
        this.activity = activity;
        this.onFinished = onFinished;
    }

    @Override
    protected Void doInBackground(Void... params) {
        int level;
        // Each pass starts from the level it has just read. A pass that raises the level, say from
        // 16 to 17, earns another pass; one that leaves it unchanged, as 16 does when no server is
        // reachable, ends the loop.
        do {
            level = GlobalApplication.getSettings().migrationLevel;
            AppUpgradeActivity.startUpgrade(activity);
        } while (GlobalApplication.getSettings().migrationLevel != level);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (onFinished != null) {
            onFinished.run();
        }
        activity.finish();
    }
}
