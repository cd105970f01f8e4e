/*
 * Stand-in for the device's package manager where Robolectric has none: hasSigningCertificate
 * answers from the signers that ShadowPackageManager holds for the installed package. Tests that
 * check an update's signer name it in @Config(shadows = ...).
 */
import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SigningPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    protected boolean hasSigningCertificate(String packageName, byte[] certificate, int type) {
        PackageInfo info = getInternalMutablePackageInfo(packageName);
        Signature[] signers = info == null || info.signingInfo == null
            ? null : info.signingInfo.getApkContentsSigners();
        return signers != null
            && Arrays.stream(signers).anyMatch(s -> Arrays.equals(s.toByteArray(), certificate));
    }
}
