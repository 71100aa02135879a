/*
 * Lets a signed-in user pick a service date and then an hour slot, with a side drawer for
 * navigation and a badge showing a count from the server. onCreate fills the month and weekday
 * name lists, loads the drawer header, requests the available dates and builds a strip of date
 * tiles. Tapping a tile clears any chosen hour, stores the date and asks dostepne for that date's
 * slots; godziny then shows either a notice panel or one row per slot. Tapping a row stores the
 * hour and employee, which the getters expose and which the summary button requires. Every request
 * sends a bearer token read from the "preferences" store.
 */
package itcp.com.renhold;

import android.annotation.SuppressLint;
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
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
 * Builds all of its views and hour rows at run time, and keeps the current selection in fields
 * that other screens can read through the getters.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set in onCreate to the most recently created instance. powrot and the progress and
     * no-network dialogs use it, so it must be set before they run.
     */
    public static MainActivity instance = null;

    private DrawerLayout mDrawerLayout;
    private SharedPreferences preferences;
    /**
     * Holds the slot array from the last get_service response, and godziny iterates over it. The
     * date list in dates() is a local of the same name and is never stored here.
     */
    private JSONArray dates;
    /**
     * Comes from the R.id.emp tag of the tapped hour row, and stays null until a row is tapped.
     */
    private String employee;
    /**
     * Shared by dates() and dostepne(). Each of them replaces it with a new dialog, and their
     * handlers dismiss whichever dialog the field holds when the response arrives.
     */
    MaterialDialog progressDialog;
    private int min = 1;

    public String getEmployee() {
        return employee;
    }

    /**
     * Copied from the tapped tile's R.id.date tag just before dostepne runs, and stays null until
     * a date is tapped.
     */
    private String date_start;

    public String getDate() {
        return date_start;
    }

    /**
     * An empty string means no hour is chosen. It is cleared on every date tap, so the summary
     * button stays blocked until a slot for the new date is picked.
     */
    private String hour_start2 = "";

    public String getHour() {
        return hour_start2;
    }

    /**
     * The action view of the nav_rez drawer item, used as a count badge.
     */
    TextView countText;
    /**
     * The last value of get_today from count_orders. A value of 0 or less hides the badge.
     */
    int get_today = 0;

    /**
     * Recreates whichever activity instance points to, which runs onCreate again and with it every
     * startup request.
     */
    public void powrot() {
        MainActivity.instance.recreate();
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must come before dates(), because that method and the no-network dialog build their
        // dialogs with MainActivity.instance as the context.
        MainActivity.instance = this;


        // The custom menu image opens the drawer from the start edge, because the layout supplies
        // no toolbar toggle.
        ImageView menu_button = findViewById(R.id.menu_buttonMain);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        menu_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
        });

        // The order matters: DataName indexes this list with the month number minus one, so
        // January has to sit at index 0.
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

        // The first name added sits at index 0. dates() indexes this list with each entry's
        // integer "day", so the server has to send 0 to 6 in this order.
        days.add(getString(R.string.niedziela));
        days.add(getString(R.string.poniedzialek));
        days.add(getString(R.string.wotrek));
        days.add(getString(R.string.sroda));
        days.add(getString(R.string.czwartek));
        days.add(getString(R.string.piatek));
        days.add(getString(R.string.sobota));

        // Registers the drawer listener and requests the header data, then starts the date
        // request. Both name lists are already filled, so the date response can index them.
        setNavigationViewListner();
        dates();
        Button summary = findViewById(R.id.summary);
        summary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Checking data
                if (hour_start2.equals("")) {

                    // Shown while no hour is chosen, which covers both before any date is tapped
                    // and after a date change.
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);

                    builder1.setMessage("Velg Dato/klokkeslett");
                    AlertDialog alert11 = builder1.create();
                    alert11.show();

                } else {

                    // No extras are put on the intent. The selection stays in this activity and
                    // can be read through getDate, getHour and getEmployee.
                    Intent i = new Intent(MainActivity.this, SummaryActivity.class);
                    startActivity(i);
                }
            }
        });

        NavigationView navigationView = findViewById(R.id.nav_view);
        // countText must be set here before any response reaches initializeCountDrawer, which
        // styles this view.
        countText = (TextView) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_rez));


        // onResume runs right after onCreate and calls getCount again, so two count requests go
        // out at startup.
        getCount();
        //Checking internet connection

        ConnectivityManager check = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Either value can be null. The test below treats null the same as a network that is not
        // connected.
        NetworkInfo mobile = check.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = check.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // A network type the device doesn't support has no NetworkInfo
        if ((mobile == null || mobile.getState() != NetworkInfo.State.CONNECTED)
                && (wifi == null || wifi.getState() != NetworkInfo.State.CONNECTED)) {
            // Only informs the user. The requests started above are not cancelled, and the OK
            // callback does nothing.
            new MaterialDialog.Builder(MainActivity.instance)
                    .title("Ingen Internett - tilkobling")
                    .content("Sjekk mobildata eller Wi-Fi-tilkoblingen")
                    .positiveText("OK")
                    .positiveColor(getResources().getColor(R.color.colorButton))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {

                        }
                    })
                    .show();

        }
    }

    //Getting user datas
    private void getdata() {

        // Posts empty parameters and, on success, writes the "user" name and email into the drawer
        // header. JSON errors and every failure are ignored, so the header keeps its layout
        // defaults.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();

        //Take a token from SharedPreferences
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        // A missing token gives the default empty string, so the header is sent as "Bearer " with
        // nothing after it.
        String token = preferences.getString("token", "");

        client.addHeader("Authorization", "Bearer " + token);

        //POST
        client.post("https://service.example/AP/api/index", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                try {
                    // Header index 0 is the first header view of the NavigationView, which holds
                    // textEmail and textName.
                    NavigationView navigationView = findViewById(R.id.nav_view);
                    View header = navigationView.getHeaderView(0);
                    // getJSONObject and getString throw if "user", "name" or "email" is missing,
                    // and the empty catch below leaves both fields unchanged.
                    String name = responseBody.getJSONObject("user").getString("name");
                    String email = responseBody.getJSONObject("user").getString("email");

                    TextView textEmail = header.findViewById(R.id.textEmail);
                    textEmail.setText(email);
                    TextView textName = header.findViewById(R.id.textName);
                    textName.setText(name);


                } catch (JSONException ex) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {

            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {


            }


            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Of this handler's failure callbacks, only this one passes the call on to the
                // library's default handling.
                super.onFailure(statusCode, headers, responseString, throwable);
            }

        });

    }

    /**
     * Besides registering the listener, this also starts the header request, so it runs once per
     * onCreate.
     */
    private void setNavigationViewListner() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        getdata();
    }

    /**
     * Most items start another screen and finish this one. nav_callendar only finishes, and help
     * and logout open dialogs that leave this screen open. Every path closes the drawer and
     * returns true, so the tapped item is shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            // Only finishes, which returns to whatever activity lies beneath in the back stack.
            case R.id.nav_callendar: {
                finish();
                break;
            }
            case R.id.nav_contact: {
                Intent i = new Intent(this, KontaktActivity.class);
                startActivity(i);
                finish();
                break;
            }
            // A confirmed dialog opens the help page in an external browser through an ACTION_VIEW
            // intent. Cancel only dismisses it.
            case R.id.nav_hjelp: {
                new MaterialDialog.Builder(this)
                        .content("Hjelpesiden vil bli åpnet i ekstern nettleser.")
                        .positiveText("APNE")
                        .negativeText("AVBRYT")
                        .positiveColor(getResources().getColor(R.color.colorButton))
                        .negativeColor(getResources().getColor(R.color.colorButton))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/privat/#faq"));
                                startActivity(browse);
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
            // Nothing is cleared unless the positive button is pressed, which calls logout.
            case R.id.nav_logout: {
                new MaterialDialog.Builder(this)
                        .title("Logg av")
                        .content("Er du sikker pa at du vil logge av?")
                        .positiveText("LOGG AV")
                        .negativeText("AVBRYT")
                        .positiveColor(getResources().getColor(R.color.colorButton))
                        .negativeColor(getResources().getColor(R.color.colorButton))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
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
            case R.id.nav_rez: {
                Intent i = new Intent(this, ReservationsActivity.class);
                startActivity(i);
                finish();
                break;
            }
            case R.id.nav_settings: {
                Intent i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                finish();
                break;
            }

            // Any item id not listed above falls through to a plain alert.
            default: {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);

                builder2.setMessage("TEST");
                AlertDialog alert22 = builder2.create();
                alert22.show();
            }

        }

        // Runs even after finish() above, and so closes the drawer on every path.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    private List<String> msc = new ArrayList<>();
    private List<String> days = new ArrayList<>();

    /**
     * Called from each date tile's click with that tile's R.id.date tag. Integer.valueOf throws on
     * a non-numeric month, and msc.get throws for a month outside 1 to 12. Neither exception is
     * caught.
     */
    private void DataName(String data) {
        TextView DataName = findViewById(R.id.DataName);
        // Expects a dash-separated value whose second part is a month number from 1 to 12. A
        // second part of "03" gives index = 2, the third name in msc, followed by the first part.
        String month = data.split("-")[1];
        int index = Integer.valueOf(month);
        index--;
        String monthName = msc.get(index);
        DataName.setText(monthName + " " + data.split("-")[0]);

    }

    /**
     * Shows an indeterminate progress dialog and posts time, lat and lng to get_available_service.
     * It then appends one clickable tile per returned date to scroll_datesR and decides whether
     * the no-days panel shows. The container is not cleared here, so calling this again adds tiles
     * after the existing ones.
     */
    private void dates() {
        progressDialog = new MaterialDialog.Builder(MainActivity.instance)
                .title("Vennligst vent")
                .content("Laster inn...")
                .widgetColor(this.getResources().getColor(R.color.colorButton))
                .progress(true, 0)
                .show();


        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();

        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        String token = preferences.getString("token", "");

        client.addHeader("Authorization", "Bearer " + token);


        // ConfigActivity.instance is dereferenced here and on the next lines, so it must be
        // non-null when this method runs.
        data.put("time", ConfigActivity.instance.getTotalTime());

        data.put("lat", Double.valueOf(ConfigActivity.instance.getLat()));
        data.put("lng", Double.valueOf(ConfigActivity.instance.getLon()));

        //POST
        client.post("https://service.example/AP/api/order/get_available_service", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                try {


                    // A local variable, separate from the field of the same name that godziny
                    // reads.
                    JSONArray dates = responseBody.getJSONArray("dates");
                    LinearLayout scroll_dates = findViewById(R.id.scroll_datesR);
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);

                    // All tile sizes scale with screen width. For 1080 px the strip is 270 tall,
                    // each tile 216 by 270, the inner box 180 by 180, and the tile padding 18 at
                    // the sides and 36 on top (integer division).
                    int width = dm.widthPixels;

                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width / 4);

                    HorizontalScrollView hsv = (HorizontalScrollView) scroll_dates.getParent();
                    hsv.setLayoutParams(lp2);
                    // Reset before the loop. It becomes true only if some entry has "selected"
                    // equal to "true", and otherwise brak_dni runs after the loop.
                    dni = false;

                    for (int j = 0; j < dates.length(); ++j) {

                        JSONObject date = dates.getJSONObject(j);

                        // Expected as three dash-separated parts, with the day of the month as the
                        // third part. It is also the value stored in the tile tag.
                        final String data = date.getString("date");
                        // Android's JSONObject.getString turns a JSON boolean into "true" or
                        // "false", so either a string or a boolean works here.
                        String dot = date.getString("selected");
                        int day = date.getInt("day");


                        // The click handler finds views by child index, so this nesting must stay:
                        // the outer tile holds the box, and the box holds the weekday text at
                        // index 0 and the day number at index 1.
                        final LinearLayout linearLayout2 = new LinearLayout(MainActivity.this);
                        final LinearLayout.LayoutParams lp21 = new LinearLayout.LayoutParams(
                                width / 5,
                                width / 4);
                        linearLayout2.setLayoutParams(lp21);
                        linearLayout2.setBackground(getResources().getDrawable(R.drawable.backgrounddate));
                        linearLayout2.setPadding(width / 57, width / 30, width / 57, 0);
                        linearLayout2.setOrientation(LinearLayout.VERTICAL);
                        linearLayout2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        // Both layers carry the date, but the click handler reads the tag only
                        // from the outer tile it is attached to.
                        linearLayout2.setTag(R.id.date, data);


                        final LinearLayout linearLayout1 = new LinearLayout(MainActivity.this);
                        final LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                                width / 6,
                                width / 6);
                        linearLayout1.setLayoutParams(lp1);
                        linearLayout1.setOrientation(LinearLayout.VERTICAL);
                        linearLayout1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        linearLayout1.setTag(R.id.date, data);

                        final TextView textView = new TextView(MainActivity.this);
                        textView.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        textView.setPadding(0, 5, 0, 0);
                        textView.setText(days.get(day));
                        textView.setAllCaps(true);
                        textView.setTextSize(10);
                        textView.setTypeface(null, Typeface.BOLD);
                        textView.setTextColor(MainActivity.this.getResources().getColor(R.color.niedostepny_text));

                        linearLayout1.addView(textView);

                        final TextView textView2 = new TextView(MainActivity.this);
                        textView2.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        textView2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        textView2.setPadding(0, 5, 0, 0);
                        textView2.setCompoundDrawablePadding(10);

                        // Drops a leading zero: "05" parses to 5, which is less than 10, so
                        // substring(1) gives "5", while "15" is kept as it is. A two-digit day is
                        // expected.
                        if (Integer.valueOf(data.split("-")[2]) < 10) {
                            textView2.setText(data.split("-")[2].substring(1));
                        } else {
                            textView2.setText(data.split("-")[2]);
                        }

                        textView2.setTextColor(MainActivity.this.getResources().getColor(R.color.niedostepny_text));


//                      przypisz dot 1/0
                        if ("true".equals(dot)) {
                            // The "1" tag records that the day has slots, so the click handler can
                            // later restore the right dot. It also marks dni as true.
                            textView2.setTag(R.id.count, "1");
                            textView2.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, R.drawable.circle_green);
                            dni = true;
                        } else {
                            textView2.setTag(R.id.count, "0");
                            textView2.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, R.drawable.circle_gray);
                        }

                        linearLayout1.addView(textView2);

                        linearLayout2.addView(linearLayout1);

                        // Resets every sibling tile to the unselected look, then highlights this
                        // one. It then clears the hour, stores the date, requests that date's
                        // slots and updates the month label.
                        linearLayout2.setOnClickListener(new View.OnClickListener() {
                            @SuppressLint("ResourceType")
                            @Override
                            public void onClick(View v) {

                                // The parent is scroll_dates. Each child must be a tile built
                                // above, or the casts below throw a ClassCastException.
                                int count = ((ViewGroup) v.getParent()).getChildCount();

                                for (int j = 0; j < count; j++) {
                                    View view = ((ViewGroup) v.getParent()).getChildAt(j);

                                    LinearLayout Lview;
                                    TextView tv;

                                    Lview = (LinearLayout) view;
                                    Lview.setBackground(getResources().getDrawable(R.drawable.backgrounddate));
                                    Lview.getChildAt(0).setBackground(null);

                                    Lview = (LinearLayout) Lview.getChildAt(0);

                                    view = Lview.getChildAt(0);
                                    tv = (TextView) view;
                                    tv.setTextColor(MainActivity.this.getResources().getColor(R.color.niedostepny_text));

                                    view = Lview.getChildAt(1);
                                    tv = (TextView) view;

                                    tv.setTextColor(MainActivity.this.getResources().getColor(R.color.niedostepny_text));

                                    // Restores a green dot on days tagged "1" and a gray dot on
                                    // the others.
                                    if (tv.getTag(R.id.count).toString() == "1") {
                                        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.circle_green);
                                    } else {
                                        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.circle_gray);
                                    }
                                }
                                // On the selected tile a day with slots gets a white dot, and a
                                // day without slots loses its dot.
                                v.setBackground(getResources().getDrawable(R.drawable.backgrounddateselected));
                                ((ViewGroup) v).getChildAt(0).setBackground(getResources().getDrawable(R.drawable.dateselected));

                                TextView tv;
                                View box = ((ViewGroup) v).getChildAt(0);
                                View view = ((ViewGroup) box).getChildAt(0);
                                tv = (TextView) view;
                                tv.setTextColor(MainActivity.this.getResources().getColor(R.color.dostepny_text));
                                view = ((ViewGroup) box).getChildAt(1);
                                tv = (TextView) view;
                                tv.setTextColor(MainActivity.this.getResources().getColor(R.color.dostepny_text));

                                if (tv.getTag(R.id.count).toString() == "1") {
                                    tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.circle_white);
                                } else {
                                    tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                }
                                // Cleared before the new request, so an hour chosen for the
                                // previous date cannot reach the summary.
                                hour_start2 = "";

                                // Set before dostepne, which clears the hour list at once and
                                // fills it again when its response arrives.
                                date_start = v.getTag(R.id.date).toString();
                                dostepne(v.getTag(R.id.date).toString());

                                DataName((String) v.getTag(R.id.date));

                            }

                        });
                        scroll_dates.addView(linearLayout2);


                    }

                    // Days without a dot still get tiles. This panel appears only when not one day
                    // has slots.
                    if (dni == false) brak_dni();

                } catch (JSONException ex) {
                    // Tiles built before the parse error stay on screen. The dismiss after the
                    // catch still runs.
                    ex.printStackTrace();
                }
                // Placed after the try/catch, so it closes the dialog both on success and on a
                // parse error.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // Every failure variant only dismisses the dialog and shows no message, so the
                // strip stays empty.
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
     * Written by the date response and read by godziny() to choose which panel to show.
     */
    boolean dni = false;
    /**
     * True when the last get_service response held at least one slot.
     */
    boolean godziny = false;


    /**
     * The three panels brakdni, brakgodzin and lin take turns. The shown panel gets full width,
     * wrapped height and 20 px margins, and the other two get 0 by 0 so they take no space while
     * staying attached.
     */
    private void brak_dni() {
        LinearLayout brakdni = findViewById(R.id.brakdni);

        LinearLayout.LayoutParams LL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LL.topMargin = 20;
        LL.bottomMargin = 20;
        LL.leftMargin = 20;
        LL.rightMargin = 20;
        brakdni.setLayoutParams(LL);


        LinearLayout brakgodzin = findViewById(R.id.brakgodzin);
        brakgodzin.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

        LinearLayout lin = findViewById(R.id.lin);
        lin.setLayoutParams(new LinearLayout.LayoutParams(0, 0));


    }

    /**
     * Shows the no-slots panel and collapses the no-days panel and the hour list, using the same
     * sizing as brak_dni.
     */
    private void brak_godzin() {
        LinearLayout brakgodzin = findViewById(R.id.brakgodzin);

        LinearLayout.LayoutParams LL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LL.topMargin = 20;
        LL.bottomMargin = 20;
        LL.leftMargin = 20;
        LL.rightMargin = 20;
        brakgodzin.setLayoutParams(LL);

        LinearLayout brakdni = findViewById(R.id.brakdni);
        brakdni.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

        LinearLayout lin = findViewById(R.id.lin);
        lin.setLayoutParams(new LinearLayout.LayoutParams(0, 0));


    }

    /**
     * Chooses the panel: no dotted days shows brak_dni, no slots shows brak_godzin, and otherwise
     * lin is shown and filled with one hour_item row per entry of the dates field. It relies on
     * dostepne having emptied lin before the request.
     */
    private void godziny() {
        LinearLayout scroll = findViewById(R.id.lin);
        LayoutInflater inflater = LayoutInflater.from(this);

        try {
            if (dni == false) {
                brak_dni();

            } else if (godziny == false) {
                brak_godzin();

            } else {

                LinearLayout lin = findViewById(R.id.lin);

                LinearLayout.LayoutParams LL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LL.topMargin = 20;
                LL.bottomMargin = 20;
                LL.leftMargin = 20;
                LL.rightMargin = 20;
                lin.setLayoutParams(LL);

                LinearLayout brakdni = findViewById(R.id.brakdni);
                brakdni.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

                LinearLayout brakgodzin = findViewById(R.id.brakgodzin);
                brakgodzin.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

                for (int j = 0; j < dates.length(); ++j) {

                    // Inflated with a null parent, so the layout_ attributes on the root of
                    // hour_item are not applied.
                    View inflatedLayout = inflater.inflate(R.layout.hour_item, null, false);

                    JSONObject date = dates.getJSONObject(j);
                    final String hour_start = date.getString("hour_start");
                    final String employee_id = date.getString("employee_id");
                    // The value is not used, but getString throws a JSONException when the key is
                    // missing, so every entry must contain "date_start".
                    date.getString("date_start");

                    inflatedLayout.setTag(R.id.emp, employee_id);
                    inflatedLayout.setTag(R.id.hour, hour_start);

                    // Separators go only between rows, so rows sit at even child indices and
                    // separators at odd ones. The click handler depends on that layout.
                    if (j != 0) {
                        LinearLayout kreska = new LinearLayout(MainActivity.this);
                        kreska.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                1));
                        kreska.setBackground(getDrawable(R.drawable.kreska2));
                        scroll.addView(kreska);
                    }

                    TextView textViewIn1 = inflatedLayout.findViewById(R.id.hour);
                    // Shows the first five characters, so "08:30:00" becomes "08:30". A string
                    // shorter than five characters throws an exception.
                    textViewIn1.setText(hour_start.substring(0, 5));

                    // Resets every row to the unselected look, then highlights this one and stores
                    // its hour and employee.
                    inflatedLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The parent is lin, which holds only the rows and separators added
                            // here.
                            ViewGroup rows = ((ViewGroup) v.getParent());

                            // Even children are hour rows, odd ones are separators
                            for (int j = 0; j < rows.getChildCount(); j++) {
                                if (j % 2 == 0) {
                                    View view = ((ViewGroup) v.getParent()).getChildAt(j);

                                    LinearLayout Lview = (LinearLayout) view;
                                    Lview.setBackground(null);


                                    // The indexes follow hour_item: texts at 0 and 1, an icon at
                                    // 2, and at 3 a layout holding two texts, the second of which
                                    // is the status label.
                                    ImageView imageViewIn = (ImageView) (Lview.getChildAt(2));

                                    imageViewIn.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.ic_forma_1_copy_3));


                                    view = Lview.getChildAt(0);

                                    TextView tv = (TextView) view;
                                    tv.setTextColor(MainActivity.this.getResources().getColor(R.color.niedostepny_text));

                                    view = Lview.getChildAt(1);
                                    tv = (TextView) view;

                                    tv.setTextColor(MainActivity.this.getResources().getColor(R.color.niedostepny_text));

                                    Lview = (LinearLayout) Lview.getChildAt(3);

                                    TextView tv1 = (TextView) Lview.getChildAt(0);
                                    tv1.setTextColor(MainActivity.this.getResources().getColor(R.color.niedostepny_text));


                                    TextView tv2 = (TextView) Lview.getChildAt(1);
                                    tv2.setTextColor(MainActivity.this.getResources().getColor(R.color.niedostepny_text));
                                    // Every row gets the "Ledig" status back before the tapped row
                                    // gets "Valgt".
                                    tv2.setText("Ledig");

                                }
                            }
                            // The first and last rows get their own gradients. With a single row,
                            // the first check matches, so that row gets the first-row gradient.
                            if (v == rows.getChildAt(0)) {
                                v.setBackground(getDrawable(R.drawable.backgroundgradientfirst));
                            } else if (v == ((ViewGroup) v.getParent()).getChildAt(rows.getChildCount() - 1)) {
                                v.setBackground(getDrawable(R.drawable.backgroundgradientlast));
                            } else {
                                v.setBackground(getDrawable(R.drawable.backgroundgradient));
                            }


                            View view = ((ViewGroup) v).getChildAt(0);
                            TextView tv = (TextView) view;
                            tv.setTextColor(MainActivity.this.getResources().getColor(R.color.dostepny_text));

                            view = ((ViewGroup) v).getChildAt(1);
                            tv = (TextView) view;
                            tv.setTextColor(MainActivity.this.getResources().getColor(R.color.dostepny_text));

                            ImageView imageViewIn = (ImageView) (((ViewGroup) v).getChildAt(2));
                            imageViewIn.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.ic_forma_1_copy_2));

                            LinearLayout Lview = (LinearLayout) ((ViewGroup) v).getChildAt(3);
                            TextView tv1 = (TextView) Lview.getChildAt(0);
                            tv1.setTextColor(MainActivity.this.getResources().getColor(R.color.dostepny_text));

                            TextView tv2 = (TextView) Lview.getChildAt(1);
                            tv2.setTextColor(MainActivity.this.getResources().getColor(R.color.dostepny_text));
                            tv2.setText("Valgt");


                            // These tags were set when the row was built. They feed getHour and
                            // getEmployee and make hour_start2 non-empty, which unblocks the
                            // summary button.
                            hour_start2 = ((LinearLayout) v).getTag(R.id.hour).toString();
                            employee = ((LinearLayout) v).getTag(R.id.emp).toString();
                        }
                    });

                    scroll.addView(inflatedLayout);


                }
            }
        } catch (JSONException ex) {

            // Shows the exception text in an alert. Rows added before the error stay in the list.
            AlertDialog.Builder builderS = new AlertDialog.Builder(this);
            builderS.setMessage(ex.toString());
            AlertDialog alertS = builderS.create();
            alertS.show();

            ex.printStackTrace();
        }

    }

    /**
     * Shows a progress dialog and empties lin at once. It then posts time, lat, lng and the date
     * to get_service. On success it stores the slot array and the godziny flag and builds the
     * rows. Every failure dismisses the dialog and shows the R.string.blad toast.
     */
    private void dostepne(final String date) {
        progressDialog = new MaterialDialog.Builder(MainActivity.instance)
                .title("Vennligst vent")
                .content("Laster inn...")
                .widgetColor(this.getResources().getColor(R.color.colorButton))
                .progress(true, 0)
                .show();


        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();

        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        String token = preferences.getString("token", "");

        client.addHeader("Authorization", "Bearer " + token);
        data.put("time", ConfigActivity.instance.getTotalTime());

        data.put("lat", Double.valueOf(ConfigActivity.instance.getLat()));
        data.put("lng", Double.valueOf(ConfigActivity.instance.getLon()));

        data.put("date", date);

        ViewGroup scroll = findViewById(R.id.lin);

        // Cleared before the request, so hours from the previous date disappear even if the
        // request then fails.
        scroll.removeAllViews();


        //POST
        client.post("https://service.example/AP/api/order/get_service", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                try {
                    dates = responseBody.getJSONArray("dates");
                    // An empty array sets this to false, which makes godziny() show the no-slots
                    // panel.
                    godziny = dates.length() > 0;
                    // Dismissed before godziny() runs, so a JSON error inside it shows its alert
                    // with no progress dialog open.
                    progressDialog.dismiss();
                    godziny();

                } catch (JSONException ex) {
                    ex.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(MainActivity.this, R.string.blad, Toast.LENGTH_LONG).show();
                }

            }

            // All three failure variants behave alike: they dismiss the dialog and show the same
            // toast.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                progressDialog.dismiss();
                Toast.makeText(MainActivity.this, R.string.blad, Toast.LENGTH_LONG).show();
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                progressDialog.dismiss();
                Toast.makeText(MainActivity.this, R.string.blad, Toast.LENGTH_LONG).show();
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progressDialog.dismiss();
                Toast.makeText(MainActivity.this, R.string.blad, Toast.LENGTH_LONG).show();
            }

        });
    }

    /**
     * Clears the stored token, opens the login screen in a fresh task, finishes this screen and
     * any other screens held in static fields, and ends the LoginManager session.
     */
    @SuppressLint("ResourceType")
    private void logout() {

        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        //token = ""
        editor.putString("token", "");
        // commit() writes synchronously, so the empty token is already stored before the next
        // activity starts.
        editor.commit();

        Intent i = new Intent(this, LoginActivity.class);
        // Together these flags clear the existing task, so pressing Back from login cannot return
        // to this screen.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();

        // Each of these static references is finished only when it is non-null, and any exception
        // it throws is swallowed.
        if (SelectActivity.instance != null) {
            try {
                SelectActivity.instance.finish();
            } catch (Exception ex) {
            }
        }

        if (ReservationsEmployeeActivity.instance != null) {
            try {
                ReservationsEmployeeActivity.instance.finish();
            } catch (Exception ex) {
            }
        }

        if (SettingsEmployeeActivity.instance != null) {
            try {
                SettingsEmployeeActivity.instance.finish();
            } catch (Exception ex) {
            }
        }

        LoginManager.getInstance().logOut();
    }

    /**
     * Runs after each successful count response and sets the badge style, text and visibility
     * again each time.
     */
    @SuppressLint("ResourceType")
    private void initializeCountDrawer() {
        //Gravity property aligns the text
        countText.setGravity(Gravity.CENTER);
        countText.setTypeface(null, Typeface.BOLD);
        countText.setTextColor(getResources().getColor(R.color.white));
        countText.setBackground(getResources().getDrawable(R.drawable.badgeback));
        countText.setText("" + get_today);
        // Sets the width to the current height to keep the badge square. Before layout the height
        // is still 0.
        countText.setWidth(countText.getHeight());

        // INVISIBLE rather than GONE, so the badge keeps its space in the menu item.
        if (get_today > 0) countText.setVisibility(View.VISIBLE);
        else countText.setVisibility(View.INVISIBLE);
    }

    /**
     * Refreshes the badge whenever the screen returns to the foreground, for example after leaving
     * another activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getCount();
    }

    /**
     * Posts empty parameters to count_orders and stores get_today, then updates the badge.
     * Failures are ignored and leave the badge as it was.
     */
    private void getCount() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();

        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        String token = preferences.getString("token", "");

        client.addHeader("Authorization", "Bearer " + token);

        //POST
        client.post("https://service.example/AP/api/order/count_orders", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                try {
                    get_today = responseBody.getInt("get_today");

                    initializeCountDrawer();
                } catch (JSONException ex) {
                    // Only resets the field. The badge is not redrawn, so it keeps showing its
                    // previous value.
                    get_today = 0;
                }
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
