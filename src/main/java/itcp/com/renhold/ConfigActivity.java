/*
 * Runs the order-setup screen: the user picks a flat area on a seek bar, adjusts the cleaning
 * hours in half-hour steps, sets counts of additional services and chooses an address. onCreate
 * wires the views and starts parallel HTTP requests for area bands, additional services, user
 * profile, an info text and a reservation count; their answers arrive asynchronously in any order
 * and each updates the views on its own. The area lookup sets min and priceHour. The flag if_0
 * decides which service rows createAdditionals shows, and each row stores its count, time and
 * price in view tags. CountTime and CountPrice recompute the totals from those tags and from the
 * hours text. The next button copies the chosen rows into additionals before starting the next
 * screen, which can read the totals, coordinates and selection through the static instance.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.login.LoginManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this screen, so other
     * code can reach the getters and getLoc without an Intent.
     */
    public static ConfigActivity instance = null;
    private DrawerLayout mDrawerLayout;
    /**
     * Minimum hours for the chosen area band. The minus button never steps below it. It is 0 while
     * the area is 0.
     */
    private float min=1;
    /**
     * Reservation count from count_orders, shown on the drawer badge.
     */
    int get_today=0;
    private SharedPreferences preferences;
    /**
     * Area bands from flat/get, kept in server order. The lookup takes the first band whose area
     * exceeds the slider value, so this order decides which band applies.
     */
    private List<JSONObject> areas = new ArrayList<>();
    /**
     * Hourly price of the chosen band. It is 0 while the area is 0, which is what makes CountPrice
     * add its surcharge.
     */
    private double priceHour;
    /**
     * Filled by SetAdditionals just before the next screen starts. Each entry holds id, count, url
     * and name of one row whose count is above 0.
     */
    public List<JSONObject> additionals = new ArrayList<>();
    /**
     * TotalTime is in minutes. Both totals are recomputed from the views on every CountTime call
     * rather than updated step by step.
     */
    private double TotalTime, TotalCost;
    private double Lat,Lon;
    /**
     * True while the flat area is 0. The plus button is ignored then, and createAdditionals lists
     * only rows whose if_zero is "1".
     */
    boolean if_0=true;
    TextView countText;
    /**
     * The cast truncates the minutes, e.g. 150.9 gives 150.
     */
    public int getTotalTime() { return (int)TotalTime;}
    public double getTotalCost() { return TotalCost; }
    public double getLat() { return Lat; }
    public double getLon() { return Lon; }

    /**
     * Uses List.toString, so the JSON objects appear comma-separated inside square brackets.
     */
    public String getadditionalsString()
    {
        return additionals.toString();
    }

    /**
     * Returns the field itself as a raw List, so callers see later SetAdditionals changes.
     */
    public List getadditionals()
    {
        return additionals;
    }

    TextView dodatkowe_uslugi;
    /**
     * Stays null until get_all_additional_services answers, and createAdditionals does nothing
     * before then.
     */
    private JSONArray additional_services;

    /**
     * Reads the current text of the address field, whether it came from getLoc, getdata or
     * neither.
     */
    public String getAddress()
    {
        TextView input_adress = findViewById(R.id.input_adress_);
        return input_adress.getText().toString();
    }

    /**
     * Wiring happens before any request is started, so every answer finds its views and listeners
     * in place. CountTime runs once with the layout's initial hours text while priceHour is still
     * 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        instance = this;

        ImageView menu_button = findViewById(R.id.menu_buttonConfig);
        mDrawerLayout = findViewById(R.id.drawer_layout);

        menu_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        });
        // Also starts the getdata request that fills the drawer header and may prefill the
        // address.
        setNavigationViewListner();
        TextView m5 = findViewById(R.id.m5);
        m5.setText(Html.fromHtml(getString(R.string.m5)));
        dodatkowe_uslugi = findViewById(R.id.dodatkowe_uslugi);
        dodatkowe_uslugi.setText("Trenger du en spesiell tjeneste uten rengjøring? Velg en tjeneste fra listen nedenfor.");
        TextView m300 = findViewById(R.id.m300);
        m300.setText(Html.fromHtml(getString(R.string.m300)));

        TextView plus = findViewById(R.id.plus);
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no area chosen the hours stay fixed, so only the minus button and the
                // slider can change them then.
                if(!if_0) {
                    TextView hours = findViewById(R.id.hours);
                    float h = Float.parseFloat(hours.getText().toString());
                    // Steps by half an hour, e.g. "2.0" becomes "2.5". The text is later parsed
                    // back with Float.parseFloat, so it must stay a plain number.
                    hours.setText(Float.toString((float) (h + 0.5)));
                    CountTime();
                }
            }
        });
        TextView minus = findViewById(R.id.minus);
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView hours = findViewById(R.id.hours);
                float h1 = Float.parseFloat(hours.getText().toString());
                // Strictly greater: with min 2.0, a value of 2.5 steps down to 2.0, but 2.0 does
                // not step further.
                if(h1>min)
                {
                    hours.setText(Float.toString((float)(h1-0.5)));
                    CountTime();
                }
            }
        });
        // Gives the total fields a value before any server data arrives. The cost is 0 here unless
        // service rows already exist.
        CountTime();

        TextView minHoursText = findViewById(R.id.minHoursText);
        minHoursText.setText("Rengjøringstid som vi anbefaler på 0m²");
        LinearLayout minHoursTextLL = findViewById(R.id.minHoursTextLL);
        minHoursTextLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ConfigActivity.this).setMessage("Hvis du ikke benytter deg av regelmessig rengjøring av leiligheten, anbefaler vi at du øker den foreslåtte tiden med en eller to timer.").create().show();
            }
        });

        SeekBar seek_bar = findViewById(R.id.seek_bar);
        seek_bar.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                if(event.getAction()==DragEvent.ACTION_DRAG_ENDED)
                {
                    createAdditionals();
                }
                return false;
            }
        });
        // Progress is read as square metres. Each change repeats the band lookup and resets the
        // hours to that band's minimum, dropping earlier plus or minus steps.
        seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                TextView minHoursText = findViewById(R.id.minHoursText);
                minHoursText.setText("Rengjøringstid som vi anbefaler på " + progress +"m²");

                // Pixel offset of the thumb along the track, using integer division. Example:
                // width 1000, thumb offset 20, max 200, progress 50 gives (1000-40)*50/200 = 240.
                int val = (seekBar.getWidth() - seekBar.getThumbOffset() * 2) * progress / seekBar.getMax();
                TextView seektext = findViewById(R.id.seektext);
                seektext.setText(progress + "m²");
                // Places the area label near the thumb. With seek bar x 0 and the numbers above:
                // (20 + 0 + 240 + 20/2) * 0.9 = 243.
                seektext.setX((float)((20.0f+seekBar.getX() + val + seekBar.getThumbOffset() / 2)*0.9 ));
                // Each branch returns, so at most one band is applied per change. If areas is
                // still empty the loop body never runs, and even progress 0 changes nothing. If
                // the progress is at or above every band's area, min and priceHour keep their
                // previous values.
                for(int i=0;i<areas.toArray().length;i++)
                {
                   try{
                        // Checked inside the loop, so the zero case takes effect only once areas
                        // holds at least one band.
                        if(progress==0) {
                            min = 0;
                            priceHour = 0;
                            TextView minHours = findViewById(R.id.minHours);
                            minHours.setText(String.valueOf(min) + " "+getString(R.string.timer));
                            TextView hours = findViewById(R.id.hours);
                            hours.setText(Float.toString(min));
                            CountTime();
                            dodatkowe_uslugi.setText("Trenger du en spesiell tjeneste uten rengjøring? Velg en tjeneste fra listen nedenfor.");

                            // The list is rebuilt only when crossing between zero and nonzero
                            // area. Rebuilding resets every service count to 0, so staying on one
                            // side keeps the user's choices.
                            if(!if_0) {
                                if_0=true;
                                createAdditionals();
                            }
                            return;
                        }

                        // Strict comparison against the band's upper area. Example: bands with
                        // area 50 and 100: progress 49 picks the 50 band, while progress 50 and
                        // progress 60 both pick the 100 band.
                        if(areas.get(i).getDouble("area") > progress)
                        {
                            min = (float)areas.get(i).getDouble("min");
                            priceHour = areas.get(i).getDouble("price");
                            TextView minHours = findViewById(R.id.minHours);
                            minHours.setText(String.valueOf(min) + " "+getString(R.string.timer));
                            TextView hours = findViewById(R.id.hours);
                            hours.setText(Float.toString(min));
                            CountTime();
                            dodatkowe_uslugi.setText("Annet tillegg");

                            if(if_0) {
                                if_0=false;
                                createAdditionals();
                            }
                            return;
                        }
                    }
                    catch (JSONException e){ e.printStackTrace();}
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Only a successful answer sets the click handler on the info block, so tapping it earlier
        // does nothing.
        info();

        // Proceeds only with a non-empty address and a positive cost. A positive cost needs either
        // hours with a nonzero hourly price or at least one service count, since the surcharge is
        // added only to a cost already above 0.
        Button dalej = findViewById(R.id.dalej);
        dalej.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    TextView input_adress = findViewById(R.id.input_adress_);
                    if (input_adress.getText().toString().length() > 0&&TotalCost>0) {
                        // Runs first so additionals holds the current selection by the time the
                        // next screen is created.
                        SetAdditionals();
                        Intent i = new Intent(ConfigActivity.this, MainActivity.class);
                        startActivity(i);
                    } else if (input_adress.getText().toString().length() == 0)
                        new AlertDialog.Builder(ConfigActivity.this)
                                .setMessage("Skriv inn adressen").create().show();
                    else
                        new AlertDialog.Builder(ConfigActivity.this)
                                .setMessage("Velg en tjeneste").create().show();
                } catch (JSONException e) { e.printStackTrace();}
            }
        });
        // Both requests are asynchronous. Whichever answers later still sees the other's data,
        // because the area lookup and the row building read only their own fields and the current
        // views.
        setAreas();
        getAdditionals();
        TextView input_adress = findViewById(R.id.input_adress_);
        // startActivity only queues the launch, and the new screen is created after this handler
        // returns. So MapsActivity.text is already set to the current address when that screen
        // starts.
        input_adress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ConfigActivity.this, MapsActivity.class);
                startActivity(i);
                MapsActivity.text=((TextView)v).getText().toString();
            }
        });

        NavigationView navigationView = findViewById(R.id.nav_view);

        // The badge is the action view of the reservations menu item, so initializeCountDrawer
        // styles that view directly.
        final MenuItem item = navigationView.getMenu().findItem(R.id.nav_rez);
        countText = (TextView) MenuItemCompat.getActionView(item);
        // onResume runs right after onCreate, so the first start sends two count requests.
        getCount();

        // getNetworkInfo per type returns null on devices lacking that type, which the check below
        // allows for.
        ConnectivityManager cm =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo datac = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Warns only when neither Wi-Fi nor mobile data reports CONNECTED; the screen still loads.
        // A network type the device doesn't have gives no NetworkInfo.
        if((wifi == null || wifi.getState() != NetworkInfo.State.CONNECTED) &&
                (datac == null || datac.getState() != NetworkInfo.State.CONNECTED))
        {
            // instance was set to this earlier in onCreate, so the dialog attaches to this screen.
            new MaterialDialog.Builder(ConfigActivity.instance)
                    .title("Ingen Internett - tilkobling")
                    .content("Sjekk mobildata eller Wi-Fi-tilkoblingen")
                    .positiveColor(getResources().getColor(R.color.colorButton))
                    .positiveText("OK")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) { }
                    })
                    .show();
        }
    }
    /**
     * Called only from a successful count answer. Setting the width to the current height aims at
     * a square badge, and the text is the number from the server.
     */
    private void initializeCountDrawer(){
        countText.setGravity(Gravity.CENTER);
        countText.setTypeface(null, Typeface.BOLD);
        countText.setTextColor(getResources().getColor(R.color.white));
        countText.setBackground(getResources().getDrawable(R.drawable.badgeback));
        countText.setText(""+get_today);
        countText.setWidth(countText.getHeight());
        // A zero count hides the badge but keeps its space (INVISIBLE, not GONE).
        if(get_today>0)
            countText.setVisibility(View.VISIBLE);
        else
            countText.setVisibility(View.INVISIBLE);

    }
    /**
     * Refreshes the badge each time the screen returns to the foreground, e.g. after a reservation
     * made elsewhere.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getCount();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroyed screen is no longer reachable through the static field.
        if (instance == this) instance = null;
    }
    /**
     * POSTs with a bearer token from the "token" preference. With no stored token the header is
     * just "Bearer ".
     */
    private void getCount()
    {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        String token = preferences.getString("token", "");
        client.addHeader("Authorization","Bearer "+ token);
        client.post("https://cleaning-service.example/AP/api/order/count_orders", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody)
            {
                try {
                    // A missing key resets the count to 0 but leaves the badge as it was, because
                    // initializeCountDrawer is not reached.
                    get_today = responseBody.getInt("get_today");
                    initializeCountDrawer();

                } catch (JSONException e) {
                    get_today =0;
                }
            }
            // Failures with a JSON body change nothing, so the badge keeps its last value.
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
     * A GET without the token. The answer's information field is HTML and is rendered with
     * Html.fromHtml when the info block is tapped.
     */
    private void info()
    {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        client.get("https://cleaning-service.example/AP/api/information/get",data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody)
            {
                try {
                    // Final so the click listener created below can capture it.
                    final String information = responseBody.getString("information");
                    LinearLayout info = findViewById(R.id.infotext);
                    info.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {new AlertDialog.Builder(ConfigActivity.this).setMessage(Html.fromHtml(information)).create().show();}
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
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
     * Public entry for setting the address together with its coordinates. It overwrites any
     * address and coordinates that getdata filled in.
     */
    public void getLoc(double lat, double lon, String address)
    {
        TextView input_adress = findViewById(R.id.input_adress_);
        input_adress.setText(address);
        Lat=lat;
        Lon=lon;
    }

    /**
     * Appends bands to areas without clearing, and onCreate calls it once. After loading, it
     * resets the slider to 0 and runs the same lookup as the slider listener. The lookup is
     * repeated here, so the state is right even if the listener does not fire.
     */
    private void setAreas()
    {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        String token = preferences.getString("token", "");
        client.addHeader("Authorization","Bearer "+ token);
        client.post("https://cleaning-service.example/AP/api/flat/get", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody)
            {
                try {

                    // A missing flat_areas key is only logged, and the slider reset below still
                    // runs with whatever areas holds.
                    JSONArray flat_areas = responseBody.getJSONArray("flat_areas");
                    for(int j=0; j<flat_areas.length(); j++) {
                        JSONObject flat_area = flat_areas.getJSONObject(j);
                        areas.add(flat_area);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SeekBar seek_bar = findViewById(R.id.seek_bar);
                seek_bar.setProgress(0);

                TextView minHoursText = findViewById(R.id.minHoursText);
                minHoursText.setText("Rengjøringstid som vi anbefaler på " + seek_bar.getProgress()+"m²");

                // Same thumb offset formula as in the listener, with the factors reordered. The
                // integer result is identical.
                int val = (seek_bar.getProgress() * (seek_bar.getWidth() - 2 * seek_bar.getThumbOffset())) / seek_bar.getMax();
                TextView seektext = findViewById(R.id.seektext);
                seektext.setText(seek_bar.getProgress() + "m²");
                seektext.setX((float)((20.0f+seek_bar.getX() + val + seek_bar.getThumbOffset() / 2)*0.9 ));

                for(int i=0;i<areas.toArray().length;i++)
                {
                    try{
                        // The progress was just set to 0, so with at least one band the first pass
                        // sets the zero state and returns. Unlike the listener, it sets if_0
                        // directly and leaves the rebuild to getAdditionals.
                        if(seek_bar.getProgress()==0) {
                            min = 0;
                            priceHour = 0;
                            if_0= true;
                            TextView minHours = findViewById(R.id.minHours);
                            minHours.setText(String.valueOf(min) + " "+getString(R.string.timer));
                            TextView hours = findViewById(R.id.hours);
                            hours.setText(Float.toString(min));
                            CountTime();
                            return;
                        }

                        if(areas.get(i).getDouble("area") > seek_bar.getProgress())
                        {
                            min = (float)areas.get(i).getDouble("min");
                            priceHour = areas.get(i).getDouble("price");
                            if_0= false;
                            TextView minHours = findViewById(R.id.minHours);
                            minHours.setText(String.valueOf(min) + " "+getString(R.string.timer));
                            TextView hours = findViewById(R.id.hours);
                            hours.setText(Float.toString(min));
                            CountTime();
                            return;
                        }
                    }
                    catch (JSONException e){ e.printStackTrace();}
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
     * POSTs to the index endpoint and fills the drawer header with the user's name and email. Any
     * missing key jumps to the empty catch, which skips the remaining steps, including the address
     * prefill.
     */
    private void getdata()
    {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        String token = preferences.getString("token", "");
        client.addHeader("Authorization","Bearer "+ token);
        client.post("https://cleaning-service.example/AP/api/index", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody)
            {
                try {
                    NavigationView navigationView = findViewById(R.id.nav_view);
                    View header = navigationView.getHeaderView(0);
                    String name = responseBody.getJSONObject("user").getString("name");
                    String email = responseBody.getJSONObject("user").getString("email");
                    String address = responseBody.getJSONObject("user").getString("address");

                    TextView textEmail = header.findViewById(R.id.textEmail);
                    textEmail.setText(email);
                    TextView textName = header.findViewById(R.id.textName);
                    textName.setText(name);

                    TextView input_adress = findViewById(R.id.input_adress_);

                    // org.json returns the text "null" for a JSON null, so this comparison skips a
                    // user without a stored address.
                    if(!Objects.equals(address, "null"))
                    {
                        input_adress.setText(address);
                        // The address is set before the coordinates are read. If lat or lng is
                        // missing, the address shows but Lat and Lon keep their earlier values.
                        Lat = responseBody.getJSONObject("user").getDouble("lat");
                        Lon = responseBody.getJSONObject("user").getDouble("lng");
                    }

                } catch (JSONException ignored) { }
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

    private void setNavigationViewListner() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        getdata();
    }


    /**
     * Reservations, settings and contact start their screen and finish this one. The calendar item
     * only finishes it. Help and logout first ask for confirmation in a dialog. Every branch,
     * including the default, closes the drawer and reports the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.nav_rez:
                Intent i = new Intent(ConfigActivity.this, ReservationsActivity.class);
                startActivity(i);
                finish();
                break;
            case R.id.nav_callendar:
                finish();
                break;
            case R.id.nav_settings:
                Intent i2 = new Intent(ConfigActivity.this, SettingsActivity.class);
                startActivity(i2);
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
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( "https://cleaning-service.example/privat/#faq" ) );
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
            case R.id.nav_contact:
                Intent i4 = new Intent(ConfigActivity.this, KontaktActivity.class);
                startActivity(i4);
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

            default: new AlertDialog.Builder(this).setMessage("TEST").create().show();
        }
        mDrawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Stores the service array, then builds the rows from it. A parse error shows the exception
     * text to the user in a dialog.
     */
    private void getAdditionals()
    {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        String token = preferences.getString("token", "");
        client.addHeader("Authorization","Bearer "+ token);

        client.post("https://cleaning-service.example/AP/api/get_all_additional_services", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody)
            {
                try {
                    additional_services = responseBody.getJSONArray("additional_services");
                    // if_0 may already have been set by an earlier area answer, and the rows are
                    // filtered by its value at this moment.
                    createAdditionals();
                } catch (JSONException e) {
                    new AlertDialog.Builder(ConfigActivity.this)
                            .setMessage(e.toString()).create().show();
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
     * Each row keeps its own state in view tags: count, time, price, id, url, name and the if_zero
     * flag. CountTime, CountPrice and SetAdditionals read these tags instead of the JSON, so the
     * displayed rows are the source of truth.
     */
    private void createAdditionals()
    {
        LinearLayout additional = findViewById(R.id.additional_services);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Rebuilding drops the old rows and their counts, and every new row starts at 0. Until
        // additional_services is loaded there is nothing to build; its answer builds the list.
        if (additional_services == null) return;
        // Clears all rows before inflating new ones, so repeated calls never pile up duplicates.
        additional.removeAllViews();
        for(int j=0; j<additional_services.length(); j++)
        {

            View inflatedLayout = inflater.inflate(R.layout.additional_item, null, false);
            try {
                JSONObject additional_service = additional_services.getJSONObject(j);
                String url  = additional_service.getString("photo");
                String name = additional_service.getString("name");
                String information = additional_service.getString("information");
                String description = additional_service.getString("description");
                String price = additional_service.getString("price");
                // Kept as text and compared with "1" below, so a server value such as 1.0 or true
                // would not match.
                String if_zero = additional_service.getString("if_zero");

                // Price is read twice: the string keeps the server's own formatting for display,
                // and the double is used for the totals.
                double priceDouble = additional_service.getDouble("price");
                double time = additional_service.getDouble("time");
                int idd = additional_service.getInt("id");

                // Every row starts at count 0, matching the counter text the inflated layout is
                // expected to show. Integer.valueOf parses that text on the first click.
                inflatedLayout.setTag(R.id.count, 0);
                inflatedLayout.setTag(R.id.time, time);
                inflatedLayout.setTag(R.id.price, priceDouble);
                inflatedLayout.setTag(R.id.count, 0);
                inflatedLayout.setTag(R.id.idd, idd);
                inflatedLayout.setTag(R.id.url, url);
                inflatedLayout.setTag(R.id.name, name);
                inflatedLayout.setTag(R.id.if_0, if_zero);

                ImageView image = inflatedLayout.findViewById(R.id.image);
                // Loads the row picture asynchronously, so rows appear before their images do.
                LoadImageFromWebOperations(url, image);

                TextView nameAdd = inflatedLayout.findViewById(R.id.nameAdd);
                nameAdd.setText(name);
                nameAdd.setTag(R.id.info, description);
                nameAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(ConfigActivity.this).setMessage(v.getTag(R.id.info).toString()).create().show();
                    }
                });

                TextView infoAdd = inflatedLayout.findViewById(R.id.infoAdd);
                infoAdd.setText(information);

                TextView priceAdd = inflatedLayout.findViewById(R.id.priceAdd);
                priceAdd.setText(price + " NOK");

                TextView minusAdd = inflatedLayout.findViewById(R.id.minusAdd);
                minusAdd.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The counter is child 1 of the minus button's parent, and the row is two
                        // levels above that parent. These indexes depend on the additional_item
                        // layout. A count of 0 stays 0, because -1 fails the check.
                        ViewGroup parent = (ViewGroup)v.getParent();
                        TextView t2 = (TextView)parent.getChildAt(1);
                        Integer ile = Integer.valueOf(t2.getText().toString());
                        ile--;
                        if(ile>=0)
                        {
                            t2.setText(ile.toString());
                            ((LinearLayout)parent.getParent().getParent()).setTag(R.id.count, ile);
                            CountTime();
                        }
                    }
                });
                TextView plusAdd = inflatedLayout.findViewById(R.id.plusAdd);
                plusAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The plus button sits one level higher than minus: the counter is child 1
                        // of the parent's child 0, and the row is the parent's parent. Both
                        // handlers store the new count on the row so the totals see it.
                        ViewGroup parent = (ViewGroup)v.getParent();
                        TextView t2 = (TextView)((ViewGroup)(parent).getChildAt(0)).getChildAt(1);
                        Integer ile = Integer.valueOf(t2.getText().toString());
                        ile++;
                        t2.setText(ile.toString());
                        ((LinearLayout)parent.getParent()).setTag(R.id.count, ile);
                        CountTime();
                    }
                });

                // Hides the divider of the last service in the array by giving it zero size.
                if(j==additional_services.length()-1)
                {
                    LinearLayout kreska = inflatedLayout.findViewById(R.id.kreska);
                    kreska.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                }
                // with no flat area chosen, only services offered without cleaning are listed
                if((!if_0)||(if_0&&Objects.equals(if_zero, "1")))
                    additional.addView(inflatedLayout);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Collects every row with a positive count into additionals, clearing earlier entries first.
     * Each row got a count tag in createAdditionals, so the unboxing below has a value. The final
     * CountTime refreshes the totals shown alongside.
     */
    private void SetAdditionals() throws JSONException {
        LinearLayout additional = findViewById(R.id.additional_services);
        additionals.clear();
        for(int i=0; i<additional.getChildCount(); i++) {
            LinearLayout ll = (LinearLayout) additional.getChildAt(i);

            // Rows are added to the container only by createAdditionals, so every child is a
            // LinearLayout carrying these tags.
            Integer count = (Integer)ll.getTag(R.id.count);
            if(count>0)
            {
                JSONObject add = new JSONObject();
                int id = (Integer)ll.getTag(R.id.idd);
                String url = (String)ll.getTag(R.id.url);
                String name = (String)ll.getTag(R.id.name);
                add.put("id", id);
                add.put("count", count);
                add.put("url", url);
                add.put("name", name);
                additionals.add(add);
            }
        }
        CountTime();
    }

    /**
     * Uses the launcher icon when loading fails. The callbacks are empty, so neither outcome
     * triggers anything further.
     */
    private void LoadImageFromWebOperations(String url, ImageView imv)
    {
        Picasso.with(this)
                .load(url)
                .error(R.mipmap.ic_launcher)
                .into(imv, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() { }
                    @Override
                    public void onError() { }
                });
    }


    /**
     * Total minutes are 60 per hour plus time times count for each row with a positive count.
     * Example: hours "2.5" and one service with time 30 at count 2 gives 150 + 60 = 210, shown as
     * "3h : 30m". It always ends by calling CountPrice, so time and price change together.
     */
    private void CountTime()
    {
        TotalTime = 0;
        TextView hours = findViewById(R.id.hours);
        float hh = Float.parseFloat(hours.getText().toString());

        TotalTime += (60 * hh);
        LinearLayout additional = findViewById(R.id.additional_services);
        for(int i=0; i<additional.getChildCount(); i++) {
            LinearLayout ll = (LinearLayout) additional.getChildAt(i);
            // The null check skips any child that lacks a count tag.
            if(ll.getTag(R.id.count)!=null)
            {
                Integer count = (Integer) ll.getTag(R.id.count);
                if(count>0)
                    TotalTime += ((double)ll.getTag(R.id.time) * count);
            }
        }
        TextView totalTimeTV = findViewById(R.id.totalTime);
        // Both parts truncate, e.g. 90.5 minutes shows as "1h : 30m".
        int h = (int)(TotalTime/60);
        int min = (int)(TotalTime%60);
        totalTimeTV.setText(String.valueOf(h) + "h : " + min + "m");
        CountPrice();
    }
    /**
     * Cost is hours times priceHour plus price times count for each row with a positive count.
     * Example: 2.5 hours at 300 with a service of 100 at count 2 gives 750 + 200 = 950.
     */
    private void CountPrice()
    {
        TotalCost = 0;
        TextView hours = findViewById(R.id.hours);
        float hh = Float.parseFloat(hours.getText().toString());

        TotalCost = (hh * priceHour);
        LinearLayout additional = findViewById(R.id.additional_services);
        for(int i=0; i<additional.getChildCount(); i++) {
            LinearLayout ll = (LinearLayout) additional.getChildAt(i);
            if(ll.getTag(R.id.count)!=null)
            {
                Integer count = (Integer) ll.getTag(R.id.count);
                if(count>0)
                    TotalCost += ((double)ll.getTag(R.id.price) * count);
            }
        }
        // fixed surcharge when only additional services are ordered
        if(priceHour==0&&TotalCost>0)
            TotalCost+=150;
        TextView TotalPrice = findViewById(R.id.TotalPrice);
        // String.valueOf on a double always shows a decimal part, e.g. "950.0 ,-", or "350.0 ,-"
        // for a 200 service with the 150 surcharge.
        TotalPrice.setText(String.valueOf(TotalCost)+" ,-");
    }

    /**
     * Clears the token synchronously with commit before the login screen starts, then finishes
     * this screen and any of the three other screens still referenced by their static instance.
     * Exceptions from those finish calls are ignored, and the Facebook session is logged out last.
     */
    private void logout()
    {
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("token", "");
        editor.commit();

        Intent i = new Intent(ConfigActivity.this ,LoginActivity.class);
        startActivity(i);
        finish();
        if(SelectActivity.instance!=null)
            try{SelectActivity.instance.finish();} catch (Exception ignored){}
        if(ReservationsEmployeeActivity.instance!=null)
            try{ReservationsEmployeeActivity.instance.finish();} catch (Exception ignored){}
        if(SettingsEmployeeActivity.instance!=null)
            try{SettingsEmployeeActivity.instance.finish();} catch (Exception ignored){}

        LoginManager.getInstance().logOut();
    }
}
