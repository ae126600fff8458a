/*
 * Builds native Android dialogs on request from native code: one collects a server address,
 * username and password, the other a single line of text, and each reports its result through a
 * static native callback. The public entry points may be called from any thread; they check the
 * activity, move to the UI thread and build the views there. Both dialogs share the activeDialog
 * slot, so opening one dismisses whichever is still showing. A per-dialog completed flag makes the
 * submit callback fire at most once, even if the keyboard action and the positive button both
 * trigger it.
 */
package org.jaldenex.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Native Android dialogs for playlist credentials (server address, username, password)
 * and for single-line text input.
 */
public final class CredentialInputDialog {
    /**
     * Holds the currently shown dialog of either kind. It is weak so this static field does not by
     * itself keep a dismissed dialog or its activity reachable, and it is read and written only on
     * the UI thread.
     */
    private static WeakReference<AlertDialog> activeDialog = new WeakReference<>(null);

    private CredentialInputDialog() {
    }

    public static void show(
            Activity activity,
            String serverUrl,
            String username,
            String password,
            String locale) {
        // Returning here avoids posting work for an activity that is already finishing or
        // destroyed; a null activity also returns here.
        if (canShow(activity) == false) {
            return;
        }
        activity.runOnUiThread(() -> {
            // Rechecked on the UI thread because the activity can finish between posting and
            // running.
            if (canShow(activity) == false) {
                return;
            }
            showOnUiThread(activity, serverUrl, username, password, locale);
        });
    }

    private static void showOnUiThread(
            Activity activity,
            String serverUrl,
            String username,
            String password,
            String locale) {
        // Only one dialog shows at a time, so a visible dialog from either show method is
        // dismissed before the new one is built. Its dismiss listener then finds a different
        // reference in activeDialog and leaves the slot alone.
        final AlertDialog existing = activeDialog.get();
        if (existing != null && existing.isShowing()) {
            existing.dismiss();
        }

        final LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // 28 dp of side padding; on a density-2.0 screen dp returns 56 px.
        final int padding = dp(activity, 28);
        content.setPadding(padding, dp(activity, 8), padding, dp(activity, 8));

        final EditText urlField = addField(
                activity, content,
                localized(locale, "Server-Adresse", "Server address"),
                serverUrl,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
                EditorInfo.IME_ACTION_NEXT);
        final EditText usernameField = addField(
                activity, content,
                localized(locale, "Benutzername", "Username"),
                username,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                EditorInfo.IME_ACTION_NEXT);
        // The password variation masks the text. As the last field it gets IME_ACTION_DONE, which
        // the editor listener set further down turns into submit.
        final EditText passwordField = addField(
                activity, content,
                localized(locale, "Passwort", "Password"),
                password,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                EditorInfo.IME_ACTION_DONE);

        // The ScrollView keeps all three fields reachable when the soft keyboard shrinks the
        // window, which ADJUST_RESIZE in configureSoftInput allows.
        final ScrollView scroller = new ScrollView(activity);
        scroller.setFillViewport(false);
        scroller.setClipToPadding(false);
        scroller.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Chain the fields explicitly so Down/Tab move Server → Username → Password.
        urlField.setNextFocusDownId(usernameField.getId());
        urlField.setNextFocusForwardId(usernameField.getId());
        usernameField.setNextFocusUpId(urlField.getId());
        usernameField.setNextFocusDownId(passwordField.getId());
        usernameField.setNextFocusForwardId(passwordField.getId());
        passwordField.setNextFocusUpId(usernameField.getId());

        // Focusing a field also scrolls the field after it into view, so the target of Next stays
        // visible; the last field reveals itself.
        urlField.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                revealField(scroller, usernameField);
            }
        });
        usernameField.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                revealField(scroller, passwordField);
            }
        });
        passwordField.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                revealField(scroller, passwordField);
            }
        });

        // Enforce the linear Server → Username → Password movement on IME_ACTION_NEXT.
        urlField.setOnEditorActionListener((view, actionId, event) -> {
            // Returning true marks the action as handled, so the framework does not also apply its
            // own focus move.
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                usernameField.requestFocus();
                revealField(scroller, passwordField);
                return true;
            }
            return false;
        });
        usernameField.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                passwordField.requestFocus();
                revealField(scroller, passwordField);
                return true;
            }
            return false;
        });

        // Both buttons get null listeners here. The positive button's real listener is attached in
        // the show listener.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(localized(locale, "Playlist verbinden", "Connect playlist"))
                .setView(scroller)
                .setNegativeButton(localized(locale, "Abbrechen", "Cancel"), null)
                .setPositiveButton(localized(locale, "Verbinden", "Connect"), null)
                .create();
        activeDialog = new WeakReference<>(dialog);

        // One-element array so the lambdas can change the flag. After the first submit it is true,
        // and any later trigger returns at once.
        final boolean[] completed = new boolean[] { false };
        final Runnable submit = () -> {
            if (completed[0]) {
                return;
            }
            completed[0] = true;
            // Only the server address is trimmed; the username and password are passed exactly as
            // typed, including spaces.
            nativeSubmitted(
                    urlField.getText().toString().trim(),
                    usernameField.getText().toString(),
                    passwordField.getText().toString());
            dialog.dismiss();
        };

        passwordField.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit.run();
                return true;
            }
            return false;
        });

        // getButton returns a button only after the dialog is shown, so the positive listener is
        // replaced here. The replacement drops AlertDialog's automatic dismiss, leaving dismissal
        // to submit.
        dialog.setOnShowListener((ignored) -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener((v) -> submit.run());
            urlField.requestFocus();

            final Window window = dialog.getWindow();
            if (window != null) {
                configureSoftInput(window);
            }

            // Posted so the request runs after the focus change and window setup are processed.
            // SHOW_IMPLICIT asks for the keyboard without forcing it.
            urlField.post(() -> {
                final InputMethodManager input = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (input != null) {
                    input.showSoftInput(urlField, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        });

        // Clears the slot only if it still points at this dialog, because a newer dialog may
        // already have replaced it. Cancelling this dialog sends nothing to native code.
        dialog.setOnDismissListener((ignored) -> {
            if (activeDialog.get() == dialog) {
                activeDialog = new WeakReference<>(null);
            }
        });

        dialog.show();
    }

    public static void showTextInput(
            Activity activity,
            String title,
            String hint,
            String initialText,
            String positiveLabel,
            String locale) {
        if (canShow(activity) == false) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (canShow(activity) == false) {
                return;
            }
            showTextInputOnUiThread(activity, title, hint, initialText, positiveLabel, locale);
        });
    }

    private static void showTextInputOnUiThread(
            Activity activity,
            String title,
            String hint,
            String initialText,
            String positiveLabel,
            String locale) {
        final AlertDialog existing = activeDialog.get();
        if (existing != null && existing.isShowing()) {
            existing.dismiss();
        }

        final EditText field = new EditText(activity);
        field.setSingleLine(true);
        // A null hint falls back to a localized search-term hint and a null initial text to empty.
        // The cursor is placed at the end of the initial text.
        field.setHint(hint != null ? hint : localized(locale, "Suchbegriff", "Search term"));
        field.setText(initialText != null ? initialText : "");
        field.setSelection(field.length());
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Only advertise the search IME action when the positive button is the search label;
        // otherwise offer a plain "done" action.
        final String searchLabel = localized(locale, "Suchen", "Search");
        // A null or blank label falls back to the localized search label. Example: locale "de"
        // with positiveLabel null gives "Suchen", which equals searchLabel, so IME_ACTION_SEARCH
        // is used; positiveLabel "Save" gives IME_ACTION_DONE.
        final String resolvedPositiveLabel = positiveLabel != null && positiveLabel.trim().isEmpty() == false
                ? positiveLabel
                : searchLabel;
        field.setImeOptions(searchLabel.equals(resolvedPositiveLabel)
                ? EditorInfo.IME_ACTION_SEARCH
                : EditorInfo.IME_ACTION_DONE);

        final LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        final int padding = dp(activity, 28);
        content.setPadding(padding, dp(activity, 10), padding, 0);
        content.addView(field, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        final boolean[] completed = new boolean[] { false };
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title != null ? title : localized(locale, "Suchen", "Search"))
                .setView(content)
                .setNegativeButton(localized(locale, "Abbrechen", "Cancel"), null)
                .setPositiveButton(resolvedPositiveLabel, null)
                .create();
        activeDialog = new WeakReference<>(dialog);

        final Runnable submit = () -> {
            if (completed[0]) {
                return;
            }
            completed[0] = true;
            // The text is trimmed before it reaches native code, so input made only of whitespace
            // arrives as empty.
            nativeTextSubmitted(field.getText().toString().trim());
            dialog.dismiss();
        };

        field.setOnEditorActionListener((view, actionId, event) -> {
            // Both actions submit, whichever one setImeOptions advertised.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                submit.run();
                return true;
            }
            return false;
        });

        dialog.setOnShowListener((ignored) -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener((v) -> submit.run());
            field.requestFocus();
            final Window window = dialog.getWindow();
            if (window != null) {
                configureSoftInput(window);
            }
            field.post(() -> {
                final InputMethodManager input = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (input != null) {
                    input.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        });
        dialog.setOnDismissListener((ignored) -> {
            if (activeDialog.get() == dialog) {
                activeDialog = new WeakReference<>(null);
            }
            // Any dismissal without a submit calls nativeTextDismissed: Cancel, back, or
            // replacement by another dialog. submit sets completed before calling dismiss, so a
            // submitted dialog reports no dismissal.
            if (completed[0] == false) {
                nativeTextDismissed();
            }
        });
        dialog.show();
    }

    /**
     * Appends a bold label and its single-line field to parent and returns the field. Each field
     * gets a generated id so the setNextFocus*Id chain can refer to it, and a null value shows as
     * empty.
     */
    private static EditText addField(
            Context context,
            LinearLayout parent,
            String label,
            String value,
            int inputType,
            int imeOptions) {
        final TextView labelView = new TextView(context);
        labelView.setText(label);
        labelView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        labelView.setPadding(0, dp(context, 9), 0, dp(context, 2));
        parent.addView(labelView);

        final EditText field = new EditText(context);
        field.setId(View.generateViewId());
        field.setSingleLine(true);
        field.setText(value != null ? value : "");
        field.setInputType(inputType);
        field.setImeOptions(imeOptions);
        field.setSelectAllOnFocus(false);
        parent.addView(field, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return field;
    }

    /**
     * Posted so getBottom and getHeight reflect laid-out sizes. It scrolls only when the field's
     * bottom plus 8 dp lies below the visible area, and brings that edge to the viewport bottom.
     * Example at density 2: 300 + 16 = 316; scrollY 0 and height 250 give visibleBottom 250, so it
     * scrolls to 66.
     */
    private static void revealField(ScrollView scroller, View field) {
        field.post(() -> {
            final int bottom = field.getBottom() + dp(field.getContext(), 8);
            final int visibleBottom = scroller.getScrollY() + scroller.getHeight();
            if (bottom > visibleBottom) {
                scroller.smoothScrollTo(0, Math.max(0, bottom - scroller.getHeight()));
            }
        });
    }

    /**
     * Converts dp to pixels, rounded to the nearest value; at density 1.5, 9 gives 13.5, which
     * rounds to 14.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static boolean canShow(Activity activity) {
        return activity != null && activity.isFinishing() == false && activity.isDestroyed() == false;
    }

    /**
     * Only "de", in any letter case, selects German. Any other value, including null, yields
     * English.
     */
    private static String localized(String locale, String german, String english) {
        return "de".equalsIgnoreCase(locale) ? german : english;
    }

    /**
     * Keeps the keyboard shown when the dialog window takes focus and resizes the window rather
     * than panning it, so the ScrollView can bring fields into view.
     */
    private static void configureSoftInput(Window window) {
        window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Implemented in native code and called on the UI thread from the submit runnables.
     */
    private static native void nativeSubmitted(String serverUrl, String username, String password);
    private static native void nativeTextSubmitted(String text);
    private static native void nativeTextDismissed();
}
