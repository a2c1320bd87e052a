package de.elritra.timeoffice.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.RemoteMessage;

import de.elritra.timeoffice.FirebaseNotificationService;
import de.elritra.timeoffice.MainActivity;
import device.AndroidKeyStoreProvider;
import device.CalendarProvider;

import java.security.Security;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays Android's part and that of the app's two callers under Robolectric: it installs the
 * device's stand-ins (stubs/), launches MainActivity, answers permission prompts as a user, calls
 * plugins as the web page does through the Capacitor bridge, and hands data pushes to
 * FirebaseNotificationService as Firebase Cloud Messaging does.
 */
public class Host {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    private static final int PUSH_NOTIFICATION_ID = 1008;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private PermissionsRequest answered;
    private int callbackId;

    public Host() {
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // MainActivity asks to post notifications as it starts: the user taps Allow.
        answerPrompt("allow");
    }

    /**
     * Answers the permission prompt that is open, if one is, as a user taps "allow" or "deny". As
     * on Android, a prompt denied once may be shown again with a rationale; denied twice, for good.
     * Returns whether a prompt was open.
     */
    public boolean answerPrompt(String answer) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            return false;
        }
        answered = request;
        Application app = RuntimeEnvironment.getApplication();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            if ("allow".equals(answer)) {
                shadowOf(app).grantPermissions(permission);
                results[i] = PackageManager.PERMISSION_GRANTED;
            } else {
                shadowOf(app).denyPermissions(permission);
                boolean rationale = activity.shouldShowRequestPermissionRationale(permission);
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !rationale);
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        // As the system's prompt does, its result goes back through the activity's result dispatch.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult(
                "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
        idle();
        return true;
    }

    /**
     * Calls a plugin method as the web page's JavaScript does, and returns what the bridge hands
     * back to it: {success, data} or {success: false, error}; null while the call is pending.
     * answer, if not null, answers a permission prompt that the call opens.
     */
    public JSONObject call(String plugin, String method, JSONObject options, String answer) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        MessageHandler page = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        String id = String.valueOf(++callbackId);
        page.postMessage(new JSONObject()
                .put("type", "message")
                .put("callbackId", id)
                .put("pluginId", plugin)
                .put("methodName", method)
                .put("options", options == null ? new JSONObject() : options)
                .toString());
        idle();
        if (answer != null) {
            answerPrompt(answer);
        }
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        if (js == null || !js.startsWith(FROM_NATIVE)) {
            return null;
        }
        JSONObject result = new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
        return id.equals(result.optString("callbackId")) ? result : null;
    }

    /**
     * Hands a data push to the service as Android creates it for Firebase Cloud Messaging, and
     * returns the notification that it posted, or null if it posted none.
     */
    public Notification push(Map<String, String> data) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification before = shadowOf(manager).getNotification(PUSH_NOTIFICATION_ID);
        Bundle bundle = new Bundle();
        data.forEach(bundle::putString);
        FirebaseNotificationService service = Robolectric.setupService(FirebaseNotificationService.class);
        service.onMessageReceived(new RemoteMessage(bundle));
        idle();
        Notification after = shadowOf(manager).getNotification(PUSH_NOTIFICATION_ID);
        return after == before ? null : after;
    }

    /** Lets the plugin thread and the main thread run what was posted to them. */
    private static void idle() {
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }
}
