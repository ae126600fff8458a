package org.qtproject.qt.android.bindings;

import android.app.Activity;

/**
 * Stand-in for Qt's QtActivity, the host app's launcher activity that hands itself to the Java
 * classes. Qt's UI and native side are not part of this code; this is a plain Activity.
 */
public class QtActivity extends Activity {
}
