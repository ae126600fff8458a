/*
 * Exercises JaldenexUpdateInstaller.validateAndInstall and JaldenexUpdateInstallReceiver against
 * Robolectric's package manager and installer. Each test stages a small file at cache/update.apk
 * and registers archive info for it (package, version code, signing certificate), while the
 * installed package carries the release certificate. Some refusals come back as a synchronous
 * result code. Other checks only show later, as a toast, the staged file's removal, an installer
 * session and its status PendingIntent, or the private static INSTALL_IN_PROGRESS flag, which is
 * read by reflection. Because a held flag makes a new install return RESULT_FAILED, steps wait for
 * the flag to clear before going on.
 */
package org.jaldenex.player;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.bindings.QtActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.jaldenex.player.JaldenexUpdateInstaller.ACTION_INSTALL_STATUS;
import static org.jaldenex.player.JaldenexUpdateInstaller.RESULT_FAILED;
import static org.jaldenex.player.JaldenexUpdateInstaller.RESULT_INVALID_APK;
import static org.jaldenex.player.JaldenexUpdateInstaller.RESULT_PERMISSION_REQUIRED;
import static org.jaldenex.player.JaldenexUpdateInstaller.RESULT_STARTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateInstallerTest {
    /**
     * Used both as the installed app's package and as the package the staged archive claims.
     */
    private static final String PACKAGE = "com.jaldenex.player";
    /**
     * These bytes become Signature contents, and tests compare their SHA-256 fingerprints, so any
     * two distinct byte strings work as two keys.
     */
    private static final byte[] RELEASE = "release-certificate".getBytes(StandardCharsets.UTF_8);
    private static final byte[] OTHER = "other-certificate".getBytes(StandardCharsets.UTF_8);

    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(context.getPackageManager());
    /**
     * stage() writes this path, and the tests expect it to be gone after each install attempt.
     */
    private final File apk = new File(context.getCacheDir(), "update.apk");

    @Before
    public void stageAnUpdateSignedLikeTheInstalledApp() throws Exception {
        // The unknown-sources permission is granted here, so only the permission test has to
        // withdraw it.
        packages.setCanRequestPackageInstalls(true);
        packages.getInternalMutablePackageInfo(PACKAGE).signingInfo = signedBy(RELEASE);
        stage(42, RELEASE);
        // The flag is static and outlives a test, so the setup waits until it is clear before any
        // test calls install().
        waitForInstallFlag(false);
    }

    @Test
    public void verifiedUpdateIsCommittedToThePackageInstallerOneAtATime() throws Exception {
        // The fingerprint is passed in upper case and still accepted, so the comparison does not
        // depend on letter case.
        assertEquals(RESULT_STARTED, install(42, fingerprint(RELEASE).toUpperCase()));
        File second = new File(context.getCacheDir(), "second.apk");
        Files.write(second.toPath(), new byte[] {'P', 'K'});
        // The first install still holds the flag, so this second request is refused with
        // RESULT_FAILED, which is how only one install runs at a time.
        assertEquals(RESULT_FAILED, JaldenexUpdateInstaller.validateAndInstall(
                context, second.getPath(), 42, PACKAGE, fingerprint(RELEASE)));
        // Success shows in two ways: the staged file is deleted and the session's status broadcast
        // has been sent.
        TestHost.waitFor("committed session", () -> !apk.exists()
                && !shadowOf(context).getBroadcastIntents().isEmpty());
        Intent status = shadowOf(context).getBroadcastIntents().get(0);
        assertEquals(new ComponentName(context, JaldenexUpdateInstallReceiver.class),
                status.getComponent());
        assertEquals(ACTION_INSTALL_STATUS, status.getAction());
        assertEquals(PACKAGE, session().getAppPackageName());
        // With FLAG_NO_CREATE this finds only a PendingIntent the installer already created with
        // the session id as request code, the same component and the same action.
        assertNotNull(statusIntent(session().getSessionId()));
        // Robolectric's installer answers the commit at once, without a status: a failure.
        waitForInstallFlag(false);
    }

    @Test
    public void invalidRequestsAreRefusedBeforeAnyInstall() throws Exception {
        // A version code of 0, a null fingerprint and a missing file each give RESULT_INVALID_APK.
        assertEquals(RESULT_INVALID_APK, install(0, fingerprint(RELEASE)));
        assertEquals(RESULT_INVALID_APK, install(42, null));
        assertEquals(RESULT_INVALID_APK, JaldenexUpdateInstaller.validateAndInstall(
                context, apk.getPath() + ".missing", 42, PACKAGE, fingerprint(RELEASE)));

        packages.setCanRequestPackageInstalls(false);
        // Without permission to install unknown apps, the installer opens the settings page for
        // this package and creates no session.
        assertEquals(RESULT_PERMISSION_REQUIRED, install(42, fingerprint(RELEASE)));
        Intent settings = shadowOf(context).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:" + PACKAGE), settings.getData());
        // Confirms that no session exists after any of the four refusals above.
        assertTrue(context.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void mismatchingUpdatesEndInTheirToastWithoutSessionAndReleaseTheFlag() throws Exception {
        // Each row holds the version code passed to install, the expected fingerprint, the
        // certificate of the staged APK and the expected toast. The rows cover, in order: 43
        // against an archive of 42; "AB:CD", which is no SHA-256 fingerprint; an APK signed by
        // OTHER against the release fingerprint; and an APK matching its own fingerprint but not
        // the installed app's certificate.
        Object[][] cases = {
                {43L, fingerprint(RELEASE), RELEASE, "Die Update-Datei passt nicht zu Zappen."},
                {42L, "AB:CD", RELEASE,
                        "Das veröffentlichte Update enthält kein gültiges Android-Zertifikat."},
                {42L, fingerprint(RELEASE), OTHER,
                        "Die veröffentlichte APK passt nicht zum signierten Update-Manifest."},
                {42L, fingerprint(OTHER), OTHER,
                        "Das Update wurde mit einem anderen Android-Release-Schlüssel signiert."},
        };
        for (Object[] given : cases) {
            // Each attempt deletes the staged file, so it is staged again for each row.
            stage(42, (byte[]) given[2]);
            // Each case still returns RESULT_STARTED, because these archive checks run after the
            // call returns and report by toast.
            assertEquals(RESULT_STARTED, install((Long) given[0], (String) given[1]));
            TestHost.waitFor((String) given[3],
                    () -> given[3].equals(ShadowToast.getTextOfLatestToast()));
            waitForInstallFlag(false);
            assertFalse(apk.exists());
        }
        assertTrue(context.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertTrue(shadowOf(context).getBroadcastIntents().isEmpty());
        // A matching update still starts after the four failures, which shows the flag and staging
        // were released.
        stage(42, RELEASE);
        assertEquals(RESULT_STARTED, install(42, fingerprint(RELEASE)));
        waitForInstallFlag(false);
    }

    @Test
    public void installStatusConfirmsRelaunchesOrReportsAndReleasesTheFlag() throws Exception {
        assertEquals(RESULT_STARTED, install(42, fingerprint(RELEASE)));
        TestHost.waitFor("committed session", () -> session() != null);
        waitForInstallFlag(false);
        // Robolectric never sends a status for this session, so the test fires the session's
        // PendingIntent itself.
        PendingIntent status = statusIntent(session().getSessionId());

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // An install waiting on the user starts the confirmation intent with exactly
        // FLAG_ACTIVITY_NEW_TASK and keeps the flag held.
        send(status, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertTrue(installFlag().get());

        // With no confirmation intent, the wait cannot continue, so it is reported by toast and
        // the flag is released.
        send(status, PackageInstaller.STATUS_PENDING_USER_ACTION, null);
        assertReported("Android konnte die Installationsbestätigung nicht öffnen.");
        send(status, PackageInstaller.STATUS_FAILURE, null);
        assertReported("Die Zappen-Aktualisierung ist fehlgeschlagen.");

        send(status, PackageInstaller.STATUS_SUCCESS, null);
        Intent relaunch = shadowOf(context).getNextStartedActivity();
        assertEquals(QtActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // The mask checks only these three flags, so any other flags on the relaunch intent do not
        // fail the test.
        assertEquals(flags, relaunch.getFlags() & flags);
        assertFalse(installFlag().get());

        installFlag().set(true);
        // A broadcast with any other action must change nothing: the flag stays held and no
        // activity or toast appears.
        context.sendBroadcast(new Intent("org.jaldenex.player.action.OTHER")
                .setClass(context, JaldenexUpdateInstallReceiver.class));
        TestHost.idle(10);
        assertTrue(installFlag().get());
        assertNull(shadowOf(context).getNextStartedActivity());
        assertEquals(0, ShadowToast.shownToastCount());
        // Clears the flag by hand so later tests do not start with an install marked as running.
        installFlag().set(false);
    }

    private void send(PendingIntent status, int code, Intent confirm) throws Exception {
        // Each simulated status starts from a held flag and no toasts, so any release and any
        // toast come from this broadcast.
        installFlag().set(true);
        ShadowToast.reset();
        // The PendingIntent is mutable, so these extras are filled into the broadcast. A null
        // confirm still adds EXTRA_INTENT, with a null value.
        status.send(context, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, code)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        // Gives the receiver one looper step to handle the broadcast before the asserts.
        TestHost.idle(10);
    }

    private void assertReported(String toast) throws Exception {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertFalse(installFlag().get());
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    /**
     * Returns the first installer session, or null while none exists.
     */
    private PackageInstaller.SessionInfo session() {
        return context.getPackageManager().getPackageInstaller().getAllSessions().stream()
                .findFirst().orElse(null);
    }

    private PendingIntent statusIntent(int sessionId) {
        return PendingIntent.getBroadcast(context, sessionId,
                new Intent(context, JaldenexUpdateInstallReceiver.class)
                        .setAction(ACTION_INSTALL_STATUS),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    }

    private int install(long versionCode, String fingerprint) {
        return JaldenexUpdateInstaller.validateAndInstall(
                context, apk.getPath(), versionCode, PACKAGE, fingerprint);
    }

    /**
     * The bytes are only the ZIP local-header magic, PK\3\4. The registered archive info, not the
     * file's content, is what the package manager reports for this path.
     */
    private void stage(long versionCode, byte[] certificate) throws Exception {
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        PackageInfo archive = new PackageInfo();
        archive.packageName = PACKAGE;
        archive.setLongVersionCode(versionCode);
        archive.signingInfo = signedBy(certificate);
        packages.setPackageArchiveInfo(apk.getPath(), archive);
    }

    private static SigningInfo signedBy(byte[] certificate) {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(
                new Signature[] {new Signature(certificate)});
        return info;
    }

    private static String fingerprint(byte[] certificate) throws Exception {
        // Gives 64 lowercase hex digits with no separators, the form the tests pass as the
        // expected fingerprint.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate));
    }

    private static AtomicBoolean installFlag() throws Exception {
        Field flag = JaldenexUpdateInstaller.class.getDeclaredField("INSTALL_IN_PROGRESS");
        flag.setAccessible(true);
        // Passing null reads the static field, so every installer shares this one flag.
        return (AtomicBoolean) flag.get(null);
    }

    private static void waitForInstallFlag(boolean held) {
        TestHost.waitFor("install flag " + held, () -> {
            try {
                return installFlag().get() == held;
            } catch (Exception error) {
                throw new AssertionError(error);
            }
        });
    }
}
