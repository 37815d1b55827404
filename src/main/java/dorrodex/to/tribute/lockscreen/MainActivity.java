/*
 * Locks the screen once at launch through the device policy service, and first asks the user to
 * grant device admin if it is not yet active. Before that, onCreate ends the process unless the
 * app is not debuggable and its installer is the Play Store package. onActivityResult handles the
 * admin request and locks only if it succeeded.
 */
package dorrodex.to.tribute.lockscreen;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Process;
import android.widget.Toast;

public class MainActivity extends Activity {

    /**
     * Set only on the path where the process is not killed; onActivityResult reads it, so it
     * depends on onCreate having assigned it first.
     */
    public DevicePolicyManager devicePolicyManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean debug=false;
        boolean runKiller=true;

        // FLAG_DEBUGGABLE is a bit mask; any nonzero AND marks the build debuggable, which skips
        // the installer check and leaves runKiller true.
        if((getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE) != 0){
            debug=true;
        }

        if (!debug) {
            try {
                // Only keep running when installed from Google Play; debuggable builds are killed
                String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
                if (installerPackageName != null && ("com.android.vending").compareToIgnoreCase(installerPackageName) == 0) {
                    runKiller = false;
                }
            } catch (Throwable e) {
                runKiller = true;
            }
        }

        if(runKiller) {
            Process.killProcess(Process.myPid());
            // exit(1) covers the case where control returns before the kill takes effect.
            System.exit(1);
        }
        else {
            devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

            ComponentName cm = new ComponentName(MainActivity.this, ScreenlockDeviceAdminReceiver.class);

            // With admin already granted, it locks at once and ends the activity and process
            // without showing anything.
            if (devicePolicyManager.isAdminActive(cm)) {
                devicePolicyManager.lockNow();
                finish();
                Process.killProcess(Process.myPid());
            } else {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, cm);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.devicePolicyManagerMsg));
                // Request code 0 is never checked; onActivityResult branches only on resultCode.
                startActivityForResult(intent, 0);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        // Any result other than RESULT_OK, including a cancel, shows the failure toast; the
        // activity finishes either way.
        switch (resultCode) {
            case RESULT_OK:
                devicePolicyManager.lockNow();
                break;
            default:
                Toast.makeText(this, R.string.ActivationFailed,Toast.LENGTH_LONG).show();
                break;
        }
        finish();
    }
}
