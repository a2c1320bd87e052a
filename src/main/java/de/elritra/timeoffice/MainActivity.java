/*
 * Hosts the app in a bridge activity and registers two plugins. It asks for the notification
 * permission on creation and clears the posted notification whenever the activity starts or
 * resumes.
 */
package de.elritra.timeoffice;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import welteren.capacitor.calendar.CalendarPlugin;
import welteren.capacitor.securestore.SecureStorePlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle bundle) {
        // Plugins are registered before super.onCreate, which initialises the bridge that loads
        // them.
        registerPlugin(SecureStorePlugin.class);
        registerPlugin(CalendarPlugin.class);
        super.onCreate(bundle);
        FirebaseNotificationService.ensureLocalNotificationPermission(this, getApplicationContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        FirebaseNotificationService.cancelUnreadMessageNotification(getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseNotificationService.cancelUnreadMessageNotification(getApplicationContext());
    }
}
