/*
 * Tests the employee side of the app by driving its activities and checking the results both on
 * screen and through direct API calls. Helpers find a day tile in a date strip by its date tag,
 * read an hour row's status, open the jobs list for a day and find a job row by id, and the tests
 * chain them; jobs, for example, calls tile and then hands back the row container. Cross-role
 * checks use a customer token from tokenOf to confirm that what the employee changes is what the
 * customer is offered. A stored token set to "expired" drives each screen into its error case.
 */
package itcp.com.renhold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Employee screens: availability, jobs, a job's details, profile. */
public class EmployeeTest extends AppTest {

    /**
     * Waits for the strip to hold 14 tiles, then returns the one whose IDdata tag equals the
     * date's yyyy-MM-dd text. A date outside those 14 tiles fails with an AssertionError instead
     * of returning null.
     */
    static LinearLayout tile(Activity a, int strip, LocalDate date) {
        LinearLayout tiles = a.findViewById(strip);
        until(() -> tiles.getChildCount() == 14);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            if (date.toString().equals(tiles.getChildAt(i).getTag(R.id.IDdata))) {
                return (LinearLayout) tiles.getChildAt(i);
            }
        }
        throw new AssertionError("no tile for " + date);
    }

    static String status(LinearLayout hours, int hour) {
        // Hour rows start at 7, so hour h is row h - 7 (hour 8 is row 1), and the status label is
        // that row's second child. With 12 rows this covers hours 7 through 18.
        return ((TextView) ((ViewGroup) hours.getChildAt(hour - 7)).getChildAt(1)).getText().toString();
    }

    static String offered(LocalDate date) throws Exception {
        // Asks the order service, as the customer, which 60-minute slots exist at a fixed spot on
        // that date. It returns the raw JSON, so callers match substrings in it.
        return api("order/get_service", tokenOf(CUSTOMER, "kari123"), "time", "60", "lat", "59.91", "lng", "10.75", "date", date.toString());
    }

    /** Opens the employee's jobs on the given date and gives the job rows. */
    static LinearLayout jobs(MainEmployeeActivity main, LocalDate date) {
        // Waiting for DataNameR to get text keeps callers from reading the list before the chosen
        // day is shown. Rows may still arrive later, so callers wait for their own row.
        drawer(main, R.id.nav_rez);
        ReservationsEmployeeActivity r = next(main, ReservationsEmployeeActivity.class);
        LinearLayout day = tile(r, R.id.scroll_datesR, date);
        click(day);
        until(() -> text(r, R.id.DataNameR).length() > 0);
        return r.findViewById(R.id.lin);
    }

    static LinearLayout row(LinearLayout lin, String id) {
        for (int i = 0; i < lin.getChildCount(); i++) {
            // String.valueOf lets the tag be any type, such as a number, and still match the id
            // text. A view with no tag becomes "null" and never matches a real id, and null is
            // returned when nothing matches so callers can wait on it or assert absence.
            if (id.equals(String.valueOf(lin.getChildAt(i).getTag(R.id.IDdata)))) {
                return (LinearLayout) lin.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * On the default day hour 8 is free and hour 7 is not, while on the day three ahead hour 8
     * starts off. One tap turns it on, and the customer's slot query then lists 08:00 for employee
     * 2. A tap sent with an expired token is refused; once the token is restored, taps repeat
     * until hour 8 reads off, and the slot then disappears from the customer's query.
     */
    @Test
    public void hourTogglesBothWaysAndCustomersSeeIt() throws Exception {
        MainEmployeeActivity main = login(EMPLOYEE, "ola123", MainEmployeeActivity.class);
        LinearLayout hours = main.findViewById(R.id.lin);
        String on = main.getString(R.string.dostepny), off = main.getString(R.string.niedostepny);
        until(() -> hours.getChildCount() == 12 && status(hours, 8).equals(on));
        assertEquals(off, status(hours, 7));
        LocalDate dayOff = LocalDate.now().plusDays(3);
        click(tile(main, R.id.scroll_dates, dayOff));
        until(() -> hours.getChildCount() == 12);
        assertEquals(off, status(hours, 8));
        // Child 1 is the hour 8 row, matching status(hours, 8).
        click(hours.getChildAt(1));
        until(() -> status(hours, 8).equals(on));
        assertTrue(offered(dayOff).contains("\"hour_start\":\"08:00:00\",\"employee_id\":2"));
        // The value storeToken gives back is put back two lines later, so only this one tap runs
        // with the bad token.
        String live = storeToken("expired");
        click(hours.getChildAt(1));
        storeToken(live);
        // taps while the refused one is answered are ignored; the next one after it goes through
        until(() -> {
            if (status(hours, 8).equals(off)) {
                return true;
            }
            click(hours.getChildAt(1));
            return false;
        });
        assertFalse(offered(dayOff).contains("08:00:00"));
    }

    /**
     * The customer books 14:00 for 60 minutes with employee 2, two days ahead. That employee sees
     * the row, and its details screen shows the time range, address, note and extra service count,
     * with working phone and address links. An expired token gets an error on the details screen,
     * and a second employee does not see the job.
     */
    @Test
    public void bookedJobShowsForItsEmployeeWithItsDetails() throws Exception {
        String token = tokenOf(CUSTOMER, "kari123");
        LocalDate date = LocalDate.now().plusDays(2);
        // The new order's id comes from order.id in the store reply, and it is what the job rows
        // are tagged with.
        String id = new JSONObject(api("order/store", token, "date", date.toString(), "hour", "14:00:00", "employee_id", "2",
                "time", "60", "price", "600", "lat", "59.9", "lng", "10.7", "address", "Parkveien 2, 0350 Oslo",
                "name", "Kari Nordmann", "email", CUSTOMER, "number", "+4791234567", "additional", "Ring på",
                "additional_services", "[{\"id\":2,\"count\":2,\"url\":\"https:\\/\\/service.example\\/AP\\/photo\\/2.png\",\"name\":\"Rengjøring av ovn\"}]",
                "removal", "0")).getJSONObject("order").getString("id");
        MainEmployeeActivity main = login(EMPLOYEE, "ola123", MainEmployeeActivity.class);
        LinearLayout lin = jobs(main, date);
        until(() -> row(lin, id) != null);
        LinearLayout job = row(lin, id);
        assertEquals("14:00", ((TextView) job.getChildAt(1)).getText().toString());
        assertEquals("Kari Nordmann", ((TextView) job.getChildAt(2)).getText().toString());
        click(job);
        SummaryEmployeeActivity summary = next((Activity) lin.getContext(), SummaryEmployeeActivity.class);
        // 14:00 plus the 60-minute time gives the end of 15:00.
        until(() -> text(summary, R.id.SummHour).equals("14:00 - 15:00"));
        // The stored address has a comma after the street; the screen shows it without one.
        assertEquals("Parkveien 2 0350 Oslo", text(summary, R.id.input_Address_User));
        assertEquals("Ring på", text(summary, R.id.shipper_field));
        ViewGroup service = (ViewGroup) ((ViewGroup) summary.findViewById(R.id.dodatkowe)).getChildAt(0);
        // The count of 2 on the extra service is shown as "2 stk".
        assertEquals("2 stk", ((TextView) service.getChildAt(1)).getText().toString());
        click(summary, R.id.input_Phone_User);
        Intent dial = shadowOf(summary).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+4791234567", dial.getData().getSchemeSpecificPart());
        click(summary, R.id.input_Address_User);
        // The stored lat 59.9 and lng 10.7 come back with six decimals in the geo URI.
        assertEquals("geo:59.900000,10.700000", shadowOf(summary).getNextStartedActivity().getDataString());
        storeToken("expired");
        open(SummaryEmployeeActivity.class);
        errorShown();

        MainEmployeeActivity other = login("ingrid@example.no", "ingrid123", MainEmployeeActivity.class);
        LinearLayout hers = jobs(other, date);
        // Running the main looper lets the second employee's list settle, so a missing row is not
        // just a row still loading.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, row(hers, id));
    }

    /**
     * The car switch saves as 0 and then as 1, read back from the index call, an empty email is
     * refused, and the password and address fields open their screens. The drawer then moves
     * between reservations, settings and availability, and logout clears the token.
     */
    @Test
    public void profileWithCarIsSavedAndDrawerMovesBetweenScreens() throws Exception {
        MainEmployeeActivity main = login(EMPLOYEE, "ola123", MainEmployeeActivity.class);
        drawer(main, R.id.nav_settings);
        SettingsEmployeeActivity settings = next(main, SettingsEmployeeActivity.class);
        Switch car = settings.findViewById(R.id.switchButton);
        until(() -> text(settings, R.id.input_adress).length() > 0 && car.isChecked());
        car.setChecked(false);
        click(settings, R.id.employeeSave);
        dialogShows("Endringene er lagret");
        // index returns the user as the server holds it, so this checks that the save reached the
        // server and not only the switch.
        assertEquals(0, new JSONObject(api("index", token())).getJSONObject("user").getInt("car"));
        ShadowDialog.getLatestDialog().dismiss();
        car.setChecked(true);
        click(settings, R.id.employeeSave);
        dialogShows("Endringene er lagret");
        assertEquals(1, new JSONObject(api("index", token())).getJSONObject("user").getInt("car"));
        type(settings, R.id.input_email, "");
        click(settings, R.id.employeeSave);
        dialogShows("alle må fylles ut");
        click(settings, R.id.editPassword);
        assertEquals(ChangePasswordActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click(settings, R.id.input_adress);
        ProfileTest.pickPlace(settings, "Torggata 3, 0181 Oslo");
        assertEquals("Torggata 3, 0181 Oslo", text(settings, R.id.input_adress));

        drawer(settings, R.id.nav_rez);
        ReservationsEmployeeActivity r = next(settings, ReservationsEmployeeActivity.class);
        drawer(r, R.id.nav_settings);
        SettingsEmployeeActivity again = next(r, SettingsEmployeeActivity.class);
        // Picking availability from reservations finishes that screen and brings up a new
        // MainEmployeeActivity.instance, different from the one logged in with.
        drawer(r, R.id.nav_availability);
        assertTrue(r.isFinishing());
        until(() -> MainEmployeeActivity.instance != main);
        drawer(MainEmployeeActivity.instance, R.id.nav_logout);
        dialogShows("logge av");
        ProfileTest.confirm();
        assertTrue(token().isEmpty());
        next(MainEmployeeActivity.instance, LoginActivity.class);
        logout(again);
    }
}
