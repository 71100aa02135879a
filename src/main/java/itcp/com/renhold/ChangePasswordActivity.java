/*
 * Collects the old password and a new one typed twice, and checks on the device that all three
 * fields are filled and the two new entries match. Only then does it post the old and new password
 * with the stored sign-in token as a bearer header. A successful answer replaces this screen with
 * LogOutActivity. Any failure shows the same wrong-password dialog whatever its status, and the
 * form stays filled for another try.
 */
package itcp.com.renhold;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Changes the signed-in user's password, then offers to log out so the new one can be used.
 */
public class ChangePasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String old = ((EditText) findViewById(R.id.old_password)).getText().toString();
                String password = ((EditText) findViewById(R.id.input_password)).getText().toString();
                String repeat = ((EditText) findViewById(R.id.repeat_password)).getText().toString();
                // Emptiness is tested before the mismatch, so three blank fields give the fill-in
                // message rather than the mismatch one.
                if (old.isEmpty() || password.isEmpty() || repeat.isEmpty()) {
                    message(" Fyll ut feltene (alle må fylles ut)");
                } else if (!password.equals(repeat)) {
                    message("Passordene er ikke like");
                } else {
                    send(old, password);
                }
            }
        });
    }

    private void send(String old, String password) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        data.put("old_password", old);
        data.put("password", password);
        // The token is read when the request is sent, from the same preferences LoginActivity
        // writes.
        String token = getSharedPreferences("preferences", MODE_PRIVATE).getString("token", "");
        client.addHeader("Authorization", "Bearer " + token);
        client.post("https://service.example/AP/api/change_password", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // finish() after startActivity takes this form off the back stack, so Back from
                // the log-out screen does not return to it.
                startActivity(new Intent(ChangePasswordActivity.this, LogOutActivity.class));
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                message("Feil passord");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                message("Feil passord");
            }
        });
    }

    private void message(String text) {
        new AlertDialog.Builder(this).setMessage(text).create().show();
    }
}
