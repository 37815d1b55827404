/*
 * Robolectric tests for MainActivity: each test sets the installer recorded for the app, launches
 * the activity, then checks whether the keyguard reports the device locked, which activity was
 * started for a result, and whether the activity finishes. All tests share the Robolectric
 * application and the admin component naming ScreenlockDeviceAdminReceiver.
 */
package dorrodex.to.tribute.lockscreen;

import static android.app.admin.DevicePolicyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.admin.*;
import android.content.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app, ScreenlockDeviceAdminReceiver.class);

    /**
     * The installer is set before setup() drives create, start and resume, so the activity already
     * sees it when it launches.
     */
    private MainActivity start(String installer) {
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), installer);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private boolean locked() {
        return app.getSystemService(KeyguardManager.class).isDeviceLocked();
    }

    /**
     * Launches from the Play installer so that the admin request is made, then feeds resultCode
     * back against that request; true only if the activity finishes and the process was not
     * killed.
     */
    private boolean answered(int resultCode) {
        var activity = start("com.android.vending");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, null);
        return activity.isFinishing() && !ShadowProcess.wasKilled(android.os.Process.myPid());
    }

    @Test
    public void locksWhenAlreadyAdmin() {
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        var activity = start("com.android.vending");
        assertTrue(locked() && activity.isFinishing() && shadowOf(activity).getNextStartedActivity() == null);
    }

    @Test
    public void asksForAdminRights() {
        // The upper-case installer name still leads to the request, so the installer check must
        // ignore case.
        var request = shadowOf(start("COM.ANDROID.VENDING")).getNextStartedActivityForResult();
        assertEquals(0, request.requestCode);
        assertEquals(ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(admin, request.intent.getParcelableExtra(EXTRA_DEVICE_ADMIN));
        assertEquals(app.getString(R.string.devicePolicyManagerMsg), request.intent.getStringExtra(EXTRA_ADD_EXPLANATION));
    }

    @Test
    public void takesTheAnswer() {
        // A cancelled answer leaves the device unlocked and shows the failure toast, while an OK
        // answer locks.
        assertTrue(answered(Activity.RESULT_CANCELED) && !locked());
        assertEquals(app.getString(R.string.ActivationFailed), ShadowToast.getTextOfLatestToast());
        assertTrue(answered(Activity.RESULT_OK) && locked());
    }

    @Test
    public void exitsUnlessInstalledFromPlay() {
        // Turns System.exit into a SecurityException carrying the exit status, and allows every
        // other permission check so the manager can be removed again.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("" + status);
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            for (String installer : new String[] {null, "com.other.store"}) {
                // Both a missing installer and another store must exit with status 1.
                assertEquals("1", assertThrows(SecurityException.class, () -> start(installer)).getMessage());
            }
        } finally {
            // Removed in finally so later tests can exit normally.
            System.setSecurityManager(null);
        }
        assertTrue(!locked() && shadowOf(app).getNextStartedActivity() == null);
    }

    @Test
    public void declaresDeviceAdminThatForceLocks() throws Exception {
        // The first receiver for the admin-enabled broadcast is parsed with its meta-data; invalid
        // admin metadata makes the constructor throw.
        var info = new DeviceAdminInfo(app, app.getPackageManager().queryBroadcastReceivers(
                new Intent("android.app.action.DEVICE_ADMIN_ENABLED"), android.content.pm.PackageManager.GET_META_DATA).get(0));
        assertEquals("android.permission.BIND_DEVICE_ADMIN", info.getActivityInfo().permission);
        assertTrue(admin.equals(info.getComponent()) && info.usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
    }
}
