package apphost;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Part of the host that runs the app under Robolectric (the device stand-in): a device reports the
 * signing certificate an installed app was signed with, which Robolectric's package manager leaves
 * out. This one reports a plain certificate of this host's own (a release build's, not a debug one).
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class SignedPackageManager extends ShadowApplicationPackageManager {

    private static final Signature HOST_CERTIFICATE = new Signature("30820001");

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(packageName, flags);
        if ((flags & PackageManager.GET_SIGNATURES) != 0 && info.signatures == null) {
            info.signatures = new Signature[] {HOST_CERTIFICATE};
        }
        return info;
    }
}
