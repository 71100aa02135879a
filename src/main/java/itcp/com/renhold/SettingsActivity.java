/*
 * Lets a signed-in user view and edit their profile (name, email, phone, address and map
 * coordinates) and move between the app's drawer screens. On creation the activity loads the
 * profile and the drawer header from the backend, fetches today's order count for the reservations
 * badge, and warns when neither mobile nor Wi-Fi is connected. Every request reads the bearer
 * token from the "preferences" store, and logout empties that token. Lat and Lon are shared
 * between the profile load, getLoc and the save button, so the coordinates sent on save are
 * whichever of these wrote last.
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
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputEditText;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.login.LoginManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drawer-based profile settings screen that also acts as its own navigation listener for the side
 * menu.
 */
public class SettingsActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static handle to the live activity, set in onCreate; the no-connection dialog below is built
     * on it.
     */
    public static SettingsActivity instance = null;

    private DrawerLayout mDrawerLayout;
    private SharedPreferences preferences;

    /**
     * Coordinates sent with the address on save; they stay 0.0 until getdata reads them from the
     * server or getLoc supplies them.
     */
    private double Lat;
    private double Lon;

    /**
     * Badge view on the reservations menu item, looked up in onCreate before getCount is first
     * called.
     */
    TextView countText;
    /**
     * Today's order count from the last successful count request; initializeCountDrawer uses it to
     * show or hide the badge.
     */
    int get_today = 0;

    /**
     * Wires all click and key listeners first, then starts the profile and count requests, and
     * checks connectivity last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        instance = this;

        ImageView menu_buttonSettings = findViewById(R.id.menu_buttonSettings);
        mDrawerLayout = findViewById(R.id.drawer_layoutSettings);

        menu_buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
        });

        // Tapping the address field opens MapsActivity instead of letting the user type an
        // address.
        TextInputEditText input_adress = findViewById(R.id.input_adress);
        input_adress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(SettingsActivity.this, MapsActivity.class);
                startActivity(i);
                // Runs right after startActivity returns but before MapsActivity is created on the
                // main thread, so the static text is already set when that screen starts.
                MapsActivity.text = ((TextInputEditText) view).getText().toString();
            }
        });

        View editPassword = findViewById(R.id.editPassword);
        editPassword.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent i = new Intent(SettingsActivity.this,ChangePasswordActivity.class);
            startActivity(i);
        }

    });

        TextInputEditText input_phone = findViewById(R.id.input_phone);
        // Fires for every key event, both press and release; returning false lets the field still
        // handle the key normally.
        input_phone.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Keep the country prefix in place when the field is cleared
                if(((TextInputEditText) view).getText().length() < 3) {
                    ((TextInputEditText) view).setText("+47");
                    ((TextInputEditText) view).setSelection("+47".length());
                }
                return false;
            }
        });

        Button saveButton = findViewById(R.id.saveButton);
        // Re-reads all four fields at click time, then posts them with the current Lat and Lon
        // only when none is empty.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextInputEditText inputName = findViewById(R.id.input_Name);
                TextInputEditText input_email = findViewById(R.id.input_email);
                TextInputEditText input_phone = findViewById(R.id.input_phone);
                TextInputEditText input_adress = findViewById(R.id.input_adress);

                AsyncHttpClient client = new AsyncHttpClient();

                RequestParams data = new RequestParams();
                data.put("name", inputName.getText());
                data.put("email", input_email.getText());
                data.put("number", input_phone.getText());
                data.put("address", input_adress.getText());
                // The car value is always sent as 0 from this screen.
                data.put("car", 0);
                data.put("lat", Lat);
                data.put("lng", Lon);

                    // Checks for exact emptiness only, so a field holding just spaces passes.
                    if (!Objects.equals(inputName.getText().toString(), "") && !Objects.equals(input_email.getText().toString(), "") && !Objects.equals(input_phone.getText().toString(), "") && !Objects.equals(input_adress.getText().toString(), "")) {
                        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                        // A missing token defaults to an empty string, which produces a bare
                        // "Bearer " header rather than skipping the request.
                        String token = preferences.getString("token", "");
                        client.addHeader("Authorization", "Bearer " + token);

                        client.post("https://app-backend.example/AP/api/edit_user", data, new TextHttpResponseHandler() {
                            @Override
                            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                                // Any failed request, whatever its status, shows the same generic
                                // error toast.
                                Toast.makeText(SettingsActivity.this, R.string.blad, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onSuccess(int i, Header[] headers, String s) {
                                new AlertDialog.Builder(SettingsActivity.this)
                                        .setMessage("Endringene er lagret")
                                        .create()
                                        .show();
                            }
                        });

                    } else {
                        new AlertDialog.Builder(SettingsActivity.this)
                                .setMessage(" Fyll ut feltene (alle må fylles ut)")
                                .create()
                                .show();

            }
            }

        });

        // This call also starts the profile request through getdata, so the fields and drawer
        // header fill in asynchronously after onCreate returns.
        setNavigationViewListner();
        NavigationView navigationView = findViewById(R.id.nav_view);
        // The badge is the menu item's action view, cast to TextView.
        countText = (TextView) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_rez));

        // The first count request; onResume sends another right afterwards, so the badge is
        // fetched twice on first launch.
        getCount();

        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // The dialog appears only when each of the two network types is either absent or not
        // connected.
        if ((mobile == null || mobile.getState() != NetworkInfo.State.CONNECTED) &&
                (wifi == null || wifi.getState() != NetworkInfo.State.CONNECTED)) {

            new MaterialDialog.Builder(SettingsActivity.instance)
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


    /**
     * Fetches the "user" object and copies its fields into the drawer header and the form.
     */
    private void getdata() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String token = preferences.getString("token", "");


        client.addHeader("Authorization", "Bearer " + token);
        client.post("https://app-backend.example/AP/api/index", data, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                try {
                    // Index 0 is the drawer header that shows the user's name and email.
                    View header = ((NavigationView) findViewById(R.id.nav_view)).getHeaderView(0);

                    String name = responseBody.getJSONObject("user").getString("name");
                    String email = responseBody.getJSONObject("user").getString("email");
                    String number = responseBody.getJSONObject("user").getString("number");
                    String address = responseBody.getJSONObject("user").getString("address");
                    TextView textEmail = header.findViewById(R.id.textEmail);
                    textEmail.setText(email);
                    TextView textName = header.findViewById(R.id.textName);
                    textName.setText(name);

                    TextInputEditText inputName = findViewById(R.id.input_Name);
                    inputName.setText(name);
                    TextInputEditText input_email = findViewById(R.id.input_email);
                    input_email.setText(email);
                    // The literal "null" check covers a JSON null that comes back as text. When
                    // the number is empty or null, the field gets just the prefix instead.
                    if (!Objects.equals(number, "null") && !Objects.equals(number, ""))  {
                        TextInputEditText input_phone = findViewById(R.id.input_phone);
                        input_phone.setText(number);
                    }
                    else {
                        TextInputEditText input_phone = findViewById(R.id.input_phone);
                        input_phone.setText("+47");

                    }
                    TextInputEditText input_adress = findViewById(R.id.input_adress);

                    // Coordinates are read only when an address exists; otherwise Lat and Lon keep
                    // their earlier values.
                    if (!Objects.equals(address, "null") && !Objects.equals(address, "")) {
                        input_adress.setText(address);
                        Lat = responseBody.getJSONObject("user").getDouble("lat");
                        Lon = responseBody.getJSONObject("user").getDouble("lng");
                    }

                } catch (JSONException e) {


                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Only this text-body failure goes to the library's default handling; the two
                // JSON-body failures below are ignored.
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            }

        });
    }

    /**
     * Public entry that fills the address field and replaces both coordinates in one step, so the
     * next save sends this location.
     */
    public void getLoc(double lat, double lon, String address) {
        TextInputEditText input_adress = findViewById(R.id.input_adress);
        input_adress.setText(address);
        Lat = lat;
        Lon = lon;
    }


    /**
     * Registers this activity as the drawer's item listener and then triggers the profile load.
     */
    private void setNavigationViewListner() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        getdata();
    }

    /**
     * Each branch that opens another screen finishes this one. The drawer is closed in every case,
     * and returning true marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        switch (id) {

            case R.id.nav_callendar:
                // Hands control back to SelectActivity through its static instance before closing
                // this screen.
                SelectActivity.instance.powrot();
                finish();
                break;
            case R.id.nav_rez:
                Intent i = new Intent(this, ReservationsActivity.class);
                startActivity(i);
                finish();
                break;
            case R.id.nav_contact:
                Intent k = new Intent(this, KontaktActivity.class);
                startActivity(k);
                finish();
                break;
            // Already on this screen, so the only effect is the drawer closing below.
            case R.id.nav_settings:
                break;
            case R.id.nav_hjelp:
                // The help page opens in an external browser only after the user confirms.
                new MaterialDialog.Builder(this)
                        .content("Hjelpesiden vil bli åpnet i ekstern nettleser.")
                        .positiveText("APNE")
                        .negativeText("AVBRYT")
                        .positiveColor(getResources().getColor(R.color.colorButton))
                        .negativeColor(getResources().getColor(R.color.colorButton))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                Intent browse = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://app-backend.example/privat/#faq"));
                                startActivity(browse);
                            } })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss(); }
                        })
                        .show();
                break;
            case R.id.nav_logout:
                // Logout needs confirmation; only the positive button calls logout.
                new MaterialDialog.Builder(this)
                        .title("Logg av")
                        .content("Er du sikker pa at du vil logge av?" )
                        .positiveText("LOGG AV")
                        .negativeText("AVBRYT")
                        .positiveColor(getResources().getColor(R.color.colorButton))
                        .negativeColor(getResources().getColor(R.color.colorButton))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                logout();

                            } })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;
            default:


                new AlertDialog.Builder(this)
                        .setMessage("TEST")
                        .create()
                        .show();

                break;
        }
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Clears the stored token, restarts the login screen in a fresh task, and closes any other
     * tracked activities and the Facebook session.
     */
    private void logout(){
        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("token", "");
        // commit writes synchronously, so the token is already empty before LoginActivity can read
        // it.
        editor.commit();

        Intent i = new Intent(this, LoginActivity.class);
        // Starting with NEW_TASK plus CLEAR_TASK removes every activity in the current task from
        // the back stack.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
        // Each static instance is checked and finished separately, and any exception is swallowed,
        // so a stale reference cannot stop the remaining cleanup.
        if (SelectActivity.instance != null) {
            try {
                SelectActivity.instance.finish();
            }catch (Exception e) {}
        }

        if (ReservationsEmployeeActivity.instance != null) {
            try {
                ReservationsEmployeeActivity.instance.finish();
            }catch (Exception e) {}
        }

        if (SettingsEmployeeActivity.instance != null) {
            try {
                SettingsEmployeeActivity.instance.finish();
            }catch (Exception e) {}
        }
        // Also signs out of the Facebook SDK session, so the next login does not silently reuse
        // it.
        LoginManager.getInstance().logOut();

    }




    /**
     * Styles the badge and shows the count; for example, get_today = 3 displays "3" and makes the
     * badge visible, while 0 hides it but keeps its space.
     */
    private void initializeCountDrawer() {
        countText.setGravity(Gravity.CENTER);
        countText.setTypeface(null, Typeface.BOLD);
        countText.setTextColor(getResources().getColor(R.color.white));
        countText.setBackground(getResources().getDrawable(R.drawable.badgeback));
        countText.setText(""+get_today);
        // Setting the width to the current height makes the badge as wide as it is tall.
        countText.setWidth(countText.getHeight());
        if(get_today>0) {
            countText.setVisibility(View.VISIBLE);
        } else {
            countText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Refreshes the badge each time the screen returns to the foreground, since orders may have
     * changed elsewhere.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getCount();
    }

    /**
     * Posts an empty body with the bearer token and reads the integer "get_today" from the
     * response.
     */
    private void getCount() {
    AsyncHttpClient client = new AsyncHttpClient();
    RequestParams data = new RequestParams();
    preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
    String token  = preferences.getString("token","");


    client.addHeader("Authorization","Bearer " + token);
        client.post("https://app-backend.example/AP/api/order/count_orders", data, new JsonHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
            try {
                get_today = responseBody.getInt("get_today");
                // The badge is only restyled after a successful parse.
                initializeCountDrawer();
            } catch (JSONException e) {
                // On a missing or non-integer field the count resets to 0, but the badge keeps
                // whatever it showed before.
                get_today = 0;
            }
        }
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // As in getdata, only the text-body failure reaches the default handler; the JSON-body
            // failures are ignored and the badge is left unchanged.
            super.onFailure(statusCode, headers, responseString, throwable);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        }

    });
}
}
