/*
 * Shows one booking fetched from a web API, fills the drawer header with the signed-in user's name
 * and email, shows the assigned employee's name, distance and photo, and keeps a count badge on a
 * drawer item. onCreate starts every request: the header request via setNavigationViewListner, the
 * booking request via getOrder, whose success starts the employee request through emp, and the
 * count request via getCount, which onResume repeats. The static idd and cancel must be set before
 * the activity starts, because the requests and the cancel wiring read them. Every request sends
 * the token from the "preferences" store as a Bearer header.
 */
package itcp.com.renhold;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowOrderActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Booking id sent as "id" to order_show and set_canceled. The cancel click reads it when
     * pressed, not when showCancel ran, so a change made in between goes into the cancel request.
     */
    public static String idd = null;
    /**
     * Read only once, in onCreate: when true, showCancel wires the cancel button; setting it later
     * has no effect on a running instance.
     */
    public static boolean cancel = false;
    /**
     * Assigned in onCreate and used as the context for the offline dialog and the cancel progress
     * dialog.
     */
    public static ShowOrderActivity instance = null;

    /**
     * Action view of the nav_rez drawer item, used as a badge; getCount's success writes into it
     * through initializeCountDrawer.
     */
    TextView countText;

    private DrawerLayout mDrawerLayout;
    /**
     * Created on each cancel click and dismissed by every success and failure callback of that
     * request.
     */
    MaterialDialog progressDialog;

    private SharedPreferences preferences;
    /**
     * Value of "get_today" from count_orders; it sets both the badge text and whether the badge is
     * visible.
     */
    int get_today = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_order);
        // Set before anything else so the offline dialog below can use instance as its context.
        instance = this;

        mDrawerLayout = findViewById(R.id.drawer_layout);
        ImageView menu_button = findViewById(R.id.menu_button);

        menu_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        });
        // Also starts the header request, so the user's name and email are filled in
        // asynchronously.
        setNavigationViewListner();
        // Returns at once; the booking fields are filled only when the response arrives, after
        // onCreate has finished.
        getOrder();
        if (cancel) {
            showCancel();
        }
        Button button = findViewById(R.id.cancel);
        menu_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        });
        NavigationView navigationView = findViewById(R.id.nav_view);
        // countText must be assigned before getCount runs, because that request's success callback
        // writes into it.
        countText  = (TextView) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_rez));
        getCount();

        // Only the mobile and Wi-Fi network types are checked. If neither reports CONNECTED (or is
        // null), a notice is shown, but the requests above have already been sent.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ((mobile == null || mobile.getState() != NetworkInfo.State.CONNECTED) &&
                (wifi == null || wifi.getState() != NetworkInfo.State.CONNECTED)) {
            new MaterialDialog.Builder(instance)
                    .title("Ingen Internett - tilkobling")
                    .content("Sjekk mobildata eller Wi-Fi-tilkoblingen")
                    .positiveText("OK")
                    .positiveColor(getResources().getColor(R.color.colorButton))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        // The OK callback adds no action of its own.
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        }
                    })
                    .show();
        }
    }


    /**
     * Posts an empty body to the index endpoint and copies user.name and user.email into the first
     * header view of the drawer. If either key is missing, the JSONException is swallowed and the
     * header keeps its layout text. Failures leave the header unchanged.
     */
    private void getdata() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();

        preferences = getSharedPreferences("preferences",
                MODE_PRIVATE);
        // With no stored token the default "" is used, so the header becomes "Bearer " followed by
        // nothing.
        String token = preferences.getString("token", "");

        client.addHeader("Authorization", "Bearer " + token);
        client.post("https://booking-service.example/AP/api/index", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                try {
                    NavigationView navigationView = findViewById(R.id.nav_view);

                    View header = navigationView.getHeaderView(0);

                    String name_des = responseBody.getJSONObject("user").getString("name");

                    String email_des = responseBody.getJSONObject("user").getString("email");

                    TextView textEmail = header.findViewById(R.id.textEmail);
                    textEmail.setText(email_des);

                    TextView textName = header.findViewById(R.id.textName);
                    textName.setText(name_des);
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

    private void setNavigationViewListner() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        getdata();
    }

    /**
     * Called from getOrder's success with the order's user_id and coordinates. It sends them as
     * employee_id, lat and lng and shows the name, distance and photo from the "Employee" object.
     * The distance text is shown exactly as received, with no formatting. A missing key stops the
     * updates that follow it.
     */
    private void emp(final String id_emp, final String lat,final String lng) {
        AsyncHttpClient client = new AsyncHttpClient();
        final RequestParams data = new RequestParams();
        preferences = getSharedPreferences("preferences",
                MODE_PRIVATE);
        String token = preferences.getString("token", "");
        data.put("employee_id", id_emp);
        data.put("lat", lat);
        data.put("lng", lng);
        client.addHeader("Authorization", "Bearer " + token);
        client.post("https://booking-service.example/AP/api/get_employee", data, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                try {
                    String distance = responseBody.getJSONObject("Employee").getString("distance");
                    String photo = responseBody.getJSONObject("Employee").getString("photo");
                    String name = responseBody.getJSONObject("Employee").getString("name");
                    TextView empName = findViewById(R.id.empName);
                    empName.setText(name);
                    TextView distanceT = findViewById(R.id.distance);
                    distanceT.setText(distance);
                    // The photo URL is handed to Picasso, so the image appears later, or the
                    // fallback drawable shows if the load fails.
                    LoadImageFromWebOperations(photo, findViewById(R.id.profile_image));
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
     * Posts idd as "id" to order_show and fills the summary views from the "order" object. Each
     * failure variant shows the blad toast.
     */
    private void getOrder() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        preferences = getSharedPreferences("preferences",
                MODE_PRIVATE);

        String token = preferences.getString("token", "");
        data.put("id", idd);
        client.addHeader("Authorization", "Bearer " + token);
        client.post("https://booking-service.example/AP/api/order_show", data, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                try {
                    JSONObject order = responseBody.getJSONObject("order");
                    // The list must be present: getJSONArray throws when it is missing, and then
                    // none of the views below are filled.
                    JSONArray service = responseBody.getJSONArray("additional_service_list");
                    TextView SummDate = findViewById(R.id.SummDate);
                    TextView SummHour = findViewById(R.id.SummHour);
                    TextView input_Name_User = findViewById(R.id.input_Name_User);
                    TextView input_Email_User = findViewById(R.id.input_Email_User);
                    TextView input_Phone_User = findViewById(R.id.input_Phone_User);
                    TextView input_Address_User = findViewById(R.id.input_Address_User);
                    EditText shipper_field = findViewById(R.id.shipper_field);
                    TextView TotalPriceSumm = findViewById(R.id.TotalPriceSumm);
                    // substring(0,5) keeps the first five characters of hour, so "14:30:00"
                    // becomes "14:30". A shorter hour string throws
                    // StringIndexOutOfBoundsException, which the JSONException catch does not
                    // handle.
                    SummDate.setText(order.getString("date") + " " + order.getString("hour").substring(0,5));
                    SummHour.setText(order.getString("hour").substring(0,5));
                    input_Name_User.setText(order.getString("name"));
                    input_Email_User.setText(order.getString("email"));
                    input_Phone_User.setText(order.getString("number"));
                    input_Address_User.setText(order.getString("address"));
                    // The employee request starts here, so it is already sent even if a later key
                    // such as price or additional is missing and the remaining fields stay empty.
                    emp(order.getString("user_id"),order.getString("lat"),order.getString("lng"));
                    // The price and unit are joined with no space, so a price of 499 shows as
                    // "499NOK".
                    TotalPriceSumm.setText(order.getString("price") + "NOK");
                    if (order.getString("home") == "1") {
                        shipper_field.setText(order.getString("additional"));
                    } else {
                        shipper_field.setText(order.getString("additional"));
                    }
                } catch (JSONException e) {
                    // Fields set before the failing key keep their new values; the rest keep their
                    // layout text.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                Toast.makeText(ShowOrderActivity.this, R.string.blad, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(ShowOrderActivity.this, R.string.blad, Toast.LENGTH_LONG).show();
            }

            // This string-body failure calls super first and then shows the same toast as the JSON
            // variants.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Toast.makeText(ShowOrderActivity.this, R.string.blad, Toast.LENGTH_LONG).show();
            }
        });
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // nav_rez only closes this screen and returns to the one below. The calendar, contact and
        // settings branches also finish ReservationsActivity.instance, so they expect it to be
        // non-null.
        switch (id) {
            case R.id.nav_rez:
                this.finish();
                break;
            case R.id.nav_callendar:
                ReservationsActivity.instance.finish();
                finish();
                break;
            case R.id.nav_contact:
                ReservationsActivity.instance.finish();
                Intent i = new Intent(this, KontaktActivity.class);
                startActivity(i);
                finish();
                break;
            case R.id.nav_settings:
                ReservationsActivity.instance.finish();
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                finish();
                break;
            // Logging out needs confirmation: the positive button runs logout, and the negative
            // button only dismisses the dialog.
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
            // Any other item id shows a plain "TEST" message.
            default:
                new AlertDialog.Builder(this)
                        .setMessage("TEST").create().show();
                break;
        }

        // The drawer closes for every item. Returning true makes NavigationView show the item as
        // selected.
        mDrawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Picasso loads the URL asynchronously into imv and shows backgroundgradient if the load
     * fails. The success and error callbacks take no further action.
     */
    private void LoadImageFromWebOperations(String url, ImageView imv) {
        Picasso.with(this)
                .load(url)
                .error(R.drawable.backgroundgradient)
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
     * Gives the anuluj layout full width, content height and a top margin of 20 pixels (layout
     * margins are in pixels, not dp). It then installs the click handler that sends the
     * cancellation.
     */
    public void showCancel() {
        LinearLayout ll = findViewById(R.id.anuluj);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        params.topMargin = 20;

        ll.setLayoutParams(params);

        Button cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // progress(true, 0) shows an indeterminate spinner until one of the callbacks
                // below dismisses it.
                progressDialog = new MaterialDialog.Builder(ShowOrderActivity.instance)
                        .title("Vennligst vent")
                        .content("Avbestilling pågår")
                        .widgetColor(getResources().getColor(R.color.colorButton))
                        .progress(true, 0)
                        .show();

                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams data = new RequestParams();

                preferences = getSharedPreferences("preferences",
                        MODE_PRIVATE);
                String token = preferences.getString("token", "");

                data.put("id", idd);
                client.addHeader("Authorization", "Bearer " + token);
                client.post("https://booking-service.example/AP/api/order/set_canceled", data, new JsonHttpResponseHandler() {
                    // A JSON object or array body gives no user feedback; the handler only
                    // dismisses the spinner.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        super.onSuccess(statusCode, headers, response);
                        progressDialog.dismiss();
                    }

                    // A plain-text answer is checked both here and in the string onFailure below,
                    // and both handle "true" and "false" the same way. Any other text only
                    // dismisses the spinner.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        super.onSuccess(statusCode, headers, responseString);
                        if (Objects.equals(responseString, "true")) {
                            // On "true", OK finishes this screen and the current
                            // ReservationsActivity, then starts a new ReservationsActivity. It
                            // relies on ReservationsActivity.instance being set.
                            new MaterialDialog.Builder(ShowOrderActivity.this)
                                    .title("")
                                    .content("Avbestilling er mottatt")
                                    .positiveText("OK")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            ShowOrderActivity.this.finish();
                                            ReservationsActivity.instance.finish();
                                            Intent i = new Intent(ShowOrderActivity.this, ReservationsActivity.class);
                                            startActivity(i);
                                        }
                                    })
                                    .show();
                        } else if (Objects.equals(responseString, "false")) {
                            new AlertDialog.Builder(ShowOrderActivity.this)
                                    .setMessage("Nie można anulować - za późno").create().show();
                        }
                        // The spinner is dismissed after any result dialog is shown, whatever the
                        // text was.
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
                        // Same "true"/"false" branching as the string onSuccess, but with longer
                        // messages; the refusal text states the 24-hour cancellation limit.
                        if (Objects.equals(responseString, "true")) {
                            new MaterialDialog.Builder(ShowOrderActivity.this)
                                    .title("Avbestilling")
                                    .content("Din avbestilling er  mottatt. Startes prosessen for din tilbakebetaling. Tilbakebetaling vil bli gjort til deg innen 3-5 bankdagar")
                                    .positiveText("OK")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            ShowOrderActivity.this.finish();
                                            ReservationsActivity.instance.finish();
                                            Intent i = new Intent(ShowOrderActivity.this, ReservationsActivity.class);
                                            startActivity(i);
                                        }
                                    })
                                    .show();
                        } else if (Objects.equals(responseString, "false")) {
                            new AlertDialog.Builder(ShowOrderActivity.this)
                                    .setTitle("Avbestilling")
                                    .setMessage("Det er for sent å avbestille. Avbestilling må skje senest 24 timer før oppdraget.").create().show();
                        }
                        progressDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Clears the stored token, opens LoginActivity in a cleared task and finishes this screen. It
     * then finishes the other screens whose static instance is set, ignoring any exception, and
     * finally signs out of the Facebook login.
     */
    private void logout() {
        preferences = getSharedPreferences("preferences",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("token", "");
        // commit writes synchronously, so the token is already empty before LoginActivity starts
        // and reads the preferences.
        editor.commit();

        Intent i = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back cannot
        // return to the signed-in screens.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();

        if(SelectActivity.instance !=null)
            try{SelectActivity.instance.finish();}catch(Exception e){}
        if(ReservationsEmployeeActivity.instance !=null)
            try{ReservationsEmployeeActivity.instance.finish();}catch(Exception e){}
        if(SettingsEmployeeActivity.instance !=null)
            try{SettingsEmployeeActivity.instance.finish();}catch(Exception e){}
        LoginManager.getInstance().logOut();
    }

    /**
     * Styles the badge and shows get_today as its text.
     */
    private void initializeCountDrawer(){
        countText.setGravity(Gravity.CENTER);
        countText.setTypeface(null, Typeface.BOLD);
        countText.setTextColor(getResources().getColor(R.color.white));
        countText.setBackground(getResources().getDrawable(R.drawable.badgeback));
        countText.setText(""+get_today);
        // Uses the height measured so far to make the badge square. Before the first layout pass,
        // getHeight returns 0.
        countText.setWidth(countText.getHeight());
        // A count of 3 shows "3". A count of 0 makes the badge INVISIBLE, which hides it but keeps
        // its space in the menu row.
        if(get_today>0){
            countText.setVisibility(View.VISIBLE);
        }else{
            countText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the badge each time the screen returns to the foreground. Together with the
        // call in onCreate, a first start sends two count requests.
        getCount();
    }

    /**
     * Posts an empty body to count_orders and stores "get_today" in the field before redrawing the
     * badge. Failures are ignored.
     */
    private void getCount() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        preferences = getSharedPreferences("preferences",
                MODE_PRIVATE);
        String token = preferences.getString("token", "");
        client.addHeader("Authorization", "Bearer " + token);
        client.post("https://booking-service.example/AP/api/order/count_orders", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                try {
                    get_today = responseBody.getInt("get_today");
                    initializeCountDrawer();
                } catch (JSONException e) {
                    // The count resets to 0, but initializeCountDrawer is not called, so the badge
                    // keeps showing its previous value.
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
