/*
 * Lets the user rate an order from one to five stars, write a message and post both, with the
 * order id, to a comment endpoint; on success the screen closes and the comment list reloads.
 * onCreate reads the order id from the launching intent, wires the five star views so each tap
 * sets rank and recolours the stars, and through setNavigationViewListner starts a request that
 * fills the drawer header with the user's name and email. The drawer menu finishes sibling screens
 * through their static instance fields before it navigates. Logout clears the stored token and
 * returns to the login screen. Both requests send the token saved under "token" in the
 * "preferences" file as a bearer header.
 */
package itcp.com.renhold;

import android.content.Context;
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
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own drawer item listener; it is registered in setNavigationViewListner, not in the
 * layout.
 */
public class SendCommentActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout mDrawerLayout;
    private List<String> msc = new ArrayList<String>();
    private List<String> days = new ArrayList<String>();
    private SharedPreferences preferences;
    private JSONArray orders;
    private MaterialDialog progressDialog;
    /**
     * Order id taken from the launching intent's "id" extra and sent unchanged as "order_id"; it
     * is null when the extra is absent.
     */
    public String idd;
    /**
     * Action view of the nav_rez drawer item, looked up once in onCreate.
     */
    TextView countText;
    Button send;
    ImageView star;
    ImageView star1, star2, star3, star4, star5;
    /**
     * Points at the most recently created instance of this screen; the send callbacks use it as
     * the Toast context.
     */
    public static SendCommentActivity instance;
    /**
     * Star rating sent as "rating"; it starts at 5, so a comment sent before any star is tapped is
     * rated five, and each star handler sets it to that star's position.
     */
    private int rank=5;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_comment);

        // Assigned first so other screens and the send callbacks can reach this instance as soon
        // as it exists.
        instance = this;
        Intent i = getIntent();
        idd = i.getStringExtra("id");
        star1 = findViewById(R.id.star1);
        star2 = findViewById(R.id.star2);
        star3 = findViewById(R.id.star3);
        star4 = findViewById(R.id.star4);
        star5 = findViewById(R.id.star5);
        send = findViewById(R.id.send);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        ImageView menu_button = findViewById(R.id.menu_buttonReservation);
        menu_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        });
        star = findViewById(R.id.star);
        // Besides registering the drawer listener, this starts the profile request, so the header
        // is refreshed on every create.
        setNavigationViewListner();


        NavigationView navigationView = findViewById(R.id.nav_view);
        // The cast needs the menu layout to give nav_rez a TextView action view; any other view
        // type would throw ClassCastException here.
        countText = (TextView) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_rez));

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        // Each star handler paints stars 1 to n yellow and the rest white, where n is its own
        // position; tapping star 3, for example, sets rank to 3 with stars 1 to 3 yellow and 4 and
        // 5 white. Until the first tap the drawables come from the layout.
        star1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rank=1;
                star1.setImageDrawable(getDrawable(R.drawable.star_yellow));
                star2.setImageDrawable(getDrawable(R.drawable.star_white));
                star3.setImageDrawable(getDrawable(R.drawable.star_white));
                star4.setImageDrawable(getDrawable(R.drawable.star_white));
                star5.setImageDrawable(getDrawable(R.drawable.star_white));

            }
        });
        star2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rank=2;
                star1.setImageDrawable(getDrawable(R.drawable.star_yellow));
                star2.setImageDrawable(getDrawable(R.drawable.star_yellow));
                star3.setImageDrawable(getDrawable(R.drawable.star_white));
                star4.setImageDrawable(getDrawable(R.drawable.star_white));
                star5.setImageDrawable(getDrawable(R.drawable.star_white));

            }
        });
        star3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rank=3;
                star1.setImageDrawable(getDrawable(R.drawable.star_yellow));
                star2.setImageDrawable(getDrawable(R.drawable.star_yellow));
                star3.setImageDrawable(getDrawable(R.drawable.star_yellow));
                star4.setImageDrawable(getDrawable(R.drawable.star_white));
                star5.setImageDrawable(getDrawable(R.drawable.star_white));

            }
        });
        star4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rank=4;
                star1.setImageDrawable(getDrawable(R.drawable.star_yellow));
                star2.setImageDrawable(getDrawable(R.drawable.star_yellow));
                star3.setImageDrawable(getDrawable(R.drawable.star_yellow));
                star4.setImageDrawable(getDrawable(R.drawable.star_yellow));
                star5.setImageDrawable(getDrawable(R.drawable.star_white));

            }
        });
        star5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rank=5;
                star1.setImageDrawable(getDrawable(R.drawable.star_yellow));
                star2.setImageDrawable(getDrawable(R.drawable.star_yellow));
                star3.setImageDrawable(getDrawable(R.drawable.star_yellow));
                star4.setImageDrawable(getDrawable(R.drawable.star_yellow));
                star5.setImageDrawable(getDrawable(R.drawable.star_yellow));

            }
        });
    }
    /**
     * Every branch falls through to closing the drawer, including those that finish this screen.
     * Returning false leaves the tapped item unhighlighted.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.nav_callendar:
                // Finishes the reservations screen, the comment-list screen and this one, so
                // whatever lies below all three comes back to the front.
                ReservationsActivity.instance.finish();
                CommentListActivity.instance.finish();
                finish();
                break;
            case R.id.nav_rez:
                // Only the comment list and this screen close here, which leaves the reservations
                // screen on top.
                CommentListActivity.instance.finish();
                finish();

                break;
            case R.id.nav_contact:
                ReservationsActivity.instance.finish();
                CommentListActivity.instance.finish();
                // The three screens close and the contact screen starts in their place; the
                // settings case below follows the same pattern.
                Intent i = new Intent(this, KontaktActivity.class);
                startActivity(i);
                finish();
                break;
            case R.id.nav_settings:
                ReservationsActivity.instance.finish();
                CommentListActivity.instance.finish();
                i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                finish();
                break;
            case R.id.nav_hjelp:
                // Asks for confirmation before opening the help page in an external browser
                // through ACTION_VIEW; the negative button only dismisses the dialog.
                new MaterialDialog.Builder(this)
                        .content("Hjelpesiden vil bli åpnet i ekstern nettleser.")
                        .positiveText("APNE").negativeText("AVBRYT")
                        .positiveColor(getResources().getColor(R.color.colorButton))
                        .negativeColor(getResources().getColor(R.color.colorButton))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( "https://service.example/privat/#faq" ) );
                                startActivity(browse);
                            }
                        }).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
                break;
            case R.id.nav_logout:
                // Logging out only happens after confirmation; the negative button dismisses the
                // dialog and leaves the token in place.
                new MaterialDialog.Builder(this)
                        .title("Logg av")
                        .content("Er du sikker pa at du vil logge av?")
                        .positiveText("LOGG AV").negativeText("AVBRYT")
                        .positiveColor(getResources().getColor(R.color.colorButton))
                        .negativeColor(getResources().getColor(R.color.colorButton))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                logout();
                            }
                        }).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
                break;
            default:
                AlertDialog alert = new AlertDialog.Builder(this).setMessage("TEST").create();
                alert.show();
                break;

        }

        mDrawerLayout.closeDrawer(Gravity.START);
        // Returning false means the drawer does not mark the tapped item as checked.
        return false;
    }

    private void setNavigationViewListner() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        getdata();
    }

    /**
     * Posts empty parameters with the bearer token and fills the header's name and email from the
     * "user" object of a JSON object reply. Every failure callback leaves the header as the layout
     * defines it.
     */
    private void getdata() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String token = preferences.getString("token", "");
        client.addHeader("Authorization", "Bearer " + token);
        client.post("https://service.example/AP/api/index", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    // Needs the navigation view to have at least one header view; index 0 is the
                    // first.
                    View header = ((NavigationView) SendCommentActivity.this.findViewById(R.id.nav_view)).getHeaderView(0);

                    // Both values are read before either is shown, so if "user", "name" or "email"
                    // is missing the JSONException skips both setText calls and the header keeps
                    // its layout text.
                    String name = response.getJSONObject("user").getString("name");
                    String email = response.getJSONObject("user").getString("email");

                    TextView textEmail = header.findViewById(R.id.textEmail);
                    textEmail.setText(email);

                    TextView textName = header.findViewById(R.id.textName);
                    textName.setText(name);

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
     * Clears the stored session, sends the user to login and closes every screen it can reach.
     */
    private void logout() {

        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("token", "");
        // commit writes synchronously, so the empty token is stored before LoginActivity starts.
        editor.commit();


        Intent i = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, which makes the
        // login screen the root.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
        // Each remaining screen is finished only when its static instance is set, and each call
        // has its own try block, so a failure on one does not stop the rest or the SDK logout.
        if (SelectActivity.instance != null) {
            try{
                SelectActivity.instance.finish();
            }catch (Exception ex){}
        }
        if (ReservationsEmployeeActivity.instance != null) {
            try {
                ReservationsEmployeeActivity.instance.finish();
            }catch (Exception ex){}
        }
        if (SettingsEmployeeActivity.instance != null) {
            try {
                SettingsEmployeeActivity.instance.finish();
            }catch (Exception ex){}
        }
        // Ends the login session held by the Facebook SDK's LoginManager as well as the app token.
        LoginManager.getInstance().logOut();

    }

    /**
     * Sends rank, the message text (which may be empty) and the order id. JsonHttpResponseHandler
     * hands a success to the JSONObject, JSONArray or String overload depending on how the body
     * parses, so all three carry the same status-code branching: 201 closes the screen, 204 shows
     * a message that the comment was already added, and any other code shows an error toast.
     */
    private void send() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams data = new RequestParams();
        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String token = preferences.getString("token", "");
        // The text is read at send time, so whatever is typed when the button is pressed is what
        // goes out.
        EditText shipper_field = findViewById(R.id.shipper_field);
        data.put("rating",rank);
        data.put("msg",shipper_field.getText().toString());
        data.put("order_id",idd);
        client.addHeader("Authorization", "Bearer " + token);
        client.post("https://service.example/AP/api/comment/store", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // On 201 this screen closes and CommentListActivity, where it is open, is
                // recreated so its list reloads with the new comment.
                if(statusCode==201)
                {
                    finish();
                    if (CommentListActivity.instance != null) CommentListActivity.instance.recreate();
                }else if(statusCode==204)
                {
                    // Here the screen stays open after 204; the JSONArray overload below also
                    // closes it and reloads the list for that code.
                    Toast.makeText(SendCommentActivity.instance,"Dodano już komentarz",Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(SendCommentActivity.instance,"Błąd",Toast.LENGTH_LONG).show();
                }

            }


            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // super runs first, and the branching after it matches the JSONObject case except
                // for the 204 handling.
                super.onSuccess(statusCode, headers, response);
                if(statusCode==201)
                {
                    finish();
                    if (CommentListActivity.instance != null) CommentListActivity.instance.recreate();
                }else if(statusCode==204)
                {
                    Toast.makeText(SendCommentActivity.instance,"Dodano już komentarz",Toast.LENGTH_LONG).show();
                    finish();
                    // Recreating the list is guarded by a null check, so sending still works when
                    // this screen was not opened from the comment list.
                    if (CommentListActivity.instance != null) CommentListActivity.instance.recreate();
                }else {
                    Toast.makeText(SendCommentActivity.instance,"Błąd",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                if(statusCode==201)
                {
                    finish();
                    if (CommentListActivity.instance != null) CommentListActivity.instance.recreate();
                }else if(statusCode==204)
                {
                    Toast.makeText(SendCommentActivity.instance,"Dodano już komentarz",Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(SendCommentActivity.instance,"Błąd",Toast.LENGTH_LONG).show();
                }
            }

            // Any failure shows the R.string.blad message whatever the status code, and the screen
            // stays open so the user can try sending again.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                Toast.makeText(SendCommentActivity.this, R.string.blad, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(SendCommentActivity.this, R.string.blad, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The parent handling runs before the toast, so only the added toast differs from
                // the library's own behaviour.
                super.onFailure(statusCode, headers, responseString, throwable);
                Toast.makeText(SendCommentActivity.this, R.string.blad, Toast.LENGTH_LONG).show();
            }
        });
    }

}
