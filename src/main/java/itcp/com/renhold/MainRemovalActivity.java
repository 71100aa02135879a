/*
 * Lets the user pick a date and then an hour slot before opening a summary screen. onCreate fills
 * the month and day-name lists, wires the drawer and summary button, and starts three authorized
 * requests: the user's name and email for the drawer header, the strip of selectable dates, and
 * the order count for the drawer badge. Tapping a date tile clears any chosen hour, stores the
 * date and posts it to fetch that day's slots, which godziny turns into selectable rows that set
 * the hour and employee. The dni and godziny flags decide which of three panels is shown, and the
 * getters expose the date, employee and hour to callers holding the static instance. Every request
 * reads a bearer token from the "preferences" store, which logout empties.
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
 * Also serves as its own drawer listener, so every drawer tap arrives in onNavigationItemSelected.
 */
public class MainRemovalActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Drawer opened by the menu image and closed after each navigation pick.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * Shared by dates() and dostepne(): each call overwrites this reference with a new spinner,
     * and their callbacks dismiss whichever dialog the field holds when they run.
     */
    MaterialDialog progressDialog;
    /**
     * Set to the newest screen in onCreate and not cleared here; dates(), dostepne() and the
     * offline notice use it as dialog context, and powrot() recreates through it.
     */
    public static MainRemovalActivity instance = null;
    /**
     * Reassigned from the same "preferences" file before each request and in logout.
     */
    private SharedPreferences preferences;

    /**
     * Date string of the last tapped tile, copied from its R.id.date tag; null until a tile is
     * tapped.
     */
    private String date_start;
    private String employee;

    private int min = 1;
    /**
     * Start time of the chosen hour row. Empty means no row is chosen, which blocks the summary
     * button, and each date tap resets it to empty.
     */
    private String hour_start2 = "";

    /**
     * Month names in calendar order, so DataName maps month number m to index m - 1.
     */
    private List<String> msc = new ArrayList<>();
    /**
     * Day names indexed by the server's day value from 0 to 6; any other value makes days.get
     * throw inside the dates callback.
     */
    private List<String> days = new ArrayList<>();

    /**
     * Becomes true once any date in the strip arrives with selected equal to "true"; nothing in
     * this class sets it back to false.
     */
    boolean dni = false;
    /**
     * True when the last slot response for a date held at least one entry.
     */
    boolean godziny = false;

    /**
     * Hour slots from the last dostepne response, read by godziny(); dates() uses a local array of
     * the same name and leaves this field alone.
     */
    private JSONArray dates;

    /**
     * Expose the current selection; the date stays null until a tile is tapped and the employee
     * until a row is tapped.
     */
    public String getDate(){ return date_start; }
    public String getEmployee(){ return employee; }
    public String getHour(){ return hour_start2; }

    /**
     * Rebuilds the screen through the static instance, which runs onCreate again and so reloads
     * the dates and clears every selection.
     */
    public void powrot(){
        instance.recreate();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_removal);
        // Published before any request starts, because dates() and the offline notice use the
        // static field as their dialog context.
        instance = this;

        ImageView menu_button = findViewById(R.id.menu_buttonMain);

        mDrawerLayout = findViewById(R.id.drawer_layout);

        menu_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        });
        // Twelve entries, index 0 first, read by DataName.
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

        // Seven entries whose positions match the day number sent with each date.
        days.add(getString(R.string.niedziela));
        days.add(getString(R.string.poniedzialek));
        days.add(getString(R.string.wotrek));
        days.add(getString(R.string.sroda));
        days.add(getString(R.string.czwartek));
        days.add(getString(R.string.piatek));
        days.add(getString(R.string.sobota));

        // Registers the drawer listener and starts the profile request; dates() then shows a
        // spinner and builds the date strip.
        setNavigationViewListner();
        dates();


        Button summary = findViewById(R.id.summary);
        summary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty hour means no row was picked since the last date tap, so a prompt
                // replaces navigation.
                if(hour_start2.equals(""))
                {
                    new AlertDialog.Builder(MainRemovalActivity.this).setMessage("Velg Dato/klokkeslett").create().show();

                }
                else
                {
                    // No extras are passed; the selection stays in this activity's fields behind
                    // the getters.
                    Intent i = new Intent(MainRemovalActivity.this, SummaryRemovalActivity.class);
                    startActivity(i);
                }


            }
        });
        NavigationView navigationView = findViewById(R.id.nav_view);
        // The badge is the nav_rez item's action view; it is assigned before getCount, whose
        // success callback styles it.
        countText = (TextView) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_rez));
        // onResume calls getCount again right after onCreate, so the first start sends two count
        // requests.
        getCount();

        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(MainRemovalActivity.CONNECTIVITY_SERVICE);

        NetworkInfo mobileNetwork = cm.getNetworkInfo(cm.TYPE_MOBILE);
        NetworkInfo wifiNetwork = cm.getNetworkInfo(cm.TYPE_WIFI);

        // Shows a notice only when neither mobile nor Wi-Fi is connected; a type the device lacks
        // has no NetworkInfo. Requests started above are not cancelled.
        if((mobileNetwork == null || mobileNetwork.getState() != NetworkInfo.State.CONNECTED)&&(wifiNetwork == null || wifiNetwork.getState() != NetworkInfo.State.CONNECTED)){

            new MaterialDialog.Builder(MainRemovalActivity.instance)
                    .title("Ingen Internett - tilkobling")
                    .content("Sjekk mobildata eller Wi-Fi-tilkoblingen")
                    .positiveText("OK").positiveColor(getResources().getColor(R.color.colorButton))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        }
                    }).show();

        }
    }
    /**
     * Fetches the signed-in user's profile and writes it into the drawer header; every failure
     * callback leaves the header untouched.
     */
    private void getdata(){

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();

        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String token = preferences.getString("token", "");
        client.addHeader("Authorization", "Bearer " + token);

        client.post("https://service.example/AP/api/index", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                try {

                    NavigationView navigationView = findViewById(R.id.nav_view);

                    View header = navigationView.getHeaderView(0);

                    // Both user.name and user.email are read before either view is set, so a
                    // missing field raises JSONException and leaves the header as it was.
                    String name = responseBody.getJSONObject("user").getString("name");
                    String email = responseBody.getJSONObject("user").getString("email");

                    TextView textEmail = header.findViewById(R.id.textEmail);
                    textEmail.setText(email);

                    TextView textName = header.findViewById(R.id.textName);
                    textName.setText(name);



                } catch (JSONException e) {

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

    /**
     * Makes this activity the drawer's item listener, then starts the profile request; onCreate
     * calls it once.
     */
    private void setNavigationViewListner()
    {
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        getdata();
    }

    /**
     * Handles each drawer pick, then always closes the drawer and returns true so the item counts
     * as handled and is shown as selected. Items that open another screen also finish this one,
     * while the calendar item only finishes it.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id)
        {
            case R.id.nav_hjelp:
                // Asks first; only the positive button starts a VIEW intent that opens the help
                // page in an external browser.
                new MaterialDialog.Builder(this)
                        .content("Hjelpesiden vil bli åpnet i ekstern nettleser.")
                        .positiveText("APNE").negativeText("AVBRYT").positiveColor(getResources().getColor(R.color.colorButton)).negativeColor(getResources().getColor(R.color.colorButton))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse("https://service.example/privat/#faq")  );
                                startActivity( browse );
                            }
                        }).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
                break;
            case R.id.nav_logout:
                // The confirmation guards logout(), which empties the stored token and clears the
                // task.
                new MaterialDialog.Builder(this)
                        .title("Logg av")
                        .content("Er du sikker pa at du vil logge av?")
                        .positiveText("LOGG AV").negativeText("AVBRYT").positiveColor(getResources().getColor(R.color.colorButton)).negativeColor(getResources().getColor(R.color.colorButton))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                logout();
                            }
                        }).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
                break;
            case R.id.nav_rez:
                // Each screen-switching item starts its target and finishes this activity, so Back
                // from the new screen does not return to this instance.
                Intent i = new Intent(MainRemovalActivity.this, ReservationsActivity.class);
                startActivity(i);
                finish();
                break;
            // Finishing returns to the activity below this one in the back stack.
            case R.id.nav_callendar:
                finish();
                break;
            case R.id.nav_contact:

                Intent l = new Intent(MainRemovalActivity.this, KontaktActivity.class);
                startActivity(l);
                finish();
                break;
            case R.id.nav_settings:
                Intent j = new Intent(MainRemovalActivity.this, SettingsActivity.class);
                startActivity(j);
                finish();
                break;

            default:
                new AlertDialog.Builder(MainRemovalActivity.this).setMessage("TEST").create().show();

                break;
        }

        // Runs for every branch, even after finish(), because finish only schedules destruction.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }
    /**
     * Sets the heading to a month name and the year from a date string of the form year-month-day.
     * For a month part "03", Integer.valueOf gives 3, the index drops to 2 and the third msc entry
     * is shown, followed by a space and the year part. A month outside 01 to 12, or a string with
     * fewer than two parts, throws.
     */
    private void DataName(String data){
        TextView DataName = findViewById(R.id.DataName);
        String month = data.split("-")[1];
        int index = Integer.valueOf(month);
        index--;
        String monthName = msc.get(index);
        DataName.setText(monthName + " " + data.split("-")[0]);
    }
    /**
     * Loads the selectable dates and builds one tile per date in the horizontal strip. The request
     * sends time, lat and lng read from ConfigRemovalActivity.instance, so that instance must
     * exist when this runs. Tile taps then drive the rest of the screen through dostepne().
     */
    private void dates() {

        // Indeterminate spinner: progress(true, 0) shows no fixed maximum.
        progressDialog = new MaterialDialog.Builder(instance)
                .title("Vennligst vent")
                .content("Laster inn...")
                .widgetColor(getResources().getColor(R.color.colorButton))
                .progress(true, 0)
                .show();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();


        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String token = preferences.getString("token", "");
        client.addHeader("Authorization", "Bearer " + token);

        data.put("time", ConfigRemovalActivity.instance.getTotalTime());
        data.put("lat", Double.valueOf(ConfigRemovalActivity.instance.getLat()));
        data.put("lng", Double.valueOf(ConfigRemovalActivity.instance.getLon()));

        client.post("https://service.example/AP/api/order/get_available_service_removal", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                try {
                    // Local array; the field of the same name is filled only by dostepne().
                    JSONArray dates = responseBody.getJSONArray("dates");

                    LinearLayout scroll_dates = findViewById(R.id.scroll_datesR);

                    // Every size comes from the screen width in pixels with integer division. On a
                    // 1080 px wide screen the strip is 270 tall, each tile 216 by 270, the inner
                    // box 180 square, side padding 18 (1080 / 57 rounds down) and top padding 36.
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int width = dm.widthPixels;
                    String dot;
                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            width/4
                    );

                    // Casts the strip's parent to a HorizontalScrollView and fixes its height to
                    // one tile height.
                    HorizontalScrollView hsv = (HorizontalScrollView) scroll_dates.getParent();
                    hsv.setLayoutParams(lp2);

                    for(int j=0; j<dates.length(); j++)
                    {
                        // Each entry needs date, selected and day; a missing key throws
                        // JSONException, which ends the loop and keeps the tiles added so far.
                        JSONObject date = dates.getJSONObject(j);
                        String data = date.getString("date");
                        dot = date.getString("selected");
                        int day = date.getInt("day");
                        // Outer tile: carries the date tag and the click listener and holds the
                        // inner box, which holds the day name and the day of month.
                        LinearLayout linearLayout2 = new LinearLayout(MainRemovalActivity.this);

                        LinearLayout.LayoutParams lp21 = new LinearLayout.LayoutParams(
                                width/5,
                                width/4
                        );
                        linearLayout2.setLayoutParams(lp21);
                        linearLayout2.setBackground(getResources().getDrawable(R.drawable.backgrounddate));
                        linearLayout2.setPadding(width/57,width/30,width/57,0);
                        linearLayout2.setOrientation(LinearLayout.VERTICAL);
                        linearLayout2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        // The click handler reads the date back from this tag and passes it to
                        // dostepne() and DataName, so it must be the full date string.
                        linearLayout2.setTag(R.id.date,data);

                        // Inner box; a tap gives it the selected-date background and a reset
                        // clears it.
                        LinearLayout linearLayout1 = new LinearLayout(MainRemovalActivity.this);

                        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                                width/6,
                                width/6
                        );
                        linearLayout1.setLayoutParams(lp1);
                        linearLayout1.setOrientation(LinearLayout.VERTICAL);
                        linearLayout1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        linearLayout1.setTag(R.id.date,data);

                        // Day of week label
                        TextView textView = new TextView(MainRemovalActivity.this);
                        textView.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        ));


                        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        textView.setPadding(0,5,0,0);

                        textView.setText(days.get(day));
                        textView.setAllCaps(true);
                        textView.setTextSize(10);
                        textView.setTypeface(null, Typeface.BOLD);
                        textView.setTextColor(getResources().getColor(R.color.niedostepny_text));

                        linearLayout1.addView(textView);

                        TextView textView2 = new TextView(MainRemovalActivity.this);
                        textView2.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        ));


                        textView2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        textView2.setPadding(0,5,0,0);
                        textView2.setCompoundDrawablePadding(10);
                        // Third dash-separated part, so the date string needs at least three parts
                        // or this throws.
                        textView2.setText(data.split("-")[2]);
                        textView2.setTextColor(getResources().getColor(R.color.niedostepny_text));

                        // selected arrives as a string and only the exact text "true" earns a
                        // green dot. The count tag records the dot color so a later tap can
                        // restore it without the JSON entry.
                        if("true".equals(dot))
                        {
                            textView2.setTag(R.id.count,"1");
                            textView2.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, R.drawable.circle_green);
                            // One green dot is enough for godziny() to skip the brakdni panel.
                            dni = true;
                        }
                        else
                        {
                            textView2.setTag(R.id.count,"0");
                            textView2.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, R.drawable.circle_gray);
                        }
                        linearLayout1.addView(textView2);
                        linearLayout2.addView(linearLayout1);
                        // Resets every sibling tile to the idle look before styling this one, so
                        // exactly one tile looks selected afterwards.
                        linearLayout2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The casts below require every child of the strip to have the
                                // outer, inner and two-text shape built above.
                                int count = ((ViewGroup)v.getParent()).getChildCount();

                                for(int j = 0; j<count; j++)
                                {
                                    View view = ((ViewGroup)v.getParent()).getChildAt(j);
                                    LinearLayout Lview1 = (LinearLayout)view;
                                    Lview1.setBackground(getResources().getDrawable(R.drawable.backgrounddate));
                                    Lview1.getChildAt(0).setBackground(null);

                                    LinearLayout Lview = (LinearLayout)Lview1.getChildAt(0);
                                    view = Lview.getChildAt(0);
                                    TextView tv = (TextView)view;
                                    tv.setTextColor(getResources().getColor(R.color.niedostepny_text));
                                    view = Lview.getChildAt(1);
                                    tv = (TextView)view;
                                    tv.setTextColor(getResources().getColor(R.color.niedostepny_text));

                                    // Tag "1" restores the green dot; any other value restores the
                                    // gray one.
                                    if (tv.getTag(R.id.count).toString() == "1"){
                                        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.circle_green);
                                    }
                                    else
                                    {
                                        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.circle_gray);
                                    }
                                }

                                v.setBackground(getResources().getDrawable(R.drawable.backgrounddateselected));
                                ((ViewGroup)v).getChildAt(0).setBackground(getResources().getDrawable(R.drawable.dateselected));

                                View view = ((ViewGroup)v).getChildAt(0);
                                view = ((ViewGroup)view).getChildAt(0);
                                TextView tv = (TextView)view;
                                tv.setTextColor(getResources().getColor(R.color.dostepny_text));
                                view = ((ViewGroup)v).getChildAt(0);
                                view = ((ViewGroup)view).getChildAt(1);
                                tv = (TextView)view;
                                tv.setTextColor(getResources().getColor(R.color.dostepny_text));
                                // On the selected tile a green dot turns white and a gray one is
                                // removed.
                                if (tv.getTag(R.id.count).toString() == "1"){
                                    tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.circle_white);
                                }
                                else
                                {
                                    tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                }
                                // Clearing the hour first makes the summary button prompt again
                                // until a slot for the new date is tapped.
                                hour_start2 = "";
                                date_start = v.getTag(R.id.date).toString();
                                // dostepne() empties the slot list at once and refills it when the
                                // server answers; DataName then updates the month heading.
                                dostepne(v.getTag(R.id.date).toString());
                                DataName((String)v.getTag(R.id.date));
                            }
                        });
                        // Dismisses the spinner once the first tile is built; later passes repeat
                        // the call.
                        progressDialog.dismiss();

                        scroll_dates.addView(linearLayout2);
                    }
                    // With no green dot, including an empty array, the brakdni panel is shown, the
                    // slot panels collapse and the spinner is closed here.
                    if(!dni)
                    {
                        brak_dni();
                        progressDialog.dismiss();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // Each failure callback only closes the spinner, leaving the strip empty.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
              progressDialog.dismiss(); }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) { progressDialog.dismiss(); }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progressDialog.dismiss();
            }
        });
    }
    /**
     * Badge view from the nav_rez menu item, set in onCreate.
     */
    TextView countText;
    /**
     * Shows the brakdni panel with 20 px margins and collapses brakgodzin and the slot list lin to
     * zero size, so only this panel takes space. LayoutParams margins are raw pixels, not
     * density-scaled.
     */
    private void brak_dni()
    {
        LinearLayout brakdni = findViewById(R.id.brakdni);

        LinearLayout.LayoutParams LL = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        LL.topMargin = 20;
        LL.bottomMargin = 20;
        LL.leftMargin = 20;
        LL.rightMargin = 20;
        brakdni.setLayoutParams(LL);

        LinearLayout brakgodzin = findViewById(R.id.brakgodzin);
        brakgodzin.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                0
        ));
        LinearLayout lin = findViewById(R.id.lin);
        lin.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                0
        ));
    }
    /**
     * Mirror of brak_dni: shows brakgodzin with the same margins and collapses brakdni and lin.
     */
    private void brak_godzin()
    {
        LinearLayout brakgodzin = findViewById(R.id.brakgodzin);

        LinearLayout.LayoutParams LL = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        LL.topMargin = 20;
        LL.bottomMargin = 20;
        LL.leftMargin = 20;
        LL.rightMargin = 20;
        brakgodzin.setLayoutParams(LL);

        LinearLayout brakdni = findViewById(R.id.brakdni);
        brakdni.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                0
        ));
        LinearLayout lin = findViewById(R.id.lin);
        lin.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                0
        ));
    }
    /**
     * Order count for the badge, written by getCount(); zero hides the badge.
     */
    int get_today = 0;
    /**
     * Builds slot rows for the chosen date from the dates field, or shows an empty panel. dni is
     * checked first, so with no green date the brakdni panel wins even when slots arrived.
     */
    private void godziny()
    {

        final LinearLayout scroll = findViewById(R.id.lin);
        LayoutInflater inflater = LayoutInflater.from(this);

        try {


            if(!dni) brak_dni();
            else if(!godziny) brak_godzin();
            else {
                // Gives lin the same 20 px margins the empty panels use, then collapses both empty
                // panels to zero size.
                LinearLayout.LayoutParams LL = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                LL.topMargin = 20;
                LL.bottomMargin = 20;
                LL.leftMargin = 20;
                LL.rightMargin = 20;
                scroll.setLayoutParams(LL);

                LinearLayout brakdni = findViewById(R.id.brakdni);
                brakdni.setLayoutParams(new LinearLayout.LayoutParams(
                        0,
                        0
                ));

                LinearLayout brakgodzin = findViewById(R.id.brakgodzin);
                brakgodzin.setLayoutParams(new LinearLayout.LayoutParams(
                        0,
                        0
                ));
                // Children of lin end up as row, line, row, line, row, which the click handler's
                // even-index loop and first and last checks depend on.
                for (int j = 0; j < dates.length(); j++) {

                    // Inflated without a parent, so the width and height set on hour_item's root
                    // are dropped and addView gives the row lin's default params.
                    View inflatedLayout= inflater.inflate(R.layout.hour_item, null, false);

                    JSONObject date = dates.getJSONObject(j);
                    // hour_start, employee_id and date_start must all be present; a missing key
                    // ends the loop at that entry and keeps the earlier rows.
                    String hour_start = date.getString("hour_start");
                    String employee_id = date.getString("employee_id");
                    String date_start = date.getString("date_start");
                    // A one-pixel line goes before every row except the first.
                    if (j != 0) {
                        LinearLayout kreska = new LinearLayout(MainRemovalActivity.this);
                        kreska.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                1
                        ));
                        kreska.setBackground(getResources().getDrawable(R.drawable.kreska2));
                        scroll.addView(kreska);
                    }
                    // The tags carry the employee id and start time to the click handler, which
                    // copies them into employee and hour_start2.
                    inflatedLayout.setTag(R.id.emp, employee_id);
                    inflatedLayout.setTag(R.id.hour, hour_start);

                    TextView textViewIn1 = inflatedLayout.findViewById(R.id.hour);
                    // Shows the first five characters, so a value shaped like HH:MM:SS displays as
                    // HH:MM; a shorter value throws StringIndexOutOfBoundsException.
                    textViewIn1.setText(hour_start.substring(0,5));
                    inflatedLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The casts require hour_item's root to be a LinearLayout whose
                            // children are a text, a text, an image and a LinearLayout holding two
                            // texts.
                            ViewGroup rows = (ViewGroup)v.getParent();
                            for (int j = 0; j < rows.getChildCount(); j++) {
                                // hour rows sit at even positions, separator lines between them
                                if (j % 2 == 0) {
                                    View view = ((ViewGroup) v.getParent()).getChildAt(j);
                                    LinearLayout Lview = (LinearLayout) view;
                                    Lview.setBackground(null);

                                    ImageView tvimg = (ImageView) Lview.getChildAt(2);
                                    tvimg.setImageDrawable(getResources().getDrawable(R.drawable.ic_forma_1_copy_3));

                                    view = Lview.getChildAt(0);
                                    TextView tv = (TextView) view;
                                    tv.setTextColor(getResources().getColor(R.color.niedostepny_text));
                                    view = Lview.getChildAt(1);
                                    tv = (TextView) view;
                                    tv.setTextColor(getResources().getColor(R.color.niedostepny_text));
                                    LinearLayout Lview2 = (LinearLayout) Lview.getChildAt(3);
                                    TextView tv1 = (TextView) Lview2.getChildAt(0);
                                    tv1.setTextColor(getResources().getColor(R.color.niedostepny_text));
                                    TextView tv2 = (TextView) Lview2.getChildAt(1);
                                    tv2.setTextColor(getResources().getColor(R.color.niedostepny_text));
                                    tv2.setText("Ledig");

                                }
                            }
                            // The background depends on position: first child, last child or
                            // middle. With a single row the first-child check wins, and the last
                            // child is always a row because lines only go before rows.
                            if (v == rows.getChildAt(0)) {
                                v.setBackground(getDrawable(R.drawable.backgroundgradientfirst));
                            } else if (v == ((ViewGroup) v.getParent()).getChildAt(rows.getChildCount() - 1)) {
                                v.setBackground(getDrawable(R.drawable.backgroundgradientlast));
                            } else {
                                v.setBackground(getDrawable(R.drawable.backgroundgradient));
                            }
                            View view = ((ViewGroup) v).getChildAt(0);
                            TextView tv = (TextView) view;
                            tv.setTextColor(getResources().getColor(R.color.dostepny_text));
                            view = ((ViewGroup) v).getChildAt(1);
                            tv = (TextView) view;
                            tv.setTextColor(getResources().getColor(R.color.dostepny_text));
                            ImageView tvimg = (ImageView) ((ViewGroup) v).getChildAt(2);
                            tvimg.setImageDrawable(getResources().getDrawable(R.drawable.ic_forma_1_copy_2));
                            LinearLayout Lview2 = (LinearLayout) ((ViewGroup) v).getChildAt(3);
                            TextView tv1 = (TextView) Lview2.getChildAt(0);
                            tv1.setTextColor(getResources().getColor(R.color.dostepny_text));
                            TextView tv2 = (TextView) Lview2.getChildAt(1);
                            tv2.setTextColor(getResources().getColor(R.color.dostepny_text));
                            tv2.setText("Valgt");

                            // Only a row tap sets the hour and employee; together with the tile's
                            // date these are what the summary button and getters rely on.
                            hour_start2 = ((LinearLayout)v).getTag(R.id.hour).toString();
                            employee = ((LinearLayout)v).getTag(R.id.emp).toString();
                        }
                    });
                    scroll.addView(inflatedLayout);

                }

            }
        }
        catch(JSONException e){
            e.printStackTrace();}
    }
    /**
     * Fetches the slots for one date and hands them to godziny(). The list is emptied before the
     * request, so old rows vanish even when it fails. Every outcome closes the spinner, and a JSON
     * error or any failure also shows the R.string.blad toast.
     */
    private void dostepne(String date) {

        // Replaces the reference in progressDialog; the callbacks below dismiss whatever the field
        // holds when they run.
        progressDialog = new MaterialDialog.Builder(instance)
                .title("Vennligst vent")
                .content("Laster inn...")
                .widgetColor(getResources().getColor(R.color.colorButton))
                .progress(true, 0)
                .show();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();

        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String token = preferences.getString("token", "");
        client.addHeader("Authorization", "Bearer " + token);
        data.put("time", ConfigRemovalActivity.instance.getTotalTime());
        data.put("lat", Double.valueOf(ConfigRemovalActivity.instance.getLat()));
        data.put("lng", Double.valueOf(ConfigRemovalActivity.instance.getLon()));
        // Sends the tile's date string as is, along with the same time and location that dates()
        // sends.
        data.put("date", date);
        final ViewGroup scroll = findViewById(R.id.lin);

        scroll.removeAllViews();
        client.post("https://service.example/AP/api/order/get_service_removal", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                try {
                    dates = responseBody.getJSONArray("dates");

                    // godziny() reads this flag and the dates field, so both are set before the
                    // call.
                    godziny = dates.length() > 0;

                    godziny();

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(MainRemovalActivity.this, R.string.blad, Toast.LENGTH_LONG).show();
                }
                progressDialog.dismiss();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
               progressDialog.dismiss();
               Toast.makeText(MainRemovalActivity.this, R.string.blad, Toast.LENGTH_LONG).show();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                progressDialog.dismiss();
                Toast.makeText(MainRemovalActivity.this, R.string.blad, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progressDialog.dismiss();
                Toast.makeText(MainRemovalActivity.this, R.string.blad, Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Empties the stored token, starts LoginActivity on a cleared task, finishes this screen and,
     * if set, the static instances of three other activities, then ends the Facebook login
     * session.
     */
    private void logout(){

        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("token", "");
        // commit writes synchronously, so the empty token is stored before LoginActivity starts.
        editor.commit();

        Intent i = new Intent(MainRemovalActivity.this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity already in the task, so Back cannot
        // return to this screen.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
        // Each finish is wrapped on its own so an exception on one screen does not stop the others
        // or the SDK logout.
        if(SelectActivity.instance != null){
            try {
                SelectActivity.instance.finish();
            }catch (Exception e){}
        }
        if(ReservationsEmployeeActivity.instance != null){
            try {
                ReservationsEmployeeActivity.instance.finish();
            }catch (Exception e){}
        }

        if(SettingsEmployeeActivity.instance != null){
            try {
                SettingsEmployeeActivity.instance.finish();
            }catch (Exception e){}
        }
        LoginManager.getInstance().logOut();

    }
    /**
     * Styles the nav_rez badge and shows get_today; only the getCount success path calls it, after
     * onCreate has set countText.
     */
    private void initializeCountDrawer(){

        countText.setGravity(Gravity.CENTER);
        countText.setTypeface(null, Typeface.BOLD);
        countText.setTextColor(getResources().getColor(R.color.white));
        countText.setBackground(getResources().getDrawable(R.drawable.badgeback));
        countText.setText(""+get_today);
        countText.setWidth(countText.getHeight());
        // INVISIBLE keeps the badge's space in the menu row while hiding a zero count.
        if (get_today > 0)
            countText.setVisibility(View.VISIBLE);
        else
            countText.setVisibility(View.INVISIBLE);
    }
    @Override
    protected void onResume() {
        super.onResume();
        getCount();

    }
    /**
     * Posts for the order count and redraws the badge from get_today. A response without that
     * integer sets the counter to 0 but leaves the badge as last drawn, and failures change
     * nothing.
     */
    private void getCount(){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();

        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String token = preferences.getString("token", "");
        client.addHeader("Authorization", "Bearer "+token);
        client.post("https://service.example/AP/api/order/count_orders", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                try {
                    get_today = responseBody.getInt("get_today");
                    initializeCountDrawer();
                }catch (JSONException e){
                    get_today = 0;
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {}
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }
}
