/*
 * Drives LoginActivity's form: login() fills the name, sets the terms checkbox and clicks the
 * button. The checks are: a valid login stores 100 registration coins, a seven-digit refer code,
 * the login flag and the name, then moves on to ReferCollectActivity, and to MainActivity once
 * that screen has run. An empty name or unchecked terms writes nothing and stays put. The terms
 * dialog's done button ticks the checkbox. Preferences are read through PrefsManager's static
 * fields, which LoginActivity fills.
 */
package com.lanrilin.makemoeny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.makemoney.realcashplaygames.LoginActivity.PrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static LoginActivity login(String name, boolean acceptTerms) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.nameEditText.setText(name);
        login.termsCheckBox.setChecked(acceptTerms);
        login.loginButton.performClick();
        return login;
    }

    @Test
    public void loginCreditsCoinsSavesTheUserAndMovesOn() {
        LoginActivity login = login("Asha", true);

        // Try-with-resources closes the cursor even when an assertion fails.
        try (Cursor credits = login.coinManager.getReadableDatabase()
                .rawQuery("SELECT reason, coins FROM coins", null)) {
            assertEquals(1, credits.getCount());
            credits.moveToFirst();
            assertEquals("Registration Coin", credits.getString(0));
            assertEquals(100, credits.getInt(1));
        }
        int referCode = PrefsManager.prefs.getInt("refercode", 0);
        // Accepts any seven-digit value, from 1000000 to 9999999.
        assertTrue(referCode >= 1000000 && referCode <= 9999999);
        assertEquals(1, PrefsManager.prefs.getInt("LoginORnot", 0));
        assertEquals("Asha", PrefsManager.prefs.getString("userMail", null));
        assertTrue(login.isFinishing());

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ReferCollectActivity.class.getName(), next.getComponent().getClassName());
        // The refer code screen, once seen, sends the next login to MainActivity.
        Robolectric.buildActivity(ReferCollectActivity.class, next).setup();
        assertEquals(MainActivity.class.getName(),
                shadowOf(login("Asha", true)).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginRefusesAnEmptyNameAndUnacceptedTerms() {
        LoginActivity login = login("", true);
        assertEquals("Enter Name", login.nameEditText.getError().toString());
        // Without the login flag in the preferences, the refused login has saved nothing.
        assertFalse(PrefsManager.prefs.contains("LoginORnot"));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());

        assertNull(shadowOf(login("Asha", false)).getNextStartedActivity());
        // Unaccepted terms give a toast rather than an error on the field.
        assertEquals("Accept Terms and Conditions", ShadowToast.getTextOfLatestToast());
        assertFalse(PrefsManager.prefs.contains("LoginORnot"));
    }

    @Test
    public void termsDialogDoneAcceptsTheTerms() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.termsTextView.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView terms = dialog.findViewById(R.id.tconditionTextview);
        assertTrue(terms.getText().toString().startsWith("Terms of Service"));

        // Clicking done both ticks the checkbox and dismisses the dialog.
        dialog.findViewById(R.id.doneButton).performClick();
        assertTrue(login.termsCheckBox.isChecked());
        assertFalse(dialog.isShowing());
    }
}
