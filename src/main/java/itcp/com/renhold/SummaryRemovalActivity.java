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
        order(main.getDate(), main.getHour(), main.getEmployee(), config.getAddress(), config.getTotalTime(),
                config.getTotalCost(), config.getadditionals(), config.getadditionalsString(), config.getLat(), config.getLon());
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
