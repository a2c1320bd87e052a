/*
 * Checks start-up as Host performs it: MainActivity comes up with both plugins registered, and its
 * first permission request asks for exactly POST_NOTIFICATIONS. Because Host answers that prompt
 * with allow in its constructor, the permission is granted by the time the test checks it.
 */
package de.elritra.timeoffice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import de.elritra.timeoffice.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void mainActivityStartsWithBothPluginsAndAsksToPostNotifications() {
        Host host = new Host();
        assertNotNull(host.activity.getBridge().getPlugin("SecureStore"));
        assertNotNull(host.activity.getBridge().getPlugin("Calendar"));
        // assertArrayEquals also fails if any other permission was asked in the same request.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(PackageManager.PERMISSION_GRANTED, host.activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS));
    }
}
