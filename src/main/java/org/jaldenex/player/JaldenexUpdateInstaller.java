/*
 * Verifies a downloaded APK and streams it into a PackageInstaller session so Android can update
 * the running app in place. validateAndInstall runs quick checks on the caller's thread, claims
 * the shared INSTALL_IN_PROGRESS flag and queues submitInstall on one daemon thread. submitInstall
 * compares the package name, version code and SHA-256 certificate fingerprints against the
 * expected value and the installed app. It then writes the session and commits it with a broadcast
 * to JaldenexUpdateInstallReceiver. After a commit the flag stays set until that receiver calls
 * markInstallFinished, and every path that does not commit clears it here.
 */
package org.jaldenex.player;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

public final class JaldenexUpdateInstaller {

  /**
   * Return codes of validateAndInstall; RESULT_STARTED only means the work was queued, not that
   * the install succeeded.
   */
  public static final int RESULT_STARTED = 0;
  public static final int RESULT_PERMISSION_REQUIRED = 1;
  public static final int RESULT_INVALID_APK = 2;
  public static final int RESULT_FAILED = 3;

  private static final String TAG = "ZappenUpdate";
  /**
   * Upper bound on the APK file size: 300 × 1024 × 1024 = 314,572,800 bytes.
   */
  private static final long MAX_APK_BYTES = 300L * 1024L * 1024L;
  /**
   * Requests both the signingInfo and the legacy signatures fields, so certificateFingerprints can
   * fall back when signingInfo yields nothing.
   */
  private static final int SIGNING_CERTIFICATE_FLAGS =
    PackageManager.GET_SIGNING_CERTIFICATES
      | PackageManager.GET_SIGNATURES;

  private static final Handler MAIN_HANDLER =
    new Handler(Looper.getMainLooper());
  /**
   * Set from a successful claim in validateAndInstall until submitInstall fails or the receiver
   * handles a final status, so at most one session is in flight.
   */
  private static final AtomicBoolean INSTALL_IN_PROGRESS =
    new AtomicBoolean(false);
  /**
   * With a single thread, queued submissions run one after another; the daemon flag keeps the
   * thread from holding the process alive.
   */
  private static final ExecutorService INSTALL_EXECUTOR =
    Executors.newSingleThreadExecutor(new ThreadFactory() {
      @Override
      public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "ZappenApkInstaller");
        thread.setDaemon(true);
        return thread;
      }
    });

  static final String ACTION_INSTALL_STATUS =
    "org.jaldenex.player.action.UPDATE_INSTALL_STATUS";
  /**
   * Attached to the status intent as the decimal string of the version code.
   */
  static final String EXTRA_VERSION_CODE = "version_name";

  private JaldenexUpdateInstaller() {
  }

  public static int validateAndInstall(Context context, String apkPath,
    long versionCode, String packageName, String signingCertificateSha256) {
    if (context == null
      || apkPath == null
      || packageName == null
      || signingCertificateSha256 == null
      || versionCode <= 0L) {
      return RESULT_INVALID_APK;
    }

    File apkFile = new File(apkPath);
    // Rejects missing paths, directories, empty files and files above MAX_APK_BYTES before any
    // permission or flag handling.
    if (!apkFile.isFile()
      || apkFile.length() <= 0L
      || apkFile.length() > MAX_APK_BYTES) {
      Log.w(TAG, "Rejected missing or implausibly sized update APK");
      return RESULT_INVALID_APK;
    }

    // Without the unknown-sources permission, the settings screen opens and nothing is queued; the
    // caller has to call again after the user grants it.
    if (!context.getPackageManager()
        .canRequestPackageInstalls()) {
      requestUnknownSourcesPermission(context);
      return RESULT_PERMISSION_REQUIRED;
    }

    // compareAndSet makes the claim atomic: a second call while one install is queued or committed
    // returns RESULT_FAILED and leaves the flag untouched.
    if (!INSTALL_IN_PROGRESS.compareAndSet(false, true)) {
      Log.w(TAG, "Rejected duplicate PackageInstaller submission");
      return RESULT_FAILED;
    }

    try {
      // The worker keeps the application context rather than a possibly short-lived activity
      // context.
      Context appContext = context.getApplicationContext();
      INSTALL_EXECUTOR.execute(new Runnable() {
        @Override
        public void run() {
          submitInstall(appContext, apkFile, versionCode, packageName,
            signingCertificateSha256);
        }
      });
      return RESULT_STARTED;
    } catch (Exception e) {
      // If the executor rejects the task, the claim is released; otherwise no later update could
      // ever start.
      INSTALL_IN_PROGRESS.set(false);
      Log.e(TAG, "Could not queue update package for PackageInstaller", e);
      return RESULT_FAILED;
    }
  }

  static void markInstallFinished() {
    INSTALL_IN_PROGRESS.set(false);
  }

  private static void submitInstall(Context context, File apkFile,
    long versionCode, String packageName, String signingCertificateSha256) {
    PackageManager packageManager = context.getPackageManager();
    PackageInstaller installer = packageManager.getPackageInstaller();
    int sessionId = -1;
    boolean submitted = false;

    try {
      PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(
        apkFile.getAbsolutePath(), SIGNING_CERTIFICATE_FLAGS);
      // The archive must name both the requested package and this app's own package, and its
      // version code must match exactly, e.g. a request for 42 rejects an APK with 43.
      if (archiveInfo == null
        || !packageName.equals(archiveInfo.packageName)
        || !context.getPackageName()
          .equals(packageName)
        || archiveInfo.getLongVersionCode() != versionCode) {
        Log.w(TAG,
          "Rejected update APK with mismatching package or version");
        showFailure(context, "Die Update-Datei passt nicht zu Zappen.");
        return;
      }

      PackageInfo installedInfo =
        packageManager.getPackageInfo(packageName, SIGNING_CERTIFICATE_FLAGS);
      String expectedDigest =
        normalizeFingerprint(signingCertificateSha256);
      Set<String> archiveDigests = certificateFingerprints(archiveInfo);
      Set<String> installedDigests = certificateFingerprints(installedInfo);

      // normalizeFingerprint yields an empty string for anything other than 64 hex digits, so a
      // malformed expected fingerprint stops here.
      if (expectedDigest.isEmpty()) {
        Log.w(TAG,
          "Rejected update manifest with an invalid Android certificate fingerprint");
        showFailure(context,
          "Das veröffentlichte Update enthält kein gültiges Android-Zertifikat.");
        return;
      }

      // Both checks must pass: the APK must carry the expected certificate and the installed app
      // must carry it too, so an update has to share the installed signer.
      if (!archiveDigests.contains(expectedDigest)) {
        Log.w(TAG,
          "Rejected update APK whose certificate does not match the manifest: expected="
            + expectedDigest + ", archive=" + archiveDigests + ", installed="
            + installedDigests);
        showFailure(context,
          "Die veröffentlichte APK passt nicht zum signierten Update-Manifest.");
        return;
      }

      if (!installedDigests.contains(expectedDigest)) {
        Log.w(TAG,
          "Rejected update APK signed with a certificate different from the installed app: expected="
            + expectedDigest + ", archive=" + archiveDigests + ", installed="
            + installedDigests);
        showFailure(context,
          "Das Update wurde mit einem anderen Android-Release-Schlüssel signiert.");
        return;
      }

      // Rechecked because the permission can be revoked while the task waits. Returning here still
      // runs the finally block, which deletes the APK and clears the flag.
      if (!packageManager.canRequestPackageInstalls()) {
        MAIN_HANDLER.post(new Runnable() {
          @Override
          public void run() {
            requestUnknownSourcesPermission(context);
          }
        });
        return;
      }

      PackageInstaller.SessionParams params =
        new PackageInstaller.SessionParams(
          PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      params.setAppPackageName(packageName);
      params.setSize(apkFile.length());

      // From here sessionId is non-negative, so any failure before commit leads the finally block
      // to abandon the session.
      sessionId = installer.createSession(params);
      try (PackageInstaller.Session session =
          installer.openSession(sessionId)) {
        try (InputStream input = new FileInputStream(apkFile);
            OutputStream output =
              session.openWrite("base.apk", 0L, apkFile.length())) {
          byte[] buffer = new byte[128 * 1024];
          int read;
          while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
          }
          // fsync flushes the written bytes to storage before the session is committed.
          session.fsync(output);
        }

        // On API 31 and later, FLAG_MUTABLE lets the installer add its status extras to the
        // broadcast. Using sessionId as the request code keeps the PendingIntents of different
        // sessions distinct.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          flags |= PendingIntent.FLAG_MUTABLE;
        }
        Intent statusIntent = new Intent(context, JaldenexUpdateInstallReceiver.class)
          .setAction(ACTION_INSTALL_STATUS)
          .putExtra(EXTRA_VERSION_CODE, String.valueOf(versionCode));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
          sessionId, statusIntent, flags);
        session.commit(pendingIntent.getIntentSender());
      }
      // Reached only after commit returns, so the finally block leaves the flag set for the
      // receiver to clear.
      submitted = true;
      Log.i(TAG, "Submitted verified update package to PackageInstaller");
    } catch (Exception e) {
      Log.e(TAG, "Could not submit update package to PackageInstaller", e);
      showFailure(context, "Der Android-Installer konnte nicht gestartet werden.");
    } finally {
      // The staged file is removed on every outcome, including after a commit, since its bytes
      // were already written into the session.
      if (!apkFile.delete() && apkFile.exists()) {
        Log.w(TAG, "Could not remove staged update APK");
      }
      if (!submitted && sessionId >= 0) {
        try {
          installer.abandonSession(sessionId);
        } catch (Exception ignored) {
        }
      }
      if (!submitted) {
        INSTALL_IN_PROGRESS.set(false);
      }
    }
  }

  private static void requestUnknownSourcesPermission(Context context) {
    try {
      Intent intent = new Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:" + context.getPackageName()));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    } catch (Exception e) {
      Log.e(TAG, "Could not open unknown sources settings", e);
    }
  }

  private static void showFailure(final Context context,
    final String message) {
    MAIN_HANDLER.post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(context.getApplicationContext(), message,
          Toast.LENGTH_LONG)
          .show();
      }
    });
  }

  /**
   * Hashes each signer certificate with SHA-256. With multiple signers it uses the current content
   * signers; otherwise it uses the signing certificate history. It falls back to the legacy
   * signatures only when that produced nothing, and returns an empty set for null info.
   */
  private static Set<String> certificateFingerprints(PackageInfo info)
    throws Exception {
    Set<String> fingerprints = new HashSet<>();
    if (info == null) {
      return fingerprints;
    }

    Signature[] signatures = null;
    SigningInfo signingInfo = info.signingInfo;
    if (signingInfo != null) {
      signatures = signingInfo.hasMultipleSigners()
        ? signingInfo.getApkContentsSigners()
        : signingInfo.getSigningCertificateHistory();
    }
    addCertificateFingerprints(fingerprints, signatures);
    if (fingerprints.isEmpty()) {
      addCertificateFingerprints(fingerprints, info.signatures);
    }
    return fingerprints;
  }

  private static void addCertificateFingerprints(Set<String> fingerprints,
    Signature[] signatures) throws Exception {
    if (signatures == null) {
      return;
    }
    for (Signature signature : signatures) {
      if (signature == null) {
        continue;
      }
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      fingerprints.add(toLowerHex(digest.digest(signature.toByteArray())));
    }
  }

  /**
   * Lowercases the value and accepts only exactly 64 hex characters, so "AB…" becomes "ab…", while
   * colon-separated or trimmed-length values become "".
   */
  private static String normalizeFingerprint(String value) {
    if (value == null) {
      return "";
    }
    String normalized = value.toLowerCase(Locale.ROOT);
    if (normalized.matches("[0-9a-f]{64}")) {
      return normalized;
    }
    return "";
  }

  private static String toLowerHex(byte[] bytes) {
    StringBuilder builder = new StringBuilder(bytes.length * 2);
    for (byte value : bytes) {
      // value & 0xff turns a signed byte such as -1 into 255, giving "ff" instead of a
      // sign-extended value.
      builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    }
    return builder.toString();
  }
}
