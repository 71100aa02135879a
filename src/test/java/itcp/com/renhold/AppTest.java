package itcp.com.renhold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app's screens under Robolectric against the backend stand-in that BackendListener
 * started. Screens are opened as the app opens them: from the intent the previous screen started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String CUSTOMER = "kari@example.no";
    static final String EMPLOYEE = "ola@example.no";

    @Before
    public void online() {
        // screens of earlier tests stay started under Robolectric; an app process has only its own
        ConfigActivity.instance = null;
        ConfigRemovalActivity.instance = null;
        SettingsActivity.instance = null;
        SettingsEmployeeActivity.instance = null;
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // a Wi-Fi-only device, such as a tablet: it has no mobile network at all
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    }

    /** Runs the main looper until the condition holds, as answers arrive from loopj's threads. */
    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("the screen did not show the answer");
    }

    /** Opens the screen that the given one started last, and checks it is of the given class. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void click(View v) {
        v.performClick();
    }

    /** Taps the screen where it shows the word, as a finger does: the tap goes to whatever takes it there. */
    static void tap(Activity a, String word) {
        View root = a.getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(word, 1, found.size());
        int[] at = new int[2];
        found.get(0).getLocationInWindow(at);
        float x = at[0] + found.get(0).getWidth() / 2f, y = at[1] + found.get(0).getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the dialog shown last (plain or MaterialDialog) says the given text. */
    static void dialogShows(String part) {
        until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView t = d == null ? null : d.findViewById(android.R.id.message);
            t = t != null ? t : d == null ? null : (TextView) d.findViewById(com.afollestad.materialdialogs.R.id.md_content);
            return t != null && d.isShowing() && t.getText().toString().contains(part);
        });
    }

    /** Signs in through LoginActivity and opens the home screen it starts. */
    static <T extends Activity> T login(String email, String password, Class<T> home) {
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().clear().commit();
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.input_email, email);
        type(login, R.id.input_password, password);
        click(login, R.id.loginButton);
        until(login::isFinishing);
        return next(login, home);
    }

    /** Chooses a drawer item of the screen, as its NavigationView does. */
    static void drawer(Activity a, int item) {
        NavigationView nav = a.findViewById(R.id.nav_view);
        ((NavigationView.OnNavigationItemSelectedListener) a).onNavigationItemSelected(nav.getMenu().findItem(item));
    }

    static String token() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("token", "");
    }

    /** Stores the given token in the app's place, as a sign-in does, and gives the one it replaces. */
    static String storeToken(String token) {
        String old = token();
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString("token", token).commit();
        return old;
    }

    /** Waits until the screen tells that a request failed, then clears the notice. */
    static void errorShown() {
        until(() -> RuntimeEnvironment.getApplication().getString(R.string.blad).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** Logs out through the screen's drawer: the login screen starts with the screens below it cleared. */
    static void logout(Activity a) {
        drawer(a, R.id.nav_logout);
        dialogShows("logge av");
        ProfileTest.confirm();
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    /** Calls the stand-in directly, to read its state or set a test's scene. */
    static String api(String call, String token, String... params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://service.example/AP/api/" + call).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            form.append(i > 0 ? "&" : "").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        if (in == null) {
            return "";
        }
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    static String tokenOf(String email, String password) throws Exception {
        return new JSONObject(api("login", "", "email", email, "password", password)).getString("token");
    }
}
