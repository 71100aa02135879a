/*
 * Shows one order fetched from a server, chosen by the static id, which must be set before this
 * activity starts. onCreate calls dane to send the request, then attaches the address tap handler.
 * The response callback fills the text views, adds one row per additional service, makes the phone
 * number dialable and stores the coordinates in LAT and LNG. The address tap handler later reads
 * those same coordinates. A separate connectivity check in dane shows a dialog when no network is
 * connected.
 */
package itcp.com.renhold;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one order; the static fields are read and written from outside any instance.
 */
public class SummaryEmployeeActivity extends AppCompatActivity {

    private SharedPreferences preferences;



    /**
     * Set in onCreate and used as the Context for rows built in the response callback and for the
     * offline dialog.
     */
    public static SummaryEmployeeActivity instance = null;
    /**
     * Order id sent to the server; it is read once, when dane runs from onCreate.
     */
    public static int id = 0;

    /**
     * Latitude from the response; it stays 0.0 until a successful response sets it.
     */
    private double LAT;
    /**
     * Longitude, paired with LAT and set at the same point in the callback.
     */
    private double LNG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary_employee);
        instance = this;

        // The request is asynchronous, so the address handler below is attached before any
        // response can fill the views.
        dane();

        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.my_statusbar_color));

        //Przycisk cofnij
        ImageView menu_button = findViewById(R.id.menu_button);
        menu_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //////////////////////// MAPA /////////////////////////
        TextView input_Address_User = findViewById(R.id.input_Address_User);
        input_Address_User.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locale.ENGLISH keeps the decimal point as a dot, so LAT 59.91 and LNG 10.75 give
                // "geo:59.910000,10.750000". Before a response arrives, both values are 0.0.
                String map = String.format(Locale.ENGLISH,
                        "geo:%f,%f", LAT,LNG);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(map));
                startActivity(intent);
            }
        });



    }

    /**
     * Posts the order id with a bearer token and fills the screen from the JSON reply, then checks
     * connectivity.
     */
    private void dane() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // An empty string is used when no token has been stored.
        final String token = preferences.getString("token", "");
        data.put("id", id);
        client.addHeader("Authorization", "Bearer " + token);
        client.post("https://orders.example/AP/api/order_show", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // A missing or mistyped key ends filling at that point, and views set before it
                // keep their new text; the user is told.
                try {
                    // Every order field is read from the nested "order" object; getString throws
                    // JSONException if a key is absent.
                    String date = response.getJSONObject("order").getString("date");
                    String hour = response.getJSONObject("order").getString("hour");
                    String hour_end = response.getJSONObject("order").getString("hour_end");
                    String name = response.getJSONObject("order").getString("name");
                    String number = response.getJSONObject("order").getString("number");
                    String address = response.getJSONObject("order").getString("address");
                    String city = response.getJSONObject("order").getString("city");
                    String zip_code = response.getJSONObject("order").getString("zip_code");
                    // The coordinates are stored before any view is touched, so a later error
                    // below still leaves map taps pointing at the server's location.
                    LAT = response.getJSONObject("order").getDouble("lat");
                    LNG = response.getJSONObject("order").getDouble("lng");

                    TextView SummDate = findViewById(R.id.SummDate);
                    // Only the first five characters of the hour are kept, so a value like
                    // "08:30:00" shows as "08:30" after the date.
                    SummDate.setText(date + " " + hour.substring(0,5));

                    TextView SummHour = findViewById(R.id.SummHour);
                    // Both times are cut to five characters, so "08:30:00" and "11:00:00" give
                    // "08:30 - 11:00".
                    SummHour.setText(hour.substring(0,5) + " - " + hour_end.substring(0,5));





                    TextView input_Name_User = findViewById(R.id.input_Name_User);
                    input_Name_User.setText(name);

                    TextView input_Phone_User = findViewById(R.id.input_Phone_User);
                    input_Phone_User.setText(number);

                    // The listener reads the view's current text when tapped, not the number
                    // variable captured here.
                    input_Phone_User.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialContactPhone(((TextView)v).getText().toString());
                        }
                    });


                    TextView input_Address_User = findViewById(R.id.input_Address_User);
                    input_Address_User.setText(address + " " + zip_code + " " + city);

                    // The service list sits at the top level of the response, beside "order"
                    // rather than inside it.
                    JSONArray additional_service_list = response.getJSONArray("additional_service_list");




                    // Rows are appended to this container, and it is not cleared first.
                    LinearLayout dodatkowe = findViewById(R.id.dodatkowe);
                    for (int j = 0; j < additional_service_list.length(); j++) {

                        final JSONObject add = additional_service_list.getJSONObject(j);
                        String nameadd = add.getString("name");
                        add.getString("photo");
                        String count = add.getString("count");
                        // Tworze linearLayout
                        LinearLayout linearLayout1 = new LinearLayout(instance);
                        linearLayout1.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        linearLayout1.setOrientation(LinearLayout.HORIZONTAL);

                        TextView t1 = new TextView(instance);
                        t1.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        t1.setTextSize(20);
                        t1.setTextColor(getResources().getColor(R.color.niedostepny_text));
                        t1.setGravity(Gravity.CENTER);
                        t1.setCompoundDrawablePadding(10);
                        t1.setText(nameadd);
                        linearLayout1.addView(t1);

                        TextView t2 = new TextView(instance);
                        // The count view fills the rest of the row, so its right-aligned text sits
                        // against the right edge, inset by a 70-pixel right padding.
                        LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        );
                        parm.gravity = Gravity.RIGHT;
                        t2.setLayoutParams(parm);
                        t2.setTextSize(20);
                        t2.setTextColor(getResources().getColor(R.color.niedostepny_text));
                        t2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        t2.setPadding(0,0,70,0);
                        // A count of "2" shows as "2 stk".
                        t2.setText(count + " stk");
                        linearLayout1.addView(t2);


                        dodatkowe.addView(linearLayout1);


                    }

                    EditText shipper_field = findViewById(R.id.shipper_field);
                    // The free-text "additional" field of the order goes into an editable field,
                    // so the user can change the text on screen.
                    shipper_field.setText(response.getJSONObject("order").getString("additional"));




                } catch (JSONException e) {
                    Toast.makeText(SummaryEmployeeActivity.this, R.string.blad, Toast.LENGTH_LONG).show();
                }
            }

            // Every failure is reported to the user.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(SummaryEmployeeActivity.this, R.string.blad, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                Toast.makeText(SummaryEmployeeActivity.this, R.string.blad, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The parent handler runs first, then the same error toast as the other failure
                // callbacks.
                super.onFailure(statusCode, headers, responseString, throwable);
                Toast.makeText(SummaryEmployeeActivity.this, R.string.blad, Toast.LENGTH_LONG).show();
            }


        });

        // This check runs right after the request is queued and does not depend on the request's
        // outcome.
        ConnectivityManager connec =
                (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        // Devices without a mobile radio return null for that network type
        NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // The dialog appears only when neither mobile nor Wi-Fi reports CONNECTED.
        NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A device counts as online if either network is CONNECTED; the empty branch means nothing
        // is done in that case.
        if ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) ||
                (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)) {

        } else  {
            // The OK handler is empty, so pressing it only closes the dialog.
            new MaterialDialog.Builder(SummaryEmployeeActivity.instance)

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
     * ACTION_DIAL opens the dialer with the number filled in and places no call itself;
     * Uri.fromParts escapes the number into a tel URI.
     */
    private void dialContactPhone(final String phoneNumber) {
        startActivity(new Intent(Intent.ACTION_DIAL,
                Uri.fromParts("tel", phoneNumber, null)));
    }
}
