/*
 * Runs the app headless under Robolectric from a command line: main hands its arguments to the
 * single test through a system property and starts JUnit. The test stores pref: arguments in the
 * default preferences and turns the rest into intent extras. It starts each named component with a
 * copy of that intent and runs every service those components start. Finally it prints screens,
 * broadcasts and settings.
 */
package com.teltatia.narrate.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltatia.internal.AccountApiServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TreeMap;

/**
 * Starts the app inside Robolectric the way Android starts it and prints what came back (see
 * README, "Run"). Arguments: COMPONENT [pref:KEY=VALUE ...] [KEY=VALUE ...].
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static void main(String[] args) {
        // The test below runs in Robolectric's class loader: the arguments travel as a property.
        System.setProperty("narrate.launch.args", String.join("\n", args));
        // Defaults the local Dropbox folder to target/dropbox unless the caller has already set
        // one.
        System.setProperty("narrate.dropbox.root", System.getProperty("narrate.dropbox.root", "target/dropbox"));
        Result result = JUnitCore.runClasses(AppLauncher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Any failure prints its trace and sets the exit status to 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        String[] args = System.getProperty("narrate.launch.args").split("\n");
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit();
        Intent intent = new Intent();
        // args[0] holds the component names, so the options start at index 1.
        for (int i = 1; i < args.length; i++) {
            boolean pref = args[i].startsWith("pref:");
            // "pref:" is five characters long. The split limit of 2 keeps any later '=' in the
            // value, so "pref:note=a=b" stores key note with value "a=b".
            String[] pair = args[i].substring(pref ? 5 : 0).split("=", 2);
            String key = pair[0], value = pair[1];
            // Nine digits or fewer always fit in an int, so "count=42" becomes an int while a
            // ten-digit number stays a string; "true" and "false" become booleans.
            if (value.matches("-?\\d{1,9}")) {
                if (pref) prefs.putInt(key, Integer.parseInt(value)); else intent.putExtra(key, Integer.parseInt(value));
            } else if (value.matches("true|false")) {
                if (pref) prefs.putBoolean(key, Boolean.parseBoolean(value)); else intent.putExtra(key, Boolean.parseBoolean(value));
            } else if (pref) prefs.putString(key, value); else intent.putExtra(key, value);
        }
        // Committed before refreshSettings so that the reloaded settings include these values.
        prefs.commit();
        GlobalApplication.refreshSettings();

        // The account API's stand-in answers unless narrate.api.url already names a server.
        if (System.getProperty("narrate.api.url") == null) {
            System.setProperty("narrate.api.url", new AccountApiServer().url());
        }
        // Comma-separated names start in order, each with its own copy of the intent, so
        // setComponent on one launch leaves the shared intent untouched.
        for (String name : args[0].split(",")) {
            launch(app, Class.forName(find(app, name)), new Intent(intent));
        }
        System.out.println("== broadcasts");
        shadowOf(app).getBroadcastIntents().forEach(sent -> System.out.println(sent.getAction() + " " + sent.getExtras()));
        System.out.println("== settings");
        // A TreeMap sorts the keys so the output comes out in a stable order.
        new TreeMap<>(PreferenceManager.getDefaultSharedPreferences(app).getAll()).forEach((key, value) -> System.out.println(key + " = " + value));
    }

    private static void launch(Application app, Class<?> component, Intent intent) throws Exception {
        intent.setComponent(new ComponentName(app, component));
        System.out.println("== start " + component.getName() + " " + intent.getExtras());
        if (Activity.class.isAssignableFrom(component)) {
            // setup() runs the activity's start-up callbacks and makes it visible.
            Activity activity = Robolectric.buildActivity(component.asSubclass(Activity.class), intent).setup().get();
            // Lets the activity's background work finish and post its results.
            for (int i = 0; i < 60 && !activity.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            System.out.println("== screen" + (activity.isFinishing() ? " (finished)" : ""));
            printTexts(activity.getWindow().getDecorView());
            if (activity instanceof PreferenceActivity) {
                PreferenceScreen screen = ((PreferenceActivity) activity).getPreferenceScreen();
                for (int i = 0; i < screen.getPreferenceCount(); i++) {
                    Preference preference = screen.getPreference(i);
                    // Prints "[x] Title: summary" for enabled preferences and "[ ] Title: summary"
                    // for disabled ones.
                    System.out.println("[" + (preference.isEnabled() ? "x" : " ") + "] " + preference.getTitle() + ": " + preference.getSummary());
                }
            }
        } else if (BroadcastReceiver.class.isAssignableFrom(component)) {
            // Idling the main looper delivers the broadcast to the receiver.
            app.sendBroadcast(intent);
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            runService(intent);
        }
        // Services started along the way, including those started by other services, run one by
        // one until none is left.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            runService(started);
        }
    }

    /** The class of the manifest's activity, service or receiver with the given simple name. */
    private static String find(Application app, String simpleName) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);
        // Activities are searched before receivers, and receivers before services; a kind with no
        // entries comes back null and is skipped.
        for (ComponentInfo[] kind : new ComponentInfo[][] { info.activities, info.receivers, info.services }) {
            for (int i = 0; kind != null && i < kind.length; i++) {
                // The leading dot keeps "Service" from matching "com.x.DataService".
                if (kind[i].name.endsWith("." + simpleName)) {
                    return kind[i].name;
                }
            }
        }
        throw new IllegalArgumentException("no component " + simpleName + " in the manifest");
    }

    @SuppressWarnings("unchecked")
    private static void runService(Intent intent) throws Exception {
        System.out.println("== service " + intent.getComponent().getClassName());
        Class<?> service = Class.forName(intent.getComponent().getClassName());
        // Builds, creates and handles the intent synchronously, so the service's work is done when
        // this returns.
        Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent();
    }

    private static void printTexts(View view) {
        // Walks the views depth-first. Buttons print too, since they are TextViews, while hidden
        // or empty views are skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
