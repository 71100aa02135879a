/*
 * Geocodes a typed address into at most five matches and lists them as tappable rows. It hands the
 * tapped match's coordinates and first address line to whichever of four booking or settings
 * screens opened it. The search field starts from the static text that the opener sets. On Android
 * 13 and later, geocoding uses the listener API; below that it runs on a plain thread. Both paths
 * end in show(), which rebuilds the list on the UI thread, and a geocoding error is shown the same
 * way as an empty result.
 */
package itcp.com.renhold;

import android.arch.lifecycle.Lifecycle;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Address search. The screen that opens it puts its current address in text; the place the user
 * picks goes back through that screen's getLoc(lat, lon, address), and this screen closes.
 */
public class MapsActivity extends AppCompatActivity {

    /**
     * Static so the opener can set it before starting this activity; onCreate copies it into the
     * field once.
     */
    public static String text = "";

    /**
     * The screen that opened this one: of the four that do, the one still started (it is paused
     * behind this one, the others are stopped or gone).
     */
    private AppCompatActivity caller;
    /**
     * Package-visible; the tests reach it to feed the geocoder's results.
     */
    Geocoder geocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Results are asked for in the Norwegian Bokmål locale.
        geocoder = new Geocoder(this, new Locale("nb", "NO"));
        // Every candidate is checked and a later match overwrites an earlier one, so if several
        // pass, the last in this array wins. If none passes, caller stays null.
        for (AppCompatActivity a : new AppCompatActivity[]{ConfigActivity.instance, ConfigRemovalActivity.instance,
                SettingsActivity.instance, SettingsEmployeeActivity.instance}) {
            // isFinishing excludes a screen that is closing, and the STARTED check excludes
            // screens stopped behind others.
            if (a != null && !a.isFinishing() && a.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                caller = a;
            }
        }
        final EditText input = findViewById(R.id.input_adress);
        input.setText(text);
        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(input.getText().toString());
            }
        });
    }

    private void search(final String query) {
        // The listener overload of getFromLocationName exists only from API 33. The blocking
        // overload used below that must stay off the main thread, hence the new Thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocationName(query, 5, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    show(addresses);
                }

                @Override
                public void onError(String errorMessage) {
                    show(new ArrayList<Address>());
                }
            });
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        show(geocoder.getFromLocationName(query, 5));
                    } catch (IOException e) {
                        // A failing lookup becomes an empty list, so the user sees the no-address
                        // row instead of nothing.
                        show(new ArrayList<Address>());
                    }
                }
            }).start();
        }
    }

    private void show(final List<Address> addresses) {
        // Both geocoding paths can call back on a background thread, and views may only be changed
        // on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout lin = findViewById(R.id.lin);
                // Clears the rows of an earlier search before adding the new ones.
                lin.removeAllViews();
                // An empty result adds one plain row; with no addresses the loop below adds
                // nothing.
                if (addresses.isEmpty()) {
                    TextView none = new TextView(MapsActivity.this);
                    none.setText("Fant ingen adresse");
                    lin.addView(none);
                }
                for (final Address address : addresses) {
                    TextView row = new TextView(MapsActivity.this);
                    row.setPadding(16, 32, 16, 32);
                    row.setText(address.getAddressLine(0));
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The same first address line shown on the row is what the caller
                            // receives as the address.
                            pick(address.getLatitude(), address.getLongitude(), address.getAddressLine(0));
                        }
                    });
                    lin.addView(row);
                }
            }
        });
    }

    private void pick(double lat, double lon, String address) {
        if (caller instanceof ConfigActivity) {
            ((ConfigActivity) caller).getLoc(lat, lon, address);
        } else if (caller instanceof ConfigRemovalActivity) {
            ((ConfigRemovalActivity) caller).getLoc(lat, lon, address);
        } else if (caller instanceof SettingsActivity) {
            ((SettingsActivity) caller).getLoc(lat, lon, address);
        } else if (caller instanceof SettingsEmployeeActivity) {
            ((SettingsEmployeeActivity) caller).getLoc(lat, lon, address);
        }
        // This runs even when no caller was found, so a tap always closes the search.
        finish();
    }
}
