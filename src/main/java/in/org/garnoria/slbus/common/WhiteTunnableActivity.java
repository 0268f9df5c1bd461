/*
 * Shows a picker for a tunable-white node with two sliders, one for brightness and one for colour
 * temperature, and sends changes to the bus through BusCom. onResume reads the Node and options
 * from the launching Intent, sets up the buttons, then calls initButtonClickListiner. That method
 * first fetches the node's CCT parameters and then attaches listeners; the fetch callback
 * refreshes the screen through updateUI. The Node is state shared by the listeners and callbacks,
 * which update it locally after bus commands. When RESULT_EXPECTED is set, the Set button returns
 * the chosen level and kelvin as JSON to the caller instead of sending them.
 */
package in.org.garnoria.slbus.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;
import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbusdsc.main.DaliphyPkt;
import in.org.garnoria.slbusdsc.main.SLBusDsc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WhiteTunnableActivity extends Activity {

    /**
     * Taken from the NODE_DETAILS extra, which must be present because onResume uses it
     * unconditionally. Bus callbacks overwrite its level, state and temperature fields.
     */
    private Node node;
    private String ipAddress;
    /**
     * seekBar holds brightness as 0 to 100 percent. whiteTunableSB holds colour temperature as a
     * percentage of the span between warmest and coolest kelvin.
     */
    SeekBar seekBar, whiteTunableSB;
    /**
     * The LinkedHashMap keeps insertion order, so keys iterate from 10000 K downward, which
     * getColorKey relies on.
     */
    private Map<Integer, String> kelvinValueAndColorCode = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wtc_picker);
        seekBar = findViewById(R.id.seekBar);
        whiteTunableSB = findViewById(R.id.white_tunable_value);

        // Entries must stay in descending order, because getColorKey returns the first key that is
        // not above the value.
        this.kelvinValueAndColorCode.put(10000, "#6ABEEA");
        this.kelvinValueAndColorCode.put(9500, "#75CDF1");
        this.kelvinValueAndColorCode.put(9000, "#86D5F3");
        this.kelvinValueAndColorCode.put(8500, "#98D9EF");
        this.kelvinValueAndColorCode.put(8000, "#A9DEEC");
        this.kelvinValueAndColorCode.put(7500, "#CAEBF4");
        this.kelvinValueAndColorCode.put(7000, "#E8F5FB");
        this.kelvinValueAndColorCode.put(6500, "#F8FCFF");
        this.kelvinValueAndColorCode.put(6000, "#F9FBEE");
        this.kelvinValueAndColorCode.put(5500, "#FAFAD6");
        this.kelvinValueAndColorCode.put(5000, "#FAF7B2");
        this.kelvinValueAndColorCode.put(4500, "#F8F38F");
        this.kelvinValueAndColorCode.put(4000, "#F7EF5E");
        this.kelvinValueAndColorCode.put(3500, "#FBD846");
        this.kelvinValueAndColorCode.put(3000, "#FAC03A");
        this.kelvinValueAndColorCode.put(2500, "#FAA32F");
        this.kelvinValueAndColorCode.put(2000, "#F47C26");
        this.kelvinValueAndColorCode.put(1500, "#EF4E22");
        this.kelvinValueAndColorCode.put(1000, "#EE3F22");
    }

    @Override
    protected void onResume() {
        Intent intent = getIntent();
        // Extras are read again on every resume, so the node always reflects the launching Intent.
        if (intent.hasExtra("NODE_DETAILS")) {
            this.node = (Node) intent.getSerializableExtra("NODE_DETAILS");
        }

        if (intent.hasExtra("IP_ADDRESS")) {
            this.ipAddress = intent.getStringExtra("IP_ADDRESS");
        }

        // A true value hides both buttons. A false value relabels and centres Set, and the Set and
        // Disable handlers are attached only when RESULT_EXPECTED is also true. Without this
        // extra, neither handler is set here.
        if (intent.hasExtra("DO_NOT_SHOW_BTN")) {
            if (intent.getBooleanExtra("DO_NOT_SHOW_BTN", false)) {
                findViewById(R.id.disableBtn).setVisibility(View.GONE);
                findViewById(R.id.setColorBtn).setVisibility(View.GONE);
            } else {
                ((TextView) findViewById(R.id.setColorBtn)).setText("Set");
                // The layout params of btnView are reused for setColorBtn with centred gravity.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) findViewById(R.id.btnView).getLayoutParams();
                layoutParams.gravity = Gravity.CENTER;
                findViewById(R.id.setColorBtn).setLayoutParams(layoutParams);
                if (intent.hasExtra("RESULT_EXPECTED") && intent.getBooleanExtra("RESULT_EXPECTED", false)) {
                    findViewById(R.id.setColorBtn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent returnIntent = new Intent();
                            JSONObject object = new JSONObject();
                            try {
                                // Converts slider percent to the 0 to 254 level range in integer
                                // math: 50 percent gives 127 and 100 percent gives 254.
                                object.put("level", (((SeekBar) findViewById(R.id.seekBar)).getProgress() * 254) / 100);
                                // The coolest CCT gives the upper kelvin bound and the warmest
                                // gives the lower, so progress 0 means the warmest setting.
                                int max = BusCom.KELVIN_OF_MIREK(node.getCoolestCCT());
                                int min = BusCom.KELVIN_OF_MIREK(node.getWarmestCCT());
                                // The product is integer-divided before Math.round, so the result
                                // is already whole. With min 2700, max 6500 and progress 50, it
                                // gives 50*3800/100 = 1900 and 4600 K.
                                double temp = Math.round(((SeekBar) findViewById(R.id.white_tunable_value)).getProgress() * (max - min) / 100);
                                int userSetKelvin = ((int) temp + min) / 1 * 1;
                                object.put("tempCol", userSetKelvin);
                            } catch (JSONException e) {
                                Log.e("smartliving", "onClick: Unable to return value");
                            }
                            // The JSON travels as the result Intent's data Uri, so the caller must
                            // read getData() and parse its string.
                            returnIntent.setData(Uri.parse(object.toString()));
                            setResult(Activity.RESULT_OK, returnIntent);
                            finish();
                        }
                    });
                    findViewById(R.id.disableBtn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent returnIntent = new Intent();
                            // Disable is signalled as RESULT_CANCELED with the literal data
                            // Disable. A plain back press also yields RESULT_CANCELED, but with no
                            // data.
                            returnIntent.setData(Uri.parse("Disable"));
                            setResult(Activity.RESULT_CANCELED, returnIntent);
                            finish();
                        }
                    });
                }
            }
        }

        // Maps the node's 0 to 254 level to slider percent: 254 gives 100 and 127 gives 50.
        int level = (node.getNodeLevel() * 100) / 254;
        seekBar.setProgress(level);
        initButtonClickListiner();
        super.onResume();
    }

    /**
     * Walks the keys from 10000 K downward and returns the first one not above value; e.g. 4700
     * gives 4500. Values below 1000 give 0, which is not a key, so the swatch is left unchanged.
     */
    private int getColorKey(int value) {
        int result = 0;
        for (int key : this.kelvinValueAndColorCode.keySet()) {
            if (value >= key) {
                result = key;
                break;
            }
        }
        return result;
    }

    /**
     * Runs from the CCT fetch callback after the node fields are written, and refreshes both
     * sliders, the labels and the preview.
     */
    private void updateUI() {
        ((TextView) findViewById(R.id.dimPercent)).setText(String.format("%d%%", seekBar.getProgress()));
        int initMireKVal = BusCom.KELVIN_OF_MIREK(this.node.getColorTemTc());
        ((TextView) findViewById(R.id.cct_value)).setText(String.format("%d", initMireKVal));
        int max = BusCom.KELVIN_OF_MIREK(this.node.getCoolestCCT());
        int min = BusCom.KELVIN_OF_MIREK(this.node.getWarmestCCT());
        this.whiteTunableSB.setMax(100);
        // Sets the CCT slider to where the current kelvin lies as a percentage between the warmest
        // and coolest bounds.
        this.whiteTunableSB.setProgress(calculateProgress(initMireKVal, min, max, 1));
        changeImagesOfDswBulb(seekBar);
    }

    /**
     * Inverse of the kelvin mapping used on release: value 4600, min 2700 and max 6500 give
     * 1900*100/3800 = 50. A zero or inverted range returns 0 so there is no division by zero, and
     * values outside the range give results below 0 or above 100.
     */
    private int calculateProgress(int value, int minValue, int maxValue, int steps) {
        int temp = maxValue - minValue;
        if (temp <= 0)
            return 0;
        else
            return ((value - minValue)*100)/temp;
    }

    private void changeImagesOfDswBulb(SeekBar seekBar) {
        // Progress above 1 counts as ON, so 0 and 1 percent show the off image. Only the local
        // node state changes here; no bus command is sent.
        if (seekBar.getProgress() > 1) {
            node.setNodeState("ON");
            ((ImageView) findViewById(R.id.imageView)).setImageResource(R.drawable.rgb_on);
        } else {
            node.setNodeState("OFF");
            ((ImageView) findViewById(R.id.imageView)).setImageResource(R.drawable.rgb_off);
        }
        // The stored colour temperature is converted with MIREK_OF_KELVIN, and the result picks
        // the swatch colour from the kelvin map.
        int initMireKVal = BusCom.MIREK_OF_KELVIN(node.getColorTemTc());
        int colorKey = getColorKey(initMireKVal);
        if (kelvinValueAndColorCode.containsKey(colorKey)) {
            int colorHex = Color.parseColor(kelvinValueAndColorCode.get(colorKey));
            int red = Color.red(colorHex);
            int green = Color.green(colorHex);
            int blue = Color.blue(colorHex);
            int alpha = Color.alpha(colorHex);
            findViewById(R.id.color_view).setBackgroundColor(Color.argb(alpha, red, green, blue));
        }
    }

    /**
     * Queries CCT parameters at the stored device address. On a dlpkt response it overwrites the
     * level and the three temperature fields, then refreshes the screen. Any exception is
     * swallowed, which leaves the earlier values and screen as they were.
     */
    public void updateNodeCCT(Activity activity, Node node) {
        BusCom busCom = new BusCom(activity, AppSettingsSmartLiving.getUuid());
        busCom.getCCTParms(node, AppSettingsSmartLiving.getDeviceIpAddress(), new CallBack() {
            @Override
            public void onCallback(Object object, String response) {
                JSONObject main;
                try {
                    main = new JSONObject(response);
                    if(main.has("data")){
                        String data = main.getString("data");
                        main = new JSONObject(data);
                    }
                    if(main.has("dlpkt")){
                        JSONObject dlpkt = main.getJSONObject("dlpkt");
                        // Defaults here are 0, unlike the -1 used in Utils, so positions missing
                        // from a short packet list are stored as 0.
                        int colorTemp = 0;
                        int coolestCCT = 0;
                        int warmestCCT = 0;

                        String ans = dlpkt.getString("ans");
                        SLBusDsc slBusDsc = new SLBusDsc();
                        List<DaliphyPkt> dlItems = slBusDsc.decodePkt(ans);
                        if(dlItems != null && dlItems.size() > 0){
                            // level, then high/low bytes of color temperature, coolest and warmest CCT
                            int i = 0;
                            for (DaliphyPkt daliphyPkt : dlItems) {
                                if (i == 0)
                                    node.setNodeLevel(daliphyPkt.getAns());
                                else if (i == 3)
                                    colorTemp = (daliphyPkt.getAns() << 8);
                                else if (i == 4)
                                    colorTemp |= daliphyPkt.getAns();
                                else if (i == 7)
                                    coolestCCT = (daliphyPkt.getAns() << 8);
                                else if (i == 8)
                                    coolestCCT |= daliphyPkt.getAns();
                                else if (i == 11)
                                    warmestCCT = (daliphyPkt.getAns() << 8);
                                else if (i == 12)
                                    warmestCCT |= daliphyPkt.getAns();
                                i++;
                            }
                        }
                        node.setColorTemTc(colorTemp);
                        node.setCoolestCCT(coolestCCT);
                        node.setWarmestCCT(warmestCCT);
                        updateUI();
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    private void initButtonClickListiner() {


        // The fetch starts before the listeners are wired, and its callback may fill in node
        // fields that the listeners read later.
        updateNodeCCT(this, this.node);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The node key is doubled to form the address for setNodeLevel, while the on and
                // off calls below pass the raw key.
                int nodeId = node.getNodeKey() * 2;
                int level = (seekBar.getProgress() * 254) / 100;
                BusCom busCom = new BusCom(WhiteTunnableActivity.this, AppSettingsSmartLiving.getUuid());
                // No callback is given, so the label, the image and the node level are updated at
                // once without waiting for the bus.
                busCom.setNodeLevel(nodeId, level, AppSettingsSmartLiving.getDeviceIpAddress(), null);
                ((TextView) findViewById(R.id.dimPercent)).setText(String.format("%d%%", seekBar.getProgress()));
                changeImagesOfDswBulb(seekBar);
                node.setNodeLevel(level);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Only the percentage label follows the drag; the level itself is sent once, on
            // release.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((TextView) findViewById(R.id.dimPercent)).setText(String.format("%d%%", seekBar.getProgress()));
            }
        });

        whiteTunableSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Uses the same kelvin mapping as the Set button, so one slider position always
                // gives the same kelvin on both paths.
                int max = BusCom.KELVIN_OF_MIREK(node.getCoolestCCT());
                int min = BusCom.KELVIN_OF_MIREK(node.getWarmestCCT());
                double temp = Math.round(seekBar.getProgress() * (max - min) / 100);
                int kelvin = ((int) temp + min) / 1 * 1;
                ((TextView) findViewById(R.id.cct_value)).setText(String.format("%d", kelvin));
                BusCom busCom = new BusCom(WhiteTunnableActivity.this, AppSettingsSmartLiving.getUuid());
                // The stored value and the swatch change only when the callback arrives, and they
                // store KELVIN_OF_MIREK of the kelvin that was sent.
                busCom.setTCValue(node, AppSettingsSmartLiving.getDeviceIpAddress(), kelvin, new CallBack() {
                    @Override
                    public void onCallback(Object object, String response) {
                        node.setColorTemTc(BusCom.KELVIN_OF_MIREK(kelvin));
                        changeImagesOfDswBulb(findViewById(R.id.seekBar));
                    }
                });
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        // Toggles according to whether the state string contains ON. The callbacks set level 0 or
        // 0xfe (254, the top of the 0 to 254 range) and move the slider to 0 or 100 percent. For
        // node type 4 only the node fields change.
        findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                node.getNodeKey();
                BusCom busCom = new BusCom(WhiteTunnableActivity.this, AppSettingsSmartLiving.getUuid());
                if (node.getNodeState().contains("ON")) {

                    busCom.setOffNode(node.getNodeKey(), AppSettingsSmartLiving.getDeviceIpAddress(), new CallBack() {
                        @Override
                        public void onCallback(Object object, String response) {
                            node.setNodeState("OFF");
                            node.setNodeLevel(0);
                            if (node.getNodeType() != 4) {
                                seekBar.setProgress(0);
                                ((TextView) findViewById(R.id.dimPercent)).setText("0%");
                                changeImagesOfDswBulb(seekBar);
                            }
                        }
                    });
                } else {
                    busCom.setOnNode(node.getNodeKey(), AppSettingsSmartLiving.getDeviceIpAddress(), new CallBack() {
                        @Override
                        public void onCallback(Object object, String response) {
                            node.setNodeState("ON");
                            node.setNodeLevel(0xfe);
                            if (node.getNodeType() != 4) {
                                ((TextView) findViewById(R.id.dimPercent)).setText("100%");
                                seekBar.setProgress(100);
                                changeImagesOfDswBulb(seekBar);
                            }
                        }
                    });
                }
            }
        });

    }
}
