/*
 * Makes local backups by copying the entries database file into the app's "backups" folder. They
 * are taken on demand through backupNow(), or by a repeating alarm that AlarmReceiver answers by
 * calling backupNow(). setScheduled() turns that alarm on or off. RestoreBackupDialog reads the
 * same folder and relies on the name format used here.
 */
package com.teltatia.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.teltatia.narrate.app.GlobalApplication;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Local backups: copies of the entries database in the app's folder "backups", made on demand or
 * by a repeating alarm at the "key_backup_frequency" interval.
 */
public class LocalBackupManager {

    // By the values of "key_backup_frequency": 0 daily, 1 weekly, 2 monthly
    private static final long[] INTERVALS = { AlarmManager.INTERVAL_DAY, 7 * AlarmManager.INTERVAL_DAY, 30 * AlarmManager.INTERVAL_DAY };

    /** Runs a backup when the alarm goes off. */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            backupNow();
        }
    }

    public static File getBackupFolder() {
        return new File(GlobalApplication.getContext().getFilesDir(), "backups"); //$NON-NLS-1$
    }

    /**
     * Copies the entries database to a backup file named by the current date and time.
     */
    public static void backupNow() {
        Context context = GlobalApplication.getContext();
        File database = context.getDatabasePath(EntryDatabase.DATABASE_NAME);
        // The fixed-width, zero-padded digits make names sort in time order, which
        // RestoreBackupDialog relies on; Locale.US keeps the digits ASCII.
        String name = "entries-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".db"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        try {
            getBackupFolder().mkdirs();
            // Without REPLACE_EXISTING, a second backup within the same second fails with
            // FileAlreadyExistsException, and a missing database fails with NoSuchFileException;
            // both are logged and nothing else happens.
            Files.copy(database.toPath(), new File(getBackupFolder(), name).toPath());
        } catch (IOException e) {
            LogUtil.log("LocalBackupManager", "backup failed: " + e); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    @SuppressWarnings("deprecation")
    public static void setScheduled(boolean scheduled) {
        Context context = GlobalApplication.getContext();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same request code and intent are used on both paths, so cancel() matches the alarm
        // set earlier, and setting it again replaces the old alarm instead of adding one.
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        if (scheduled) {
            long interval = INTERVALS[Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("key_backup_frequency", "0"))]; //$NON-NLS-1$ //$NON-NLS-2$
            // With RTC the alarm does not wake the device, and the first backup comes one full
            // interval after scheduling; for weekly, that is seven days from now.
            alarms.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval, alarm);
        } else {
            alarms.cancel(alarm);
        }
    }
}
