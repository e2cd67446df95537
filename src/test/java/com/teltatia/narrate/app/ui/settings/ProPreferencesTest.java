/*
 * Robolectric tests drive the Narrate Pro settings screen through its preferences and check what
 * each action leaves behind: stored settings, sync registrations with ContentResolver, alarms,
 * toasts, dialogs and started activities or services. Every test begins with open(), which points
 * Dropbox file storage at a fresh temporary folder and builds the activity. click() and
 * cancelDialog() idle the main looper after acting, so work the screen posts has run before the
 * assertions. Stored values are read back through settings().
 */
package com.teltatia.narrate.app.ui.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.teltatia.internal.AppSettings;
import com.teltatia.internal.EntryDatabase;
import com.teltatia.internal.SettingsManager;
import com.teltatia.internal.SettingsStore;
import com.teltatia.internal.SyncAccount;
import com.teltatia.internal.SyncUtil;
import com.teltatia.narrate.app.GlobalApplication;
import com.teltatia.narrate.app.R;
import com.teltatia.narrate.app.dao.service.DataService;
import com.teltatia.narrate.app.domain.Entry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ProPreferencesTest {

    /**
     * Each test gets a new empty folder that serves as the Dropbox account's root and is deleted
     * after the test.
     */
    @Rule
    public TemporaryFolder dropbox = new TemporaryFolder();

    /**
     * Kept so tests can pause and resume the activity, which some sign-in checks need.
     */
    private ActivityController<ProPreferences> controller;
    private ProPreferences screen;

    private void open() {
        // Set before the activity is built. DropboxClient reads this property on every file
        // access, so account paths such as "/journal" resolve under this test's own temporary
        // folder.
        System.setProperty("narrate.dropbox.root", dropbox.getRoot().getPath());
        // setup() takes the activity through create, start and resume, so its preferences exist
        // and findPreference works right away.
        controller = Robolectric.buildActivity(ProPreferences.class).setup();
        screen = controller.get();
    }

    private Preference pref(String key) {
        return screen.findPreference(key);
    }

    private void click(String key) {
        // Clicking with the preference screen as parent runs the same handling as a tap. The idle
        // afterwards runs what the screen posted to the main looper, such as showing a dialog,
        // before the caller asserts.
        pref(key).performClick(screen.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // Returns the most recently shown dialog. The cast assumes the screen shows an
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void cancelDialog() {
        // Presses the dialog's negative button, then idles so the cancel handling has run.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AppSettings settings() {
        // Calls refreshSettings before each read. Every assertion on what the screen stored goes
        // through here.
        GlobalApplication.refreshSettings();
        return GlobalApplication.getSettings();
    }

    @Test
    public void opensWithActionBarTitleSummariesAndBackArrow() {
        // commit() writes at once, so the interval of 3600 seconds and the status text are stored
        // before the screen reads them. The test expects "1 hour" as the interval summary.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_sync_interval", "3600").putString("key_sync_status", "Last synced today").commit();
        // Changed on the global settings object and saved before open(), so the folder summary can
        // show "/journal".
        GlobalApplication.getSettings().syncFolderPath = "/journal";
        SettingsManager.save();
        open();

        assertEquals("Narrate Pro Settings", ((android.widget.TextView) screen.getActionBar().getCustomView().findViewById(R.id.title)).getText());
        assertEquals("/journal", pref("choose_sync_folder").getSummary());
        assertEquals("1 hour", pref("key_sync_interval").getSummary());
        assertEquals("Last synced today", pref("key_sync_status").getSummary());
        // No sync service is turned on in this test, and both entries are expected disabled. The
        // Dropbox test expects the interval to be enabled once Dropbox sync starts.
        assertFalse(pref("key_sync_interval").isEnabled());
        assertFalse(pref("choose_sync_folder").isEnabled());

        // Tapping the back arrow in the custom action bar must finish the activity with the
        // slide-out-to-right exit animation.
        screen.getActionBar().getCustomView().findViewById(R.id.nav_item).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(R.anim.slide_out_to_right, shadowOf(screen).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void dropboxOnSignsInChoosesAFolderAndStartsSync() {
        // A folder under the temporary root becomes the account folder "/journal" for
        // DropboxClient, so the chooser can list it after "/apps/narrate".
        new File(dropbox.getRoot(), "journal").mkdirs();
        open();
        click("useDropbox");
        // Pausing and resuming acts as the return from sign-in. The sign-in session counts a
        // started sign-in as successful, and the test expects a token to be stored by this point.
        controller.pause().resume();

        assertNotNull(settings().dropboxToken);
        AlertDialog chooser = dialog();
        assertEquals("/apps/narrate", chooser.getListView().getAdapter().getItem(0));
        // Item 1 is the second entry, which is the "/journal" folder made above.
        shadowOf(chooser).clickOnItem(1);

        assertEquals("/journal", pref("choose_sync_folder").getSummary());
        Account account = SyncAccount.getAccount();
        assertEquals(1, ContentResolver.getIsSyncable(account, SyncUtil.AUTHORITY));
        // Periodic sync periods are in seconds, so 10800 is 3 hours: the interval expected when no
        // interval is stored.
        assertEquals(10800, ContentResolver.getPeriodicSyncs(account, SyncUtil.AUTHORITY).get(0).period);
        assertEquals(1, ShadowContentResolver.getStatus(account, SyncUtil.AUTHORITY).syncRequests);
        assertEquals("Data resyncing…", ShadowToast.getTextOfLatestToast());
        assertTrue(pref("key_sync_interval").isEnabled());
    }

    @Test
    public void dropboxCancelReauthenticateChooseAgainAndOff() {
        // With a token already saved, turning Dropbox on is expected to show a dialog, which is
        // cancelled next.
        GlobalApplication.getSettings().dropboxToken = "token";
        SettingsManager.save();
        open();
        click("useDropbox");
        cancelDialog();
        // Cancelling must leave both the checkbox and the stored Dropbox flag off.
        assertFalse(((CheckBoxPreference) pref("useDropbox")).isChecked());
        assertFalse(settings().syncWithDropbox);

        click("useDropbox");
        shadowOf(dialog()).clickOnItem(0);
        // Signing in again must replace the saved token. The session makes a random token when
        // sign-in finishes, so the new one cannot equal "token".
        click("reauthenticate_dropbox");
        controller.pause().resume();
        assertFalse("token".equals(settings().dropboxToken));

        // Cancelling a later folder change keeps Dropbox sync on, unlike cancelling the first
        // choice.
        click("choose_sync_folder");
        cancelDialog();
        assertTrue(settings().syncWithDropbox);

        // A further click turns Dropbox off, and re-sign-in is then expected to be disabled.
        click("useDropbox");
        assertFalse(pref("reauthenticate_dropbox").isEnabled());
    }

    @Test
    public void driveOnGoesThroughTheRecoveryIntent() throws Exception {
        open();
        // The first round cancels the recovery activity and the second accepts it. The checkbox
        // must follow: unchecked, then checked.
        for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            click("sync_google_drive");
            // Polls up to 100 rounds of 20 ms, about 2 seconds, idling the main looper each round.
            // This allows for the request arriving later than the click's own idle.
            for (int i = 0; i < 100 && shadowOf(screen).peekNextStartedActivityForResult() == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // When no account is named, the token call throws a recoverable error holding an
            // account-chooser intent. The screen is expected to start it with request code 9997.
            ShadowActivity.IntentForResult recovery = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(9997, recovery.requestCode);

            // Delivers the result to the screen as if the recovery activity had returned it, with
            // an empty data intent.
            shadowOf(screen).receiveResult(recovery.intent, result, new Intent());
            assertEquals(result == Activity.RESULT_OK, ((CheckBoxPreference) pref("sync_google_drive")).isChecked());
        }

        assertTrue(settings().syncWithGoogleDrive);
    }

    @Test
    public void driveWithDropboxOnAsksFirstAndOffClearsSync() {
        // Dropbox is stored as on before the screen opens, so turning Drive on must first ask in a
        // dialog.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("useDropbox", true).commit();
        SettingsStore.setSyncStatus("Last synced today");
        open();
        // Marked syncable after open(), so a later value of 0 shows that the cancel path turned
        // sync off.
        ContentResolver.setIsSyncable(SyncAccount.getAccount(), SyncUtil.AUTHORITY, 1);

        click("sync_google_drive");
        // Cancelling that question must leave Drive off, reset the status summary to "N/A" and
        // make the account unsyncable.
        cancelDialog();

        assertFalse(((CheckBoxPreference) pref("sync_google_drive")).isChecked());
        assertEquals("N/A", pref("key_sync_status").getSummary());
        assertEquals(0, ContentResolver.getIsSyncable(SyncAccount.getAccount(), SyncUtil.AUTHORITY));
    }

    @Test
    public void syncIntervalDataNetworkAndStatus() {
        open();
        Account account = SyncAccount.getAccount();
        ((ListPreference) pref("key_sync_interval")).setValue("21600");
        assertEquals(21600, ContentResolver.getPeriodicSyncs(account, SyncUtil.AUTHORITY).get(0).period);
        assertEquals("6 hours", pref("key_sync_interval").getSummary());

        ((ListPreference) pref("key_sync_interval")).setValue("-1");
        // A value of "-1" is expected to remove the periodic sync entirely and show "None".
        assertTrue(ContentResolver.getPeriodicSyncs(account, SyncUtil.AUTHORITY).isEmpty());
        assertEquals("None", pref("key_sync_interval").getSummary());

        click("sync_on_data_network");
        assertTrue(settings().syncOnDataNetwork);
        // Set while the screen is open, so the status summary must update without reopening the
        // screen.
        SettingsStore.setSyncStatus("Sync failed");
        assertEquals("Sync failed", pref("key_sync_status").getSummary());
    }

    @Test
    public void localBackupScheduleBackupNowAndRestore() {
        // The alarm shadow is taken before open(), so it sees every alarm the screen sets.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE));
        open();
        click("key_local_backup");
        // Turning local backup on must schedule an alarm that repeats daily. Frequency "1"
        // switches it to 7 days, and turning backup off cancels all alarms.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.getNextScheduledAlarm().getIntervalMs());
        ((ListPreference) pref("key_backup_frequency")).setValue("1");
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarms.getNextScheduledAlarm().getIntervalMs());
        click("key_local_backup");
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // One entry is saved, backed up and then deleted, so only the restore can bring the count
        // back to 1.
        Entry entry = new Entry();
        EntryDatabase.saveEntry(entry);
        click("key_backup_now");
        EntryDatabase.deleteEntry(entry);
        click("key_restore_backup");
        shadowOf(dialog()).clickOnItem(0);
        // Robolectric only records started services, so the restore intent is taken and run by
        // hand through DataService.
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(DataService.class, load).create().handleIntent();

        assertEquals(1, settings().numEntries);
    }

    @Test
    public void betaLinkOpensTheBrowser() {
        open();
        click("beta_versions_link");
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Only the action and the https scheme are checked, not the full address.
        assertEquals("https", browser.getData().getScheme());
    }
}
