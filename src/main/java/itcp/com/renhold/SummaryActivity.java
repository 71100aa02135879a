/*
 * Builds a cleaning order from the booking screens that are still open, then shows its date, hour,
 * address, duration, price and extra services. Two authorized requests fill in the customer's
 * details and the chosen cleaner, and the send button posts the complete order. read(),
 * closeBooking() and reloadHours() are the hooks a subclass overrides to work with other booking
 * screens, and removal is the flag sent with the order. On success the booking screens and this
 * one close and SelectActivity is notified. A 409 answer shows a toast and sends the user back to
 * the hour list.
 */
package itcp.com.renhold;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the cleaning order built on ConfigActivity and MainActivity, with the user's details and
 * the chosen cleaner, and places it. SummaryRemovalActivity does the same for a removal cleaning.
 */
public class SummaryActivity extends AppCompatActivity {

    /**
     * Order values copied in by order(...) during read(); onCreate, emp() and order() use them
     * afterwards.
     */
    protected String date, hour, employee, address, additionals;
    protected int time;
    protected double price, lat, lon;
    /**
     * Raw list whose elements are cast to JSONObject and read by their name and count keys.
     */
    protected List services;
    /**
     * Stays 0 here; SummaryRemovalActivity's read() sets it to 1.
     */
    protected int removal = 0;
    private SharedPreferences preferences;

    /** Takes the order built so far from the booking screens. */
    protected void read() {
        // Reads the static instances, so MainActivity and ConfigActivity must still exist when
        // this screen is created.
        MainActivity main = MainActivity.instance;
        ConfigActivity config = ConfigActivity.instance;
        order(main.getDate(), main.getHour(), main.getEmployee(), config.getAddress(), config.getTotalTime(),
                config.getTotalCost(), config.getadditionals(), config.getadditionalsString(), config.getLat(), config.getLon());
    }

    protected void order(String date, String hour, String employee, String address, int time, double price,
                         List services, String additionals, double lat, double lon) {
        this.date = date;
        this.hour = hour;
        this.employee = employee;
        this.address = address;
        this.time = time;
        this.price = price;
        this.services = services;
        this.additionals = additionals;
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * Closes the two booking screens beneath this one, so the flow returns to the home screen
     * after an order is stored.
     */
    protected void closeBooking() {
        ConfigActivity.instance.finish();
        MainActivity.instance.finish();
    }

    protected void reloadHours() {
        MainActivity.instance.powrot();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary);
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        // read() must run before the views below are filled, because they use the copied fields.
        read();

        ((TextView) findViewById(R.id.SummDate)).setText(date);
        ((TextView) findViewById(R.id.SummHour)).setText(hour.substring(0, 5));
        ((TextView) findViewById(R.id.input_Address_User)).setText(address);
        ((TextView) findViewById(R.id.totalTime)).setText(time / 60 + "h : " + time % 60 + "m");
        ((TextView) findViewById(R.id.TotalPriceSumm)).setText(price + " NOK");
        LinearLayout dodatkowe = findViewById(R.id.dodatkowe);
        for (Object service : services) {
            TextView row = new TextView(this);
            row.setText(((JSONObject) service).optString("name") + "  " + ((JSONObject) service).optInt("count") + " stk");
            dodatkowe.addView(row);
        }
        // Both requests start without waiting for each other. Each fills only its own views, and
        // on failure it leaves them as they are.
        getdata();
        emp();

        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                order();
            }
        });
    }

    private AsyncHttpClient client() {
        AsyncHttpClient client = new AsyncHttpClient();
        // The token is read for each request, so a token stored after this screen opened is the
        // one sent.
        client.addHeader("Authorization", "Bearer " + preferences.getString("token", ""));
        return client;
    }

    private void getdata() {
        client().post("https://service.example/AP/api/index", new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                try {
                    JSONObject user = responseBody.getJSONObject("user");
                    // JSONObject.getString turns a JSON null into the text "null", which the check
                    // below compares against.
                    String number = user.getString("number");
                    ((EditText) findViewById(R.id.input_Name_User)).setText(user.getString("name"));
                    ((EditText) findViewById(R.id.input_Email_User)).setText(user.getString("email"));
                    ((EditText) findViewById(R.id.input_Phone_User)).setText(Objects.equals(number, "null") ? "+47" : number);
                } catch (JSONException ignored) { }
            }
        });
    }

    private void emp() {
        RequestParams data = new RequestParams();
        data.put("employee_id", employee);
        // The pickup coordinates go with the cleaner's id, and the answer carries the distance
        // shown beside the name.
        data.put("lat", Double.valueOf(lat));
        data.put("lng", Double.valueOf(lon));
        client().post("https://service.example/AP/api/get_employee", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                try {
                    JSONObject emp = responseBody.getJSONObject("Employee");
                    ((TextView) findViewById(R.id.empName)).setText(emp.getString("name"));
                    ((TextView) findViewById(R.id.distance)).setText(emp.getString("distance"));
                    // Picasso loads the photo off the main thread and shows the launcher icon if
                    // loading fails.
                    Picasso.with(SummaryActivity.this).load(emp.getString("photo")).error(R.mipmap.ic_launcher)
                            .into((ImageView) findViewById(R.id.profile_image));
                } catch (JSONException ignored) { }
            }
        });
    }

    private void order() {
        RequestParams data = new RequestParams();
        data.put("date", date);
        data.put("hour", hour);
        data.put("employee_id", employee);
        data.put("time", time);
        data.put("price", Double.valueOf(price));
        data.put("lat", Double.valueOf(lat));
        data.put("lng", Double.valueOf(lon));
        data.put("address", address);
        data.put("name", ((EditText) findViewById(R.id.input_Name_User)).getText().toString());
        data.put("email", ((EditText) findViewById(R.id.input_Email_User)).getText().toString());
        data.put("number", ((EditText) findViewById(R.id.input_Phone_User)).getText().toString());
        data.put("additional", ((EditText) findViewById(R.id.shipper_field)).getText().toString());
        data.put("additional_services", additionals);
        data.put("removal", removal);
        // The button stays disabled until an answer arrives, so a double tap cannot post the order
        // twice; only a failure re-enables it.
        findViewById(R.id.send).setEnabled(false);
        client().post("https://service.example/AP/api/order/store", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The booking screens close first, then this one, and then SelectActivity.instance
                // is called, so the home screen must exist at this point.
                closeBooking();
                finish();
                SelectActivity.instance.kupiono();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                findViewById(R.id.send).setEnabled(true);
                // Only 409 closes this screen; any other JSON failure just re-enables the button
                // for another try.
                if (statusCode == 409) {
                    Toast.makeText(getApplicationContext(), "Tiden er ikke lenger ledig. Velg en annen tid.", Toast.LENGTH_LONG).show();
                    // reloadHours() runs before finish(), so the hour screen behind is told to
                    // reload when this one closes.
                    reloadHours();
                    finish();
                }
            }
        });
    }
}
