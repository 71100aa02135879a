/*
 * Drives the customer booking flow end to end against the test backend. It covers sign-in,
 * cleaning setup with the area slider and extra services, the address search, the date strip and
 * hour list, the summary, and the removal variant. The helpers at the top find rows, tiles and
 * tags by what the screens render, and summary() chains them into the whole cleaning path. Tests
 * read the server's state through api() to confirm what an order stored. They also store an
 * invalid token to make a request fail and check the screen's error notice.
 */
package itcp.com.renhold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Customer booking: home, cleaning and removal configuration, address, date and hour, summary. */
public class BookingTest extends AppTest {

    /**
     * Opens the cleaning setup from the home screen and returns it once its network answers have
     * arrived.
     */
    static ConfigActivity config(SelectActivity select) {
        click(select, R.id.sprzatanie);
        ConfigActivity config = next(select, ConfigActivity.class);
        LinearLayout services = config.findViewById(R.id.additional_services);
        // Waits for three things that arrive over the network: service rows, the minimum-hours
        // label starting at "0.0", and the prefilled address. Checks made before these arrive
        // would see unfinished values.
        until(() -> services.getChildCount() > 0 && text(config, R.id.minHours).startsWith("0.0")
                && text(config, R.id.input_adress_).length() > 0);
        return config;
    }

    /**
     * SeekBar.setProgress calls the bar's change listener, so the screen recomputes hours and
     * price as it does for a drag.
     */
    static void slide(android.app.Activity a, int progress) {
        ((SeekBar) a.findViewById(R.id.seek_bar)).setProgress(progress);
    }

    /** The row of the named service in a service list. */
    static ViewGroup service(android.app.Activity a, String name) {
        ViewGroup list = a.findViewById(R.id.additional_services);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView n = list.getChildAt(i).findViewById(R.id.nameAdd);
            // Matches the exact text of each row's nameAdd view and skips rows that lack one.
            if (n != null && n.getText().toString().equals(name)) {
                return (ViewGroup) list.getChildAt(i);
            }
        }
        // Fails the test when no row carries the name, rather than returning null to the caller.
        throw new AssertionError("no service " + name);
    }

    /** The date tile of the strip for the given day, once the strip is shown. */
    static LinearLayout tile(android.app.Activity a, LocalDate date) {
        LinearLayout strip = a.findViewById(R.id.scroll_datesR);
        // The strip is filled from a network answer, so it is empty until that arrives.
        until(() -> strip.getChildCount() > 0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            // Tiles carry their day as an ISO string tag under R.id.date, which matches
            // LocalDate.toString(), for example "2024-05-03".
            if (date.toString().equals(strip.getChildAt(i).getTag(R.id.date))) {
                return (LinearLayout) strip.getChildAt(i);
            }
        }
        throw new AssertionError("no tile for " + date);
    }

    static String dot(LinearLayout tile) {
        // The count tag sits on the second child of the tile's first child; tests compare its
        // text, such as "1" or "0".
        return ((ViewGroup) tile.getChildAt(0)).getChildAt(1).getTag(R.id.count).toString();
    }

    /** Taps a date and the first hour offered. */
    static void pickFirstHour(android.app.Activity main, LocalDate date) {
        click(tile(main, date));
        LinearLayout hours = main.findViewById(R.id.lin);
        // Hours load only after the date tap, so the wait comes before clicking the first row.
        until(() -> hours.getChildCount() > 0);
        click(hours.getChildAt(0));
    }

    /** Configures a cleaning of the given area, picks the first hour of a day and opens the summary. */
    static SummaryActivity summary(int area, LocalDate day) {
        // area is the slider's progress; 70 gives 3 hours and 1200 in the cleaning test.
        ConfigActivity config = config(login(CUSTOMER, "kari123", SelectActivity.class));
        slide(config, area);
        click(config, R.id.dalej);
        MainActivity main = next(config, MainActivity.class);
        pickFirstHour(main, day);
        click(main, R.id.summary);
        return next(main, SummaryActivity.class);
    }

    @Test
    public void homeShowsHeaderAndActiveCountAndOpensBothKinds() throws Exception {
        SelectActivity select = login(CUSTOMER, "kari123", SelectActivity.class);
        NavigationView nav = select.findViewById(R.id.nav_view);
        TextView badge = (TextView) MenuItemCompat.getActionView(nav.getMenu().findItem(R.id.nav_rez));
        // The expected badge is read from the server, so the check holds however many orders
        // earlier tests stored.
        String active = String.valueOf(new JSONObject(api("order/count_orders", token())).getInt("get_today"));
        until(() -> badge.getText().toString().equals(active)
                && ((TextView) nav.getHeaderView(0).findViewById(R.id.textEmail)).getText().toString().equals(CUSTOMER));
        click(select, R.id.sprzataniePrzeprowadzka);
        // Only the started intent is checked; the removal screen is not built here.
        assertEquals(ConfigRemovalActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cleaningIsBookedFromConfigurationToSummary() throws Exception {
        LocalDate day = LocalDate.now().plusDays(2);
        SummaryActivity summary = summary(70, day);
        // The hour is read while MainActivity is still live, before sending finishes it.
        String hour = MainActivity.instance.getHour();
        assertEquals(day.toString(), text(summary, R.id.SummDate));
        // Area 70 gives 180 minutes, shown as "3h : 0m", and a price of 1200.0.
        assertEquals("3h : 0m", text(summary, R.id.totalTime));
        assertEquals("1200.0 NOK", text(summary, R.id.TotalPriceSumm));
        // Waits for both summary requests: the cleaner's distance in km and the user's phone
        // field.
        until(() -> text(summary, R.id.distance).endsWith(" km") && text(summary, R.id.input_Phone_User).length() > 0);
        type(summary, R.id.shipper_field, "Nøkkel under matta");
        click(summary, R.id.send);
        until(summary::isFinishing);
        // closeBooking() has finished both booking screens.
        assertTrue(ConfigActivity.instance.isFinishing() && MainActivity.instance.isFinishing());
        dialogShows("Lagt inn");
        String today = api("order/get_today", token());
        // The stored order is found in the server's JSON text by its date and hour pair.
        assertTrue(today, today.contains("\"date\":\"" + day + "\",\"hour\":\"" + hour + "\""));
    }

    @Test
    public void slotTakenMeanwhileIsRefusedAndHoursReload() throws Exception {
        LocalDate day = LocalDate.now().plusDays(5);
        SummaryActivity summary = summary(30, day);
        MainActivity main = MainActivity.instance;
        // Books the same slot through the API with a fresh token first, so the app's send meets a
        // taken slot and gets the 409 answer.
        api("order/store", tokenOf(CUSTOMER, "kari123"), "date", day.toString(), "hour", main.getHour(), "employee_id", main.getEmployee(),
                "time", "120", "price", "800", "lat", "59.91", "lng", "10.75", "address", "Testveien 1, 0150 Oslo",
                "name", "Kari", "email", CUSTOMER, "number", "+4790000000", "removal", "0");
        click(summary, R.id.send);
        until(summary::isFinishing);
        assertEquals("Tiden er ikke lenger ledig. Velg en annen tid.", ShadowToast.getTextOfLatestToast());
        // reloadHours() leads to a new MainActivity instance, while the setup screen stays open
        // for another choice.
        until(() -> main != MainActivity.instance);
        assertFalse(ConfigActivity.instance.isFinishing());
    }

    @Test
    public void hoursFollowTheAreaAndServicesAddTimeAndPrice() {
        ConfigActivity config = config(login(CUSTOMER, "kari123", SelectActivity.class));
        slide(config, 70);
        assertEquals("3.0 timer", text(config, R.id.minHours));
        assertEquals("1200.0 ,-", text(config, R.id.TotalPrice));
        // One plus step adds half an hour: 3.0 becomes 3.5.
        click(config, R.id.plus);
        assertEquals("3.5", text(config, R.id.hours));
        click(config, R.id.minus);
        click(config, R.id.minus);
        // The second minus leaves 3.0, since the hours do not drop below the area's minimum.
        assertEquals("3.0", text(config, R.id.hours));
        click(service(config, "Rengjøring av ovn").findViewById(R.id.plusAdd));
        click(service(config, "Rengjøring av ovn").findViewById(R.id.plusAdd));
        // Two oven units take the total from 3 to 4 hours and the price from 1200 to 1500, so one
        // unit adds 30 minutes and 150; removing one gives 1350.
        assertEquals("4h : 0m", text(config, R.id.totalTime));
        assertEquals("1500.0 ,-", text(config, R.id.TotalPrice));
        click(service(config, "Rengjøring av ovn").findViewById(R.id.minusAdd));
        assertEquals("1350.0 ,-", text(config, R.id.TotalPrice));
        // Raising the area to 120 lifts the hours to 4.0 and the price to 1950, with the one
        // remaining oven unit included.
        slide(config, 120);
        assertEquals("4.0", text(config, R.id.hours));
        assertEquals("1950.0 ,-", text(config, R.id.TotalPrice));
    }

    @Test
    public void servicesAloneCarryTheSurchargeAndEmptyChoicesAreRefused() {
        ConfigActivity config = config(login(CUSTOMER, "kari123", SelectActivity.class));
        // With area 0 and no service chosen, the screen refuses to go on.
        click(config, R.id.dalej);
        dialogShows("Velg en tjeneste");
        LinearLayout services = config.findViewById(R.id.additional_services);
        assertEquals(2, services.getChildCount());
        click(service(config, "Vindusvask").findViewById(R.id.plusAdd));
        // With no area chosen, one window-wash unit alone gives a total of 350.
        assertEquals("350.0 ,-", text(config, R.id.TotalPrice));
        ((TextView) config.findViewById(R.id.input_adress_)).setText("");
        click(config, R.id.dalej);
        dialogShows("Skriv inn adressen");
        // No intent was started, so an empty address blocks the next step.
        assertEquals(null, shadowOf(config).getNextStartedActivity());
        click(config, R.id.infotext);
        dialogShows("Slik fungerer det");
    }

    @Test
    public void addressSearchHandsThePlaceBack() {
        ConfigActivity config = config(login(CUSTOMER, "kari123", SelectActivity.class));
        click(config, R.id.input_adress_);
        // The setup screen's current address reaches MapsActivity through its static text and
        // appears in the search field.
        MapsActivity maps = next(config, MapsActivity.class);
        assertEquals("Karl Johans gate 1, 0154 Oslo", text(maps, R.id.input_adress));
        Address place = new Address(Locale.ROOT);
        place.setAddressLine(0, "Storgata 1, 0155 Oslo");
        place.setLatitude(59.914);
        place.setLongitude(10.751);
        // Robolectric's shadow geocoder returns this one place for any search, so results do not
        // depend on a real geocoding service.
        shadowOf(maps.geocoder).setFromLocation(Collections.singletonList(place));
        type(maps, R.id.input_adress, "Storgata 1");
        click(maps, R.id.search);
        LinearLayout results = maps.findViewById(R.id.lin);
        until(() -> results.getChildCount() == 1);
        click(results.getChildAt(0));
        assertTrue(maps.isFinishing());
        // Tapping the row hands the address and coordinates back to the setup screen and closes
        // the search.
        assertEquals("Storgata 1, 0155 Oslo", text(config, R.id.input_adress_));
        assertEquals(59.914, config.getLat(), 1e-9);
    }

    @Test
    public void datesShowDotsAndEmptyPanels() throws Exception {
        ConfigActivity config = config(login(CUSTOMER, "kari123", SelectActivity.class));
        slide(config, 30);
        click(config, R.id.dalej);
        MainActivity main = next(config, MainActivity.class);
        // Day +1 shows a count of 1, and day +3 shows 0 as a day with nothing free.
        assertEquals("1", dot(tile(main, LocalDate.now().plusDays(1))));
        LinearLayout dayOff = tile(main, LocalDate.now().plusDays(3));
        assertEquals("0", dot(dayOff));
        click(main, R.id.summary);
        dialogShows("Velg Dato/klokkeslett");
        click(dayOff);
        // Tapping the day with nothing free shows the brakgodzin panel and collapses the hour list
        // to zero height.
        until(() -> main.findViewById(R.id.brakgodzin).getLayoutParams().height != 0);
        assertEquals(0, main.findViewById(R.id.lin).getLayoutParams().height);
        // An invalid token makes the next date request fail; the error toast shows and the latest
        // dialog is no longer showing.
        storeToken("expired");
        click(tile(main, LocalDate.now().plusDays(1)));
        errorShown();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noDayFitsAnOrderLongerThanAnyShift() {
        ConfigActivity config = config(login(CUSTOMER, "kari123", SelectActivity.class));
        slide(config, 200);
        // Eight plus steps add four hours to the minimum for area 200.
        for (int i = 0; i < 8; i++) {
            click(config, R.id.plus);
        }
        click(config, R.id.dalej);
        MainActivity main = next(config, MainActivity.class);
        LinearLayout strip = main.findViewById(R.id.scroll_datesR);
        // The strip still gets its 14 tiles, while the brakdni panel opens because no day fits the
        // order.
        until(() -> strip.getChildCount() == 14);
        until(() -> main.findViewById(R.id.brakdni).getLayoutParams().height != 0);
    }

    @Test
    public void removalIsConfiguredAndBooked() throws Exception {
        SelectActivity select = login(CUSTOMER, "kari123", SelectActivity.class);
        click(select, R.id.sprzataniePrzeprowadzka);
        ConfigRemovalActivity config = next(select, ConfigRemovalActivity.class);
        LinearLayout included = config.findViewById(R.id.additional_services_in);
        // The removal setup loads three included and three optional services, with a base price of
        // 2900.
        until(() -> included.getChildCount() == 3 && text(config, R.id.TotalPrice).equals("2900.0 ,-")
                && ((LinearLayout) config.findViewById(R.id.additional_services)).getChildCount() == 3);
        // This screen's minHours view shows the base price rather than hours.
        assertEquals("2900.0 ,-", text(config, R.id.minHours));
        click(service(config, "Vask av balkong").findViewById(R.id.plusAdd));
        // One balcony unit adds 300, for a total of 3200, and brings the time to 4h 30m.
        assertEquals("3200.0 ,-", text(config, R.id.TotalPrice));
        assertEquals("4h : 30m", text(config, R.id.totalTime));
        click(config, R.id.dalej);
        MainRemovalActivity main = next(config, MainRemovalActivity.class);
        LocalDate day = LocalDate.now().plusDays(6);
        pickFirstHour(main, day);
        click(main, R.id.summary);
        SummaryRemovalActivity summary = next(main, SummaryRemovalActivity.class);
        // The chosen extra service is the first row in the summary's list.
        assertTrue(((TextView) ((ViewGroup) summary.findViewById(R.id.dodatkowe)).getChildAt(0)).getText().toString().startsWith("Vask av balkong"));
        until(() -> text(summary, R.id.empName).length() > 0);
        click(summary, R.id.send);
        until(summary::isFinishing);
        String today = api("order/get_today", token());
        // The stored order carries the chosen day and the removal flag 1 that
        // SummaryRemovalActivity sends.
        assertTrue(today, today.contains("\"date\":\"" + day + "\"") && today.contains("\"removal\":1"));
    }

    @Test
    public void largeHomesGetTheContactFormInstead() {
        SelectActivity select = login(CUSTOMER, "kari123", SelectActivity.class);
        click(select, R.id.sprzataniePrzeprowadzka);
        ConfigRemovalActivity config = next(select, ConfigRemovalActivity.class);
        until(() -> text(config, R.id.TotalPrice).equals("2900.0 ,-") && text(config, R.id.input_Phone_User).length() > 0);
        slide(config, 250);
        // At area 250 the contact form replaces the next button; area 30 reverses this.
        assertTrue(config.findViewById(R.id.sendmailLinear).getLayoutParams().height != 0);
        assertEquals(0, config.findViewById(R.id.buttonnext).getLayoutParams().height);
        slide(config, 30);
        assertEquals(0, config.findViewById(R.id.sendmailLinear).getLayoutParams().height);
        assertTrue(config.findViewById(R.id.buttonnext).getLayoutParams().height != 0);
        slide(config, 250);
        type(config, R.id.input_Phone_User, "");
        click(config, R.id.sendemail);
        dialogShows("Skriv inn telefonnummeret");
        ShadowDialog.getLatestDialog().dismiss();
        // "+47" alone counts as no number, just like an empty field.
        type(config, R.id.input_Phone_User, "+47");
        click(config, R.id.sendemail);
        dialogShows("Skriv inn telefonnummeret");
        type(config, R.id.input_Phone_User, "+4798765432");
        // The live token is kept, an invalid one fails the send, and the live token is then put
        // back for the successful attempt.
        String live = storeToken("expired");
        click(config, R.id.sendemail);
        errorShown();
        storeToken(live);
        click(config, R.id.sendemail);
        dialogShows("Vi vil kontakte deg");
        ShadowDialog.getLatestDialog().dismiss();
        // After the confirmation is dismissed, the setup screen closes.
        until(config::isFinishing);
    }
}
