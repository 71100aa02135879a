package itcp.com.renhold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.widget.TextView;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void customerLandsOnSelectWithNameInDrawer() {
        SelectActivity select = login(CUSTOMER, "kari123", SelectActivity.class);
        TextView name = ((NavigationView) select.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.textName);
        until(() -> name.getText().toString().equals("Kari Nordmann"));
        assertFalse(token().isEmpty());
    }
}
