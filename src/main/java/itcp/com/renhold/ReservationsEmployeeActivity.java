/*
 * Shows a horizontal strip of date tiles fetched from a server and, for the picked date, a list of
 * orders, on a screen with a navigation drawer. onCreate fills the month and weekday lists, then
 * setNavigationViewListner registers the drawer and calls getdata, which calls dates to request
 * the strip and then requests the drawer's name and email. Tapping a tile restyles the strip, sets
 * the month heading via DataName and rebuilds the order list via dostepne. The first tile is
 * tapped on load. Every request sends the token from the "preferences" store as a Bearer header,
 * and logout empties that token.
 */
package itcp.com.renhold;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the drawer's item listener itself, so setNavigationViewListner can register this
 * screen as the listener.
 */
public class ReservationsEmployeeActivity extends AppCompatActivity   implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static handle to the latest created screen, set in onCreate; powrot and logout reach the
     * screen through it, and it stays null until the first onCreate runs.
     */
    public static ReservationsEmployeeActivity instance = null;
    private DrawerLayout mDrawerLayout;
    /**
     * Reassigned from getSharedPreferences("preferences") before each use, so every request and
     * logout work on the same store.
     */
    private SharedPreferences preferences;
    private int min = 1;
    /**
     * Twelve month strings in resource order; DataName picks one with the date's month number
     * minus one, so position 0 matches month part "01".
     */
    private List<String> msc = new ArrayList<String>();
    /**
     * Seven weekday strings in resource order, indexed directly by the "day" integer of each date
     * object; a value outside 0 to 6 makes days.get throw inside the date callback.
     */
    private List<String> days = new ArrayList<String>();

    public void powrot () {
        // Recreates the screen through the static handle rather than this, so it acts on whichever
        // instance onCreate registered last.
        instance.recreate();
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservations_employee);
        // Set early because the request callbacks build their views with instance as the Context.
        instance = this;

        ImageView menu_button = findViewById(R.id.menu_button);
        mDrawerLayout = findViewById(R.id.drawer_layout);

        menu_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
        });


        // Filled here, before setNavigationViewListner starts the requests, so both lists are
        // complete when the date callbacks index into them.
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

        // Besides registering the drawer listener, this call starts all network loading through
        // getdata.
        setNavigationViewListner();

        // Mobile and Wi-Fi are checked separately, and a null NetworkInfo for either type counts
        // as not connected.
        ConnectivityManager cm = (ConnectivityManager)instance.getSystemService(instance.CONNECTIVITY_SERVICE);

        // The dialog appears only when neither mobile nor Wi-Fi is connected, and it only informs.
        // Nothing is cancelled or retried.
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE), wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ((mobile == null || mobile.getState() != NetworkInfo.State.CONNECTED) && (wifi == null || wifi.getState() != NetworkInfo.State.CONNECTED)) {

            new MaterialDialog.Builder(instance)
                    .title("Ingen Internett - tilkobling")
                    .content("Sjekk mobildata eller Wi-Fi-tilkoblingen")
                    .positiveText("OK")
                    .positiveColor(getResources().getColor(R.color.colorButton))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick (@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        }
                    })
                    .show();
        }
    }

    private void setNavigationViewListner () {
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Loading is started from here, so it runs once per onCreate, including each recreate
        // triggered by powrot.
        getdata();
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected (MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Every branch ends at closing the drawer below and returning true, which marks the item
        // as handled.
        switch (id) {
            case R.id.nav_availability:
                // Runs powrot on the other screen's static instance and then closes this one, so
                // this screen is left rather than a new one being opened.
                MainEmployeeActivity.instance.powrot();
                finish();
                break;

            // The item for this screen itself only closes the drawer.
            case R.id.nav_rez:
                break;

            // TODO KONTAKT
            case R.id.nav_contact:
                break;

            case R.id.nav_settings:
                // Settings opens on top of this screen, which stays in the back stack.
                Intent i = new Intent(ReservationsEmployeeActivity.this, SettingsEmployeeActivity.class);
                startActivity(i);
                break;

            case R.id.nav_logout:
                // Logout needs confirmation: only the positive button calls logout, and the
                // negative one just dismisses the dialog.
                new MaterialDialog.Builder(ReservationsEmployeeActivity.this)
                        .title("Logg av")
                        .content("Er du sikker pa at du vil logge av?")
                        .positiveText("LOGG AV")
                        .negativeText("AVBRYT")
                        .positiveColor(getResources().getColor(R.color.colorButton))
                        .negativeColor(getResources().getColor(R.color.colorButton))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick (@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                logout();
                            } })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick (@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            } })
                        .show();
                break;

            // Any id not listed above shows a plain alert instead of navigating.
            default:
                new AlertDialog.Builder(ReservationsEmployeeActivity.this)
                        .setMessage("TEST").create().show();
        }

        mDrawerLayout.closeDrawer(GravityCompat.START);    //close navigation drawer
        return true;
    }

    /**
     * Builds the heading from a dash-separated year-month-day string: for a value whose second
     * part is "03", Integer.valueOf gives 3, index 2 selects the third month string, and the text
     * becomes that name, a space and the first part. A string without a dash or a month part
     * outside 01 to 12 throws here.
     */
    private void DataName(String data) {
        TextView DataName = findViewById(R.id.DataNameR);
        String month = data.split("-")[1];
        int index = Integer.valueOf(month);
        index -= 1;
        String monthName = msc.get(index);
        DataName.setText(monthName + " " + data.split("-")[0]);
    }
    //get data
    private void getdata () {

        // Fires the date request before the header request; both are asynchronous, so either
        // response may arrive first and neither depends on the other.
        dates();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();

        preferences = getSharedPreferences("preferences", MODE_PRIVATE);

        String token = preferences.getString("token", "");
        // A new AsyncHttpClient is made for each request, so this header applies only to this
        // call.
        client.addHeader("Authorization", "Bearer " + token);

        // The POST carries no parameters; the user is identified only by the token header.
        client.post ("https://service.example/AP/api/index", data, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess (int statusCode, Header[] headers, JSONObject responseBody) {

                try {
                    // Name and email go into the drawer's first header view; if the user object or
                    // either key is missing, the JSONException is caught and the header keeps its
                    // layout values.
                    NavigationView nav = findViewById(R.id.nav_view);
                    View header = nav.getHeaderView(0);

                    String name = responseBody.getJSONObject("user").getString("name");

                    String email = responseBody.getJSONObject("user").getString("email");

                    TextView textEmail = header.findViewById(R.id.textEmail);
                    textEmail.setText(email);

                    TextView textName = header.findViewById(R.id.textName);
                    textName.setText(name);

                } catch (JSONException e) {
                }
            }

            // JSON-array and JSON-object failure responses are ignored, leaving the header
            // unchanged, while the string variant passes to the handler's default behavior.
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

    private void dates () {
        // Requests every date for the strip with no parameters; the length of the response's
        // "dates" array sets how many tiles are made.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();

        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        String token = preferences.getString("token", "");

        client.addHeader("Authorization", "Bearer " + token);

        client.post("https://service.example/AP/api/get_availabilty_dates_selected", data, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess (int statusCode, Header[] headers, JSONObject responseBody) {

                try {

                    JSONArray dates = responseBody.getJSONArray("dates");
                    LinearLayout scroll_dates = findViewById(R.id.scroll_datesR);
                    LinearLayout linearLayout2;
                    LinearLayout linearLayout1;
                    TextView tv;


                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);

                    // All tile sizes scale with screen width in pixels: on a 1080-pixel screen the
                    // strip is 270 tall, each outer tile 216 by 270, the inner box 180 by 180, and
                    // the tile padding 18 at the sides and 36 on top (integer division, 1080/57 =
                    // 18).
                    int width = dm.widthPixels;

                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width / 4);
                    // scroll_dates must sit directly inside a HorizontalScrollView; that view's
                    // height is set to width/4 so it matches the tile height.
                    HorizontalScrollView hsv = (HorizontalScrollView) scroll_dates.getParent();
                    hsv.setLayoutParams(lp2);

                    //data do layoutu
                    for (int j = 0; j < dates.length(); j++) {

                        JSONObject date = dates.getJSONObject(j);

                        //data
                        final String data = date.getString("date");

                        //dostepne
                        final String dot = date.getString("selected");

                        //dzien tygodnia
                        int day = date.getInt("day");



                        linearLayout2 = new LinearLayout(instance);
                        LinearLayout.LayoutParams lp21 = new LinearLayout.LayoutParams(width / 5, width / 4);
                        linearLayout2.setLayoutParams(lp21);

                        linearLayout2.setBackground(getResources().getDrawable(R.drawable.backgrounddate));

                        linearLayout2.setPadding(width / 57, width / 30, width / 57, 0);
                        linearLayout2.setOrientation(LinearLayout.VERTICAL);
                        linearLayout2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                        // Both the outer tile and the inner box carry the date string under
                        // IDdata; the click handler reads it from the outer tile.
                        linearLayout2.setTag(R.id.IDdata, data);

                        // Each tile has a fixed shape that the click handler relies on: the outer
                        // layout holds the inner layout at child 0, and the inner layout holds the
                        // weekday text at child 0 and the day number at child 1.
                        linearLayout1 = new LinearLayout(instance);

                        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(width / 6, width / 6);
                        linearLayout1.setLayoutParams(lp1);
                        linearLayout1.setOrientation(LinearLayout.VERTICAL);
                        linearLayout1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                        linearLayout1.setTag(R.id.IDdata, data);

                        TextView textView = new TextView(instance);
                        textView.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        textView.setPadding(0, 5, 0, 0);
                        textView.setText(days.get(day));
                        textView.setAllCaps(true);
                        textView.setTextSize(10);

                        textView.setTypeface(null, Typeface.BOLD);
                        textView.setTextColor(getResources().getColor(R.color.niedostepny_text));

                        linearLayout1.addView(textView);

                        tv = new TextView(instance);
                        tv.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                        tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        tv.setPadding(0, 5, 0, 0);
                        tv.setCompoundDrawablePadding(10);
                        // Shows the third dash-separated part of the date string.
                        tv.setText(data.split("-")[2]);

                        tv.setTextColor(getResources().getColor(R.color.niedostepny_text));

                        // The count tag keeps the server flag as "1" or "0", so the click handler
                        // can restore the right dot after restyling. Only the exact text "true" in
                        // "selected" gives "1" and a green dot; anything else gives "0" and a gray
                        // dot.
                        tv.setTag(R.id.count, "0");

                        if ("true".equals(dot)) {
                            tv.setTag(R.id.count, "1");
                            //kropka gdy data neaktywna
                            tv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, R.drawable.circle_green);
                        } else {
                            tv.setTag(R.id.count, "0");
                            //kropka gdy data neaktywna
                            tv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, R.drawable.circle_gray);
                        }

                        linearLayout1.addView(tv);

                        linearLayout2.addView(linearLayout1);
                        // The tile is attached before its listener is set and before the
                        // first-tile click below, because the handler walks v.getParent(), which
                        // is the strip.
                        scroll_dates.addView(linearLayout2);

                        linearLayout2.setOnClickListener(new View.OnClickListener() {

                            public void onClick (View v) {

                                // Resets every tile in the strip, the tapped one included, to the
                                // unselected background, text color and the dot from its count
                                // tag, so only one tile looks selected at a time.
                                int count = ((ViewGroup) v.getParent()).getChildCount();

                                for (int j = 0; j < count; j++) {

                                    View view = ((ViewGroup) v.getParent()).getChildAt(j);

                                    LinearLayout Lview1 = (LinearLayout) view;

                                    Lview1.setBackground(getResources().getDrawable(R.drawable.backgrounddate));

                                    Lview1.getChildAt(0).setBackground(null);

                                    LinearLayout Lview = (LinearLayout) Lview1.getChildAt(0);

                                    view = Lview.getChildAt(0);
                                    TextView tv = (TextView) view;
                                    tv.setTextColor(getResources().getColor(R.color.niedostepny_text));


                                    view = Lview.getChildAt(1);
                                    tv = (TextView) view;
                                    tv.setTextColor(getResources().getColor(R.color.niedostepny_text));
                                    if (tv.getTag(R.id.count).toString() == "1") {
                                        //kropka gdy data neaktywna
                                        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.circle_green);
                                    } else {
                                        //kropka gdy data neaktywna
                                        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.circle_gray);
                                    }

                                }

                                // The tapped tile then gets the selected backgrounds and text
                                // color; a flagged date shows a white dot and an unflagged one
                                // shows none.
                                v.setBackground(getResources().getDrawable(R.drawable.backgrounddateselected));
                                ((ViewGroup) v).getChildAt(0).setBackground(getResources().getDrawable(R.drawable.dateselected));

                                View view1 = ((ViewGroup) v).getChildAt(0);
                                View view = ((ViewGroup) view1).getChildAt(0);
                                TextView tv = (TextView) view;
                                tv.setTextColor(getResources().getColor(R.color.dostepny_text));
                                view = ((ViewGroup) view1).getChildAt(1);
                                tv = ((TextView) view);
                                tv.setTextColor(getResources().getColor(R.color.dostepny_text));

                                if (tv.getTag(R.id.count).toString() == "1") {
                                    //kropka gdy data aktywna
                                    tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.circle_white);
                                } else {
                                    //kropka gdy data aktywna
                                    tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                }


                                // The heading and the order list both use the tapped tile's date
                                // tag, and dostepne starts a new request on each tap.
                                DataName((String) v.getTag(R.id.IDdata));
                                dostepne((String) v.getTag(R.id.IDdata));

                            }
                        });

                        // the first date is selected on load
                        if (j == 0) {
                            // callOnClick runs the listener synchronously, so it must follow
                            // setOnClickListener; for j == 0 it sets the heading and requests the
                            // first date's orders.
                            linearLayout2.callOnClick();
                        }
                    }

                } catch (JSONException e) {
                }
            }

            // A failure response adds no tiles, so neither the heading nor the order list gets
            // filled.
            @Override
            public void onFailure (int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {

            }

            @Override
            public void onFailure (int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }

            @Override
            public void onFailure (int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }

        });
    }

    /**
     * Loads the orders for one date, sent as the "date" form parameter, and replaces the rows
     * under R.id.lin.
     */
    private void dostepne (String date) {

        AsyncHttpClient client_get_job = new AsyncHttpClient();
        RequestParams data = new RequestParams();

        preferences = getSharedPreferences("preferences", MODE_PRIVATE);

        String token = preferences.getString("token", "");
        data.put("date", date);

        client_get_job.addHeader("Authorization", "Bearer "+ token);

        client_get_job.post("https://service.example/AP/api/get_availabilty_dates_hour_selected",data, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess (int statusCode, Header[] headers, JSONObject responseBody) {

                try {

                    JSONArray orders_list = responseBody.getJSONArray("orders_list");

                    LinearLayout scroll = findViewById(R.id.lin);
                    // Clearing first makes each tap replace the previous date's rows instead of
                    // appending to them; if "orders_list" is missing, the exception comes before
                    // this line and the old rows stay.
                    scroll.removeAllViews();

                    LinearLayout linearLayout1;
                    ImageView clock;
                    TextView textView;
                    TextView textView2;



                    //data do layoutu

                    for (int j = 0; j< orders_list.length(); j++) {

                        JSONObject date = orders_list.getJSONObject(j);

                        String time = date.getString("hour");

                        String name = date.getString("name");

                        // The order id is stored as an Integer tag on its row, so the row's
                        // listener can read it back by casting.
                        final int idd = date.getInt("id");

                        linearLayout1 = new LinearLayout(instance);

                        linearLayout1.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));

                        // These paddings are raw pixels and are not scaled by screen width like
                        // the date tiles.
                        linearLayout1.setPadding(20, 60, 20, 60);
                        linearLayout1.setTag(R.id.IDdata, idd);

                        clock = new ImageView(instance);

                        clock.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.MATCH_PARENT));

                        clock.setImageResource(R.drawable.ic_forma_1_copy_3);

                        linearLayout1.addView(clock);

                        textView = new TextView(instance);

                        textView.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.MATCH_PARENT));

                        textView.setCompoundDrawablePadding(15);
                        textView.setGravity(Gravity.CENTER);
                        textView.setPadding(2, 0, 0, 0);
                        // Keeps the first five characters of "hour", so "09:30:00" becomes
                        // "09:30"; a shorter value throws StringIndexOutOfBoundsException, which
                        // the JSONException catch does not handle.
                        textView.setText(time.substring(0, 5));

                        linearLayout1.addView(textView);

                        textView2 = new TextView(instance);

                        textView2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.MATCH_PARENT));


                        textView2.setGravity(Gravity.CENTER);
                        textView2.setPadding(100, 0, 0, 0);
                        textView2.setText(name);

                        textView2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                        linearLayout1.addView(textView2);

                        scroll.addView(linearLayout1);

                        linearLayout1.setOnClickListener(new View.OnClickListener() {
                            @SuppressLint("ResourceAsColor")
                            public void onClick (View v) {
                                // The order id reaches SummaryEmployeeActivity through its static
                                // id field, set before startActivity, not through Intent extras.
                                final int orderId = (Integer) v.getTag(R.id.IDdata);
                                Intent i = new Intent(ReservationsEmployeeActivity.this, SummaryEmployeeActivity.class);
                                SummaryEmployeeActivity.id = orderId;
                                startActivity(i);
                            }
                        });
                    }

                } catch (JSONException e) {
                }
            }

            // Failure responses leave the previous rows in place, since the list is cleared only
            // on success.
            @Override
            public void onFailure (int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {

            }

            @Override
            public void onFailure (int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }

            @Override
            public void onFailure (int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }
    /**
     * Ends the session: clears the token, opens the login screen in a fresh task, finishes the
     * screens it knows of and signs out of Facebook login.
     */
    private void logout() {

        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // commit writes synchronously, so the cleared token is stored before the login screen is
        // launched.
        editor.putString("token", "");
        editor.commit();

        Intent i = new Intent(ReservationsEmployeeActivity.this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes the existing task's activities, so back does not return
        // to this screen.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();

        // Each static handle is checked for null and its finish wrapped, so a failure on one does
        // not stop the rest; when instance is this screen, its finish repeats the finish() call
        // above.
        if (SelectActivity.instance != null)
            try { SelectActivity.instance.finish();

            }catch (Exception e) {}

        if (ReservationsEmployeeActivity.instance != null)
            try { ReservationsEmployeeActivity.instance.finish();
            }catch (Exception e) {}

        if (SettingsEmployeeActivity.instance != null)
            try { SettingsEmployeeActivity.instance.finish();
            }catch (Exception e) {}

        // Clears the Facebook SDK session last, after local state and screens have been handled.
        LoginManager.getInstance().logOut();
    }
}
