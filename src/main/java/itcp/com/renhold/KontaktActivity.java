package itcp.com.renhold;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The firm's contact page, opened from the customer drawer.
 */
public class KontaktActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kontakt);
    }
}
