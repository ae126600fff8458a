/*
 * Handles the status broadcasts that the package installer sends back for a session committed by
 * JaldenexUpdateInstaller, ignoring any intent without its private action. A pending-user-action
 * status launches the confirmation activity carried in the broadcast. Success relaunches the app,
 * or shows a toast if that fails, and any other status is logged and reported. Each path that ends
 * the attempt calls markInstallFinished so a new update can be submitted. Only a successful
 * confirmation launch leaves the flag set, because the installer broadcasts again with the final
 * status.
 */
package org.jaldenex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;
import android.widget.Toast;

public final class JaldenexUpdateInstallReceiver extends BroadcastReceiver {

  private static final String TAG = "ZappenUpdate";

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null || !JaldenexUpdateInstaller.ACTION_INSTALL_STATUS
      .equals(intent.getAction())) {
      return;
    }

    // A missing status extra defaults to STATUS_FAILURE, so a malformed broadcast falls through to
    // the generic failure branch at the end.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
      PackageInstaller.STATUS_FAILURE);
    String message =
      intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirm = confirmationIntent(intent);
      if (confirm == null) {
        JaldenexUpdateInstaller.markInstallFinished();
        Log.e(TAG,
          "PackageInstaller requested confirmation without an Intent");
        show(
          context,
          "Android konnte die Installationsbestätigung nicht öffnen.");
        return;
      }
      // A broadcast receiver's context is not an activity, so starting the confirmation screen
      // from it needs FLAG_ACTIVITY_NEW_TASK.
      confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
        context.startActivity(confirm);
      } catch (Exception e) {
        JaldenexUpdateInstaller.markInstallFinished();
        Log.e(TAG, "Could not launch package installer confirmation", e);
        show(context, "Android konnte den Installer nicht öffnen.");
      }
      return;
    }

    if (status == PackageInstaller.STATUS_SUCCESS) {
      JaldenexUpdateInstaller.markInstallFinished();
      Log.i(TAG, "Zappen update installed successfully");
      // The install flag is already cleared before the relaunch, so a relaunch failure only
      // changes what the user is told.
      if (!relaunchUpdatedApp(context)) {
        show(context,
          "Zappen wurde aktualisiert. Bitte starte die App erneut.");
      }
      return;
    }

    JaldenexUpdateInstaller.markInstallFinished();
    Log.e(
      TAG,
      "PackageInstaller failed with status=" + status + " detail=" + message);
    show(context, "Die Zappen-Aktualisierung ist fehlgeschlagen.");
  }

  private static void show(Context context, String message) {
    Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG)
      .show();
  }

  /**
   * Tries the leanback launcher intent first, then the regular launcher intent, then an explicit
   * intent for the Qt activity class. It returns false only when startActivity or a lookup throws.
   */
  private static boolean relaunchUpdatedApp(Context context) {
    try {
      String packageName = context.getPackageName();
      Intent intent =
        context.getPackageManager()
          .getLeanbackLaunchIntentForPackage(packageName);
      if (intent == null) {
        intent = context.getPackageManager()
          .getLaunchIntentForPackage(packageName);
      }
      if (intent == null) {
        intent = new Intent(Intent.ACTION_MAIN).setClassName(packageName,
          "org.qtproject.qt.android.bindings.QtActivity")
          .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
      }
      // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the activity instead of stacking
      // a second one on top.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_SINGLE_TOP
        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startActivity(intent);
      Log.i(TAG, "Restarted Zappen after successful package update");
      return true;
    } catch (Exception e) {
      Log.e(TAG, "Could not restart Zappen after package update", e);
      return false;
    }
  }

  @SuppressWarnings("deprecation")
  private static Intent confirmationIntent(Intent intent) {
    // Returns the confirmation activity intent that the installer places under EXTRA_INTENT, or
    // null when the extra is absent.
    return intent.getParcelableExtra(Intent.EXTRA_INTENT);
  }
}
