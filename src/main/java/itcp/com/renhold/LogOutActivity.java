/*
 * A small confirm-logout window sized to most of the screen width. The confirm button clears the
 * saved token, opens the login screen as a fresh task, closes the other screens that are still
 * open and ends the Facebook session. The cancel button just closes the window.
 */
package itcp.com.renhold;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import com.facebook.login.LoginManager;

public class LogOutActivity extends AppCompatActivity {

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_out);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;

        // Width is 80% of the display width in pixels and height is a fixed 270 pixels; for
        // example, a 1080-pixel-wide display gives 864.
        getWindow().setLayout((int) (width*.8),270);

        Button Btak = findViewById(R.id.Btak);

        Btak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                preferences = getSharedPreferences("preferences", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // commit writes the empty token synchronously, before login starts.
                editor.putString("token", "");
                editor.commit();

                Intent i = new Intent(LogOutActivity.this,LoginActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);

                finish();

                // Each screen is closed in its own null check and try, so one failure does not
                // stop the others.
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

                LoginManager.getInstance().logOut();


            }
        });

        Button Bnie = findViewById(R.id.Bnie);
        Bnie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();

            }
        });

    }
}
