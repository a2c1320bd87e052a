/*
 * Runs the app from the command line as a JUnit run under Robolectric, replaying a scripted
 * session and printing what each step produced. main hands the nested App class to JUnitCore,
 * whose runner sets up the Android environment. App.run builds a Host, which launches MainActivity
 * and allows its notification prompt, then feeds each step to Host.push or Host.call in file
 * order, so later steps see the state that earlier ones left.
 */
package de.elritra.timeoffice.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and runs the steps of the JSON file named by -Dsteps: an array
 * of {"call": "Plugin.method", "data": {...}, "answer": "allow"|"deny"} and {"push": {...}}.
 */
public class Start {
    public static void main(String[] args) {
        var result = new JUnitCore().run(App.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only when the run had no failures, and each failure's stack trace
        // goes to standard error first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class App {
        @Test
        public void run() throws Exception {
            Host host = new Host();
            var bridge = host.activity.getBridge();
            System.out.println("MainActivity started; plugins: SecureStore " + (bridge.getPlugin("SecureStore") != null)
                    + ", Calendar " + (bridge.getPlugin("Calendar") != null));
            System.out.println("POST_NOTIFICATIONS asked: " + (shadowOf(host.activity).getLastRequestedPermission() != null)
                    + ", allowed: " + (host.activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED));

            // The path comes from the steps system property; if that is unset, Path.of gets null
            // and the run fails before any step.
            JSONArray steps = new JSONArray(Files.readString(Path.of(System.getProperty("steps"))));
            for (int i = 0; i < steps.length(); i++) {
                JSONObject step = steps.getJSONObject(i);
                if (step.has("push")) {
                    JSONObject push = step.getJSONObject("push");
                    Map<String, String> data = new HashMap<>();
                    // Each value is taken with optString, so numbers or booleans in the push
                    // object reach the service as their text.
                    push.keys().forEachRemaining(key -> data.put(key, push.optString(key)));
                    System.out.println("push " + push + "\n  -> " + describe(host.push(data)));
                } else {
                    // The name must hold a dot: the part before the first dot names the plugin,
                    // and the part after it, up to any further dot, names the method.
                    String[] call = step.getString("call").split("\\.");
                    // A missing data becomes empty options in Host.call, and a missing answer
                    // leaves any prompt the call opens unanswered, so that step may print as
                    // pending.
                    JSONObject result = host.call(call[0], call[1], step.optJSONObject("data"), step.optString("answer", null));
                    System.out.println(step.getString("call") + " " + step.optString("data", "") + "\n  -> " + describe(result));
                }
            }
        }

        private static String describe(JSONObject result) throws Exception {
            if (result == null) {
                // Host.call gives null when no reply for this call reached the page, as while a
                // permission prompt is still open.
                return "pending";
            }
            return result.getBoolean("success")
                    ? "resolved " + result.optJSONObject("data")
                    : "rejected \"" + result.getJSONObject("error").optString("message") + "\"";
        }

        private static String describe(Notification notification) {
            if (notification == null) {
                return "nothing posted";
            }
            // The notification's tap target is the intent saved in its PendingIntent, which
            // carries the link it opens and its type extra.
            Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
            return "posted on " + notification.getChannelId()
                    + ": \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\" / \"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + "\" (number " + notification.number + "), opens " + opens.getData()
                    + " type " + opens.getStringExtra("type");
        }
    }
}
