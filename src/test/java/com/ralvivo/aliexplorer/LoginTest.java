/*
 * Drives LoginActivity through Robolectric and checks which sign-in choice ends up under the
 * userLogged setting and which screen opens next. Each test builds a fresh activity, clicks one
 * button and waits, then reads AE.sett, the HomeActivity statics and the next started intent.
 */
package com.ralvivo.aliexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import com.ralvivo.aliexplorer.utils.AE;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Choosing how to sign in. */
public class LoginTest extends AppTest {

    @Test
    public void socialButtonStoresItsTypeAndOpensHome() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.loginGG).performClick();
        idle(300);
        // The second argument is the fallback, so a missing key reads as no; here the social
        // button must have written gg.
        assertEquals("gg", AE.sett.getString("userLogged", "no"));
        assertTrue(HomeActivity.fromLoginScreen);
        assertEquals(HomeActivity.class.getName(), target(nextActivity()));
        assertTrue(login.isFinishing());
    }

    @Test
    public void storeAccountIsBehindMoreAndItsDialog() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View storeButton = login.findViewById(R.id.btn_login);
        // The store sign-in button starts hidden and only the loginMore click reveals it.
        assertEquals(View.GONE, storeButton.getVisibility());
        login.findViewById(R.id.loginMore).performClick();
        assertEquals(View.VISIBLE, storeButton.getVisibility());

        storeButton.performClick();
        // Pressing the negative button of the dialog that the store button opens is the path that
        // stores ae.
        press(DialogInterface.BUTTON_NEGATIVE);
        idle(300);
        assertEquals("ae", AE.sett.getString("userLogged", "no"));
        assertEquals(HomeActivity.class.getName(), target(nextActivity()));
    }

    @Test
    public void newAccountOpensHomeOnTheSignUpLink() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_login_newaccount).performClick();
        idle(300);
        assertEquals(HomeActivity.class.getName(), target(nextActivity()));
        assertEquals("https://a.aliexpress.com/_dVMTcQ1", HomeActivity.urlFromDeeplink);
        // This path stores no sign-in choice, so the key keeps its fallback value no.
        assertEquals("no", AE.sett.getString("userLogged", "no"));
    }
}
