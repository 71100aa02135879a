/*
 * Drives a booking-configuration screen where the user picks a floor area on a slider, sets counts
 * of extra services, and watches a running time and price estimate before going on to
 * MainRemovalActivity; at 200 m² and above the form switches to a contact-request path instead. On
 * creation it sends several token-authorized POST requests (profile, order count, two service
 * lists, area tiers), and their callbacks fill the form, build service rows and pick the tier that
 * matches the slider. Shared state lives in fields and in view tags: each counted service row
 * carries its id, name, photo URL, price, time and current count as tags, which CountTime,
 * CountPrice and SetAdditionals read back. CountTime ends by calling CountPrice, so anything that
 * recomputes the time also refreshes the price. The static instance and the public getters expose
 * the chosen totals, services, address and coordinates outside the class.
 */
package itcp.com.renhold;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.login.LoginManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity also listens to its own navigation drawer, and onNavigationItemSelected handles
 * every menu choice.
 */
public class ConfigRemovalActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Assigned in onCreate and not cleared in this class, so it keeps pointing at the latest
     * created instance; getLoc and the getters are reachable through it.
     */
    public static ConfigRemovalActivity instance = null;

    /**
     * TotalTime is held in minutes as a double, and the cast truncates, so 210.9 minutes comes
     * back as 210.
     */
    public int getTotalTime() {
        return (int) TotalTime;
    }

    /**
     * Returns the base tier price plus the selected extras, as last computed by CountPrice, and 0
     * until the first CountTime call has run.
     */
    public double getTotalCost() {
        return TotalCost;
    }

    public double getLat() {
        return Lat;
    }

    public double getLon() {
        return Lon;
    }


    /**
     * List.toString wraps each JSONObject's JSON text in brackets, separated by ", ". The list
     * reflects the last SetAdditionals call and is "[]" before it.
     */
    public String getadditionalsString() {
        return additionals.toString();
    }

    /**
     * Returns the live list rather than a copy, so its contents change whenever SetAdditionals
     * clears and refills it.
     */
    public List getadditionals() {

        return additionals;
    }

    /**
     * Reads the address field at call time, so the result is whatever getdata, getLoc or the user
     * last put there.
     */
    public String getAddress() {
        TextView input_adress = findViewById(R.id.input_adress_);
        return input_adress.getText().toString();
    }

    /**
     * Only defers to the superclass and adds no cleanup.
     */
    @Override
    public void finish() {
        super.finish();
    }

    private DrawerLayout mDrawerLayout;
    /**
     * Total job length in minutes, rebuilt from zero by every CountTime call: the hours view times
     * 60 plus each counted service's time.
     */
    private double TotalTime;
    /**
     * Rebuilt by every CountPrice call as priceHour plus each counted service's price times its
     * count.
     */
    private double TotalCost;
    /**
     * Reloaded before each request and in logout, so every call reads the token as currently
     * stored.
     */
    private SharedPreferences preferences;
    /**
     * Raw array from the service list endpoint. Only createAdditionals reads it, after
     * getAdditionals has assigned it.
     */
    private JSONArray additional_services;
    /**
     * Raw array from the second service endpoint, turned into display-only rows by
     * createAdditionals2.
     */
    private JSONArray additional_services_in;

    /**
     * Filled from the profile response in getdata and overwritten by getLoc; both stay 0.0 until
     * one of them runs.
     */
    private double Lat;
    private double Lon;
    /**
     * Price of the currently matched area tier. It stays 0.0 until a tier matches, and CountPrice
     * adds it once as a flat base rather than per hour.
     */
    private double priceHour;

    /**
     * Minimum hours of the matched tier, written into the hours view, which CountTime parses; it
     * starts at 1 until a tier is chosen.
     */
    private float min = 1;
    TextView countText;
    /**
     * Order count shown in the drawer badge; it stays 0 by default and is reset to 0 when the
     * response lacks an integer "get_today".
     */
    int get_today = 0;

    /**
     * Area tiers as received, appended in server order by setAreas; the tier matching in both
     * loops depends on this order.
     */
    private List<JSONObject> areas = new ArrayList<JSONObject>();
    /**
     * Selected extras built by SetAdditionals, one JSONObject per row with a count above zero.
     */
    public List<JSONObject> additionals = new ArrayList<JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_removal);
        // Set after setContentView, so any getter reached through instance that calls findViewById
        // finds the inflated views.
        ConfigRemovalActivity.instance = this;
        ImageView menu_button = findViewById(R.id.menu_buttonConfig);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        // The custom menu icon opens the drawer from the start edge, the same drawer closed at the
        // end of onNavigationItemSelected.
        menu_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
        });


        // Html.fromHtml lets markup stored in these string resources render as formatted text.
        TextView m5 = findViewById(R.id.m5);
        m5.setText(Html.fromHtml(getString(R.string.m5)));

        TextView m300 = findViewById(R.id.m300);
        m300.setText(Html.fromHtml(getString(R.string.m300)));

        // Besides wiring the drawer listener, this call starts the profile request in getdata.
        setNavigationViewListner();

        TextView minHoursText = findViewById(R.id.minHoursText);
        // The label starts at 0 m²; setAreas and the slider listener later rewrite it with the
        // real value.
        minHoursText.setText("Rengjøringstid som vi anbefales på" + 0 + "m²");

        final EditText input_Phone_User = findViewById(R.id.input_Phone_User);

        // Keeps the "+47" prefix in place on every key event the field receives.
        input_Phone_User.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                String start = "+47";
                // If editing leaves fewer than three characters, for example "+4", the field is
                // reset to "+47" with the cursor at the end.
                if (((EditText) v).getText().length() < start.length()) {
                    ((EditText) v).setText("+47");
                    ((EditText) v).setSelection("+47".length());
                }
                // Returning false leaves the key unconsumed, so the EditText still applies it
                // normally.
                return false;
            }
        });

        Button sendemail = findViewById(R.id.sendemail);
        sendemail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText input_phone = findViewById(R.id.input_Phone_User);
                // Only text beyond the bare "+47" prefix counts as a number.
                if (input_phone.getText().toString().length() > "+47".length()) {
                    sendmailF();
                } else {
                    // With only the prefix present, nothing is sent and the user sees an alert.
                    new AlertDialog.Builder(ConfigRemovalActivity.this)
                            .setMessage("Skriv inn telefonnummeret")
                            .create()
                            .show();
                }

            }
        });

        Button dalej = findViewById(R.id.dalej);
        dalej.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    TextView input_adress = findViewById(R.id.input_adress_);
                    // The address must be longer than six characters: a six-character entry is
                    // refused and a seven-character one passes.
                    if (input_adress.getText().toString().length() > 6) {
                        // SetAdditionals runs first so the additionals list and totals match the
                        // current counters when MainRemovalActivity starts. A JSONException from
                        // it skips startActivity.
                        SetAdditionals();

                        Intent i = new Intent(ConfigRemovalActivity.this, MainRemovalActivity.class);
                        startActivity(i);
                    } else {
                        new AlertDialog.Builder(ConfigRemovalActivity.this)
                                .setMessage("Skriv inn adressen")
                                .create()
                                .show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });


        // The four requests are sent without waiting for each other, so their callbacks can arrive
        // in any order and each one must cope with the others not having run yet.
        getAdditionalsIn();

        getAdditionals();
        setAreas();


        // At this point no service rows exist and priceHour is 0, so the totals show only the
        // hours view's value times 60 and a cost of 0.0 until the responses arrive.
        CountTime();
        final SeekBar seek_bar = findViewById(R.id.seek_bar);

        seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                TextView minHoursText = findViewById(R.id.minHoursText);
                minHoursText.setText("Rengjøringstid som vi anbefales på" + progress + "m²");

                // The first tier whose "area" exceeds the slider value wins, so the server list
                // has to be sorted by ascending area to pick the nearest tier. Below 200 m² every
                // tier tried, the winning one too, re-applies the "next" layout. With an empty list
                // this loop never runs, so neither the label position nor the layout changes.
                for (int i = 0; i < areas.toArray().length; i++) {

                    try {

                        // Integer pixel offset of the thumb along the track; for example progress
                        // 100, width 1000, thumb offset 20 and max 300 gives 100*960/300 = 320.
                        int val = (seek_bar.getProgress() * (seek_bar.getWidth() - 2 * seek_bar.getThumbOffset()) / seek_bar.getMax());
                        TextView seektext = findViewById(R.id.seektext);
                        seektext.setText("" + progress + "m²");
                        // Positions the value label over the thumb. Continuing the example with
                        // the bar's x at 40 and an offset of 20 (20/2 = 10 in integer division),
                        // (40+320+10+20)*0.9 = 351.
                        seektext.setX((float) ((seek_bar.getX() + val + seek_bar.getThumbOffset() / 2 + 20) * 0.9));
                        LinearLayout buttonnext = findViewById(R.id.buttonnext);
                        LinearLayout buttonSend = findViewById(R.id.buttonSend);
                        TextView Standard = findViewById(R.id.Standard);
                        TextView wybierz_dodatkowe_uslugi = findViewById(R.id.wybierz_dodatkowe_uslugi);
                        LinearLayout additional_services_in = findViewById(R.id.additional_services_in);
                        LinearLayout additional_services = findViewById(R.id.additional_services);

                        LinearLayout sendmailLinear = findViewById(R.id.sendmailLinear);
                        // At 200 m² or more the send-request block is shown and the booking
                        // controls collapse, and no tier is applied, so min, priceHour and the
                        // totals keep their previous values.
                        if (progress >= 200) {

                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lp.topMargin = 20;
                            buttonSend.setLayoutParams(lp);
                            sendmailLinear.setLayoutParams(lp);

                            // Giving a view 0×0 LinearLayout params collapses it without changing
                            // its visibility; the other branch restores full-width params.
                            buttonnext.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                            Standard.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                            wybierz_dodatkowe_uslugi.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                            additional_services_in.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                            additional_services.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                        } else {
                            // Below 200 m² the normal form is shown. Only a tier whose area
                            // exceeds the current value sets the tier values and stops the loop;
                            // otherwise the next tier is tried.
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lp.topMargin = 20;
                            buttonnext.setLayoutParams(lp);
                            Standard.setLayoutParams(lp);
                            wybierz_dodatkowe_uslugi.setLayoutParams(lp);
                            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lp2.topMargin = 10;
                            additional_services_in.setLayoutParams(lp2);
                            additional_services.setLayoutParams(lp2);

                            buttonSend.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                            sendmailLinear.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                            // A tier without a numeric "area" throws a JSONException, which the
                            // catch below logs before the loop moves on to the next tier.
                            if (areas.get(i).getDouble("area") > progress) {


                                // Example: with tiers of area 50, 100 and 150, progress 75 skips
                                // 50 and picks the 100 tier, copying its "min" and "price".
                                min = (float) areas.get(i).getDouble("min");
                                priceHour = areas.get(i).getDouble("price");

                                TextView minHours = findViewById(R.id.minHours);
                                minHours.setText(String.valueOf(priceHour)+" ,-");

                                TextView hours = findViewById(R.id.hours);
                                hours.setText(Float.toString(min));

                                // Recomputes time and, through it, price, now that the hours view
                                // holds the new tier minimum.
                                CountTime();
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Tapping the address opens MapsActivity rather than editing in place.
        TextView input_adress_ = findViewById(R.id.input_adress_);
        input_adress_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ConfigRemovalActivity.this, MapsActivity.class);
                startActivity(i);
                // The static field is set right after startActivity; the launch itself is handled
                // after this click handler returns.
                MapsActivity.text = ((TextView) v).getText().toString();
            }
        });
        // The badge is the action view attached to the reservations menu item, and
        // initializeCountDrawer styles it once the count arrives.
        NavigationView navigationView = findViewById(R.id.nav_view);
        MenuItem menuItem = navigationView.getMenu().findItem(R.id.nav_rez);
        countText = (TextView) MenuItemCompat.getActionView(menuItem);
        // First count request; onResume also runs after onCreate, so a fresh start sends two.
        getCount();
    }


    /**
     * Styles the badge and shows the fetched count; it runs only from the count request's success
     * path.
     */
    private void initializeCountDrawer() {
        //Gravity property aligns the text
        countText.setGravity(Gravity.CENTER);
        countText.setTypeface(null, Typeface.BOLD);
        countText.setTextColor(getResources().getColor(R.color.white));
        countText.setBackground(getResources().getDrawable(R.drawable.badgeback));
        countText.setText("" + get_today);
        // Setting the width to the current height makes the badge square; this depends on the view
        // already being laid out when the response arrives.
        countText.setWidth(countText.getHeight());

        // A count of zero hides the badge but keeps its space, because INVISIBLE still takes part
        // in layout.
        if (get_today > 0)
            countText.setVisibility(View.VISIBLE);
        else
            countText.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        // Runs on every return to this screen, so the badge count is re-fetched each time.
        super.onResume();
        //refresh your views here
        getCount();
    }

    /**
     * Asks the server for the order count. Only a successful JSON object response changes the
     * badge; the failure handlers do nothing.
     */
    private void getCount() {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        // With no stored token the default "" is used, so the header becomes just "Bearer ".
        String token = preferences.getString("token", "");
        client.addHeader("Authorization", ("Bearer " + token));
        client.post("https://app-backend.example/AP/api/order/count_orders", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {

                try {
                    get_today = responseBody.getInt("get_today");
                    initializeCountDrawer();
                } catch (JSONException e) {

                    // A response without an integer "get_today" zeroes the count but skips
                    // initializeCountDrawer, so the badge keeps its previous look.
                    get_today = 0;
                }


            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }

            // Delegates to the library's default handling of a non-JSON failure body.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });


    }

    /**
     * Copies a chosen address into the field and stores its coordinates, replacing any values from
     * the profile response.
     */
    public void getLoc(double lat, double lon, String address) {

        TextView input_adress = findViewById(R.id.input_adress_);
        input_adress.setText(address);
        this.Lat = lat;
        this.Lon = lon;

    }

    /**
     * Binds drawer item selection to this activity and then loads the profile.
     */
    private void setNavigationViewListner() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        getdata();
    }

    /**
     * Posts name, email, phone and address as a contact request; success shows a thank-you dialog,
     * and every way of closing it ends by finishing this activity.
     */
    private void sendmailF() {

        TextView inputName = findViewById(R.id.input_Name_User);
        TextView input_email = findViewById(R.id.input_Email_User);
        TextView input_phone = findViewById(R.id.input_Phone_User);
        TextView input_adress = findViewById(R.id.input_adress_);

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();

        data.put("name", inputName.getText());
        data.put("email", input_email.getText());
        data.put("number", input_phone.getText());
        data.put("address", input_adress.getText());
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        String token = preferences.getString("token", "");
        client.addHeader("Authorization", ("Bearer " + token));
        // Uses a text handler, so any successful response body counts as success whatever its
        // format.
        client.post("https://app-backend.example/AP/api/notification/over", data, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                // Any failure only shows a toast; the form stays filled so the user can try again.
                Toast.makeText(ConfigRemovalActivity.this, R.string.blad, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                // The superclass turns the raw bytes into text and calls the String overload
                // below, where the dialog is shown.
                super.onSuccess(statusCode, headers, responseBytes);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // MaterialDialog.Builder.show() builds and displays the dialog and returns it, so
                // thanks can get a listener afterwards.
                MaterialDialog thanks = new MaterialDialog.Builder(ConfigRemovalActivity.this)
                        .content("Vi vil kontakte deg så snart som mulig. All informasjon som blir sendt oss  behandles konfidensielt, og vil ikkebli distribuert videre til andre parter.")
                        .title( "Takk for din forespørsel!" )

                        .positiveText("")
                        .negativeText("")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .show();
                // Catches dismissal by back press or outside touch as well, so closing the dialog
                // in any way finishes the activity.
                thanks.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialog.dismiss();
                        finish();
                    }
                });
            }
        });

    }

    /**
     * Loads the user's profile to fill the drawer header and prefill the form.
     */
    private void getdata() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        String token = preferences.getString("token", "");
        client.addHeader("Authorization", ("Bearer " + token));
        client.post("https://app-backend.example/AP/api/index", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                try {
                    NavigationView navigationView = findViewById(R.id.nav_view);
                    // Index 0 is the drawer's first header view, which holds the name and email
                    // labels.
                    View header = navigationView.getHeaderView(0); // 0-index header

                    String name = responseBody.getJSONObject("user").getString("name");
                    String email = responseBody.getJSONObject("user").getString("email");
                    String number = responseBody.getJSONObject("user").getString("number");

                    String address = responseBody.getJSONObject("user").getString("address");

                    TextView input_Name_User = findViewById(R.id.input_Name_User);
                    TextView input_Email_User = findViewById(R.id.input_Email_User);
                    EditText input_Phone_User = findViewById(R.id.input_Phone_User);

                    TextView textEmail = header.findViewById(R.id.textEmail);

                    textEmail.setText(email);

                    TextView textName = header.findViewById(R.id.textName);
                    textName.setText(name);

                    input_Name_User.setText(name);
                    input_Email_User.setText(email);
                    // Android's JSONObject.getString returns the text "null" for a JSON null, so
                    // "null" and "" both mean no stored number: the field becomes editable with
                    // the "+47" prefix. A stored number is shown and locked against focus.
                    if (Objects.equals(number, "null") || Objects.equals(number, "")) {
                        input_Phone_User.setFocusable(true);
                        input_Phone_User.setText("+47");

                    } else {
                        input_Phone_User.setText(number);
                        input_Phone_User.setFocusable(false);


                    }
                    TextView input_adress = findViewById(R.id.input_adress_);
                    // A JSON-null address leaves the field as it was.
                    if (!Objects.equals(address, "null")) {
                        input_adress.setText(address);
                        Lat = responseBody.getJSONObject("user").getDouble("lat");
                        Lon = responseBody.getJSONObject("user").getDouble("lng");
                    }
                    // The coordinates are read whatever the address is; if "lat" or "lng" is
                    // missing, the JSONException is swallowed after the text fields have already
                    // been set.
                    Lat = responseBody.getJSONObject("user").getDouble("lat");
                    Lon = responseBody.getJSONObject("user").getDouble("lng");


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
     * Handles every drawer item; the entries that open another screen also finish this one, so it
     * does not stay on the back stack.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            // Finishing alone returns to whatever activity sits below this one.
            case R.id.nav_callendar:
                finish();
                break;

            case R.id.nav_contact:
                Intent i = new Intent(ConfigRemovalActivity.this, KontaktActivity.class);
                startActivity(i);
                finish();
                break;

            case R.id.nav_hjelp:
                new MaterialDialog.Builder(this)
                        .content("Hjelpesiden vil bli åpnet i ekstern nettleser.")
                        .positiveText("APNE")
                        .negativeText("AVBRYT")
                        .positiveColor(getResources().getColor(R.color.colorButton))
                        .negativeColor(getResources().getColor(R.color.colorButton))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Opens the help page in an external browser through an
                                // ACTION_VIEW intent.
                                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-backend.example/privat/#faq"));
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

            // i was declared in the nav_contact case; a switch body is a single scope, so the
            // variable is assigned fresh here.
            case R.id.nav_rez:
                i = new Intent(ConfigRemovalActivity.this, ReservationsActivity.class);

                startActivity(i);
                finish();

                break;

            case R.id.nav_logout:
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

            case R.id.nav_settings:
                i = new Intent(ConfigRemovalActivity.this, SettingsActivity.class);
                startActivity(i);
                finish();
                break;
            // Any item without its own case shows a plain alert.
            default:

                new AlertDialog.Builder(ConfigRemovalActivity.this)
                        .setMessage("TEST")
                        .create()
                        .show();
        }
        // The drawer is closed for every item, and returning true marks the selection as handled.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Loads the image asynchronously with Picasso and shows the launcher icon if loading fails;
     * both callbacks are empty.
     */
    private void LoadImageFromWebOperations(String url, ImageView imv) {
        Picasso.with(this)
                .load(url)
                .error(R.mipmap.ic_launcher)
                .into(imv, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                    }
                });
    }


    /**
     * Rebuilds additionals from the counted service rows and recomputes the totals. It throws only
     * from JSONObject.put, which the caller in the next-button handler catches.
     */
    private void SetAdditionals() throws JSONException {
        LinearLayout additional = findViewById(R.id.additional_services);
        additionals.clear();
        // Child 0 of the container is skipped; rows added by createAdditionals follow it, and each
        // must carry the count tag, since a null Integer would fail on unboxing.
        for (int i = 1; i < additional.getChildCount(); i++) {
            LinearLayout ll = (LinearLayout) additional.getChildAt(i);
            Integer count = (Integer) ll.getTag(R.id.count);
            // Only rows with a positive count go into the list, so an empty selection leaves it
            // empty.
            if (count > 0) {
                JSONObject add = new JSONObject();
                int id = (int) ll.getTag(R.id.idd);
                String url = (String) ll.getTag(R.id.url);
                String name = (String) ll.getTag(R.id.name);
                add.put("id", id);
                add.put("count", count);
                add.put("url", url);
                add.put("name", name);
                additionals.add(add);

            }

        }
        // Refreshes time and price so the getters match the list just built.
        CountTime();

    }

    /**
     * Computes the total minutes, shows them as hours and minutes, then calls CountPrice.
     */
    private void CountTime() {
        TotalTime = 0;
        TextView hours = findViewById(R.id.hours);
        // The hours view must hold a parseable number (the layout value or a tier's min);
        // otherwise parseFloat throws NumberFormatException.
        float hh = Float.parseFloat(hours.getText().toString());
        TotalTime = TotalTime + hh * 60;

        LinearLayout additional = findViewById(R.id.additional_services);
        for (int i = 1; i < additional.getChildCount(); i++) {
            LinearLayout ll = (LinearLayout) additional.getChildAt(i);
            Integer count = (Integer) ll.getTag(R.id.count);
            if (count > 0) {

                // Adds the row's stored time per unit times its count; the tag was stored as a
                // double, so it unboxes as Double.
                TotalTime = TotalTime + (Double) ll.getTag(R.id.time) * count;
            }
        }

        TextView totalTimeTV = findViewById(R.id.totalTime);
        // Example: hours "2.5" gives 150 minutes, and one service of 30 times 2 adds 60, so 210
        // minutes shows as "3h : 30m".
        int h = (int) (TotalTime / 60);
        int min = (int) (TotalTime % 60);
        totalTimeTV.setText(String.valueOf(h) + "h : " + min + "m");
        CountPrice();
    }

    /**
     * Computes the total cost from the tier price and the counted service rows and shows it.
     */
    private void CountPrice() {
        TotalCost = 0;
       // The tier price is added once as a flat base; example: 1500 plus one service at 200 times
       // 2 gives 1900.0, shown as "1900.0 ,-".
       TotalCost = priceHour;


        LinearLayout additional = findViewById(R.id.additional_services);
        for (int i = 1; i < additional.getChildCount(); i++) {
            LinearLayout ll = (LinearLayout) additional.getChildAt(i);
            Integer count = (Integer) ll.getTag(R.id.count);
            if (count > 0) {

                // Same skip of child 0 and the same count rule as CountTime, so cost and time
                // always cover the same rows.
                TotalCost = TotalCost + (Double) ll.getTag(R.id.price) * count;
            }
        }
        TextView TotalPrice = findViewById(R.id.TotalPrice);
        TotalPrice.setText(String.valueOf(TotalCost)+" ,-");
    }

    /**
     * Loads the area tiers, sets the slider to 10 and applies the first tier whose area is above
     * it.
     */
    private void setAreas() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();

        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        String token = preferences.getString("token", "");
        client.addHeader("Authorization", ("Bearer " + token));
        client.post("https://app-backend.example/AP/api/flat/get_removal", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {

                try {
                    JSONArray flat_areas = responseBody.getJSONArray("flat_areas");
                    for (int j = 0; j < flat_areas.length(); j++) {
                        JSONObject flat_area = flat_areas.getJSONObject(j);
                        // Tiers are appended without clearing, and a JSONException part-way keeps
                        // those already added.
                        areas.add(flat_area);

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final SeekBar seek_bar = findViewById(R.id.seek_bar);
                // setProgress fires the change listener registered in onCreate when the value
                // changes, so that listener's tier logic also runs here.
                seek_bar.setProgress(10);
                TextView minHoursText = findViewById(R.id.minHoursText);
                minHoursText.setText("Rengjøringstid som vi anbefales på" + seek_bar.getProgress() + "m²");

                // Same pixel placement as in the slider listener, applied for the initial value of
                // 10.
                int val = seek_bar.getProgress() * (seek_bar.getWidth() - 2 * seek_bar.getThumbOffset()) / seek_bar.getMax();
                TextView seektext = findViewById(R.id.seektext);
                seektext.setText(seek_bar.getProgress() + "m²");
                seektext.setX((float) ((seek_bar.getX() + val + seek_bar.getThumbOffset() / 2 + 20) * 0.9));

                for (int i = 0; i < areas.toArray().length; i++) {

                    try {
                        // Matches the slider rule: below 200 m² the first tier whose area exceeds
                        // the value wins; example: with tiers of 50 and 100, value 10 picks 50.
                        if (seek_bar.getProgress() < 200 && areas.get(i).getDouble("area") > seek_bar.getProgress()) {
                            min = (float) areas.get(i).getDouble("min");
                            priceHour = areas.get(i).getDouble("price");

                            TextView minHours = findViewById(R.id.minHours);
                            minHours.setText(String.valueOf(priceHour)+" ,-");

                            TextView hours = findViewById(R.id.hours);
                            hours.setText(Float.toString(min));

                            CountTime();
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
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
     * Fetches the counted extra services and builds their rows once the array arrives.
     */
    private void getAdditionals() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        String token = preferences.getString("token", "");
        client.addHeader("Authorization", ("Bearer " + token));
        client.post("https://app-backend.example/AP/api/service/get_removal", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                try {
                    additional_services = responseBody.getJSONArray("additional_services");
                    createAdditionals();
                } catch (JSONException e) {

                    // A missing or malformed "additional_services" shows the exception text in an
                    // alert, and no rows are built.
                    new AlertDialog.Builder(ConfigRemovalActivity.this)
                            .setMessage(e.toString())
                            .create()
                            .show();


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
     * Inflates one counted row per service and appends it to the container that CountTime,
     * CountPrice and SetAdditionals read.
     */
    private void createAdditionals() {

        LinearLayout additional = findViewById(R.id.additional_services);
        LayoutInflater inflater = LayoutInflater.from(this);

        for (int j = 0; j < additional_services.length(); j++) {
            // Inflating without a parent gives no layout params from a container; addView later
            // supplies default ones.
            View inflatedLayout = inflater.inflate(R.layout.additional_item, null, false);

            try {

                JSONObject additional_service = additional_services.getJSONObject(j);
                String url = additional_service.getString("photo");
                String name = additional_service.getString("name");
                String information = additional_service.getString("information");
                String description = additional_service.getString("description");
                String price = additional_service.getString("price");
                double priceDouble = additional_service.getDouble("price");
                double time = additional_service.getDouble("time");
                int idd = additional_service.getInt("id");

                // The tags are the row's data model: count starts at 0, and time, price, id, URL
                // and name are read back when totals and the selection are computed.
                inflatedLayout.setTag(R.id.count, 0);
                inflatedLayout.setTag(R.id.time, time);
                inflatedLayout.setTag(R.id.price, priceDouble);
                inflatedLayout.setTag(R.id.count, 0);
                inflatedLayout.setTag(R.id.idd, idd);
                inflatedLayout.setTag(R.id.url, url);
                inflatedLayout.setTag(R.id.name, name);


                ImageView image = inflatedLayout.findViewById(R.id.image);
                LoadImageFromWebOperations(url, image);

                TextView nameAdd = inflatedLayout.findViewById(R.id.nameAdd);
                nameAdd.setText(name);

                // The description rides on the name view's tag, so the shared click handler can
                // show the right text for each row.
                nameAdd.setTag(R.id.info, description);
                nameAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(ConfigRemovalActivity.this)
                                .setMessage(v.getTag(R.id.info).toString())
                                .create()
                                .show();
                    }
                });

                TextView infoAdd = inflatedLayout.findViewById(R.id.infoAdd);
                infoAdd.setText(information);

                TextView priceAdd = inflatedLayout.findViewById(R.id.priceAdd);
                // The label uses the raw price string from the server, while the tag holds its
                // parsed double for arithmetic.
                priceAdd.setText(price + " NOK");

                TextView minusAdd = inflatedLayout.findViewById(R.id.minusAdd);

                minusAdd.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The minus button's parent holds the counter text at child index 1, and
                        // the row root sits two levels above that parent.
                        ViewGroup parent = (ViewGroup) v.getParent();
                        TextView t2 = (TextView) parent.getChildAt(1);
                        Integer ile = Integer.valueOf(t2.getText().toString());
                        ile--;
                        // The count never drops below zero: at 0, a tap computes -1 and changes
                        // nothing.
                        if (ile >= 0) {
                            t2.setText(ile.toString());
                            ((LinearLayout) parent.getParent().getParent()).setTag(R.id.count, ile);
                            CountTime();
                        }
                    }
                });


                TextView plusAdd = inflatedLayout.findViewById(R.id.plusAdd);

                plusAdd.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ViewGroup parent = (ViewGroup) v.getParent();
                        // The plus button's parent holds a group at index 0 whose child 1 is the
                        // counter, and the row root is the parent's own parent.
                        TextView t2 = (TextView) ((ViewGroup) parent.getChildAt(0)).getChildAt(1);
                        Integer ile = Integer.valueOf(t2.getText().toString());
                        ile++;
                        t2.setText(ile.toString());
                        ((LinearLayout) parent.getParent()).setTag(R.id.count, ile);
                        CountTime();
                    }
                });
                // The last row's kreska view is collapsed to 0×0.
                if (j == additional_services.length() - 1) {
                    LinearLayout kreska = inflatedLayout.findViewById(R.id.kreska);
                    kreska.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                }
                // Rows are appended after the container's existing children, which is why the
                // reading loops start at index 1.
                additional.addView(inflatedLayout);


            } catch (JSONException e) {
                // The catch is inside the loop, so one malformed service skips only its own row.
                e.printStackTrace();
            }
        }


    }

    /**
     * Builds display-only rows for the second service list without counter buttons. CountTime,
     * CountPrice and SetAdditionals read only additional_services, so these rows never affect
     * totals or the selection.
     */
    private void createAdditionals2() {

        LinearLayout additional = findViewById(R.id.additional_services_in);
        LayoutInflater inflater = LayoutInflater.from(this);

        for (int j = 0; j < additional_services_in.length(); j++) {
            View inflatedLayout = inflater.inflate(R.layout.additional_item2, null, false);

            try {

                JSONObject additional_service = additional_services_in.getJSONObject(j);
                String url = additional_service.getString("photo");
                String name = additional_service.getString("name");
                String information = additional_service.getString("information");
                String description = additional_service.getString("description");
                String price = additional_service.getString("price");
                double priceDouble = additional_service.getDouble("price");
                double time = additional_service.getDouble("time");
                int idd = additional_service.getInt("id");

                inflatedLayout.setTag(R.id.count, 0);
                inflatedLayout.setTag(R.id.time, time);
                inflatedLayout.setTag(R.id.price, priceDouble);
                inflatedLayout.setTag(R.id.count, 0);
                inflatedLayout.setTag(R.id.idd, idd);
                inflatedLayout.setTag(R.id.url, url);
                inflatedLayout.setTag(R.id.name, name);


                ImageView image = inflatedLayout.findViewById(R.id.image);
                LoadImageFromWebOperations(url, image);

                TextView nameAdd = inflatedLayout.findViewById(R.id.nameAdd);
                nameAdd.setText(name);

                nameAdd.setTag(R.id.info, description);
                nameAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(ConfigRemovalActivity.this)
                                .setMessage(v.getTag(R.id.info).toString())
                                .create()
                                .show();
                    }
                });

                TextView infoAdd = inflatedLayout.findViewById(R.id.infoAdd);
                infoAdd.setText(information);


                if (j == additional_services_in.length() - 1) {
                    LinearLayout kreska = inflatedLayout.findViewById(R.id.kreska);
                    kreska.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                }
                additional.addView(inflatedLayout);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the second service list and builds its display-only rows.
     */
    private void getAdditionalsIn() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        String token = preferences.getString("token", "");
        client.addHeader("Authorization", ("Bearer " + token));
        client.post("https://app-backend.example/AP/api/service/get_rest", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                try {

                    additional_services_in = responseBody.getJSONArray("additional_services");
                    createAdditionals2();
                } catch (JSONException e) {

                    // As in getAdditionals, a malformed response shows the exception text and
                    // builds no rows.
                    new AlertDialog.Builder(ConfigRemovalActivity.this)
                            .setMessage(e.toString())
                            .create()
                            .show();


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
     * Clears the stored token, opens the login screen and closes the other known activities and
     * the Facebook session.
     */
    private void logout() {

        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("token", "");
        // commit writes synchronously, so the empty token is stored before the login screen is
        // started.
        editor.commit();


        Intent i = new Intent(ConfigRemovalActivity.this, LoginActivity.class);
        startActivity(i);
        finish();

        // Each activity is finished through its static instance when set, and any exception from
        // finishing is ignored.
        if (SelectActivity.instance != null) {
            try {
                SelectActivity.instance.finish();
            } catch (Exception ignored) {
            }
        }
        if (ReservationsEmployeeActivity.instance != null) {
            try {
                ReservationsEmployeeActivity.instance.finish();
            } catch (Exception ignored) {
            }
        }
        if (SettingsEmployeeActivity.instance != null) {
            try {
                SettingsEmployeeActivity.instance.finish();
            } catch (Exception ignored) {
            }
        }

        // Also ends the Facebook SDK login session, so a later login does not reuse it.
        LoginManager.getInstance().logOut();

    }
}
