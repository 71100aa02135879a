/*
 * Tests the customer profile and account screens: loading, editing and saving profile fields,
 * changing the password through its checks, reaching the contact page and help from the drawers,
 * and both ways to log out. settings() logs in and waits for the profile to load, and each test
 * edits it from there. pickPlace, also used by EmployeeTest, gives one address to the map search's
 * geocoder and taps the result. Saved values are checked against the server's index reply, and the
 * password test sets the password back in a finally block.
 */
package itcp.com.renhold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Customer profile, password, contact page, help and logging out. */
public class ProfileTest extends AppTest {

    static SettingsActivity settings() {
        SelectActivity select = login(CUSTOMER, "kari123", SelectActivity.class);
        drawer(select, R.id.nav_settings);
        SettingsActivity settings = next(select, SettingsActivity.class);
        // Name and address come from a load, so both are waited for before a test edits the form.
        until(() -> text(settings, R.id.input_Name).length() > 0 && text(settings, R.id.input_adress).length() > 0);
        return settings;
    }

    /**
     * Presses the positive button of the latest dialog, which must be a MaterialDialog or the cast
     * fails.
     */
    static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Picks the given place on the address search that the screen opened. */
    static void pickPlace(Activity from, String line) {
        // The given line and the fixed 59.92, 10.76 point are what the geocoder shadow returns, so
        // the search yields exactly one result row to tap.
        MapsActivity maps = next(from, MapsActivity.class);
        Address place = new Address(Locale.ROOT);
        place.setAddressLine(0, line);
        place.setLatitude(59.92);
        place.setLongitude(10.76);
        shadowOf(maps.geocoder).setFromLocation(Collections.singletonList(place));
        click(maps, R.id.search);
        LinearLayout results = maps.findViewById(R.id.lin);
        until(() -> results.getChildCount() == 1);
        click(results.getChildAt(0));
    }

    /**
     * An emptied name is refused; with the name put back and a new phone number, the save reaches
     * the server. Typing a digit into the emptied phone field leaves text starting with +47. A
     * picked place fills the address, and a save with an expired token shows an error.
     */
    @Test
    public void profileIsLoadedEditedAndSaved() throws Exception {
        SettingsActivity settings = settings();
        String name = text(settings, R.id.input_Name);
        type(settings, R.id.input_Name, "");
        click(settings, R.id.saveButton);
        dialogShows("alle må fylles ut");
        type(settings, R.id.input_Name, name);
        type(settings, R.id.input_phone, "+4790001111");
        click(settings, R.id.saveButton);
        dialogShows("Endringene er lagret");
        assertEquals("+4790001111", new JSONObject(api("index", token())).getJSONObject("user").getString("number"));
        EditText phone = settings.findViewById(R.id.input_phone);
        phone.setText("");
        // A key event is dispatched instead of setText, so the field's key handling runs.
        phone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
        assertTrue(phone.getText().toString().startsWith("+47"));
        click(settings, R.id.input_adress);
        pickPlace(settings, "Thorvald Meyers gate 5, 0555 Oslo");
        assertEquals("Thorvald Meyers gate 5, 0555 Oslo", text(settings, R.id.input_adress));
        storeToken("expired");
        click(settings, R.id.saveButton);
        errorShown();
    }

    /**
     * Each check is tried in turn: all fields empty, then new and repeat differing, then a wrong
     * old password. Only then does the right one succeed, end the screen, open LogOutActivity and
     * let the new password log in.
     */
    @Test
    public void passwordIsChangedAfterItsChecks() throws Exception {
        SettingsActivity settings = settings();
        click(settings, R.id.editPassword);
        ChangePasswordActivity change = next(settings, ChangePasswordActivity.class);
        click(change, R.id.saveButton);
        dialogShows("alle må fylles ut");
        type(change, R.id.old_password, "kari123");
        type(change, R.id.input_password, "nytt123");
        type(change, R.id.repeat_password, "nytt124");
        click(change, R.id.saveButton);
        dialogShows("ikke like");
        type(change, R.id.old_password, "feil");
        type(change, R.id.repeat_password, "nytt123");
        click(change, R.id.saveButton);
        dialogShows("Feil passord");
        type(change, R.id.old_password, "kari123");
        click(change, R.id.saveButton);
        try {
            until(change::isFinishing);
            assertEquals(LogOutActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
            assertTrue(api("login", "", "email", CUSTOMER, "password", "nytt123").contains("token"));
        } finally {
            // Runs whatever the assertions did, setting the password back to kari123 so the other
            // tests' logins keep working.
            api("change_password", tokenOf(CUSTOMER, "nytt123"), "old_password", "nytt123", "password", "kari123");
        }
    }

    /**
     * Contact opens from the settings, select and reservations drawers. SelectActivity.instance is
     * used because the select screen is never held in a local here.
     */
    @Test
    public void contactPageOpensFromTheDrawers() {
        SettingsActivity settings = settings();
        drawer(settings, R.id.nav_contact);
        next(settings, KontaktActivity.class);
        drawer(SelectActivity.instance, R.id.nav_contact);
        next(SelectActivity.instance, KontaktActivity.class);
        drawer(SelectActivity.instance, R.id.nav_rez);
        ReservationsActivity r = next(SelectActivity.instance, ReservationsActivity.class);
        drawer(r, R.id.nav_contact);
        next(r, KontaktActivity.class);
    }

    /**
     * Help asks in a dialog first, and confirming starts an ACTION_VIEW intent for the FAQ page.
     */
    @Test
    public void helpOpensTheFaqInTheBrowser() {
        SelectActivity select = login(CUSTOMER, "kari123", SelectActivity.class);
        drawer(select, R.id.nav_hjelp);
        dialogShows("ekstern nettleser");
        confirm();
        Intent browse = shadowOf(select).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://service.example/privat/#faq", browse.getDataString());
    }

    /**
     * Logging out from the drawer and confirming empties the token, ends settings and opens a
     * login screen that stays, since there is no token to skip it with.
     */
    @Test
    public void logoutFromTheDrawerClearsTheSession() {
        SettingsActivity settings = settings();
        drawer(settings, R.id.nav_logout);
        dialogShows("logge av");
        confirm();
        assertTrue(token().isEmpty());
        assertTrue(settings.isFinishing());
        LoginActivity login = next(settings, LoginActivity.class);
        assertFalse(login.isFinishing());
    }

    /**
     * Bnie leaves the session as it is; Btak clears the token and moves on to LoginActivity.
     */
    @Test
    public void logoutWindowAsksFirst() {
        login(CUSTOMER, "kari123", SelectActivity.class);
        LogOutActivity window = open(LogOutActivity.class);
        click(window, R.id.Bnie);
        assertFalse(token().isEmpty());
        window = open(LogOutActivity.class);
        click(window, R.id.Btak);
        assertTrue(token().isEmpty());
        next(window, LoginActivity.class);
    }
}
