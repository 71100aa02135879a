/*
 * Lets a logged-in employee view and edit their profile: name, email, phone, address with map
 * coordinates, and a car flag. onCreate wires the drawer, field listeners and save button, and
 * calls getdata, which loads the profile from the server with the stored bearer token and fills
 * the form and drawer header. Lat and Lon are shared between getdata, getLoc and the save handler,
 * so the saved coordinates are whichever were written last. The drawer menu moves to other screens
 * or logs out, which clears the token and finishes the open activities.
 */
package itcp.com.renhold;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputEditText;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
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

public class SettingsEmployeeActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Static handle to the live screen, set in onCreate; the no-network dialog uses it as its
     * context and logout finishes it.
     */
    public  static SettingsEmployeeActivity instance=null;
    private DrawerLayout mDrawerLayout;
    private SharedPreferences preferences;
    /**
     * Coordinates sent as "lat" and "lng" on save; they stay 0.0 unless getdata reads them for a
     * non-empty address or getLoc sets them.
     */
    private double Lat;
    private double Lon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_employee);
        instance =this;
        // This runs before mDrawerLayout is assigned, and it also starts the profile request,
        // whose callback later fills the fields.
        setNavigationViewListner();
        ImageView menu_button= findViewById(R.id.menu_buttonSettings);
        mDrawerLayout= findViewById(R.id.drawer_layout);
        menu_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(GravityCompat.START);

            }
        });
        TextInputEditText input_phone= findViewById(R.id.input_phone);
        // Keeps the "+47" prefix in place: when a key event arrives while the field holds fewer
        // than three characters, the text is reset. For example, backspace on "+47" leaves "+4",
        // and the next event restores "+47".
        input_phone.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(((TextInputEditText)v).getText().length()<3) {
                    ((TextInputEditText) v).setText("+47");
                    ((TextInputEditText) v).setSelection("+47".length());
                }
                // Returning false lets the field handle the key normally after the check.
                return false;
            }
        });
        TextInputEditText input_adress= findViewById(R.id.input_adress);
        input_adress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the address opens the map screen; the current address text is passed
                // through MapsActivity's static field rather than as an Intent extra.
                Intent i = new Intent(SettingsEmployeeActivity.this, MapsActivity.class);
                startActivity(i);
                MapsActivity.text = ((TextInputEditText)v).getText().toString();
            }
        });
        findViewById(R.id.editPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsEmployeeActivity.this, ChangePasswordActivity.class);
                startActivity(i);
            }
        });
        Button employeeSave= findViewById(R.id.employeeSave);
        employeeSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are read at click time, so the request carries whatever the user last
                // edited.
                TextInputEditText inputName= findViewById(R.id.input_Name);
                TextInputEditText input_email= findViewById(R.id.input_email);
                TextInputEditText input_phone= findViewById(R.id.input_phone);
                TextInputEditText input_adress= findViewById(R.id.input_adress);
                Switch switchButton= findViewById(R.id.switchButton);
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams data = new RequestParams();
                data.put("name", inputName.getText());
                data.put("email", input_email.getText());
                data.put("number", input_phone.getText());
                data.put("address", input_adress.getText());
                // The switch becomes 1 when checked and 0 otherwise, matching the integer getdata
                // compares against.
                if (switchButton.isChecked()) {
                    data.put("car", 1);
                } else {
                    data.put("car", 0);
                }
                data.put("lat", Lat);
                data.put("lng", Lon);
                // The request is sent only when name, email, phone and address are all non-empty.
                // For example, a blank email shows the "fill in all fields" dialog and posts
                // nothing.
                if(!Objects.equals(inputName.getText().toString(), "") && !Objects.equals(input_email.getText().toString(), "")  && !Objects.equals(input_phone.getText().toString(), "")  && !Objects.equals(input_adress.getText().toString(), "")) {
                    preferences = getSharedPreferences("preferences", MODE_PRIVATE);
                    // The token comes from the "preferences" store. A missing key yields "", so
                    // the header becomes "Bearer " with no value.
                    String token = preferences.getString("token", "");
                    client.addHeader("Authorization", "Bearer " + token);
                    client.post("https://cleaning-service.example/AP/api/edit_user", data, new TextHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // Any non-2xx status or network error only shows a toast; the form
                            // keeps its edits so the user can retry.
                            Toast.makeText(SettingsEmployeeActivity.this, R.string.blad, Toast.LENGTH_LONG).show();
                        }

                        @SuppressWarnings("deprecation")
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            new AlertDialog.Builder(SettingsEmployeeActivity.this).setMessage("Endringene er lagret").create().show();
                        }

                    });

                }
                else
                    new AlertDialog.Builder(SettingsEmployeeActivity.this).setMessage(" Fyll ut feltene (alle må fylles ut)").create().show();

            }
        });
        // Checks the mobile and Wi-Fi networks separately; a null NetworkInfo counts as not
        // connected, and the warning appears only when neither is CONNECTED.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService ( Context.CONNECTIVITY_SERVICE );
        NetworkInfo mobile = connectivityManager.getNetworkInfo ( ConnectivityManager.TYPE_MOBILE );
        NetworkInfo wifi = connectivityManager.getNetworkInfo ( ConnectivityManager.TYPE_WIFI );
        if ( ( mobile == null || mobile.getState () != NetworkInfo.State.CONNECTED )
                && ( wifi == null || wifi.getState () != NetworkInfo.State.CONNECTED ) ) {
            //we are not connected to a network
            new MaterialDialog.Builder(instance)
                    .title("Ingen Internett - tilkobling")
                    .content("Sjekk mobildata eller Wi-Fi-tilkoblingen")
                    .positiveText("OK")
                    .positiveColor(getResources().getColor(R.color.colorButton))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        // The OK button takes no action of its own; it only closes the warning.
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {

                        }
                    })
                    .show();
        }


    }
    /**
     * Takes a picked location and puts its address text and coordinates into the form, so the next
     * save sends them together.
     */
    public void getLoc(double lat, double lon,String address){
        TextInputEditText input_adress= findViewById(R.id.input_adress);
        input_adress.setText(address);
        Lat=lat;
        Lon=lon;
    }
    /**
     * Fetches the current user with the saved token and copies its fields into the drawer header
     * and the form. Empty params are posted, so the token alone selects the user.
     */
    private void getdata() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        String token = preferences.getString("token", "");
        client.addHeader("Authorization", "Bearer " + token);

        // JsonHttpResponseHandler parses the body, so only a JSON object reaches this onSuccess
        // overload.
        client.post("https://cleaning-service.example/AP/api/index", data, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                try {
                    NavigationView navigationView = findViewById(R.id.nav_view);
                    View header = navigationView.getHeaderView(0);
                    // Each value is read from the "user" object; a missing key throws
                    // JSONException and skips every later assignment.
                    String name=responseBody.getJSONObject("user").getString("name");
                    String email=responseBody.getJSONObject("user").getString("email");
                    String number=responseBody.getJSONObject("user").getString("number");
                    String address=responseBody.getJSONObject("user").getString("address");
                    TextView text = header.findViewById(R.id.textEmail);
                    text.setText(email);
                    TextView textName = header.findViewById(R.id.textName);
                    textName.setText(name);
                    TextInputEditText inputName= findViewById(R.id.input_Name);
                    inputName.setText(name);
                    TextInputEditText input_email= findViewById(R.id.input_email);
                    input_email.setText(email);
                    // org.json returns the string "null" for a JSON null, so both that and "" fall
                    // back to the "+47" prefix.
                    if(Objects.equals(number, "null") || Objects.equals(number, "")) {
                        TextInputEditText input_phone= findViewById(R.id.input_phone);
                        input_phone.setText("+47");
                    }else{
                        TextInputEditText input_phone= findViewById(R.id.input_phone);
                        input_phone.setText(number);
                    }

                    TextInputEditText input_adress= findViewById(R.id.input_adress);
                    // With no saved address, the address field and Lat and Lon keep their current
                    // values; coordinates are read only alongside a real address.
                    if(Objects.equals(address, "null") || Objects.equals(address, "")){

                    }else{
                        input_adress.setText(address);
                        Lat=responseBody.getJSONObject("user").getDouble("lat");
                        Lon=responseBody.getJSONObject("user").getDouble("lng");
                    }
                    Switch switchButton= findViewById(R.id.switchButton);
                    // Only a car value of exactly 1 checks the switch; any other integer unchecks
                    // it.
                    if( responseBody.getJSONObject("user").getInt("car")==1){
                        switchButton.setChecked(true);
                    }else{
                        switchButton.setChecked(false);
                    }
                }catch (JSONException f){}
            }
            // Failures with a JSON array or object body are ignored; the form stays as laid out.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Plain-text failures go to the library's default handling.
                super.onFailure(statusCode, headers, responseString, throwable);
            }

        });

    }
    /**
     * Registers this activity for drawer clicks, then starts the profile load; onCreate depends on
     * it for both.
     */
    private void setNavigationViewListner() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        getdata();
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Each branch chooses where the drawer leads; every branch then reaches the drawer close
        // below.
        switch (id){
            case R.id.nav_availability:
                // Calls MainEmployeeActivity's static instance, so that screen must still exist,
                // then closes this one.
                MainEmployeeActivity.instance.powrot();
                finish();
                break;
            case R.id.nav_rez:
                Intent i = new Intent(this, ReservationsEmployeeActivity.class);
                startActivity(i);
                finish();
                break;
            // Selecting the current screen's entry does nothing beyond closing the drawer.
            case R.id.nav_settings:
                break;
            case R.id.nav_contact:
                finish();
                break;
            case R.id.nav_logout:
                // Logout asks for confirmation first; only the positive button calls logout, and
                // the negative button just dismisses the dialog.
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
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;

            default:
                // Any menu id not listed above shows a plain dialog.
                new AlertDialog.Builder(this).setMessage("TEST").create().show();
                break;
        }
        mDrawerLayout.closeDrawer(GravityCompat.START);
        // Returning true marks the chosen item as handled and selected.
        return true;
    }

    private void logout()
    {
        // Overwrites the token with "" instead of removing it. commit writes synchronously, so the
        // empty token is stored before the login screen starts.
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("token", "");
        editor.commit();
        Intent i = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK starts login in a fresh task and removes the existing activity
        // stack.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
        // Other screens are also finished through their static handles; each call is null-checked
        // and any exception is swallowed so logout goes on.
        if(SelectActivity.instance!=null) {
            try {
                SelectActivity.instance.finish();
            }catch(Exception e){

            }
        }
        if(ReservationsEmployeeActivity.instance!=null) {
            try {
                ReservationsEmployeeActivity.instance.finish();
            }catch(Exception e){

            }
        }
        if(instance!=null) {
            try {
                instance.finish();
            }catch(Exception e){

            }
        }
        // Ends the Facebook login session as well, so the next login does not reuse it.
        LoginManager.getInstance().logOut();
    }
}
