package com.prilaria.android.southbeachdiet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 7 and 8: the newsletter prompt and the thank-you screen. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest extends ServerTestBase {
    static SignupActivity prompt() {
        List<Activity> started = launch();
        return (SignupActivity) started.get(started.size() - 1);
    }

    static void signUp(Activity prompt, String email) {
        ((EditText) prompt.findViewById(R.id.enter_email)).setText(email);
        prompt.findViewById(R.id.signup_button).performClick();
    }

    @Test
    public void addressWithoutAtOrDotAfterItIsRejected() {
        SignupActivity prompt = prompt();
        for (String bad : new String[] {"anna.example.com", "a.b@example"}) {
            signUp(prompt, bad);
            assertEquals("Please enter a valid email address.", latestDialogMessage());
            assertFalse(prompt.isFinishing());
        }
    }

    @Test
    public void untickedBoxDeclinesForGood() {
        SignupActivity prompt = prompt();
        ((CheckBox) prompt.findViewById(R.id.signup_free_southdiet)).setChecked(false);
        signUp(prompt, "");
        assertTrue(prompt.isFinishing());
        assertEquals(1, launch().size());
    }

    @Test
    public void goodAddressThanksAndPromptDoesNotComeBack() throws Exception {
        final SignupActivity prompt = prompt();
        signUp(prompt, "new.member@example.com");
        waitUntil(prompt::isFinishing);
        Activity thanks = follow(prompt);
        assertTrue(thanks instanceof ThankYouActivity);
        assertEquals("Thank you for signing up! Your first newsletter is on its way.",
                ((TextView) thanks.findViewById(R.id.enter_email_label)).getText().toString());
        thanks.findViewById(R.id.get_started_button).performClick();
        assertTrue(thanks.isFinishing());
        assertEquals(1, launch().size());
    }

    @Test
    public void refusedAddressSaysUnsuccessfulAndPromptStays() throws Exception {
        final SignupActivity prompt = prompt();
        signUp(prompt, "a@b.");
        waitUntil(() -> latestDialogMessage() != null && latestDialogMessage().startsWith("Signup"));
        assertEquals("Signup unsuccessful. Check your data and try again.", latestDialogMessage());
        assertFalse(prompt.isFinishing());
        assertEquals(2, launch().size());
    }
}
