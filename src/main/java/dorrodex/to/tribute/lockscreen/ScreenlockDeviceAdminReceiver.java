/*
 * Empty device admin receiver whose class identifies the admin component.
 */
package dorrodex.to.tribute.lockscreen;

import android.app.admin.DeviceAdminReceiver;

public class ScreenlockDeviceAdminReceiver extends DeviceAdminReceiver {
}
