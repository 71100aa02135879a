/*
 * Checks login outcomes: each role reaches its own start screen, empty or wrong input is refused
 * with a dialog and no token, and a token already in the "preferences" store skips the form. A
 * missing network shows a notice on the customer screens. Tests read the session through token()
 * to tell whether a login took effect.
 */
package itcp.com.renhold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class LoginTest extends AppTest {

    /**
     * The drawer header's name fills in after login, so it is waited for instead of read at once.
     */
    @Test
    public void customerLandsOnSelectWithNameInDrawer() {
        SelectActivity select = login(CUSTOMER, "kari123", SelectActivity.class);
        TextView name = ((NavigationView) select.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.textName);
        until(() -> name.getText().toString().equals("Kari Nordmann"));
        assertFalse(token().isEmpty());
    }

    @Test
    public void employeeLandsOnAvailability() {
        assertNotNull(login(EMPLOYEE, "ola123", MainEmployeeActivity.class));
    }

    /**
     * Only the email is typed, and the dialog appears without the login screen closing.
     */
    @Test
    public void emptyFieldIsRefusedBeforeSending() {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.input_email, CUSTOMER);
        click(login, R.id.loginButton);
        dialogShows("Fyll ut");
        assertFalse(login.isFinishing());
    }

    @Test
    public void wrongPasswordIsRefused() {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.input_email, CUSTOMER);
        type(login, R.id.input_password, "wrong");
        click(login, R.id.loginButton);
        dialogShows("Feil e-post eller passord");
        assertTrue(token().isEmpty());
    }

    /**
     * Wi-Fi and mobile are both marked DISCONNECTED though each reports itself available, and the
     * notice still shows after login. With the mobile entry removed and Wi-Fi still down, opening
     * ConfigActivity shows it again.
     */
    @Test
    public void homeWithoutNetworkShowsTheNotice() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            // ShadowNetworkInfo.newInstance takes the detailed state, type, subtype 0, available
            // true and the state.
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        SelectActivity select = login(CUSTOMER, "kari123", SelectActivity.class);
        dialogShows("Sjekk mobildata eller Wi-Fi-tilkoblingen");
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // a tablet without mobile data
        click(select, R.id.sprzatanie);
        next(select, ConfigActivity.class);
        dialogShows("Sjekk mobildata eller Wi-Fi-tilkoblingen");
    }

    /**
     * A saved token with employee set to 1 makes LoginActivity finish at once and start
     * MainEmployeeActivity. commit writes the values before the activity is opened.
     */
    @Test
    public void storedTokenSkipsTheForm() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("token", tokenOf(EMPLOYEE, "ola123")).putInt("employee", 1).commit();
        LoginActivity login = open(LoginActivity.class);
        assertTrue(login.isFinishing());
        assertEquals(MainEmployeeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
