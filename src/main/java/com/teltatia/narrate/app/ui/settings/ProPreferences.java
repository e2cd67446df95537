/*
 * Builds and runs the pro settings screen, where the user turns Dropbox sync, Google Drive sync,
 * the periodic sync interval and scheduled local backups on or off. The preferences are inflated
 * and bound in onCreate, and from then on every change goes through onSharedPreferenceChanged,
 * which is registered in onResume and unregistered in onDestroy. Enabling a service ends in
 * startSync, which marks the sync account syncable, picks a periodic interval and asks for a full
 * resync. Dropbox auth leaves the activity and is finished in onResume through the
 * dropboxAuthStarted flag. Drive token work runs on a background thread and posts back to the main
 * thread, either to start syncing or to clear the checkbox.
 */
package com.teltatia.narrate.app.ui.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltatia.internal.AccountCredential;
import com.teltatia.internal.LocalBackupManager;
import com.teltatia.internal.AnalyticsTracker;
import com.teltatia.internal.SyncUtil;
import com.teltatia.internal.DropboxClient;
import com.teltatia.internal.SyncService;
import com.teltatia.internal.SyncAccount;
import com.teltatia.internal.RestoreBackupDialog;
import com.teltatia.internal.DropboxFolderChooser;
import com.teltatia.internal.FolderChooserListener;
import com.teltatia.internal.SyncSwitchDialog;
import com.teltatia.internal.DebugLogger;
import com.teltatia.internal.SettingsStore;
import com.teltatia.internal.DropboxConnection;
import com.teltatia.internal.DropboxAuthSession;
import com.teltatia.internal.DropboxAppKeys;
import com.teltatia.internal.DropboxAccessType;
import com.teltatia.internal.TokenAuthException;
import com.teltatia.internal.TokenUtil;
import com.teltatia.internal.RecoverableAuthException;
import com.teltatia.internal.DriveClient;
import com.teltatia.narrate.app.R;
import com.teltatia.narrate.app.GlobalApplication;

import java.io.IOException;

/**
 * The activity is its own click listener and shared-preference listener, so onPreferenceClick and
 * onSharedPreferenceChanged switch on the preference key to tell the sources apart.
 */
@SuppressWarnings("deprecation")
public class ProPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener
{

	CheckBoxPreference useDropboxPreference;
	Preference syncFolderPreference;
	Preference reauthenticatePreference;
	ListPreference syncIntervalPreference;
	CheckBoxPreference syncGoogleDrivePreference;
	Preference syncStatusPreference;
	CheckBoxPreference localBackupPreference;
	ListPreference backupFrequencyPreference;
	Preference restoreBackupPreference;

	/**
	 * True only while the first folder pick after switching Dropbox on is pending, so that
	 * cancelling that pick switches Dropbox off again, while cancelling a later re-pick changes
	 * nothing.
	 */
	boolean waitingForDropboxSync;
	DropboxFolderChooser dropboxHelper;
	private DropboxConnection<DropboxAuthSession> dropboxSession;
	private AccountCredential googleAccountHelper;
	private DriveClient googleDriveClient;

	/**
	 * Set just before the Dropbox auth screen is opened; onResume reads and clears it, so only the
	 * first resume after leaving for auth tries to finish authentication.
	 */
	private boolean dropboxAuthStarted = false;
	/**
	 * Marks that auth came from the re-authenticate item, so a failed or abandoned attempt leaves
	 * the Dropbox checkbox as it was instead of clearing it.
	 */
	private boolean reauthenticating = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup action bar
		ActionBar ab = getActionBar();
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayShowCustomEnabled(true);
		// Replaces the standard title with a custom view whose back icon calls finish(), so it
		// gets the same slide-out animation as the back key.
		View actionBarView = View.inflate(ProPreferences.this, R.layout.action_bar_title_view, null);
		ImageView navItem = actionBarView.findViewById(R.id.nav_item);
		TextView titleView = actionBarView.findViewById(R.id.title);
		navItem.setImageResource(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		titleView.setText(getString(R.string.narrate_pro_settings));
		ab.setCustomView(actionBarView);
		navItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Must come before any findPreference call below; until the XML is inflated every lookup
		// returns null.
		addPreferencesFromResource(R.xml.pro_preferences);

		// Pro Preferences
		useDropboxPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.key_use_dropbox));
		syncFolderPreference = getPreferenceScreen().findPreference(getString(R.string.sync_folder_key));
		reauthenticatePreference = getPreferenceScreen().findPreference(getString(R.string.reauthenticate_dropbox_key));
		syncGoogleDrivePreference = (CheckBoxPreference) getPreferenceScreen().findPreference("sync_google_drive");
		syncIntervalPreference = (ListPreference) getPreferenceScreen().findPreference("key_sync_interval");
		localBackupPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("key_local_backup");
		backupFrequencyPreference = (ListPreference) getPreferenceScreen().findPreference("key_backup_frequency");
		restoreBackupPreference = findPreference("key_restore_backup");

		restoreBackupPreference.setOnPreferenceClickListener(this);
		reauthenticatePreference.setOnPreferenceClickListener(this);
		syncFolderPreference.setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference("beta_versions_link").setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference("key_backup_now").setOnPreferenceClickListener(this);

		// The chooser reports back through this listener; onFolderChosen starts Dropbox sync and
		// onCancelled only undoes the Dropbox switch during the initial setup.
		dropboxHelper = new DropboxFolderChooser(this);
		dropboxHelper.setListener(new FolderChooserListener() {
			@Override
			public void onCancelled() {

				if (waitingForDropboxSync) {

					useDropboxPreference.setChecked(false);

					GlobalApplication.getSettings().syncWithDropbox = false;
					SettingsStore.saveSettings();


					//Set waitingForDropboxSync to false
					waitingForDropboxSync = false;

					// Clearing here turns off the shared sync account as a whole, not only Drive,
					// so a cancelled Dropbox setup leaves nothing scheduled.
					clearGoogleDriveSync();

				}

			}

			@Override
			public void onFolderChosen(DropboxClient client, String directory) {
				// The summary shows the chosen path, and startSync then switches on the sync
				// controls and asks for a resync straight away.
				syncFolderPreference.setSummary(directory);
				startSync(SyncService.Dropbox);
			}
		});

		syncFolderPreference.setSummary(dropboxHelper.getFolderName());


		// The folder and re-authenticate items are only usable while the Dropbox checkbox is
		// stored as checked; a missing value counts as unchecked.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ProPreferences.this);
		boolean useDropbox = prefs.getBoolean(getString(R.string.key_use_dropbox), false);

		syncFolderPreference.setEnabled(useDropbox);
		reauthenticatePreference.setEnabled(useDropbox);

		syncStatusPreference = findPreference("key_sync_status");
		updateSyncStatus();

		// Configure syncIntervalPreference
		String[] entryNames = new String[]{getString(R.string.none),
				"1 "+getString(R.string.hour),
				"3 "+getString(R.string.hours),
				"6 "+getString(R.string.hours),
				"12 "+getString(R.string.hours)};
		// Values are periods in seconds that are passed directly to addPeriodicSync; -1 stands for
		// None. For example, the third entry stores "10800", which is 3 × 3600 seconds, so syncing
		// runs every 3 hours.
		String[] entryValues = new String[]{String.valueOf(-1),
				String.valueOf(3600),
				String.valueOf(3600*3),
				String.valueOf(3600*6),
				String.valueOf(3600*12)};
		syncIntervalPreference.setEntries(entryNames);
		syncIntervalPreference.setEntryValues(entryValues);
		// getEntry returns the label for the stored value; if no value is stored yet it returns
		// null and the summary stays empty.
		syncIntervalPreference.setSummary(syncIntervalPreference.getEntry());

		// The status and interval items are only meaningful while at least one service is on, so
		// they start disabled when neither flag is set.
		if(GlobalApplication.getSettings().syncWithGoogleDrive || GlobalApplication.getSettings().syncWithDropbox){
			setSyncControlsEnabled(true);
		}
		else{
			setSyncControlsEnabled(false);
		}

		// Configure backupFrequencyPreference
		String[] backupNames = new String[]{getString(R.string.daily), getString(R.string.weekly), getString(R.string.monthly)};
		// The stored values 0, 1 and 2 match the daily, weekly and monthly labels by their
		// position in the array.
		String[] backupValues = new String[]{"0", "1", "2"};
		backupFrequencyPreference.setEntries(backupNames);
		backupFrequencyPreference.setEntryValues(backupValues);

		backupFrequencyPreference.setSummary(backupFrequencyPreference.getEntry());
		// Frequency can only be edited while local backup is checked, and the key_local_backup
		// case keeps it that way afterwards.
		backupFrequencyPreference.setEnabled(localBackupPreference.isChecked());

	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.activityStarted(ProPreferences.this);
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onResume; it is removed only here, so the screen still gets
		// changes while paused or stopped.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsTracker.activityStopped(ProPreferences.this);


		// The Drive client is only disconnected when one exists; the field may never have been
		// set.
		if(googleDriveClient != null){
			googleDriveClient.disconnect();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Builds a fresh session for each attempt and opens the Dropbox login. The result is read in
	 * onResume, not here, because the login runs outside this activity.
	 */
	final void startDropboxAuth() {

		// Set DropboxAuthstarted to True. This will be read later in onResume()
		dropboxAuthStarted = true;

		DropboxAppKeys appKeys = new DropboxAppKeys("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");

		DropboxAuthSession session = new DropboxAuthSession(appKeys, DropboxAccessType.DROPBOX);

		dropboxSession = new DropboxConnection<>(session);

		dropboxSession.getSession().startAuthentication(ProPreferences.this);


	}

	@Override
	protected void onResume() {
		super.onResume();

		// Have PreferenceActivity listen for changes to the PreferenceScreen (this activity)
		this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// Returning from the Dropbox authentication started in startDropboxAuth()
		if(dropboxAuthStarted){
			// Cleared first, so a later resume for any other reason does not run this block again.
			dropboxAuthStarted = false;
			// If the session reports success, the token is finished and saved before the folder
			// chooser opens, so the chooser can use the new token. An IllegalStateException is
			// only logged, which leaves the checkbox as it was.
			if (dropboxSession != null && dropboxSession.getSession().isAuthenticationSuccessful()) {
				try {
					// Complete auth and store the access token
					dropboxSession.getSession().finishAuthentication();
					String accessToken = dropboxSession.getSession().getAccessToken();
					GlobalApplication.getSettings().dropboxToken = accessToken;
					SettingsStore.saveSettings();
					// Opening the chooser here completes the enable-Dropbox flow when
					// startDropboxAuth was called because no token was stored.
					dropboxHelper.chooseFolder();

				} catch (IllegalStateException e) {
					Log.i("DbAuthLog", "Error authenticating", e);
				}
			}
			else{
				// A failed first-time auth reloads the settings and unchecks Dropbox; unchecking
				// writes the preference, which also runs the Dropbox-off branch of
				// onSharedPreferenceChanged.
				if(!reauthenticating) {
					GlobalApplication.refreshSettings();
					useDropboxPreference.setChecked(false);
				}
				reauthenticating = false;
			}
		}
	}

	/**
	 * Handles the action items, which store no value. Returning false lets the framework go on
	 * with any default handling for the clicked item.
	 */
	public boolean onPreferenceClick(Preference preference) {
		switch(preference.getKey()){
			case "reauthenticate_dropbox":
				reauthenticating = true;
				startDropboxAuth();
				break;
			case "choose_sync_folder":
				// Clearing the flag means that cancelling this manual re-pick leaves Dropbox sync
				// switched on.
				waitingForDropboxSync = false;
				dropboxHelper.chooseFolder();
				break;
			case "beta_versions_link":
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://docs.google.com/forms/d/YOUR_BETA_FORM_ID"));
				startActivity(intent);
				break;
			case "key_backup_now":
				LocalBackupManager.backupNow();
				break;
			case "key_restore_backup":
				new RestoreBackupDialog(this);
				break;
		}
		return false;
	}


	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
		switch(key){
			case "useDropbox":
				// Switching Dropbox on while Drive sync is on first asks for confirmation through
				// SyncSwitchDialog. With Drive off, it goes straight to auth or to folder choice.
				if(sharedPreferences.getBoolean(key, false)) {

					//Set waitingForDropboxSync to true
					waitingForDropboxSync = true;

					if(sharedPreferences.getBoolean("sync_google_drive", false)) {

						// Define ConfirmClickListener for each dialog button
						View.OnClickListener confirmClickListener = new View.OnClickListener() {
							@Override
							public void onClick(final View v) {

								syncFolderPreference.setEnabled(true);
								reauthenticatePreference.setEnabled(true);

								AnalyticsTracker.sendEvent("Settings_SyncWithDropbox");


								// A stored token that is neither null nor empty skips the login
								// and opens the folder chooser directly; otherwise auth runs first
								// and onResume opens the chooser afterwards.
								if (!(GlobalApplication.getSettings().dropboxToken == null || GlobalApplication.getSettings().dropboxToken.equals(""))) {
									dropboxHelper.chooseFolder();
								} else {
									startDropboxAuth();
								}
							}
						};

						View.OnClickListener cancelClickListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Committing false here fires this listener again, so the
								// Dropbox-off branch below also runs and disables the folder and
								// re-authenticate items.
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putBoolean("useDropbox", false);
								editor.commit();
								useDropboxPreference.setChecked(false);
							}
						};

						// Show confirmation dialog
						SyncSwitchDialog messageDialog = new SyncSwitchDialog(ProPreferences.this, confirmClickListener, cancelClickListener);
						messageDialog.show();
					}
					else{
						syncFolderPreference.setEnabled(true);
						reauthenticatePreference.setEnabled(true);

						AnalyticsTracker.sendEvent("Settings_SyncWithDropbox");


						if (!(GlobalApplication.getSettings().dropboxToken == null || GlobalApplication.getSettings().dropboxToken.equals(""))) {
							dropboxHelper.chooseFolder();
						} else {
							startDropboxAuth();
						}
					}
				} else {

					// Turning Dropbox off only hides the shared sync controls when Drive sync is
					// off as well.
					syncFolderPreference.setEnabled(false);
					reauthenticatePreference.setEnabled(false);

					if(!GlobalApplication.getSettings().syncWithGoogleDrive){
						setSyncControlsEnabled(false);
					}

					AnalyticsTracker.sendEvent("Settings_NoDropboxSync");

				}

				// Runs after both the on and off branches, including when a confirmation dialog is
				// still open.
				GlobalApplication.refreshSettings();

				break;
			case "sync_google_drive":
				if (sharedPreferences.getBoolean(key, false)) { // True - Sync with Google Drive

					if (sharedPreferences.getBoolean("useDropbox", false)) {

						//Define the onClickListener for the positive button
						View.OnClickListener confirmClickListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								// Invalidate the cached Google Drive access token and fetch a new one
								Thread thread = new Thread(new Runnable() {
									public void run() {
										try {
											// Fetching, clearing and fetching again forces a fresh
											// Drive token instead of a cached one. These calls run
											// on the worker thread this Runnable is given to, not
											// on the main thread.
											String token = TokenUtil.getToken(GlobalApplication.getContext(), GlobalApplication.getSettings().googleAccountName, "oauth2:https://www.googleapis.com/auth/drive.appdata");
											TokenUtil.clearToken(GlobalApplication.getContext(), token);
											token = TokenUtil.getToken(GlobalApplication.getContext(), GlobalApplication.getSettings().googleAccountName, "oauth2:https://www.googleapis.com/auth/drive.appdata");
											SettingsStore.onDriveTokenRefreshed();
											DebugLogger.log("ProPreferences","Token received");
											GlobalApplication.getSettings().syncWithGoogleDrive = true;
											SettingsStore.saveSettings();
											// startSync changes preferences and shows a toast, so
											// it is posted to the main looper rather than called
											// from the worker thread.
											new Handler(Looper.getMainLooper()).post(new Runnable() {

												@Override
												public void run() {
													startSync(SyncService.GoogleDrive);
												}
											});
										} catch (RecoverableAuthException userRecoverableException) {
											userRecoverableException.printStackTrace();
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// Request code 9997 comes back in onActivityResult,
													// and only RESULT_OK there turns Drive sync on and
													// starts it. Any other result clears the checkbox.
													startActivityForResult(userRecoverableException.getRecoveryIntent(), 9997);
												}
											});
										} catch (TokenAuthException googleAuthException) {
											googleAuthException.printStackTrace();
											// Both non-recoverable failures end the same way: the
											// checkbox is cleared on the UI thread and the sync
											// flag is left unchanged.
											onDriveTokenFailed();
										} catch (IOException ioException) {
											ioException.printStackTrace();
											onDriveTokenFailed();
										}
									}
								});

								thread.start();

							}
						};

						//Define the onClickListener for the negative button
						View.OnClickListener cancelClickListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putBoolean("sync_google_drive", false);
								editor.commit();
								syncGoogleDrivePreference.setChecked(false);
							}
						};

						// The same dialog as in the Dropbox case; only confirming starts the token
						// request, and cancelling writes false back and unchecks the box.
						SyncSwitchDialog messageDialog = new SyncSwitchDialog(ProPreferences.this, confirmClickListener, cancelClickListener);
						messageDialog.show();

					} else {

						// Begin connecting
						Thread thread = new Thread(new Runnable() {
							public void run() {
								try {
									// The token refresh runs off the main thread. Only the
									// recoverable-auth path brings the user back into the flow;
									// the other failures clear the checkbox again.
									String token = TokenUtil.getToken(GlobalApplication.getContext(), GlobalApplication.getSettings().googleAccountName, "oauth2:https://www.googleapis.com/auth/drive.appdata");
									TokenUtil.clearToken(GlobalApplication.getContext(), token);
									token = TokenUtil.getToken(GlobalApplication.getContext(), GlobalApplication.getSettings().googleAccountName, "oauth2:https://www.googleapis.com/auth/drive.appdata");
									SettingsStore.onDriveTokenRefreshed();
									DebugLogger.log("ProPreferences","Token received");
									GlobalApplication.getSettings().syncWithGoogleDrive = true;
									SettingsStore.saveSettings();
									new Handler(Looper.getMainLooper()).post(new Runnable() {

										@Override
										public void run() {
											startSync(SyncService.GoogleDrive);
										}
									});
								} catch (RecoverableAuthException userRecoverableException) {
									userRecoverableException.printStackTrace();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											startActivityForResult(userRecoverableException.getRecoveryIntent(), 9997);
										}
									});
								} catch (TokenAuthException googleAuthException) {
									googleAuthException.printStackTrace();
									onDriveTokenFailed();
								} catch (IOException ioException) {
									ioException.printStackTrace();
									onDriveTokenFailed();
								}
							}
						});

						thread.start();

					}

				} else { // False - Don't sync with Google Drive

					// Turning Drive off saves the flag and switches the sync account off; the
					// controls stay enabled while Dropbox sync is still on.
					GlobalApplication.getSettings().syncWithGoogleDrive = false;
					SettingsStore.saveSettings();
					clearGoogleDriveSync();

					if (!GlobalApplication.getSettings().syncWithDropbox) {
						setSyncControlsEnabled(false);
					}

				}
				break;
			case "sync_on_data_network":
				// Copies the checkbox into the settings object and saves it, with no other side
				// effect.
				GlobalApplication.getSettings().syncOnDataNetwork = sharedPreferences.getBoolean("sync_on_data_network", false);
				SettingsStore.saveSettings();
				break;
			case "key_sync_interval":
				Account account = SyncAccount.getAccount();
				// The stored value is parsed as a number of seconds. Every entry value set in
				// onCreate is numeric, and "0" is used when nothing is stored.
				long interval = Long.valueOf(sharedPreferences.getString("key_sync_interval", "0"));
				// -1 (None) removes the periodic sync. Any other value replaces the schedule, and
				// then only when a sync account exists and the value is not 0.
				if(interval != -1){
					if(account != null && interval != 0) {
						// Removing before adding leaves one schedule at the new period. For
						// example, picking 6 hours gives 21600 seconds.
						ContentResolver.removePeriodicSync(account, "com.teltatia.narrate.app.provider", Bundle.EMPTY);
						ContentResolver.addPeriodicSync(account, "com.teltatia.narrate.app.provider", Bundle.EMPTY, interval);
					}
					else{
						CharSequence text = "Error: No Account Exists!!";
						int duration = Toast.LENGTH_SHORT;
						Toast toast = Toast.makeText(this, text, duration);
						toast.show();
					}

					syncIntervalPreference.setSummary(syncIntervalPreference.getEntry());
				}
				else{
					// With None chosen, the summary is set directly instead of through getEntry.
					if (account != null) {
						ContentResolver.removePeriodicSync(account, "com.teltatia.narrate.app.provider", Bundle.EMPTY);
					}
					syncIntervalPreference.setSummary(getString(R.string.none));
				}
				break;
			case "key_sync_status":
				updateSyncStatus();
				break;
			case "key_local_backup":
				// Reads the checkbox itself, keeps the frequency item enabled only while it is
				// checked, and schedules or unschedules backups to match.
				boolean checked = localBackupPreference.isChecked();
				backupFrequencyPreference.setEnabled(checked);
				backupFrequencyPreference.setSummary(backupFrequencyPreference.getEntry());

				LocalBackupManager.setScheduled(checked);
				break;
			case "key_backup_frequency":
				// Unscheduling and then scheduling again applies the new frequency; the summary is
				// updated in between.
				LocalBackupManager.setScheduled(false);
				backupFrequencyPreference.setSummary(backupFrequencyPreference.getEntry());

				LocalBackupManager.setScheduled(true);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		DebugLogger.log("ProPreferences","onActivityResult()");
		// Results come back by the request code they were started with; codes not listed here are
		// ignored.
		switch(requestCode){
			// On RESULT_OK, the Drive client is asked to connect again.
			case 9998:
				if(resultCode == Activity.RESULT_OK){
					DebugLogger.log("ProPreferences","mGoogleApiClient.connect()");
					googleDriveClient.connect();
				}
				break;
			case 9997:
				// The data Intent is logged here, so this branch expects it to be present.
				if(resultCode == Activity.RESULT_OK) {
					DebugLogger.log("ProPreferences","REQUEST_AUTHORIZATION - DRIVE API");
					DebugLogger.log("ProPreferences","Data: "+data.toString());

					GlobalApplication.getSettings().syncWithGoogleDrive = true;
					SettingsStore.saveSettings();
					startSync(SyncService.GoogleDrive);
				} else {
					syncGoogleDrivePreference.setChecked(false);
				}
				break;
			case 9996:
				// The chosen account name is saved to the account helper before Drive sync is
				// marked on and started; a missing Intent, extras or name does nothing.
				if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
					String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
					if (accountName != null) {
						googleAccountHelper.setAccountName(accountName);
						GlobalApplication.getSettings().syncWithGoogleDrive = true;
						SettingsStore.saveSettings();
						startSync(SyncService.GoogleDrive);
					}
				}
				break;
		}
	}

	public void finish() {
		super.finish();
		// Runs for the back key and for the custom back icon, since both end in finish().
		overridePendingTransition(R.anim.ease_in_from_left, R.anim.slide_out_to_right);
	}

	/**
	 * Called on the main thread once a service has been confirmed; the driveType argument does not
	 * change what it does.
	 */
	private void startSync(SyncService driveType){
		setSyncControlsEnabled(true);

		Account account = SyncAccount.getAccount();
		// The account is made syncable and set to sync automatically before any periodic schedule
		// is added.
		ContentResolver.setIsSyncable(account, "com.teltatia.narrate.app.provider", 1);
		ContentResolver.setSyncAutomatically(account, "com.teltatia.narrate.app.provider", true);
		long interval = Long.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("key_sync_interval", "0"));
		// An interval of 0 means nothing was ever chosen. In that case index 2 (10800 seconds, 3
		// hours) is stored as the default, the value is read back and scheduled.
		if(account != null && interval == 0){
			ContentResolver.removePeriodicSync(account, "com.teltatia.narrate.app.provider", Bundle.EMPTY);
			// setValueIndex saves the value, so the registered listener also sees the
			// key_sync_interval change.
			syncIntervalPreference.setValueIndex(2);
			syncIntervalPreference.setSummary(syncIntervalPreference.getEntry());
			interval = Long.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("key_sync_interval", "0"));
			ContentResolver.addPeriodicSync(account, "com.teltatia.narrate.app.provider", Bundle.EMPTY, interval);
		}
		else if(account != null && interval != -1){
			ContentResolver.addPeriodicSync(account, "com.teltatia.narrate.app.provider", Bundle.EMPTY, interval);
		}

		// Start the data re-synchronization
		Bundle settingsBundle = new Bundle();
		// The resync_files extra goes with this one sync request, which SyncUtil.requestSync sends
		// on the same account.
		settingsBundle.putBoolean("resync_files", true);
		SyncUtil.requestSync(account, settingsBundle);
		Toast.makeText(ProPreferences.this, getString(R.string.data_resyncing), Toast.LENGTH_SHORT).show();

	}

	/**
	 * The reverse of startSync: the sync account becomes not syncable and stops syncing
	 * automatically. Periodic schedules are left in place.
	 */
	final void clearGoogleDriveSync() {

		// Clear account from SyncAdapter
		Account account = SyncAccount.getAccount();
		ContentResolver.setIsSyncable(account, "com.teltatia.narrate.app.provider", 0);
		ContentResolver.setSyncAutomatically(account, "com.teltatia.narrate.app.provider", false);

		// Update sync status
		SettingsStore.setSyncStatus("N/A");
		// The status text is saved first and then read back, so the summary shows what
		// SettingsStore now holds.
		findPreference("key_sync_status").setSummary(SettingsStore.getSyncStatus());
	}


	// A failed token request never turns Drive sync on, so the checkbox is cleared to match.
	private void onDriveTokenFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				syncGoogleDrivePreference.setChecked(false);
			}
		});
	}

	/**
	 * Shows the sync status text saved in SettingsStore; it runs in onCreate and whenever
	 * key_sync_status changes.
	 */
	private void updateSyncStatus() {
		syncStatusPreference.setSummary(SettingsStore.getSyncStatus());
	}

	/**
	 * Sync status and sync interval are always enabled or disabled together, and this is the only
	 * place that does it.
	 */
	private void setSyncControlsEnabled(boolean enabled){
		syncStatusPreference.setEnabled(enabled);
		syncIntervalPreference.setEnabled(enabled);
	}

}
