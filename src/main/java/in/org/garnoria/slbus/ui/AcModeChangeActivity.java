package in.org.garnoria.slbus.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.common.ac_constants;
import com.garnoria.apps.ui.DialogUtils;

import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.buscom.webservice.DaliAcCommandTask;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.fragment.AcSmartFeatureFragment;
import in.org.garnoria.slbus.fragment.NodeAcDetailsFragment;
import in.org.garnoria.slbus.model.ModeType;

import java.util.ArrayList;
import java.util.List;


/**
 * An AC unit's mode, fan, swing and favourite, over AcSmartFeatureFragment (consumption, diagnosis,
 * service call, product registration), which draws the four buttons. Values go to the unit as their
 * index in ModeType's enums (ac_constants names them) in the {"acinfo"} command that
 * NodeAcDetailsFragment sends; the unit answers with the state it then holds, which
 * NodeDetails.modeType keeps. Changes need the unit on and the value's *_supported flag.
 */
public class AcModeChangeActivity extends BaseActivity {

    /** Asks for the whole state; "?" only reads. */
    private static final String STATE_QUERY = ",\"pwr\":\"?\",\"mode\":\"?\",\"fan\":\"?\",\"swing\":\"?\"";

    /** The device type of the unit's controller, passed on to product registration. */
    public String dtype;
    private Node node;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ac_mode_change);
        node = (Node) getIntent().getSerializableExtra("NODE");
        dtype = getIntent().getStringExtra("DTYPE");
        if (NodeDetails.modeType == null) {
            // The defaults NodeDetails gives an AC before the unit answers.
            NodeDetails.modeType = new ModeType();
            NodeDetails.modeType.setAcMode(ModeType.AcMode.TURBO);
            NodeDetails.modeType.setFanMode(ModeType.FanMode.LOW);
            NodeDetails.modeType.setSwingMode(ModeType.SwingMode.POS1);
        }
        ((TextView) findViewById(R.id.appTitle)).setText(node.getNodeName());
        findViewById(R.id.closeBtn).setOnClickListener(v -> finish());
        initButtonClickListiner();
        showFeatures();
        send(STATE_QUERY);
    }

    private void initButtonClickListiner() {
        findViewById(R.id.acModeBtn).setOnClickListener(v -> {
            ModeType modeType = NodeDetails.modeType;
            if (!canChange(modeType.isMode_supported())) return;
            boolean[] supported = {modeType.isAcmode_turbo_supported(), modeType.isAcmode_auto_supported(),
                    modeType.isAcmode_cool_supported(), modeType.isAcmode_dry_supported(), modeType.isAcmode_eco_supported(),
                    modeType.isAcmode_fan_supported(), true, true, modeType.isAcmode_heat_supported(),
                    modeType.isAcmode_wthr_supported()};
            List<Integer> modes = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < supported.length; i++) {
                if (supported[i]) {
                    modes.add(i);
                    names.add(ac_constants.modeNames[i]);
                }
            }
            DialogUtils.singleChoice("Mode", names.toArray(new CharSequence[0]), modes.indexOf(modeType.getAcMode().ordinal()),
                    (item, which) -> sendState(modes.get(which), modeType.getFanMode().ordinal(),
                            modeType.getSwingMode().ordinal())).show();
        });
        findViewById(R.id.acFanBtn).setOnClickListener(v -> {
            ModeType modeType = NodeDetails.modeType;
            if (!canChange(modeType.isFanspeed_supported())) return;
            DialogUtils.singleChoice("Fan", ac_constants.fanSpeedNames, modeType.getFanMode().ordinal(),
                    (item, which) -> sendState(modeType.getAcMode().ordinal(), which,
                            modeType.getSwingMode().ordinal())).show();
        });
        findViewById(R.id.acSwingBtn).setOnClickListener(v -> {
            ModeType modeType = NodeDetails.modeType;
            if (!canChange(modeType.isPos_supported())) return;
            CharSequence[] swingNames = new CharSequence[ModeType.SwingMode.values().length];
            for (ModeType.SwingMode swingMode : ModeType.SwingMode.values()) {
                swingNames[swingMode.ordinal()] = swingMode.name();
            }
            DialogUtils.singleChoice("Swing", swingNames, modeType.getSwingMode().ordinal(),
                    (item, which) -> sendState(modeType.getAcMode().ordinal(), modeType.getFanMode().ordinal(),
                            which)).show();
        });
        // A tap takes the unit's favourite state; a long press keeps the current state as favourite.
        findViewById(R.id.favView).setOnClickListener(v -> {
            if (canChange(NodeDetails.modeType.isFav_supported())) sendFavourite("go");
        });
        findViewById(R.id.favView).setOnLongClickListener(v -> {
            if (canChange(NodeDetails.modeType.isFav_supported())) sendFavourite("set");
            return true;
        });
    }

    private boolean canChange(boolean supported) {
        return supported && "ON".equals(node.getNodeState());
    }

    private void sendState(int mode, int fan, int swing) {
        send(",\"pwr\":1,\"mode\":" + mode + ",\"fan\":" + fan
                + ",\"swing\":" + swing);
    }

    private void sendFavourite(String action) {
        send(",\"fav\":\"" + action + "\"" + STATE_QUERY);
    }

    /**
     * Sends {"acinfo":{"nk":key, then the fields}} and keeps the state the unit answers with, bare
     * or in the cloud's "data".
     */
    private void send(String fields) {
        new DaliAcCommandTask("{\"acinfo\":{\"nk\":" + node.getNodeKey() + fields + "}}", (o, s) -> {
            try {
                NodeAcDetailsFragment.keepAcState(node, s);
                showFeatures();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, this, AppSettingsSmartLiving.getDeviceIpAddress()).execute();
    }

    /** The fragment draws the four buttons from the node and NodeDetails.modeType as it is created. */
    private void showFeatures() {
        if (node.getNodeState() == null || isFinishing()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("NODE", node);
        AcSmartFeatureFragment fragment = AcSmartFeatureFragment.newInstance();
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.featureLayout, fragment).commitAllowingStateLoss();
    }
}
