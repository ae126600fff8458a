package org.jaldenex.player.stubs;

import org.jaldenex.player.CredentialInputDialog;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Qt's native side of the dialogs: a Robolectric shadow of CredentialInputDialog's
 * three native methods, which Qt's C++ code implements on the device. Each call is recorded with
 * its arguments, method name first, so the example and the tests can read what native code got.
 * Registered in robolectric.properties.
 */
@Implements(CredentialInputDialog.class)
public class ShadowQtDialogNatives {
    public static final List<List<String>> CALLS = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void nativeSubmitted(String serverUrl, String username, String password) {
        CALLS.add(List.of("nativeSubmitted", serverUrl, username, password));
    }

    @Implementation
    protected static void nativeTextSubmitted(String text) {
        CALLS.add(List.of("nativeTextSubmitted", text));
    }

    @Implementation
    protected static void nativeTextDismissed() {
        CALLS.add(List.of("nativeTextDismissed"));
    }
}
