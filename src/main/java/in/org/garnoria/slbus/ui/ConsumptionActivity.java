package in.org.garnoria.slbus.ui;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.buscom.webservice.DaliAcCommandTask;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;

import java.util.Locale;

/**
 * Energy an AC unit has used, read from its meter ("kwh" in the unit's {"acinfo"} answer), and its
 * cost at the price per unit that AppSettingsSmartLiving keeps; the price is set here.
 */
public class ConsumptionActivity extends BaseActivity {

    private Node node;
    private double units = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consumption);
        node = (Node) getIntent().getSerializableExtra("NODE");
        ((TextView) findViewById(R.id.appTitle)).setText(node.getNodeName());
        findViewById(R.id.closeBtn).setOnClickListener(v -> finish());
        EditText priceEd = findViewById(R.id.priceEd);
        priceEd.setText(String.valueOf(AppSettingsSmartLiving.getPerUnitaPrice()));
        findViewById(R.id.priceBtn).setOnClickListener(v -> {
            try {
                AppSettingsSmartLiving.setPerUnitaPrice(Float.parseFloat(priceEd.getText().toString()));
            } catch (NumberFormatException e) {
                Toast.makeText(getApplicationContext(), "Please enter a price", Toast.LENGTH_SHORT).show();
            }
            showCost();
        });
        new DaliAcCommandTask("{\"acinfo\":{\"nk\":" + node.getNodeKey() + ",\"kwh\":\"?\"}}", (object, reply) -> {
            try {
                units = BusCom.deviceReply(reply).getJSONObject("acinfo").getDouble("kwh");
            } catch (Exception e) {
                e.printStackTrace();
            }
            showCost();
        }, this, AppSettingsSmartLiving.getDeviceIpAddress()).execute();
    }

    private void showCost() {
        if (units < 0) {
            ((TextView) findViewById(R.id.unitsValue)).setText("Consumption not available");
            return;
        }
        ((TextView) findViewById(R.id.unitsValue)).setText(String.format(Locale.US, "%.2f units (kWh)", units));
        ((TextView) findViewById(R.id.costValue)).setText(String.format(Locale.US, "Cost: %.2f",
                units * AppSettingsSmartLiving.getPerUnitaPrice()));
    }
}
