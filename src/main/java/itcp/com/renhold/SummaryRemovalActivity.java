package itcp.com.renhold;

/**
 * Summary of a removal cleaning: the same screen as SummaryActivity, fed by the removal booking
 * screens and stored with removal 1.
 */
public class SummaryRemovalActivity extends SummaryActivity {

    @Override
    protected void read() {
        MainRemovalActivity main = MainRemovalActivity.instance;
        ConfigRemovalActivity config = ConfigRemovalActivity.instance;
        date = main.getDate();
        hour = main.getHour();
        employee = main.getEmployee();
        address = config.getAddress();
        time = config.getTotalTime();
        price = config.getTotalCost();
        services = config.getadditionals();
        additionals = config.getadditionalsString();
        lat = config.getLat();
        lon = config.getLon();
        removal = 1;
    }

    @Override
    protected void closeBooking() {
        ConfigRemovalActivity.instance.finish();
        MainRemovalActivity.instance.finish();
    }

    @Override
    protected void reloadHours() {
        MainRemovalActivity.instance.powrot();
    }
}
