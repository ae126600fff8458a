/*
 * Opens the credential dialog or the text-input dialog through CredentialInputDialog and fetches
 * it as the latest shown dialog after idling. Title, labels, field texts and buttons are read by
 * walking the dialog's view tree. The test then types, clicks or fires editor actions and compares
 * the native calls recorded in the shadow's CALLS list, one list per call of the form name
 * followed by arguments. Each test is checked against an empty CALLS record, so anything left over
 * from an earlier test would fail the comparison.
 */
package org.jaldenex.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.bindings.QtActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.jaldenex.player.stubs.ShadowQtDialogNatives.CALLS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CredentialInputDialogsTest {
    /**
     * The activity every dialog here is shown on; one test finishes it to check that show does
     * nothing on a finishing activity.
     */
    private final QtActivity activity = TestHost.activity();

    /** Closes a dialog left open, which the next test's dialog would otherwise replace. */
    @After
    public void closeDialogAndClearNativeCalls() {
        ShadowDialog.getLatestDialog().dismiss();
        // Idling after the dismissal lets work it posts run now, so a late native report is
        // cleared here and cannot appear in the next test's CALLS.
        TestHost.idle(10);
        CALLS.clear();
    }

    @Test
    public void connectHandsTrimmedServerAndCredentialsAsTypedToNativeCodeOnce() {
        // German texts with prefilled values: labels follow the language argument, and field texts
        // follow the other arguments.
        CredentialInputDialog.show(activity, "http://alt", "anna", "pw", "de");
        AlertDialog dialog = latest();
        assertEquals("Playlist verbinden", shadowOf(dialog).getTitle());
        assertEquals(List.of("Server-Adresse", "Benutzername", "Passwort"), texts(dialog, false));
        assertEquals(List.of("http://alt", "anna", "pw"), texts(dialog, true));
        assertButtons(dialog, "Verbinden", "Abbrechen");

        // Fields come back in depth-first view order, which is server, username, password.
        List<EditText> fields = fields(dialog);
        fields.get(0).setText("  http://neu:8080/  ");
        fields.get(1).setText(" ben ");
        fields.get(2).setText(" geheim ");
        // The Done action on the password field and the positive button are both used, yet exactly
        // one submission is recorded below.
        fields.get(2).onEditorAction(EditorInfo.IME_ACTION_DONE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle(10);

        assertEquals(List.of(List.of("nativeSubmitted", "http://neu:8080/", " ben ", " geheim ")),
                CALLS);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void credentialDialogSpeaksEnglishOtherwiseCancelsSilentlyAndSkipsAFinishingActivity() {
        // Null prefills become empty fields.
        CredentialInputDialog.show(activity, null, null, null, "en");
        AlertDialog dialog = latest();
        assertEquals("Connect playlist", shadowOf(dialog).getTitle());
        assertEquals(List.of("Server address", "Username", "Password"), texts(dialog, false));
        assertEquals(List.of("", "", ""), texts(dialog, true));
        assertButtons(dialog, "Connect", "Cancel");

        // Cancelling the credential dialog leaves CALLS empty, unlike cancelling the text dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestHost.idle(10);
        assertFalse(dialog.isShowing());

        // On a finished activity neither show nor showTextInput opens a dialog. The latest dialog
        // stays the cancelled one, and no native call is made.
        activity.finish();
        CredentialInputDialog.show(activity, "http://alt", "anna", "pw", "de");
        CredentialInputDialog.showTextInput(activity, null, null, null, null, "de");
        TestHost.idle(10);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(List.of(), CALLS);
    }

    @Test
    public void textSubmitHandsTheTrimmedTextOnceAndNeverReportsDismissed() {
        // The positive label "Suchen" is not blank, so it is used as given; the field is prefilled
        // with "ard".
        CredentialInputDialog.showTextInput(activity, "Sender", "Name", "ard", "Suchen", "de");
        AlertDialog dialog = latest();
        assertEquals("Sender", shadowOf(dialog).getTitle());
        assertEquals("ard", fields(dialog).get(0).getText().toString());
        fields(dialog).get(0).setText("  krimi  ");
        // The Search action after the click adds nothing, so the trimmed text "krimi" is submitted
        // once.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        fields(dialog).get(0).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestHost.idle(10);

        // No nativeTextDismissed follows a submit, although the dialog closes.
        assertEquals(List.of(List.of("nativeTextSubmitted", "krimi")), CALLS);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelAndReplacementEachReportTheTextDialogDismissedOnce() {
        CredentialInputDialog.showTextInput(activity, null, null, null, null, "en");
        // Cancel on a text dialog reports it dismissed exactly once.
        latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestHost.idle(10);
        assertEquals(List.of(List.of("nativeTextDismissed")), CALLS);

        CALLS.clear();
        CredentialInputDialog.showTextInput(activity, null, null, null, null, "en");
        AlertDialog text = latest();
        // Opening the credential dialog while a text dialog shows closes the text dialog, which
        // reports the same single dismissal.
        CredentialInputDialog.show(activity, "", "", "", "en");
        TestHost.idle(10);
        assertFalse(text.isShowing());
        assertEquals(List.of(List.of("nativeTextDismissed")), CALLS);
    }

    @Test
    public void blankPositiveLabelFallsBackToLocalizedSearchWithTheSearchAction() {
        // Each row holds the positive label argument, the language, the expected button text and
        // the expected title. Null or blank labels fall back to the localized search word. The
        // null title also falls back to that word.
        String[][] cases = {
                {null, "de", "Suchen", "Suchen"},
                {"  ", "en", "Search", "Search"},
                {"Übernehmen", "de", "Übernehmen", "Suchen"},
        };
        for (String[] given : cases) {
            CredentialInputDialog.showTextInput(activity, null, null, null, given[0], given[1]);
            AlertDialog dialog = latest();
            assertEquals(given[3], shadowOf(dialog).getTitle());
            assertButtons(dialog, given[2], "de".equals(given[1]) ? "Abbrechen" : "Cancel");
            // The Search action is expected only when the button shows the search word. In the
            // third row "Übernehmen" differs from the title "Suchen", so the field gets the Done
            // action.
            assertEquals(given[2].equals(given[3])
                            ? EditorInfo.IME_ACTION_SEARCH : EditorInfo.IME_ACTION_DONE,
                    fields(dialog).get(0).getImeOptions());
        }
    }

    /**
     * Idles first so a dialog whose showing was posted is already shown; the cast fails if the
     * latest dialog is no AlertDialog.
     */
    private static AlertDialog latest() {
        TestHost.idle(10);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) dialog;
    }

    private static void assertButtons(AlertDialog dialog, String positive, String negative) {
        assertEquals(positive, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(negative, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    private static List<EditText> fields(AlertDialog dialog) {
        List<EditText> fields = new ArrayList<>();
        collect(shadowOf(dialog).getView(), fields, EditText.class);
        return fields;
    }

    /** The texts of the dialog's own fields, or else of its labels. */
    private static List<String> texts(AlertDialog dialog, boolean fields) {
        List<TextView> views = new ArrayList<>();
        collect(shadowOf(dialog).getView(), views, TextView.class);
        List<String> texts = new ArrayList<>();
        for (TextView view : views) {
            // EditText is a TextView, so collect finds both kinds; comparing the instanceof result
            // with the flag keeps fields for true and plain labels for false.
            if (view instanceof EditText == fields) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    /**
     * Pre-order walk: a view is added before its children, so the list keeps layout order.
     */
    private static <T extends View> void collect(View view, List<T> found, Class<T> type) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                collect(((ViewGroup) view).getChildAt(index), found, type);
            }
        }
    }
}
