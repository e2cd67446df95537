/*
 * Runs AppUpgradeActivity from a chosen migrationLevel and checks the settings and files that each
 * level's migration leaves. upgrade() saves the level, starts the screen, waits for it to finish
 * and reloads the settings, so every check reads what was stored. Tests that need them point
 * Dropbox at a temporary folder and the account API at a local server.
 */
package com.teltatia.narrate.app.legacy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.teltatia.internal.AccountApiServer;
import com.teltatia.internal.AppSettings;
import com.teltatia.internal.SettingsManager;
import com.teltatia.internal.SyncFolderType;
import com.teltatia.internal.SyncHelper;
import com.teltatia.narrate.app.GlobalApplication;
import com.teltatia.narrate.app.dao.service.DataService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppUpgradeActivityTest {

    @Rule
    public TemporaryFolder dropbox = new TemporaryFolder();

    @After
    public void tearDown() {
        // Removes the API address so that a later test does not call a stopped or unreachable
        // server.
        System.clearProperty("narrate.api.url");
    }

    /** Starts the screen at the given level, waits for it to finish and reloads the settings. */
    private AppSettings upgrade(int level) throws Exception {
        GlobalApplication.getSettings().migrationLevel = level;
        // Saved first so that the level, and any settings changed before the call, are in the
        // preferences when the screen starts.
        SettingsManager.save();
        AppUpgradeActivity activity = Robolectric.buildActivity(AppUpgradeActivity.class).setup().get();
        // Waits up to 250 rounds of 20 ms, about five seconds.
        for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails the test if the screen never finished within that time.
        assertTrue(activity.isFinishing());
        GlobalApplication.refreshSettings();
        return GlobalApplication.getSettings();
    }

    private static void write(File folder, String name, String text) throws Exception {
        folder.mkdirs();
        Files.writeString(new File(folder, name).toPath(), text);
    }

    @Test
    public void levelZeroMovesTheLegacyFolderToTheDefaultOne() throws Exception {
        System.setProperty("narrate.dropbox.root", dropbox.getRoot().getPath());
        // A legacy file in apps/AndroidJournal must end up in apps/narrate.
        write(new File(dropbox.getRoot(), "apps/AndroidJournal"), "a.json", "{\"entryId\":\"a\",\"body\":\"hello\"}");
        GlobalApplication.getSettings().syncEnabled = true;
        GlobalApplication.getSettings().dropboxToken = "token";

        AppSettings after = upgrade(0);

        // Starting at 0 ends at 2, with the default folder chosen.
        assertEquals(2, after.migrationLevel);
        assertEquals("/apps/narrate", after.syncFolderPath);
        assertEquals(SyncFolderType.DEFAULT, after.syncFolderType);
        assertTrue(new File(dropbox.getRoot(), "apps/narrate/a.json").exists());
    }

    @Test
    public void levelOneWithDayOneOrWithoutSync() throws Exception {
        GlobalApplication.getSettings().syncEnabled = true;
        GlobalApplication.getSettings().dayOneEnabled = true;
        AppSettings after = upgrade(1);
        // With Day One on, the folder type and path switch to the Day One journal.
        assertEquals(SyncFolderType.DAYONE, after.syncFolderType);
        assertEquals("/apps/day one/journal.dayone", after.syncFolderPath);
        assertEquals(2, after.migrationLevel);

        // after is the live settings object, so these edits are what upgrade() saves next.
        after.syncEnabled = false;
        after.syncFolderType = SyncFolderType.CUSTOM;
        after = upgrade(0);
        // With sync off, the CUSTOM folder type is left as it was.
        assertEquals(SyncFolderType.CUSTOM, after.syncFolderType);
        assertEquals(2, after.migrationLevel);
    }

    @Test
    public void levelThreeTurnsLegacyFilesIntoEntries() throws Exception {
        write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Data"), "a.json", "{\"entryId\":\"a\",\"body\":\"hello\",\"date\":1600000000000}");

        // Starting at 3 ends at 20. A DataService load then shows the file as an entry, with its
        // date in milliseconds kept.
        assertEquals(20, upgrade(3).migrationLevel);

        Intent load = new Intent(RuntimeEnvironment.getApplication(), DataService.class).putExtra("DataServiceAction", 0);
        Robolectric.buildIntentService(DataService.class, load).create().handleIntent();
        assertEquals("hello", SyncHelper.getCachedEntries().get(0).body);
        assertEquals(1600000000000L, SyncHelper.getCachedEntries().get(0).date.getTimeInMillis());
    }

    @Test
    public void levelSixteenCreatesTheUserAndSendsTheUpdate() throws Exception {
        AccountApiServer server = new AccountApiServer();
        // The server holds user u1 with this email and a referral count of 3.
        server.users.put("u1", new JSONObject("{\"objectId\":\"u1\",\"email\":\"ann@example.com\",\"narrateProGooglePlay\":false,\"narrateProOverride\":false,\"referralCount\":3}"));
        System.setProperty("narrate.api.url", server.url());
        GlobalApplication.getSettings().email = "ann@example.com";
        GlobalApplication.getSettings().referrer = "utm_source=mail&utm_content=friend";

        AppSettings after = upgrade(16);
        // Stopped only after the screen has finished, since the migration talks to the server.
        server.stop();

        assertEquals(17, after.migrationLevel);
        assertEquals("u1", after.userId);
        assertEquals(43, after.encodedUserId.length());
        assertEquals(3, after.referralCount);
        // The referrer reached the server through the user update sent during the migration.
        assertEquals("utm_source=mail&utm_content=friend", server.users.get("u1").getString("referrer"));
    }

    @Test
    public void levelSixteenWithNoServerStaysForARetry() throws Exception {
        // Port 1 on the loopback address, where the test expects no answer.
        System.setProperty("narrate.api.url", "http://127.0.0.1:1/");
        GlobalApplication.getSettings().email = "ann@example.com";

        AppSettings after = upgrade(16);

        // The level stays at 16, so UpgradeTask's loop stops and a later start retries this step.
        assertEquals(16, after.migrationLevel);
        assertNull(after.userId);
    }
}
