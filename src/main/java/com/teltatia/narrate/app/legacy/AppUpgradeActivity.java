/*
 * Shows a full-screen upgrade screen that the back key cannot close, and runs the stored data
 * migration in an UpgradeTask on the thread-pool executor. performUpgrade reads migrationLevel
 * from the shared settings, runs the step for that level and writes the next level through
 * SettingsManager.save, so the level is the only state carried from one run to the next. The steps
 * move the sync folder, import legacy file entries into the entry database, and register the user
 * account with the backend. finish always reports RESULT_OK to the caller and slides the screen
 * down.
 */
package com.teltatia.narrate.app.legacy;

import android.os.AsyncTask;
import android.os.Bundle;

import com.teltatia.internal.BaseActivity;
import com.teltatia.internal.AppSettings;
import com.teltatia.internal.SyncHelper;
import com.teltatia.internal.EntryDatabase;
import com.teltatia.internal.AccountService;
import com.teltatia.internal.UserUpdateTask;
import com.teltatia.internal.SyncFolderType;
import com.teltatia.internal.UpgradeTask;
import com.teltatia.internal.LegacySyncTask;
import com.teltatia.internal.LegacyEntryLoader;
import com.teltatia.internal.EntryConverter;
import com.teltatia.internal.FileUtil;
import com.teltatia.internal.LogUtil;
import com.teltatia.internal.ApiRequests;
import com.teltatia.internal.SettingsManager;
import com.teltatia.internal.IdUtil;
import com.teltatia.internal.HashUtil;
import com.teltatia.narrate.app.GlobalApplication;
import com.teltatia.narrate.app.R;
import com.teltatia.narrate.app.domain.Entry;
import com.teltatia.narrate.app.legacy.domain.FileEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpgradeActivity extends BaseActivity {

    /**
     * Created only once per activity instance in onStart, so coming back from the background does
     * not start a second migration run.
     */
    private UpgradeTask upgradeTask;

    // Entry point used by the upgrade task to run the migration steps
    public static void startUpgrade(AppUpgradeActivity activity) {
        activity.performUpgrade();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_upgrade);        
    }

    /**
     * Left empty, so the back key never closes this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (upgradeTask == null) {
            upgradeTask = new UpgradeTask(this, null);
            upgradeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void finish() {
        // RESULT_OK is set on every finish, whatever step ran.
        setResult(RESULT_OK);
        super.finish();
        // This is called after super.finish, so the exit uses the slide-down animation with no
        // enter animation.
        overridePendingTransition(0, R.anim.slide_down);
    }

    /**
     * Each call runs one step and records the next level: 0 or 1 become 2, 3 becomes 20, 16
     * becomes 17 once the user is created. Any other level does nothing.
     */
    private void performUpgrade() {

        int migrationLevel = GlobalApplication.getSettings().migrationLevel;

        switch(migrationLevel) {

        case 0:
        case 1:
            // The folder changes only when sync is on; otherwise this step just records level 2.
            if(GlobalApplication.getSettings().syncEnabled) {
                if(!GlobalApplication.getSettings().dayOneEnabled) {
                    // The legacy folder is saved before the legacy sync and the default folder
                    // after it, so the sync runs while the stored settings name the legacy folder.
                    GlobalApplication.getSettings().syncFolderPath = "/apps/AndroidJournal"; //$NON-NLS-1$
                    GlobalApplication.getSettings().syncFolderType = SyncFolderType.CUSTOM;
                    SettingsManager.save();
                    LegacySyncTask legacySyncTask = new LegacySyncTask();				
                    legacySyncTask.sync(null);
                    GlobalApplication.getSettings().syncFolderPath = "/apps/narrate"; //$NON-NLS-1$
                    GlobalApplication.getSettings().syncFolderType = SyncFolderType.DEFAULT;
                    SettingsManager.save();

                    // The legacy file entries are then written one by one through the same legacy
                    // task, after the settings already name the default folder.
                    List<FileEntry> legacyEntries = LegacyEntryLoader.loadEntries();
                    for(FileEntry item : legacyEntries) {
                        legacySyncTask.writeEntry(item);        
                    }
                } else {
                    // In this branch only the folder type and path change; nothing is synced or
                    // copied.
                    GlobalApplication.getSettings().syncFolderType = SyncFolderType.DAYONE;
                    GlobalApplication.getSettings().syncFolderPath = "/apps/day one/journal.dayone"; //$NON-NLS-1$
                    SettingsManager.save();
                }
            }

            GlobalApplication.getSettings().migrationLevel = 2;
            SettingsManager.save();

            break;
        case 3:

            List<FileEntry> files;

            // Both branches load the legacy file entries; when sync is on, a legacy sync runs
            // first.
            if (GlobalApplication.getSettings().syncEnabled) {     

                LegacySyncTask legacySyncTask = new LegacySyncTask();
                legacySyncTask.sync(null);

                files = LegacyEntryLoader.loadEntries();
            } else {
                files = LegacyEntryLoader.loadEntries();
            }

            // Every legacy file is converted and saved before any old data is deleted, and the
            // level is raised only at the end, so a failure here leaves the level at 3 and the
            // step runs again.
            List<Entry> entries = new ArrayList<Entry>(files.size());

            for (FileEntry file : files) {
                entries.add(EntryConverter.convert(file));
            }

            for (Entry item : entries) {
                EntryDatabase.saveEntry(item);
            }

            // Errors while deleting the old data folder and the old revision preference files are
            // swallowed, so cleanup never keeps the step from reaching level 20.
            try {
                File journal = new File("/data/data/com.teltatia.narrate.app/files" + "/Data"); //$NON-NLS-1$
                FileUtil.deleteRecursively(journal);
            } catch (Exception e) {
            }

            String oldEntriesRevisionLoc = "/data/data/" + GlobalApplication.getContext().getPackageName() + "/shared_prefs" + "/EntriesRevisionStrings";    	     

            File oldEntries = new File(oldEntriesRevisionLoc + ".xml"); //$NON-NLS-1$
            try {
                oldEntries.delete();
            } catch (Exception e) {
            }

            File oldBackupEntries = new File(oldEntriesRevisionLoc + ".bak"); //$NON-NLS-1$
            try {
                oldBackupEntries.delete();
            } catch (Exception e) {
            }

            // A final sync with no callback runs only when sync is enabled, after all converted
            // entries are in the database.
            if (GlobalApplication.getSettings().syncEnabled) {
                SyncHelper.sync(null);
            }

            GlobalApplication.getSettings().migrationLevel = 20;
            SettingsManager.save();

            break;
        case 16:
            // CREATE USER
            JSONObject body = new JSONObject();
            // If putting the email fails, the request still goes out with an empty JSON object,
            // {}.
            try {
                body.put("email", GlobalApplication.getSettings().email); //$NON-NLS-1$
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            RequestBody rBody = RequestBody.create(MediaType.parse("application/json"), body.toString()); //$NON-NLS-1$

            OkHttpClient client = new OkHttpClient();

            Request request = ApiRequests.newBuilder()
            .url("https://api.parse.com/1/functions/createUser") //$NON-NLS-1$
            .post(rBody)
            .build();

            LogUtil.log(AppUpgradeActivity.class.getSimpleName(), "Request: " + request.toString()); //$NON-NLS-1$

            Call call = client.newCall(request);

            try {
                // call.execute is synchronous, so this step blocks its thread for the whole
                // request.
                Response response = call.execute();

                if(response.isSuccessful()) {

                    String responseString = response.body().string();

                    LogUtil.log(AccountService.class.getSimpleName(), "Response: " + responseString); //$NON-NLS-1$

                    // Expects {"result": {...}} holding objectId, narrateProGooglePlay,
                    // narrateProOverride and referralCount. If a key is missing, the step stops
                    // at the JSONException below and runs again on the next start.
                    JSONObject contentObj = new JSONObject(responseString).getJSONObject("result"); //$NON-NLS-1$
                    AppSettings globalApp = GlobalApplication.getSettings();

                    globalApp.userId = contentObj.getString("objectId"); //$NON-NLS-1$
                    // encodedUserId comes from hashing the server's objectId and encoding the
                    // hash, and it is saved together with the other account fields.
                    globalApp.encodedUserId = IdUtil.encode(HashUtil.hash(globalApp.userId));
                    globalApp.narrateProGooglePlay = contentObj.getBoolean("narrateProGooglePlay"); //$NON-NLS-1$
                    globalApp.narrateProOverride = contentObj.getBoolean("narrateProOverride"); //$NON-NLS-1$
                    globalApp.referralCount = contentObj.getInt("referralCount"); //$NON-NLS-1$
                    SettingsManager.save();

                    // doInBackground is called directly, so the user update runs here,
                    // synchronously, before the level is raised.
                    new UserUpdateTask().doInBackground(null);
                } else {
                    return;
                }

            } catch (IOException e) {
                e.printStackTrace();
                return;
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            // The level becomes 17 only once the user is created. After a network error, malformed
            // JSON or an unsuccessful response it stays 16, so the step runs again on the next start.
            GlobalApplication.getSettings().migrationLevel = 17;
            SettingsManager.save();
        }
    }
}
