/*
 * Shows an employee's availability screen. On creation it sends the device messaging token to the
 * server, wires the navigation drawer, fills the drawer header with the user's name and email, and
 * loads a strip of date tiles; it also warns when neither mobile nor Wi-Fi is connected. dates()
 * builds one tile per server date and clicks the first one itself. Each tile click rebuilds the
 * hour rows with dostepne(), sets the heading with DataName() and asks hours() which rows to mark
 * as available. Tapping an hour row posts that date and hour, and on success flips the row between
 * its two looks; the fields Pdate and LLTime carry the chosen date and the pending row between
 * these callbacks.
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
import com.google.firebase.iid.FirebaseInstanceId;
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
 * The activity is its own drawer item listener; setNavigationViewListner registers it, so
 * onNavigationItemSelected receives every menu tap.
 */
public class MainEmployeeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private DrawerLayout mDrawerLayout;
    /**
     * Set in onCreate before any request starts, and used as the Context for the dialogs and views
     * that network callbacks build, so it must be assigned before dates() runs.
     */
    public static MainEmployeeActivity instance = null;
    /**
     * Reassigned from the "preferences" file before each request, which reads the stored login
     * token from it for the bearer header.
     */
    private SharedPreferences preferences;
    /**
     * Shared between dates() and its response callbacks, which dismiss it once the answer is
     * handled.
     */
    private MaterialDialog progressDialog;
    private int min=1;


    /**
     * recreate() destroys and rebuilds the activity through the static instance, so onCreate runs
     * again and every startup request is sent anew.
     */
    public void powrot() {
        instance.recreate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_employee);
        // Must come before setNavigationViewListner, whose requests lead to callbacks that build
        // views on this instance.
        instance = MainEmployeeActivity.this;
        // The token is sent at each creation, under the stored login token, with no check of the
        // answer.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        sendtoken(refreshedToken);
        ImageView menu_button = findViewById(R.id.menu_button);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        menu_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        });

        // Starts getdata and dates, whose answers arrive through callbacks on this thread after
        // onCreate returns, so msc and days are already filled by the time dates() reads them.
        setNavigationViewListner();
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


        // Connectivity is checked only once, at creation, and only shows a warning; the requests
        // started above go out regardless.
        ConnectivityManager connec = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // A type the device lacks has no NetworkInfo.
        NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE),
                wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // The dialog appears only when both types are missing or not connected; either one being
        // connected is enough to skip it.
        if ((mobile == null || mobile.getState() != NetworkInfo.State.CONNECTED) &&
                (wifi == null || wifi.getState() != NetworkInfo.State.CONNECTED)) {
            new MaterialDialog.Builder(MainEmployeeActivity.instance)
                    .title("Ingen Internett - tilkobling")
                    .content("Sjekk mobildata eller Wi-Fi-tilkoblingen")
                    .positiveText("OK")
                    .positiveColor(getResources().getColor(R.color.colorButton))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        }
                    })
                    .show();
        }
    }



    private LinearLayout LLTime=null;
    /**
     * Posts the given date and, on success, marks as available each row in lin whose IDhour tag
     * equals a returned "time". Rows not listed keep the unavailable look that dostepne gave them,
     * so dostepne must rebuild the rows before this runs.
     */
    private void hours(String date)
    {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        String token = preferences.getString("token", "");
        data.put("date", date);
        // Stored when the request is sent rather than when it answers, so an hour-row tap right
        // after a tile click already sends the new date.
        Pdate=date;

        client.addHeader("Authorization", "Bearer " + token);
        client.post("https://cleaning-service.example/AP/api/get_availabilty_dates_hour", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                try {
                    // A body without "times" throws JSONException, which is swallowed, leaving
                    // every row unavailable.
                    JSONArray times = responseBody.getJSONArray("times");
                    for (int j = 0; j < times.length(); j++) {
                        String time = times.getJSONObject(j).getString("time");
                        LinearLayout scroll = findViewById(R.id.lin);
                        for (int i = 0; i < scroll.getChildCount(); i++) {
                            LinearLayout v = (LinearLayout) scroll.getChildAt(i);
                            String hour=String.valueOf(v.getTag(R.id.IDhour));
                            // Exact string match against the tags dostepne sets, such as
                            // "09:00:00" for the row built with i=9, so the server's times must
                            // use the same two-digit form with seconds.
                            if(hour.equals(time))
                            {

                                // The first and last rows get their own backgrounds, the same
                                // position rule the hour-row tap uses when it marks a row
                                // available.
                                if(i==0)
                                {
                                    v.setBackground( getDrawable(R.drawable.backgroundgradientfirst));
                                }
                                else if(i==scroll.getChildCount() - 1)
                                {
                                    v.setBackground( getDrawable(R.drawable.backgroundgradientlast));
                                }else
                                {
                                    v.setBackground(getDrawable(R.drawable.backgroundgradient));
                                }
                                View view = v.getChildAt(0);
                                TextView tv = (TextView)view;
                                tv.setTextColor(getResources().getColor(R.color.dostepny_text));
                                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_forma_1_copy_2, 0, 0, 0);
                                view = v.getChildAt(1);
                                 tv = (TextView)view;
                                tv.setTextColor(getResources().getColor(R.color.dostepny_text));
                                tv.setText(R.string.dostepny);
                            }
                        }


                    }


                } catch (JSONException e) {

                }
            }

            // Failures are ignored, so all rows keep the unavailable look.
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
     * Filled in onCreate with twelve entries in month order; DataName uses month minus one as the
     * index, so this order must match months 1 to 12.
     */
    private List<String> msc= new ArrayList<String>();
    /**
     * Filled in onCreate with seven entries; dates() indexes it with the server's "day" value, so
     * that value must fall in 0..6.
     */
    private List<String> days= new ArrayList<String>();

    /**
     * Called from a tile click with that tile's IDdata tag, after the hour rows have been rebuilt.
     */
    private void DataName(String data)
    {
        TextView DataName=findViewById(R.id.DataName);
        // The date is split on "-". Part 1 is a 1-based month, shifted to index msc. For example,
        // "03" gives index=2, the third month name, and the text becomes that name, a space, then
        // part 0. A month outside 1..12 throws IndexOutOfBoundsException, and a non-numeric part
        // throws NumberFormatException.
        String month=data.split("-")[1];
        int index= Integer.valueOf(month);
        index=index-1;
        String monthName=msc.get(index);
        DataName.setText(monthName +" " +data.split("-")[0]);
    }




    /**
     * Posts with no parameters and, on success, appends one date tile per entry in "dates" to
     * scroll_dates, sizing every part from the screen width.
     */
    private void dates()
    {
        // The dialog is dismissed by the first tile's click, after the strip is built, by a JSON
        // error or by a failure callback.
        progressDialog = new MaterialDialog.Builder(instance)
                .title("Vennligst vent")
                .content("Laster inn...")
                .widgetColor(getResources().getColor(R.color.colorButton))
                .progress(true, 0)
                .show();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        String token = preferences.getString("token", "");
        client.addHeader("Authorization", "Bearer " + token);
        client.post("https://cleaning-service.example/AP/api/get_availabilty_dates_time", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                try {
                    // Tiles are appended to scroll_dates without clearing it first.
                    JSONArray dates = responseBody.getJSONArray("dates");
                    LinearLayout scroll_dates = findViewById(R.id.scroll_dates);
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    // Every size derives from this width; for example, at 1080 pixels the strip
                    // and each tile are 270 high, a tile is 216 wide, the inner box is 180 square,
                    // side padding is 1080/57 = 18 by integer division and top padding is 36.
                    int width = dm.widthPixels;
                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width / 4);
                    HorizontalScrollView hsv = (HorizontalScrollView) scroll_dates.getParent();
                    hsv.setLayoutParams(lp2);
                    for (int j = 0; j < dates.length(); j++) {

                        JSONObject date = dates.getJSONObject(j);
                        // The date string is later split on "-": part 2 is shown as the tile's
                        // number and part 1 is used by DataName.
                        String data = date.getString("date");
                        // getString turns a JSON boolean into its text, so both a boolean true and
                        // the string "true" give the green dot.
                        String dot = date.getString("selected");
                        int day = date.getInt("day");

                        // linearLayout2 is the outer tile that takes clicks, and linearLayout1 is
                        // the inner box holding the two labels; both carry the date tag.
                        LinearLayout linearLayout1 = new LinearLayout(MainEmployeeActivity.instance);
                        LinearLayout linearLayout2 = new LinearLayout(MainEmployeeActivity.instance);

                        LinearLayout.LayoutParams lp21 = new LinearLayout.LayoutParams(width / 5, width / 4);
                        linearLayout2.setLayoutParams(lp21);
                        linearLayout2.setBackground(getResources().getDrawable(R.drawable.backgrounddate));
                        linearLayout2.setPadding(width / 57, width / 30, width / 57, 0);
                        linearLayout2.setOrientation(LinearLayout.VERTICAL);
                        linearLayout2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        linearLayout2.setTag(R.id.IDdata,data);

                        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(width / 6, width / 6);
                        linearLayout1.setLayoutParams(lp1);
                        linearLayout1.setOrientation(LinearLayout.VERTICAL);
                        linearLayout1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                        linearLayout1.setTag(R.id.IDdata,data);


                        TextView textView = new TextView(MainEmployeeActivity.instance);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        textView.setLayoutParams(lp);
                        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        textView.setPadding(0, 5, 0, 0);
                        textView.setText(days.get(day));
                        textView.setAllCaps(true);
                        textView.setTextSize(10);
                        textView.setTypeface(null, Typeface.BOLD);
                        textView.setTextColor(getResources().getColor(R.color.niedostepny_text));
                        linearLayout1.addView(textView);


                        TextView textView2 = new TextView(MainEmployeeActivity.instance);
                        textView2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        textView2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        textView2.setPadding(0, 5, 0, 0);
                        textView2.setCompoundDrawablePadding(10);
                        textView2.setText(data.split("-")[2]);
                        textView2.setTextColor(getResources().getColor(R.color.niedostepny_text));
                        // The count tag records whether the dot is green ("1") or gray ("0"), so
                        // the click handler can redraw the right dot after it recolors the tiles.
                        textView2.setTag(R.id.count,"0");


                        if ("true".equals(dot)) {
                            textView2.setTag(R.id.count,"1");
                            textView2.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, R.drawable.circle_green);
                        } else {
                            textView2.setTag(R.id.count,"0");
                            textView2.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, R.drawable.circle_gray);
                        }

                        linearLayout1.addView(textView2);
                        linearLayout2.addView(linearLayout1);
                        scroll_dates.addView(linearLayout2);
                        // Each click first resets every tile in the strip to the unselected look,
                        // then styles this tile as selected, then rebuilds the hours. dostepne
                        // must run before hours so there are rows to mark, and hours also sets
                        // Pdate for later hour-row taps.
                        linearLayout2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Walks every child of scroll_dates, which assumes each child has
                                // the outer, inner and two-label layout built above.
                                int count = ((ViewGroup) v.getParent()).getChildCount();

                                for (int j = 0; j < count; j++) {
                                    View view = ((ViewGroup) v.getParent()).getChildAt(j);
                                    LinearLayout Lview1=(LinearLayout) view;
                                    Lview1.setBackground(getResources().getDrawable(R.drawable.backgrounddate));
                                    Lview1.getChildAt(0).setBackground(null);
                                    LinearLayout Lview= (LinearLayout) Lview1.getChildAt(0);
                                    view = Lview.getChildAt(0);
                                    TextView tv = (TextView)view;
                                    tv.setTextColor(getResources().getColor(R.color.niedostepny_text));
                                    view = Lview.getChildAt(1);
                                    tv = (TextView)view;
                                    tv.setTextColor(getResources().getColor(R.color.niedostepny_text));
                                    if(tv.getTag(R.id.count).toString()=="1")
                                    {
                                        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.circle_green);
                                    }else
                                    {
                                        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.circle_gray);
                                    }


                                }

                                // The selected tile gets its own backgrounds and the text colour
                                // used for available rows.
                                v.setBackground( getResources().getDrawable(R.drawable.backgrounddateselected));
                                ((ViewGroup) v).getChildAt(0).setBackground( getResources().getDrawable(R.drawable.dateselected));
                                View view = ((ViewGroup) v).getChildAt(0);

                               View view2= ((ViewGroup) view).getChildAt(0);
                                TextView tv = (TextView)view2;
                                tv.setTextColor(getResources().getColor(R.color.dostepny_text));
                                view2= ((ViewGroup) view).getChildAt(1);
                                tv = (TextView)view2;
                                tv.setTextColor(getResources().getColor(R.color.dostepny_text));
                                if(tv.getTag(R.id.count).toString()=="1")
                                {
                                    tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.circle_white);
                                }else
                                {
                                    tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                }

                                // Clearing and rebuilding the rows first keeps the marks of the
                                // previously chosen date from carrying over.
                                dostepne();
                                DataName((String)v.getTag(R.id.IDdata));
                                hours((String)v.getTag(R.id.IDdata));

                            }
                        });

                        // The first tile is clicked as soon as it is added, so the first date is
                        // selected and its hours are requested while the other tiles are still
                        // being built.
                        if (j == 0) {
                            progressDialog.dismiss();
                            linearLayout2.callOnClick();
                        }
                    }
                    // With no dates there is no first tile to dismiss it.
                    progressDialog.dismiss();

                } catch (JSONException e) {
                    progressDialog.dismiss();
                }
            }

            // On any failure the dialog is dismissed and the strip stays empty.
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
 * The date last passed to hours(); hour-row taps send it. It stays null until the first tile
 * click.
 */
private String Pdate=null;
    /**
     * Rebuilds the rows of lin as twelve hour rows, for i = 7 through 18, all drawn as
     * unavailable. Each row holds an icon label and a state label; hours() and the tap handler
     * read them by child index 0 and 1.
     */
    private void dostepne() {
        LinearLayout scroll = findViewById(R.id.lin);
        scroll.removeAllViews();


        for (int i = 7; i < 19; i++) {
            LinearLayout linearLayout1 = new LinearLayout(MainEmployeeActivity.this);
            linearLayout1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            linearLayout1.setPadding(20, 60, 20, 60);

            // Hours below ten are zero-padded in the tag only: i=7 gives the tag "07:00:00" but
            // the label "7:00", and i=14 gives "14:00:00". The padding is what lets hours() match
            // the server's times.
            if(i<10)
            {
                linearLayout1.setTag(R.id.IDhour,"0"+i+":00:00");
            }
            else
            {
                linearLayout1.setTag(R.id.IDhour,i+":00:00");
            }
            TextView textView = new TextView(MainEmployeeActivity.this);

                textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                textView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ic_forma_1_copy_3, 0, 0, 0);
                textView.setCompoundDrawablePadding(15);
                textView.setGravity(Gravity.CENTER);
                textView.setPadding(2, 0, 0, 0);
                textView.setText(i+":00");

            linearLayout1.addView(textView);

            TextView textView2 = new TextView(MainEmployeeActivity.this);
                textView2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                textView2.setGravity(Gravity.CENTER);
                textView2.setPadding(100, 0, 0, 0);
                textView2.setText(R.string.niedostepny);
                textView2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            linearLayout1.addView(textView2);

            scroll.addView(linearLayout1);
            linearLayout1.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("ResourceAsColor")
                @Override
                public void onClick(View v) {

                    // LLTime holds the row whose request is still pending. While it is set, taps
                    // on any hour row are ignored. Every answer clears it.
                    if(LLTime==null) {
                        LLTime = (LinearLayout) v;
                        AsyncHttpClient client = new AsyncHttpClient();
                        RequestParams data = new RequestParams();
                        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
                        String token = preferences.getString("token", "");
                        // Sends the date of the currently selected tile together with this row's
                        // hour tag; the response body is never read.
                        data.put("date", Pdate);
                        data.put("time", (String)v.getTag(R.id.IDhour));
                        client.addHeader("Authorization", "Bearer " + token);
                        client.post("https://cleaning-service.example/AP/api/create_availabilty_dates", data, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {

                                View view = LLTime.getChildAt(0);
                                TextView tv = (TextView)view;
                                 view = LLTime.getChildAt(1);
                                TextView Tview=(TextView) view;
                                    // The direction is chosen from the row's current label: a row
                                    // showing the available text becomes unavailable and loses its
                                    // background, and any other row becomes available. For
                                    // example, tapping the unavailable first row (hour 7) gives it
                                    // backgroundgradientfirst.
                                    if (getResources().getString(R.string.dostepny).equals(Tview.getText().toString()))
                                    {
                                        LLTime.setBackground(null);
                                        Tview.setText(R.string.niedostepny);
                                        Tview.setTextColor(getResources().getColor(R.color.niedostepny_text));
                                        tv.setTextColor(getResources().getColor(R.color.niedostepny_text));
                                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_forma_1_copy_3, 0, 0, 0);
                                    }else
                                    {

                                        // First and last are found by comparing the row itself
                                        // with the first and last children, the same position rule
                                        // hours() applies by index.
                                        LinearLayout scroll = findViewById(R.id.lin);
                                        LinearLayout first = (LinearLayout) scroll.getChildAt(0);
                                        LinearLayout last = (LinearLayout)scroll.getChildAt(scroll.getChildCount()-1);
                                        if(LLTime==first) {LLTime.setBackground(getDrawable(R.drawable.backgroundgradientfirst));}
                                        else if(LLTime==last){ LLTime.setBackground(getDrawable(R.drawable.backgroundgradientlast)); }
                                        else {LLTime.setBackground(getDrawable(R.drawable.backgroundgradient));}
                                        Tview.setText(R.string.dostepny);
                                        Tview.setTextColor(getResources().getColor(R.color.dostepny_text));
                                        tv.setTextColor(getResources().getColor(R.color.dostepny_text));
                                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_forma_1_copy_2, 0, 0, 0);
                                    }

                                LLTime=null;
                            }

                            // On failure the row keeps its look; only the lock is released.
                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                                LLTime=null;
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                LLTime=null;
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                super.onFailure(statusCode, headers, responseString, throwable);
                                LLTime=null;
                            }
                        });



                    }



                }
            });

        }
    }


    /**
     * Starts the date strip and then, as a separate request, fills the drawer header with the
     * user's name and email. There is no order between the two answers.
     */
    private void getdata() {
        dates();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        String token = preferences.getString("token", "");
        client.addHeader("Authorization", "Bearer " + token);
        client.post("https://cleaning-service.example/AP/api/index", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                try {

                    NavigationView navigationView = findViewById(R.id.nav_view);
                    View v = navigationView.getHeaderView(0);
                    // Both values are read before either is shown, so a missing user object, name
                    // or email throws JSONException, which is swallowed, and neither header field
                    // is changed.
                    String name = responseBody.getJSONObject("user").getString("name");
                    String email = responseBody.getJSONObject("user").getString("email");
                    TextView textEmail = v.findViewById(R.id.textEmail);
                    textEmail.setText(email);
                    TextView textName = v.findViewById(R.id.textName);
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
     * Called once from onCreate; besides registering this activity for drawer taps it also starts
     * all data loading through getdata.
     */
    private void setNavigationViewListner() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        getdata();

    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id)
        {
            case R.id.nav_rez:
            {
                // The new activity starts on top, leaving this one on the back stack.
                Intent i = new Intent(MainEmployeeActivity.this, ReservationsEmployeeActivity.class);
                startActivity(i);


                break;
            }
            case R.id.nav_availability:
            {

                break;
            }
            case R.id.nav_contact:
            {
                break;
            }
            case R.id.nav_settings:
            {
                Intent i = new Intent(MainEmployeeActivity.this, SettingsEmployeeActivity.class);
                startActivity(i);
                break;
            }
            case R.id.nav_logout:
            {
                // Only the positive button runs logout; the negative one just closes the dialog.
                new MaterialDialog.Builder(this)
                        .title("Logg av")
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
            default:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("TEST").create().show();
                break;
            }
        }

        mDrawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Overwrites the stored token, starts the login screen and finishes this activity, then
     * finishes the other activities that have a live static instance, and finally ends the
     * Facebook SDK login session.
     */
    private void logout() {
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("token", "");
        // commit() writes synchronously, unlike apply(), so the cleared token is saved before the
        // login screen starts.
        editor.commit();
        Intent i = new Intent(MainEmployeeActivity.this, LoginActivity.class);
        startActivity(i);
        finish();
        // Each instance is checked for null, and any error from finish() is ignored so the
        // remaining activities are still finished.
        if (SelectActivity.instance != null) {
            try {
                SelectActivity.instance.finish();
            } catch (Exception e) {

            }

        }
        if (ReservationsEmployeeActivity.instance != null) {
            try {
                ReservationsEmployeeActivity.instance.finish();
            } catch (Exception e) {

            }
        }

        if (SettingsEmployeeActivity.instance != null) {
            try {
                SettingsEmployeeActivity.instance.finish();
            } catch (Exception e) {

            }
        }

        LoginManager.getInstance().logOut();

    }

    /**
     * Posts the device messaging token as phone_id under the current login token; every answer,
     * success or failure, is ignored and nothing is retried.
     */
    private void sendtoken(String refreshedToken) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        String token = preferences.getString("token", "");
        data.put("phone_id", refreshedToken);
        client.addHeader("Authorization", "Bearer " + token);
        client.post("https://cleaning-service.example/AP/api/notification/save", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {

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
