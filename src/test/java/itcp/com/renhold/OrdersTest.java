/*
 * Tests the customer's orders screen and the screens it leads to, comparing what is shown with the
 * server's own answers read through api. reservations logs in as the customer and opens the list,
 * book creates an order straight through the API, and show opens that order from the in-progress
 * tab. Tests combine them so an order is made, found by its idd tag and then acted on. Expired
 * tokens check the error case on each screen, and the comments flow also checks that a second
 * review is refused.
 */
package itcp.com.renhold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Customer orders: the three lists, an order's details, cancelling, reviews. */
public class OrdersTest extends AppTest {

    /**
     * Each call logs in again, so each caller starts from a new select screen.
     */
    static ReservationsActivity reservations() {
        SelectActivity select = login(CUSTOMER, "kari123", SelectActivity.class);
        drawer(select, R.id.nav_rez);
        return next(select, ReservationsActivity.class);
    }

    static String count(ReservationsActivity r, int tab) {
        // The count label is the third child (index 2) of each tab's layout.
        return ((TextView) ((LinearLayout) r.findViewById(tab)).getChildAt(2)).getText().toString();
    }

    /** Books the first free hour of the day some days ahead for the customer, and gives its id. */
    static String book(int daysAhead) throws Exception {
        // The first entry in dates is taken as the free hour, and its hour_start and employee_id
        // go straight into the order. With no offered slot, getJSONObject(0) throws a
        // JSONException and the test fails there. The 400 price is what the order screen later
        // shows as 400NOK.
        String token = tokenOf(CUSTOMER, "kari123");
        String date = LocalDate.now().plusDays(daysAhead).toString();
        JSONObject slot = new JSONObject(api("order/get_service", token, "time", "60", "lat", "59.91", "lng", "10.75", "date", date))
                .getJSONArray("dates").getJSONObject(0);
        return new JSONObject(api("order/store", token, "date", date, "hour", slot.getString("hour_start"),
                "employee_id", slot.getString("employee_id"), "time", "60", "price", "400", "lat", "59.91", "lng", "10.75",
                "address", "Testveien 1, 0150 Oslo", "name", "Kari Nordmann", "email", CUSTOMER, "number", "+4791234567",
                "additional", "", "additional_services", "[]", "removal", "0")).getJSONObject("order").getString("id");
    }

    /** Opens the in-progress order with the given id from the list. */
    static ShowOrderActivity show(ReservationsActivity r, String id) {
        // The in-progress tab is tapped first because the list opens on the completed rows, as
        // threeTabsShowTheirCountsAndRows shows.
        click(r, R.id.progress);
        LinearLayout lin = r.findViewById(R.id.lin);
        until(() -> lin.getChildCount() > 0 && row(lin, id) != null);
        click(row(lin, id));
        ShowOrderActivity order = next(r, ShowOrderActivity.class);
        // The details come from a load, so both the employee name and the date are waited for
        // before the screen is used.
        until(() -> text(order, R.id.empName).length() > 0 && text(order, R.id.SummDate).length() > 0);
        return order;
    }

    static LinearLayout row(LinearLayout lin, String id) {
        for (int i = 0; i < lin.getChildCount(); i++) {
            // Unlike EmployeeTest.row, the idd tag is compared as it is, so it must be a String
            // equal to the id.
            if (id.equals(lin.getChildAt(i).getTag(R.id.idd))) {
                return (LinearLayout) lin.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Each tab count must match count_orders: get_over on completed, get_today on progress and
     * get_canceled on canceled. The list starts on completed with that many rows, mixing both
     * order types, and each tab tap changes the row count to its own figure. optString gives ""
     * and optInt gives 0 for a missing key.
     */
    @Test
    public void threeTabsShowTheirCountsAndRows() throws Exception {
        ReservationsActivity r = reservations();
        JSONObject counts = new JSONObject(api("order/count_orders", token()));
        until(() -> count(r, R.id.completed).equals(counts.optString("get_over"))
                && count(r, R.id.progress).equals(counts.optString("get_today"))
                && count(r, R.id.canceled).equals(counts.optString("get_canceled")));
        LinearLayout lin = r.findViewById(R.id.lin);
        until(() -> lin.getChildCount() == counts.optInt("get_over"));
        String types = "";
        for (int i = 0; i < lin.getChildCount(); i++) {
            types += ((TextView) lin.getChildAt(i).findViewById(R.id.Htype)).getText() + " ";
        }
        assertTrue(types, types.contains("Flyttevask") && types.contains("Vaskehjelp"));
        click(r, R.id.canceled);
        until(() -> lin.getChildCount() == counts.optInt("get_canceled"));
        click(r, R.id.progress);
        until(() -> lin.getChildCount() == counts.optInt("get_today"));
        ImageView star = r.findViewById(R.id.star);
        // The star drawable must come from the star_yellow resource.
        until(() -> shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.star_yellow);
        tap(r, "Meny");
        DrawerLayout drawer = r.findViewById(R.id.drawer_layout);
        until(() -> {
            drawer.computeScroll(); // the drawer slides as it is drawn, and nothing draws here
            return drawer.isDrawerVisible(GravityCompat.START);
        });
    }

    /**
     * An order nine days ahead can be cancelled. Its details show the 400 price and the cancel
     * area has height, and confirming the dialog closes both screens, reopens the list and puts
     * the id into the server's canceled list.
     */
    @Test
    public void orderDaysAheadIsCanceledAndMovesToCanceled() throws Exception {
        String id = book(9);
        ReservationsActivity r = reservations();
        ShowOrderActivity order = show(r, id);
        assertEquals("400NOK", text(order, R.id.TotalPriceSumm));
        assertTrue(order.findViewById(R.id.anuluj).getLayoutParams().height != 0);
        click(order, R.id.cancel);
        dialogShows("avbestilling er  mottatt");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(order.isFinishing() && r.isFinishing());
        assertEquals(ReservationsActivity.class.getName(), shadowOf(order).getNextStartedActivity().getComponent().getClassName());
        // The trailing comma stops a longer id from matching: id 12 matches "\"id\":12," but not
        // "\"id\":123,".
        assertTrue(api("order/get_canceled", token()).contains("\"id\":" + id + ","));
    }

    /**
     * Cancelling an order dated today is refused with a dialog; the screen stays open and the
     * order stays in get_today. Opening the screen with an expired token shows an error.
     */
    @Test
    public void orderWithinADayCannotBeCanceled() throws Exception {
        ReservationsActivity r = reservations();
        JSONArray today = new JSONObject(api("order/get_today", token())).getJSONArray("order_today");
        String id = null;
        for (int i = 0; i < today.length(); i++) {
            // If several orders fall on today, the last one in the array is used.
            if (today.getJSONObject(i).getString("date").equals(LocalDate.now().toString())) {
                id = today.getJSONObject(i).getString("id");
            }
        }
        ShowOrderActivity order = show(r, id);
        click(order, R.id.cancel);
        dialogShows("for sent");
        assertFalse(order.isFinishing());
        assertTrue(api("order/get_today", token()).contains("\"id\":" + id + ","));
        storeToken("expired");
        open(ShowOrderActivity.class);
        errorShown();
        logout(order);
    }

    /**
     * A finished order gets a four-star review and then leaves the comments list, and a second
     * review for it is refused with a toast. With an expired token, both the list and a send show
     * errors and the send screen stays open. Once the token is back, sending works even with no
     * list instance.
     */
    @Test
    public void finishedOrderIsReviewedOnce() throws Exception {
        ReservationsActivity r = reservations();
        tap(r, "Omtale");
        CommentListActivity list = next(r, CommentListActivity.class);
        LinearLayout lin = list.findViewById(R.id.lin);
        until(() -> lin.getChildCount() > 0);
        // The first row's idd tag is the id of the order being reviewed.
        String id = (String) lin.getChildAt(0).getTag(R.id.idd);
        click(lin.getChildAt(0));
        SendCommentActivity send = next(list, SendCommentActivity.class);
        click(send, R.id.star4);
        type(send, R.id.shipper_field, "Veldig fornøyd");
        click(send, R.id.send);
        until(send::isFinishing);
        assertFalse(api("comments/get", token()).contains("\"id\":" + id + ","));
        // A new screen is built straight from an intent carrying that id, since the reviewed order
        // no longer shows in the list.
        SendCommentActivity again = Robolectric.buildActivity(SendCommentActivity.class,
                new Intent().putExtra("id", id)).setup().get();
        click(again, R.id.star5);
        click(again, R.id.send);
        until(() -> "Dodano już komentarz".equals(ShadowToast.getTextOfLatestToast()));

        // other is an order still waiting for a review, taken from the server's list after the
        // first one was reviewed.
        String other = new JSONObject(api("comments/get", token())).getJSONArray("orders").getJSONObject(0).getString("id");
        String live = storeToken("expired");
        open(CommentListActivity.class);
        errorShown();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        SendCommentActivity last = Robolectric.buildActivity(SendCommentActivity.class,
                new Intent().putExtra("id", other)).setup().get();
        click(last, R.id.send);
        errorShown();
        assertFalse(last.isFinishing());
        storeToken(live);
        CommentListActivity.instance = null; // the list isn't open, as after the app was restored on this screen
        click(last, R.id.send);
        until(last::isFinishing);
        logout(again);
    }
}
