/*
 * Shows the signed-in user's past orders as a tappable list, and gives the shared navigation
 * drawer its actions. onCreate builds the drawer and the month-name table. It then starts two
 * authorized requests that each read the saved token: one fills the drawer header with the user's
 * name and email, the other loads the orders. The loaded orders are kept in a field and drawn by
 * showDates, and tapping an entry opens SendCommentActivity with that order's id. Logging out
 * clears the token, opens the login screen as a fresh task and closes the other screens that are
 * still open.
 */
package itcp.com.renhold;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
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

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentListActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set in onCreate so other screens can reach and close this one through the class; it stays
     * null until the first onCreate.
     */
    public static CommentListActivity instance = null;

    private DrawerLayout mDrawerLayout;

    /**
     * Reassigned from the same "preferences" file before each token read or write, so it is never
     * read before onCreate.
     */
    private SharedPreferences preferences;
    TextView countText;

    private MaterialDialog progressDialog;
    ImageView star;

    /**
     * Holds the "orders" array from the last successful load; showDates reads it and must only run
     * after it has been set.
     */
    private JSONArray orders;
    /**
     * Month names in calendar order, so a one-based month number m maps to index m-1.
     */
    private List<String> msc = new ArrayList<>();
    private List<String> days = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_list);
        instance = this;
        mDrawerLayout = findViewById(R.id.drawer_layout);

        final ImageView menu_button = findViewById(R.id.menu_buttonReservation);
        menu_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        });

        star = findViewById(R.id.star);

        // This also fires the profile request, so the header can fill in while the order list is
        // still loading.
        setNavigationViewListner();

        NavigationView navigationView = findViewById(R.id.nav_view);

        countText = (TextView)MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_rez));

        // Must be filled before getComments, because showDates looks up month names in this list.
        msc.add(getString(R.string.styczen));
        msc.add(getString(R.string.luty));
        msc.add(getString(R.string.marzec));
        msc.add(getString(R.string.kwiecien));
        msc.add(getString(R.string.maj));
        msc.add(getString(R.string.czerwiec));
        msc.add(getString(R.string.lipiec));
        msc.add(getString(R.string.sierpien));
        msc.add(getString(R.string.wrzesien));
        msc.add(getString(R.string.pazdziernik));
        msc.add(getString(R.string.listopad));
        msc.add(getString(R.string.grudzien));

        days.add(getString(R.string.niedziela));
        days.add(getString(R.string.poniedzialek));
        days.add(getString(R.string.wotrek));
        days.add(getString(R.string.sroda));
        days.add(getString(R.string.czwartek));
        days.add(getString(R.string.piatek));
        days.add(getString(R.string.sobota));

        // Runs last in onCreate, once star and msc are ready for the response handler and
        // showDates.
        getComments();

    }

    private void setNavigationViewListner() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Runs each time the listener is wired, which happens once per onCreate.
        getdata();

    }

    private void getdata() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        // An empty default means the request still goes out, as a "Bearer " header with no token.
        String token = preferences.getString("token","");

        client.addHeader("Authorization", "Bearer "+token);
        client.post("https://service.example/AP/api/index", data, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {

                try {
                    // The header view is looked up inside the callback and filled from the "user"
                    // object; if either key is missing, the catch leaves the header as it was.
                    View header = ((NavigationView) findViewById(R.id.nav_view)).getHeaderView(0);

                    String name = responseBody.getJSONObject("user").getString("name");
                    String email = responseBody.getJSONObject("user").getString("email");


                    TextView textEmail = header.findViewById(R.id.textEmail);
                    textEmail.setText(email);
                    TextView textName = header.findViewById(R.id.textName);
                    textName.setText(name);


                } catch (JSONException e) {

                }
            }


            // These failure overrides do nothing, so a failed profile request shows no message and
            // leaves the header unchanged.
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


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();

        switch (id){

            // This screen sits on top of another one, so closing it goes back to that screen.
            case R.id.nav_rez:
                finish();
                break;

            case R.id.nav_settings:

                // Reads ReservationsActivity's static instance to close that screen too, so the
                // new screen is not stacked on top of it.
                ReservationsActivity.instance.finish();

                Intent i = new Intent(this,SettingsActivity.class);
                startActivity(i);
                finish();

                break;

            case R.id.nav_contact:

                Intent ii = new Intent(this,KontaktActivity.class);
                startActivity(ii);
                ReservationsActivity.instance.finish();
                finish();

                break;

            case R.id.nav_callendar:

                // Closes both this screen and the reservations screen beneath it, which returns to
                // whatever is below them.
                ReservationsActivity.instance.finish();
                finish();

                break;

            case R.id.nav_logout:


                // Logging out only happens after the user confirms; cancelling just dismisses the
                // dialog.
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

                                // Opens the help page in an outside browser through an ACTION_VIEW
                                // intent, but only after the user confirms.
                                Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( "https://service.example/privat/#faq" ) );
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

            default:
                new AlertDialog.Builder(this)
                        .setMessage("TEST")
                        .create()
                        .show();
                break;

        }




        // The drawer is closed for every item, including ones that have already called finish.
        mDrawerLayout.closeDrawer(Gravity.START);
        // Returning false tells NavigationView not to mark the tapped item as selected.
        return false;
    }




    /**
     * Shows an indeterminate progress dialog, then loads orders. Every answer dismisses the
     * dialog; any but the JSONObject one is reported as an error.
     */
    private void getComments() {

        // Built from the static instance, which onCreate has already set to this activity.
        progressDialog = new MaterialDialog.Builder(instance)
                .title("Vennligst vent")
                .content("Laster inn...")
                .widgetColor(getResources().getColor(R.color.colorButton))
                .progress(true, 0)
                .show();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        // The orders request uses the same saved bearer token as the profile request.
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        String token = preferences.getString("token","");

        client.addHeader("Authorization", "Bearer "+token);
        client.get("https://service.example/AP/api/comments/get", data, new JsonHttpResponseHandler(){



            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                progressDialog.dismiss();
                Toast.makeText(CommentListActivity.this, R.string.blad, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);
                progressDialog.dismiss();
                Toast.makeText(CommentListActivity.this, R.string.blad, Toast.LENGTH_LONG).show();
            }

            // Only a JSON object with an "orders" array counts as success.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {

                try {

                    // A missing "orders" key jumps to the catch, which skips showDates and the
                    // star, and the dialog is still dismissed below.
                    orders = responseBody.getJSONArray("orders");
                    showDates();
                    // The star turns yellow only if at least one order came back; an empty array
                    // leaves the list empty and the star unchanged.
                    if (orders.length() > 0) {
                        star.setImageDrawable(getDrawable(R.drawable.star_yellow));
                    }

                } catch (JSONException e) {

                }

                // Placed after the try/catch, so the dialog closes whether or not parsing
                // succeeded.
                progressDialog.dismiss();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                progressDialog.dismiss();
                Toast.makeText(CommentListActivity.this, R.string.blad, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                progressDialog.dismiss();
                Toast.makeText(CommentListActivity.this, R.string.blad, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progressDialog.dismiss();
                Toast.makeText(CommentListActivity.this, R.string.blad, Toast.LENGTH_LONG).show();
            }
        });


    }


    private void showDates(){

        final LinearLayout lin = findViewById(R.id.lin);

        // Clearing first means that calling this again rebuilds the list instead of adding to it.
        lin.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(this);

        // Each order needs "employee_name", "date", "id", "hour", "hour_end" and "removal". If any
        // of them is missing, that one row is skipped and logged, and the loop goes on.
        for(int j = 0; j < orders.length(); j++){
            View inflatedLayout= inflater.inflate(R.layout.history_item, null, false);
            try {
                JSONObject order = orders.getJSONObject(j);

                String employee_name = order.getString("employee_name");
                String  date = order.getString("date");
                String  id = order.getString("id");
                String  hour = order.getString("hour");
                String  hour_end = order.getString("hour_end");
                String  removal = order.getString("removal");

                // The id is stored on the row view so the click listener can read it from the
                // clicked view, not from the loop.
                inflatedLayout.setTag(R.id.idd,id);

                TextView historyHour = inflatedLayout.findViewById(R.id.historyHour);

                // Keeps the first five characters, so "08:30:00" becomes "08:30"; the hour needs
                // at least five characters.
                historyHour.setText(hour.substring(0,5));


                TextView Hdate = inflatedLayout.findViewById(R.id.Hdate);
                // The date is expected as year-month-day. For example, a month part of "03" gives
                // 3, then index 2, which is the third entry in msc. The month must be between 1
                // and 12.
                String month = date.split("-")[1];

                int index = Integer.valueOf(month) ;

                index = index-1;

                String monthName = msc.get(index);

                // The text reads as day, a full stop, the month name, then the year.
                Hdate.setText(date.split("-")[2]+". "+monthName+" "+date.split("-")[0]);

                TextView Htype = inflatedLayout.findViewById(R.id.Htype);
                // A removal value of exactly "1" gives the moving-clean label; any other value
                // gives the regular cleaning label.
                if (Objects.equals(removal, "1")) {
                    Htype.setText("Flyttevask");
                } else {
                    Htype.setText("Vaskehjelp");
                }

                // hide the divider below the last item
                if (orders.length()-1 == j) {
                    LinearLayout kreska = inflatedLayout.findViewById(R.id.kreska);
                    // The divider is collapsed by giving it a zero-by-zero size.
                    kreska.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

                }

                lin.addView(inflatedLayout);

                inflatedLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                            Intent i = new Intent(CommentListActivity.this,SendCommentActivity.class);
                            // Passes the order id that was tagged on this row to the comment
                            // screen.
                            i.putExtra("id",(String)v.getTag(R.id.idd));
                            startActivity(i);

                    }
                });


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }



    private void logout() {
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The token is overwritten with an empty string rather than removed, and commit writes it
        // synchronously before the login screen starts.
        editor.putString("token", "");
        editor.commit();

        Intent i = new Intent(this,LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK starts login as the only screen in a fresh task, which
        // drops the back stack.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);

        finish();

        // Each static instance is checked for null and closed inside its own try, so one failure
        // does not stop the rest from closing.
        if(SelectActivity.instance!= null){
            try{
                SelectActivity.instance .finish();
            }catch (Exception e){

            }
        }

        if(ReservationsEmployeeActivity.instance!= null){
            try{
                ReservationsEmployeeActivity.instance .finish();
            }catch (Exception e){

            }
        }

        if(SettingsEmployeeActivity.instance!= null){
            try{
                SettingsEmployeeActivity.instance .finish();
            }catch (Exception e){

            }
        }

        // Also ends the Facebook login session, so the next login is not done silently with the
        // old account.
        LoginManager.getInstance().logOut();
    }



}
