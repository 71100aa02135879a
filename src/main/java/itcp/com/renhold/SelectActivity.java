/*
 * Screen that offers two order flows (ConfigActivity and ConfigRemovalActivity), a navigation
 * drawer whose header shows the user's name and email, and a badge on the reservations item with a
 * count from the server. On create it sends the Firebase messaging token to the server, wires the
 * drawer and buttons, asks for the count and warns if neither mobile data nor Wi-Fi is connected;
 * onResume asks for the count again. Each server call reads the saved bearer token from the
 * "preferences" store and posts asynchronously with AsyncHttpClient, then updates views from its
 * callback. The static instance field lets other code reach the live screen, and logout closes
 * this screen and two employee screens before opening the login screen.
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
import android.view.MenuItem;
import android.view.View;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own drawer item listener: setNavigationViewListner registers it, and
 * onNavigationItemSelected handles every tap in the drawer.
 */
public class SelectActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private DrawerLayout mDrawerLayout;
    private SharedPreferences preferences;
    /**
     * Action view of the nav_rez menu item, used as a badge; it is looked up in onCreate and
     * restyled by initializeCountDrawer.
     */
    TextView countText;
    /**
     * Recreates the screen held in instance, which runs onCreate again and so repeats the token
     * upload and the count request; instance must be non-null, and onDestroy clears it.
     */
    public void powrot() {
        instance.recreate();
    }
    /**
     * Shows a message dialog with no buttons on this activity, so it closes only by back or a tap
     * outside it.
     */
    public void kupiono() {
        new AlertDialog.Builder(this)
                .setMessage("Lagt inn")
                .create()
                .show();
    }
    /**
     * Last count from count_orders: zero until the first reply, reset to zero when the reply has
     * no numeric get_today, and it decides whether the badge is visible.
     */
    int get_today = 0;
    /**
     * Set in onCreate and cleared only by the same screen's onDestroy, so destroying an older
     * screen cannot null out a newer one.
     */
    public static SelectActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);

        // Must be set before the offline dialog below, which is built on instance.
        instance = this;

        // getToken may return null until Firebase registration has finished.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        sendtoken(refreshedToken);

        ImageView menu_button = findViewById(R.id.menu_buttonSelect);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        menu_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The badge is restyled just before the drawer opens, so it shows the current
                // get_today even when no new reply has arrived.
                initializeCountDrawer();
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
        });
        // Besides registering the listener, this starts the request that fills the drawer header.
        setNavigationViewListner();

        LinearLayout button_sprzatenie = findViewById(R.id.sprzatanie);
        button_sprzatenie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(SelectActivity.this, ConfigActivity.class);
                startActivity(i);
            }
        });
        LinearLayout sprzataniePrzeprowadzka = findViewById(R.id.sprzataniePrzeprowadzka);
        sprzataniePrzeprowadzka.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(SelectActivity.this, ConfigRemovalActivity.class);
                startActivity(i);
            }
        });



        NavigationView navigationView = findViewById(R.id.nav_view);

        // The cast needs the nav_rez item's action layout to be a TextView.
        countText =
                (TextView) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_rez));

        // onResume also calls getCount, so a fresh start sends two requests and whichever answers
        // last sets get_today.
        getCount();



        // Warn when neither mobile data nor Wi-Fi is connected
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo returns null on a device without that network type, and the check below
        // treats null as not connected.
        NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // The warning appears only when both links are down: mobile CONNECTED with Wi-Fi null
        // skips it, while mobile DISCONNECTED with Wi-Fi null shows it.
        if ((mobileInfo == null || mobileInfo.getState() != NetworkInfo.State.CONNECTED) &&
                (wifiInfo == null || wifiInfo.getState() != NetworkInfo.State.CONNECTED)) {
            new MaterialDialog.Builder(instance)
                    .title("Ingen Internett - tilkobling")
                    .content("Sjekk mobildata eller Wi-Fi-tilkoblingen")
                    .positiveText("OK")
                    .positiveColor(getResources().getColor(R.color.colorButton))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        // OK does nothing of its own; the library closes the dialog on the tap by
                        // default.
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        }
                    })

                    .show();
        }

    }

    /**
     * Styles the badge as bold white text on the badgeback drawable and shows get_today. Called
     * from the menu button and after each successful count reply.
     */
    private void initializeCountDrawer(){
        //Gravity property aligns the text
        countText.setGravity(Gravity.CENTER);
        countText.setTypeface(null, Typeface.BOLD);
        countText.setTextColor(getResources().getColor(R.color.white));
        countText.setBackground(getResources().getDrawable(R.drawable.badgeback));
        countText.setText(""+get_today);
        // Sets the width to the current height, so the badge background is drawn on a square.
        countText.setWidth(countText.getHeight());
        // INVISIBLE rather than GONE keeps the badge's space in the row, so a zero count hides the
        // number without moving the item's text.
        if(get_today > 0){
            countText.setVisibility(View.VISIBLE);
        }else{
            countText.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the count each time the screen returns to the foreground, for example after
        // leaving ReservationsActivity.
        getCount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroyed screen is no longer reachable through the static field.
        if (instance == this) instance = null;
    }

    /**
     * Posts an empty form to count_orders with the saved bearer token and stores get_today from
     * the reply. The badge is redrawn only when parsing succeeds.
     */
    private void getCount() {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();

        // Each request method reads preferences again, so none depends on another having run
        // first.
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);

        String token = preferences.getString("token", "");

        client.addHeader("Authorization", "Bearer " + token);

        client.post("https://service.example/AP/api/order/count_orders", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // getInt turns "5" into 5 but throws for a missing key or a value like "x"; in
                // that case get_today becomes zero and shows at the next drawer open.
                try {
                    get_today = response.getInt("get_today");
                    initializeCountDrawer();
                } catch (JSONException e) {
                    get_today = 0;

                }
            }

            // These overloads lack @Override but match JsonHttpResponseHandler's failure callbacks
            // by signature, so they replace them. The JSON variants do nothing; the string variant
            // passes on to the base class.
            public void onFailure(int statusCode, Header[] headers, Throwable error,
                                  JSONObject errorResponse) {

            }

            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray errorResponse) {
            }

            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable
                    throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Fetches the index endpoint and writes user.name and user.email into the drawer header. It is
     * called once per onCreate through setNavigationViewListner.
     */
    private void getdata() {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();

        preferences = getSharedPreferences("preferences", MODE_PRIVATE);

        String token = preferences.getString("token", "");

        client.addHeader("Authorization", "Bearer " + token);


        client.post("https://service.example/AP/api/index", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {

                    // The handler was created on the UI thread, and AsyncHttpClient delivers
                    // callbacks on that thread, so views can be changed here directly.
                    NavigationView navigationView = findViewById(R.id.nav_view);
                    // Header 0 is the first drawer header; it holds textEmail and textName.
                    View view = navigationView.getHeaderView(0);
                    // Both reads happen before either TextView is set, so if user, name or email
                    // is missing, neither text changes.
                    String user_name = response.getJSONObject("user").getString("name");
                    String mail = response.getJSONObject("user").getString("email");

                    TextView textEmail = view.findViewById(R.id.textEmail);
                    textEmail.setText(mail);
                    TextView textName = view.findViewById(R.id.textName);
                    textName.setText(user_name);

                } catch (JSONException e) {
                }
            }

            // On any failure the header keeps the texts from its layout.
            public void onFailure(int statusCode, Header[] headers, Throwable error,
                                  JSONObject errorResponse) {

            }

            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray errorResponse) {
            }

            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable
                    throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Attaches this activity as the drawer listener, then requests the header data.
     */
    private void setNavigationViewListner() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        getdata();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each branch starts a screen, shows a dialog or does nothing. All of them then close the
        // drawer and return true, so the tapped item shows as selected.
        int id = item.getItemId();
        Intent i;
        switch (id) {
            case R.id.nav_settings: {
                i = new Intent(SelectActivity.this, SettingsActivity.class);
                startActivity(i);

                break;
            }
            // The calendar item only closes the drawer.
            case R.id.nav_callendar: {

                break;
            }
            case R.id.nav_rez: {

                i = new Intent(SelectActivity.this, ReservationsActivity.class);
                startActivity(i);

                break;
            }
            case R.id.nav_contact: {

                i = new Intent(SelectActivity.this, KontaktActivity.class);
                startActivity(i);

                break;
            }
            case R.id.nav_hjelp: {

                // The browser opens only from the positive button. show does not block, so the
                // drawer closes behind the dialog straight away.
                new MaterialDialog.Builder(SelectActivity.this)
                        .content("Hjelpesiden vil bli \u00e5pnet i ekstern nettleser.")
                        .positiveText("APNE")
                        .negativeText("AVBRYT")
                        .positiveColor(getResources()
                                .getColor(R.color.colorButton))
                        .negativeColor(getResources()
                                .getColor(R.color.colorButton))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {


                                // ACTION_VIEW with an https Uri passes the FAQ page to whichever
                                // browser app handles it.
                                Intent browse = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://service.example/privat/#faq"));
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
            case R.id.nav_logout: {

                // The positive button is the only way this dialog reaches logout.
                new MaterialDialog.Builder(SelectActivity.this)
                        .title("Logg av")
                        .content("Er du sikker pa at du vil logge av?")
                        .positiveText("LOGG AV")
                        .positiveColor(getResources()
                                .getColor(R.color.colorButton))
                        .negativeColor(getResources()
                                .getColor(R.color.colorButton))
                        .negativeText("AVBRYT")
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

                // Any item id without its own case shows this message.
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
     * Clears the stored token, starts LoginActivity and finishes this screen, the screen in
     * instance and the two employee screens if they exist, then logs out of LoginManager.
     */
    private void logout(){

        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // After this, getCount, getdata and sendtoken no longer send the old token; only a new
        // login stores another one.
        editor.putString("token", "");
        // commit writes synchronously, so the cleared token is on disk before LoginActivity
        // starts; apply would return before the write.
        editor.commit();
        // LoginActivity is started before finish, so the task has a screen to show when this one
        // closes.
        Intent i = new Intent(SelectActivity.this, LoginActivity.class);
        startActivity(i);
        finish();

        // instance may be another SelectActivity than this one. Exceptions are ignored so that a
        // failure here does not stop the later screens from closing.
        if(instance != null){
            try{
                instance.finish();
            }catch (Exception e){

            }


        }
        // The two employee screens keep their own static instance fields and are closed the same
        // way.
        if(ReservationsEmployeeActivity.instance != null){
            try{
                ReservationsEmployeeActivity.instance.finish();
            }catch (Exception e){

            }


        }
        if(SettingsEmployeeActivity.instance != null){
            try{
                SettingsEmployeeActivity.instance.finish();
            }catch (Exception e){

            }


        }
        // The LoginManager session ends last, after the token is cleared and the screens are
        // closed.
        LoginManager.getInstance().logOut();

    }

    /**
     * Posts the device messaging token as phone_id to the notification save endpoint, authorised
     * with the stored bearer token; the reply is ignored.
     */
    private void sendtoken(final String token1) {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();

        preferences = getSharedPreferences("preferences", MODE_PRIVATE);

        String token = preferences.getString("token", "");
        // token1 is the messaging token passed in, while token is the login token from
        // preferences.
        data.put("phone_id",token1);
        client.addHeader("Authorization", "Bearer " + token);

        client.post("https://service.example/AP/api/notification/save", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

            }

            public void onFailure(int statusCode, Header[] headers, Throwable error,
                                  JSONObject errorResponse) {

            }

            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray errorResponse) {
            }

            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable
                    throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

}
