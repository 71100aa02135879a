/*
 * Decides the app's first screen. If the preferences already hold a non-empty token, it opens the
 * role's home at once and never inflates the form. Otherwise it shows the sign-in form, posts
 * e-mail and password, and stores the returned token and employee flag before opening that home.
 * The stored token is sent as a bearer header by the other screens' requests and is checked here
 * on the next start. A network failure, a refused sign-in, or an answer lacking either field all
 * end in the same refusal dialog.
 */
package itcp.com.renhold;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher. Signs in with e-mail and password and opens the home screen of the account's role. A
 * token left from an earlier sign-in opens that home at once; logging out empties it.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Kept as a field because the response handler writes to it after onCreate has returned.
     */
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        // A missing employee flag reads as 0, which leads to the customer home.
        if (!preferences.getString("token", "").isEmpty()) {
            home(preferences.getInt("employee", 0));
            // Returning before setContentView skips the form entirely; home() has already finished
            // this activity.
            return;
        }
        setContentView(R.layout.activity_login);

        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = ((EditText) findViewById(R.id.input_email)).getText().toString();
                String password = ((EditText) findViewById(R.id.input_password)).getText().toString();
                // Both fields must be non-empty before any request is sent; otherwise a dialog is
                // shown and nothing is posted.
                if (email.isEmpty() || password.isEmpty()) {
                    new AlertDialog.Builder(LoginActivity.this).setMessage("Fyll ut e-post og passord").create().show();
                    return;
                }
                login(email, password);
            }
        });
    }

    private void login(String email, String password) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        data.put("email", email);
        data.put("password", password);
        client.post("https://service.example/AP/api/login", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Both fields are read before commit, so a response missing either one throws
                    // before anything is saved.
                    int employee = response.getInt("employee");
                    // commit() writes synchronously, so the token is stored before home() starts
                    // the next screen.
                    preferences.edit().putString("token", response.getString("token")).putInt("employee", employee).commit();
                    home(employee);
                } catch (JSONException e) {
                    refused();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                refused();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                refused();
            }
        });
    }

    private void refused() {
        new AlertDialog.Builder(this).setMessage("Feil e-post eller passord").create().show();
    }

    private void home(int employee) {
        // Only the value 1 opens MainEmployeeActivity; 0 or any other value opens SelectActivity.
        // finish() keeps Back from returning to the login screen.
        startActivity(new Intent(this, employee == 1 ? MainEmployeeActivity.class : SelectActivity.class));
        finish();
    }
}
