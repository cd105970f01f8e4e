/*
 * Stand-in for the device's hasSigningCertificate, which Robolectric lacks: it answers from the
 * signers that ShadowPackageManager holds for the installed package.
 */
import android.app.ApplicationPackageManager;
import android.content.pm.Signature;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SigningPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    protected boolean hasSigningCertificate(String packageName, byte[] certificate, int type) {
        Signature[] signers =
            getInternalMutablePackageInfo(packageName).signingInfo.getApkContentsSigners();
        return Arrays.stream(signers).anyMatch(s -> Arrays.equals(s.toByteArray(), certificate));
    }
}
