/*
 * Shows the signed-in user's orders in three switchable tabs (completed, progress and canceled),
 * each loaded from its own REST endpoint with a bearer token read from shared preferences.
 * Clicking a tab restyles all three tab views, shows a progress dialog and posts a request. The
 * returned array goes into the shared orders field, and showDates inflates one row per order that
 * opens ShowOrderActivity. getCount fills the per-tab counters and the drawer badge, and onResume
 * refreshes them and clicks the completed tab, so that list reloads each time the activity comes
 * to the foreground. The navigation drawer switches screens, opens a help page and handles logout.
 */
package itcp.com.renhold;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.login.LoginManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservationsActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{
    private DrawerLayout mDrawerLayout;
    /**
     * Holds the array most recently received by a tab request or by getComments; showDates reads
     * whatever array is here when it runs, so each tab handler assigns it just before calling
     * showDates.
     */
    private JSONArray orders;
    /**
     * Today's order count from the last count_orders response, kept as an int so
     * initializeCountDrawer can both print it and decide whether the badge is visible.
     */
    int get_today = 0;
    /**
     * Flag passed by showDates, read when a row is clicked rather than when it is inflated, so it
     * always reflects the latest list shown; only progress() passes true.
     */
    boolean ifCancel = false;
    /**
     * Only the latest loading dialog is kept here, and each request handler dismisses whichever
     * dialog this field holds when the response arrives.
     */
    private MaterialDialog progressDialog;
    private SharedPreferences preferences;
    /**
     * Static handle to the running activity, assigned in onCreate; the offline and loading dialogs
     * use it as their context.
     */
    public static ReservationsActivity instance = null;
    /**
     * Twelve display strings added in a fixed order in onCreate; showDates picks one by the
     * numeric second field of an order date minus one, so this order must not change.
     */
    private List<String> msc = new ArrayList<String>();
    private List<String> days = new ArrayList<String>();
    /**
     * Badge view attached to the nav_rez drawer item; it is assigned at the end of onCreate and
     * filled by initializeCountDrawer.
     */
    TextView countText;
    /**
     * Header icon that opens the comment list and turns yellow when getComments finds entries.
     */
    ImageView star;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservations);
        // Set before any dialog is built, because the dialogs below take their context from this
        // static field.
        instance = ReservationsActivity.this;
        mDrawerLayout = findViewById(R.id.drawer_layout);

        ImageView menu_button = findViewById(R.id.menu_buttonReservation);
        menu_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    mDrawerLayout.openDrawer(GravityCompat.START);
            }
        });
        star = findViewById(R.id.star);

        // The star opens CommentListActivity on every tap, whether or not it has been turned
        // yellow.
        star.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ReservationsActivity.this, CommentListActivity.class);
                startActivity(i);

            }
        });


        // Set the Navigation Listner
        setNavigationViewListner();
        // Counts are fetched here and again in onResume, so at first start two count requests go
        // out.
        getCount();
        // Insertion order defines the index lookup in showDates: entry 0 belongs to month field
        // "01", entry 11 to "12".
        msc.add(getString(R.string.styczen));
        msc.add(getString(R.string.luty));
        msc.add(getString(R.string.marzec));
        msc.add(getString(R.string.kwiecien));
        msc.add(getString(R.string.maj));
        msc.add(getString(R.string.czerwiec));
        msc.add(getString(R.string.lipiec));
        msc.add(getString(R.string.sierpien));
        msc.add(getString(R.string.wrzesien));
        msc.add(getString(R.string.pazdziernik));
        msc.add(getString(R.string.listopad));
        msc.add(getString(R.string.grudzien));

        days.add(getString(R.string.niedziela));
        days.add(getString(R.string.poniedzialek));
        days.add(getString(R.string.wotrek));
        days.add(getString(R.string.sroda));
        days.add(getString(R.string.czwartek));
        days.add(getString(R.string.piatek));
        days.add(getString(R.string.sobota));

        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Online means either the mobile or the Wi-Fi network reports CONNECTED. Any other network
        // type counts as offline, and a type the device lacks has no NetworkInfo.
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED)
                || (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)) {
            //we are connected to a network
            isConnected = true;
        }
        else
            isConnected = false;
        // The dialog only informs the user; nothing here stops the later tab requests, which then
        // fail and just dismiss their loading dialog.
        if(isConnected != true){
            new MaterialDialog.Builder(ReservationsActivity.instance).title("Ingen Internett - tilkobling")
                    .content("Sjekk mobildata eller Wi-Fi-tilkoblingen")
                    .positiveText("OK")
                    .positiveColor(getResources().getColor(R.color.colorButton))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {


                        }
                    }).show();
        }
        LinearLayout completed =  findViewById(R.id.completed);
        completed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tab click shows a progress dialog. Both the success and the failure
                // handlers of the matching request dismiss it. The field keeps only the latest
                // dialog, so an earlier one still showing is dismissed first.
                if (progressDialog != null) progressDialog.dismiss();
                // The dialog is indeterminate (progress true with max 0), so it spins until a
                // success or failure callback of the request dismisses it.
                progressDialog = new MaterialDialog.Builder(ReservationsActivity.instance)
                        .title("Vennligst vent")
                        .content("Laster inn...")
                        .widgetColor(getResources().getColor(R.color.colorButton))
                        .progress(true,0)
                        .show();

                // The clicked tab gets the white background and gradient icon; the other two get
                // the plain styling below, so only one tab ever looks selected after a click.
                v.setBackground(getDrawable(R.drawable.reservetionbackgroundwhite));
                ImageView i =(ImageView)  ((LinearLayout) v).getChildAt(0);
                i.setBackground(getDrawable(R.drawable.summarylayouticongradient));
                i.setImageDrawable(getDrawable(R.drawable.vectorsmartobject2white));
                // Child 3 of each tab is its expandable part: the selected tab's is stretched to
                // MATCH_PARENT, and the others get height 0 so they take no space, which assumes
                // every tab layout has at least four children with an ImageView first.
                LinearLayout ll = (LinearLayout) ((LinearLayout) v).getChildAt(3);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                ll.setLayoutParams(params);
                LinearLayout progress = findViewById(R.id.progress);
                LinearLayout canceled = findViewById(R.id.canceled);

                progress.setBackground(getDrawable(R.drawable.reservetionbackground));
                canceled.setBackground(getDrawable(R.drawable.reservetionbackground));

                ImageView img = (ImageView) progress.getChildAt(0);
                img.setBackground(getDrawable(R.drawable.summarylayouticon));
                img.setImageDrawable(getDrawable(R.drawable.ic_oclock_gray));
                LinearLayout ll2 = (LinearLayout) progress.getChildAt(3);
                ll2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));

                ImageView img2 = (ImageView) canceled.getChildAt(0);
                img2.setBackground(getDrawable(R.drawable.summarylayouticon));
                img2.setImageDrawable(getDrawable(R.drawable.ic_error_outline_black_24dp));
                LinearLayout ll3 = (LinearLayout) canceled.getChildAt(3);
                ll3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));

               // Starts the request only after the styling, so the dialog and the selection are
               // visible while the response is pending.
               completed();
            }
        });

        LinearLayout canceled =  findViewById(R.id.canceled);
        // Same sequence as the completed tab with its own icons, ending in the request for
        // canceled orders.
        canceled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (progressDialog != null) progressDialog.dismiss();
                progressDialog = new MaterialDialog.Builder(ReservationsActivity.instance)
                        .title("Vennligst vent")
                        .content("Laster inn...")
                        .widgetColor(getResources().getColor(R.color.colorButton))
                        .progress(true,0)
                        .show();

                v.setBackground(getDrawable(R.drawable.reservetionbackgroundwhite));
                ImageView i =(ImageView)  ((LinearLayout) v).getChildAt(0);
                i.setBackground(getDrawable(R.drawable.summarylayouticongradient));
                i.setImageDrawable(getDrawable(R.drawable.ic_error_outline_white_24dp));
                LinearLayout ll = (LinearLayout) ((LinearLayout) v).getChildAt(3);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                ll.setLayoutParams(params);
                LinearLayout progress = findViewById(R.id.progress);
                LinearLayout completed = findViewById(R.id.completed);

                progress.setBackground(getDrawable(R.drawable.reservetionbackground));
                completed.setBackground(getDrawable(R.drawable.reservetionbackground));


                ImageView img = (ImageView) progress.getChildAt(0);
                img.setBackground(getDrawable(R.drawable.summarylayouticon));
                img.setImageDrawable(getDrawable(R.drawable.ic_oclock_gray));
                LinearLayout ll2 = (LinearLayout) progress.getChildAt(3);
                ll2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));

                ImageView img2 = (ImageView) completed.getChildAt(0);
                img2.setBackground(getDrawable(R.drawable.summarylayouticon));
                img2.setImageDrawable(getDrawable(R.drawable.vectorsmartobject2));
                LinearLayout ll3 = (LinearLayout) completed.getChildAt(3);
                ll3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));

                canceled();
            }
        });
        LinearLayout progress =  findViewById(R.id.progress);
        // Same sequence again, ending in progress(), which loads the get_today list and marks its
        // rows with the cancel flag.
        progress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (progressDialog != null) progressDialog.dismiss();
                progressDialog = new MaterialDialog.Builder(ReservationsActivity.instance)
                        .title("Vennligst vent")
                        .content("Laster inn...")
                        .widgetColor(getResources().getColor(R.color.colorButton))
                        .progress(true,0)
                        .show();

                v.setBackground(getDrawable(R.drawable.reservetionbackgroundwhite));
                ImageView i =(ImageView)  ((LinearLayout) v).getChildAt(0);
                i.setBackground(getDrawable(R.drawable.summarylayouticongradient));
                i.setImageDrawable(getDrawable(R.drawable.ic_oclock_white));
                LinearLayout ll = (LinearLayout) ((LinearLayout) v).getChildAt(3);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                ll.setLayoutParams(params);

                LinearLayout canceled = findViewById(R.id.canceled);
                LinearLayout completed = findViewById(R.id.completed);

                canceled.setBackground(getDrawable(R.drawable.reservetionbackground));
                completed.setBackground(getDrawable(R.drawable.reservetionbackground));


                ImageView img1 = (ImageView) canceled.getChildAt(0);
                img1.setBackground(getDrawable(R.drawable.summarylayouticon));
                img1.setImageDrawable(getDrawable(R.drawable.ic_error_outline_black_24dp));
                LinearLayout ll2 = (LinearLayout) canceled.getChildAt(3);
                ll2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));

                ImageView img2 = (ImageView) completed.getChildAt(0);
                img2.setBackground(getDrawable(R.drawable.summarylayouticon));
                img2.setImageDrawable(getDrawable(R.drawable.vectorsmartobject2));
                LinearLayout ll3 = (LinearLayout) completed.getChildAt(3);
                ll3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));

                progress();
            }
        });
        // getComments also writes the orders field, but onResume's tab request follows and
        // replaces it before any list is drawn from it.
        getComments();


        NavigationView navigationView = findViewById(R.id.nav_view);
        // The badge is the action view of the nav_rez menu item; getCount's asynchronous response
        // uses it later through initializeCountDrawer.
        countText=(TextView) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_rez));
    }

    /**
     * Same refresh as onResume: it reloads the counters and re-runs the completed tab's click
     * handler, which restyles the tabs and reloads that list.
     */
    public void aktualizuj(){
        getCount();
        LinearLayout completed =  findViewById(R.id.completed);
        completed.callOnClick();
    }

    /**
     * Posts an empty form to the get_over endpoint and reads the result from the key "Order"; if
     * that key is missing the JSONException is ignored, orders and the list stay as they were, and
     * the dialog is still dismissed.
     */
    private void completed() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        // The token is re-read on every request, so a value written by logout takes effect on the
        // next call.
        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String token = preferences.getString("token", "");
        client.addHeader("Authorization", "Bearer " + token);
        client.post("https://service.example/AP/api/order/get_over", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    orders = response.getJSONArray("Order");
                    showDates(false);
                } catch (JSONException e) {
                }
                // Runs after the try block on success, and each failure overload below dismisses
                // too, so the loading dialog closes on every outcome the handler reports.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                progressDialog.dismiss();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                progressDialog.dismiss();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Same as completed() but for the get_canceled endpoint, whose array sits under the lower-case
     * key "order".
     */
    private void canceled() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String token = preferences.getString("token", "");
        client.addHeader("Authorization", "Bearer " + token);
        client.post("https://service.example/AP/api/order/get_canceled", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    orders = response.getJSONArray("order");
                    showDates(false);
                } catch (JSONException e) {
                }
                progressDialog.dismiss();
            }
// When the response returned by REST has Http response code other than '200'
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                progressDialog.dismiss();
            }
          //   When the response returned by REST has Http response code other than '200' such as '404', '500' or '403' etc
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                progressDialog.dismiss();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progressDialog.dismiss();
            }
        });

    }

    /**
     * Loads the get_today list from the key "order_today"; it is the only loader that passes true,
     * which becomes ShowOrderActivity.cancel when a row is clicked.
     */
    private void progress() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String token = preferences.getString("token", "");
        client.addHeader("Authorization", "Bearer " + token);
        client.post("https://service.example/AP/api/order/get_today", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    orders = response.getJSONArray("order_today");
                    showDates(true);
                } catch (JSONException e) {
                }
                progressDialog.dismiss();
            }
    // When the response returned by REST has Http response code other than '200'
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                progressDialog.dismiss();
            }
                   //   When the response returned by REST has Http response code other than '200' such as '404', '500' or '403' etc
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                progressDialog.dismiss();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progressDialog.dismiss();
            }
        });

    }

    /**
     * Rebuilds the list container from the orders field: one history_item row per array element,
     * each tagged with its order id and opening ShowOrderActivity on click.
     */
    private void showDates(boolean cancel){
        LinearLayout lin = findViewById(R.id.lin);
        // Clears the rows of the previously shown tab; without this, switching tabs would append
        // to the old list.
        lin.removeAllViews();
        ifCancel = cancel;
        LayoutInflater inflater = LayoutInflater.from(this);
        for(int j = 0; j< orders.length(); j++){
            // Inflated with a null parent, so the row's own root layout parameters are not applied
            // until addView below.
            View inflatedLayout = inflater.inflate(R.layout.history_item, null, false);
            try {
                JSONObject order = orders.getJSONObject(j);
                // These results are discarded, but getString throws JSONException when a key is
                // absent, so an order lacking employee_name or hour_end is skipped like one
                // lacking date, id, hour or removal.
                order.getString("employee_name");
                String date = order.getString("date");
                String id = order.getString("id");
                String hour = order.getString("hour");
                order.getString("hour_end");
                String removal = order.getString("removal");
                inflatedLayout.setTag(R.id.idd,id);

                TextView historyHour = inflatedLayout.findViewById(R.id.historyHour);
                // Takes the first five characters, e.g. "14:30:00" becomes "14:30"; a value
                // shorter than five characters throws StringIndexOutOfBoundsException, which the
                // JSONException catch does not handle.
                historyHour.setText(hour.substring(0,5));

                TextView Hdate = inflatedLayout.findViewById(R.id.Hdate);
                // The date is split on "-" as year-month-day; for a month field "03",
                // Integer.valueOf gives 3, the decrement gives 2, and msc.get(2) returns the third
                // entry.
                String month = date.split("-")[1];

                int index = Integer.valueOf(month);
                index--;
                // A month field outside 01 to 12 makes this throw IndexOutOfBoundsException, and a
                // non-numeric one makes Integer.valueOf throw NumberFormatException; neither is
                // caught here.
                String monthName = msc.get(index);

                // Prints day field, a dot, the msc entry and the year field, so a date whose day
                // field is "07" shows as "07. " followed by the name and the year.
                Hdate.setText(date.split("-")[2] + ". " + monthName + " " + date.split("-")[0]);

                TextView Htype = inflatedLayout.findViewById(R.id.Htype);


                // Only the exact string "1" selects the first label; any other value, including
                // "0" or an empty string, selects the second.
                if (Objects.equals(removal,"1")){
                    Htype.setText("Flyttevask");
                }else{
                    Htype.setText("Vaskehjelp");
                }



                // Only the last row's R.id.kreska view gets zero width and height, so it takes no
                // space in that row.
                if(orders.length()-1==j){

                    LinearLayout kreska = inflatedLayout.findViewById(R.id.kreska);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,0);
                    kreska.setLayoutParams(params);
                }
                lin.addView(inflatedLayout);
                // The id travels in the view tag and is copied into ShowOrderActivity's static
                // fields just before starting it; that activity must read them from there because
                // the intent carries no extras.
                inflatedLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(ReservationsActivity.this, ShowOrderActivity.class);

                        ShowOrderActivity.idd = (String) v.getTag(R.id.idd);
                        ShowOrderActivity.cancel = ifCancel;
                        startActivity(i);

                    }
                });

            } catch (JSONException e) {
                // A failed row is logged and left out, and the loop continues with the next index,
                // so one bad order does not hide the rest.
                e.printStackTrace();
            }

        }
    }

    /**
     * Fetches the three tab counters and today's count; all failure overloads are empty, so on
     * error the old numbers and badge simply remain.
     */
    private void getCount(){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String token = preferences.getString("token", "");
        client.addHeader("Authorization", "Bearer " + token);
        client.post("https://service.example/AP/api/order/count_orders", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Read as strings so the values can be put straight into the tab TextViews.
                    String get_over = response.getString("get_over");
                    String get_today = response.getString("get_today");
                    String get_canceled = response.getString("get_canceled");
                    LinearLayout completed =  findViewById(R.id.completed);
                    LinearLayout progress =  findViewById(R.id.progress);
                    LinearLayout canceled =  findViewById(R.id.canceled);
                    // Child 2 of each tab layout is assumed to be the counter TextView; the click
                    // handlers never touch it, so counts survive tab switches.
                    TextView t1 = (TextView)completed.getChildAt(2);
                    t1.setText(get_over);
                    TextView t2 = (TextView)progress.getChildAt(2);
                    t2.setText(get_today);
                    TextView t3 = (TextView)canceled.getChildAt(2);
                    t3.setText(get_canceled);

                    // The local String get_today shadows the field, hence the qualified name;
                    // getInt accepts a JSON number or a numeric string, so "3" is stored as 3.
                    ReservationsActivity.this.get_today=response.getInt("get_today");
                    initializeCountDrawer();
                } catch (JSONException e) {
        }
            }
            // When the response returned by REST has Http response code other than '200'
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            }
            //   When the response returned by REST has Http response code other than '200' such as '404', '500' or '403' etc
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Styles the drawer badge and shows today's count in it, hiding it when the count is zero or
     * less.
     */
    private void initializeCountDrawer(){
        //Gravity property aligns the text
        countText.setGravity(Gravity.CENTER);
        countText.setTypeface(null, Typeface.BOLD);
        countText.setTextColor(getResources().getColor(R.color.white));
        countText.setBackground(getResources().getDrawable(R.drawable.badgeback));
        // Concatenation with an empty string turns the int into text, e.g. 3 becomes "3".
        countText.setText(this.get_today+"");
        // Makes the badge as wide as it is tall using the height measured so far; before the first
        // layout pass getHeight returns 0.
        countText.setWidth(countText.getHeight());
        // INVISIBLE rather than GONE keeps the badge's space in the menu row when there is nothing
        // to show.
        if(get_today>0) countText.setVisibility(View.VISIBLE);
        else countText.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs after onCreate on first start and again whenever the user returns here, for example
     * from ShowOrderActivity, so counts and the completed list are always reloaded on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getCount();
        LinearLayout completed =  findViewById(R.id.completed);
        // callOnClick runs the completed tab's listener directly, so the completed tab is selected
        // and its loading dialog appears without a real tap.
        completed.callOnClick();
    }

    /**
     * Fills the drawer header with the user's name and email from the "user" object of the index
     * endpoint; a missing key or any failure leaves the header as it was.
     */
    private void getdata(){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String token = preferences.getString("token", "");
        client.addHeader("Authorization", "Bearer " + token);
        client.post("https://service.example/AP/api/index", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {

                    NavigationView navigationView = findViewById(R.id.nav_view);
                    View header = navigationView.getHeaderView(0);
                    String name = response.getJSONObject("user").getString("name");
                    String email = response.getJSONObject("user").getString("email");

                    TextView textEmail = header.findViewById(R.id.textEmail);
                    textEmail.setText(email);
                    TextView textName = header.findViewById(R.id.textName);
                    textName.setText(name);

                } catch (JSONException e) {
                }
            }
            // When the response returned by REST has Http response code other than '200'
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            }
            //   When the response returned by REST has Http response code other than '200' such as '404', '500' or '403' etc
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }
    /**
     * Besides registering this activity as the drawer listener, this starts the header data
     * request, which is why onCreate calls it early.
     */
    private void setNavigationViewListner() {

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        getdata();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Every case except the default falls through to closing the drawer and returning true,
        // which marks the item as handled.
        switch (id) {
            // Already on this screen, so only the drawer is closed.
            case R.id.nav_rez:{
                break;
            }
            case R.id.nav_callendar: {
                // Finishing without starting anything returns to the activity that opened this
                // one.
                finish();
                break;
            }
            case R.id.nav_contact: {
                Intent in = new Intent(this, KontaktActivity.class);
                startActivity(in);
                // Finishing after startActivity removes this screen from the back stack, so back
                // from the contact screen does not return here.
                finish();
                break;
            }
            case R.id.nav_settings: {
                Intent in = new Intent(this, SettingsActivity.class);
                startActivity(in);
                finish();
                break;
            }
            case R.id.nav_hjelp: {
                // Asks before leaving the app; only the positive button starts a browser intent,
                // the negative one just closes the dialog.
                new MaterialDialog.Builder(this)
                        .content("Hjelpesiden vil bli åpnet i ekstern nettleser.")
                        .positiveText("APNE")
                        .negativeText("AVBRYT")
                        .positiveColor(getResources().getColor(R.color.colorButton))
                        .negativeColor(getResources().getColor(R.color.colorButton))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Intent browse;
                                browse = new Intent( Intent.ACTION_VIEW , Uri.parse( "https://service.example/privat/#faq" ) );
                                startActivity( browse );

                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                               dialog.dismiss();
                            }
                        })
                        .show();

                break;
            }
            case R.id.nav_logout: {
                // Logout happens only after confirmation; the negative button leaves everything
                // unchanged.
                new MaterialDialog.Builder(this).title("Logg av")
                        .content("Er du sikker pa at du vil logge av?")
                        .positiveText("LOGG AV")
                        .negativeText("AVBRYT")
                        .positiveColor(getResources().getColor(R.color.colorButton))
                        .negativeColor(getResources().getColor(R.color.colorButton))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                logout();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;
            }
            default: {
                // Any menu id not listed above shows a plain dialog with a fixed message.
                new AlertDialog.Builder(this).setMessage("TEST").create().show();
            }
        }
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }
    /**
     * Clears the stored token, starts LoginActivity in a fresh task and closes this and other open
     * screens, then logs out of the Facebook SDK session.
     */
    private void logout(){
        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("token","");
        // commit writes synchronously, so the empty token is stored before LoginActivity starts
        // and reads preferences.
        editor.commit();
        Intent i = new Intent(ReservationsActivity.this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity of the current task, so back
        // from the login screen cannot reach this screen.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
        // Each other screen is finished through its static instance when one is set, and any
        // exception from finish is ignored so the rest of logout still runs.
        if (SelectActivity.instance != null ){try {    SelectActivity.instance.finish(); }catch (Exception e){}}
        if (ReservationsEmployeeActivity.instance != null ){try {    ReservationsEmployeeActivity.instance.finish(); }catch (Exception e){}}
        if (SettingsEmployeeActivity.instance != null ){try {    SettingsEmployeeActivity.instance.finish(); }catch (Exception e){}}
        LoginManager.getInstance().logOut();

    }
    /**
     * Back first closes an open drawer, and only a second back leaves the screen.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            finish();
        }
    }

    /**
     * Sends a GET to the comments endpoint and turns the star yellow when the "orders" array has
     * at least one element; an empty array or a failure leaves the star icon unchanged.
     */
    private void getComments() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String token = preferences.getString("token", "");
        client.addHeader("Authorization", "Bearer " + token);
        client.get("https://service.example/AP/api/comments/get", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // This overwrites the shared orders field with the comments array; the next
                    // tab response replaces it again before showDates runs.
                    orders = response.getJSONArray("orders");
                   if(orders.length()>0){
                       star.setImageDrawable(getDrawable(R.drawable.star_yellow));
                   }
                } catch (JSONException e) {
                }
            }

            // The array and string success overloads defer to the base handler, so only a JSON
            // object response can change the star.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }
}
