/*
 * Screen for creating or editing one timed schedule entry for a single node on the device. The
 * node comes in as the NODE intent extra, and an existing event may come in as EVENT_DETAILS. On
 * start it asks the device whether its time zone differs from the phone's. It decodes any existing
 * event's tflg into the enable and weekday toggles, lets the user change the hour, minute and
 * days, then packs everything into a tinfo/tevents "set" JSON message. AddEditSchedularTask sends
 * that message over BusCom off the UI thread and, on success, reopens SchedularNodeListActivity.
 * The node details shown are refreshed whenever GroupsSelectionFragment.finalGroupData publishes a
 * group list containing this node.
 */
package in.org.garnoria.slbus.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnoria.apps.ui.DialogActionCallBack;
import com.garnoria.apps.ui.DialogUtils;

import in.org.garnoria.buscom.common.CommonDialogUtils;
import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;
import in.org.garnoria.buscom.model.GroupData;
import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.common.NodeUtils;
import in.org.garnoria.slbus.core.AppConstrants;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.fragment.GroupsSelectionFragment;
import in.org.garnoria.slbus.model.Tevents;
import in.org.garnoria.slbus.webservice.CheckTimeZoneInfoTask;
import in.org.garnoria.slbus.webservice.SetTimeZoneInDeviceTask;

import java.util.Calendar;
import java.util.Date;

public class SchedularAddOrEditActivity extends BaseActivity implements AppConstrants {
    /**
     * Request code for SchedulerDeleteListActivity, checked again in onActivityResult.
     */
    private static final int DELETE_SCHEDULES = 1000;
    private Node node;
    private boolean isEditSchedular = false;
    private boolean isOnSchedular = true;
    /**
     * Slot index for a new schedule, read from ADD_SCHE_POS_VALUE; it stays null when the extra is
     * absent, and setSchedular treats null or negative as "no free slot".
     */
    Integer addSchedularPos = null;
    /**
     * Slot index when editing, taken from the event's id and used in place of addSchedularPos.
     */
    Integer editSchedularPos = null;
    private Tevents tevents = null;

    /**
     * Weekday toggles start all true, so a new schedule repeats every day until days are switched
     * off; in edit mode they are overwritten from the event's tflg.
     */
    private boolean isSun = true;
    private boolean isMon = true;
    private boolean isTue = true;
    private boolean isWed = true;
    private boolean isThu = true;
    private boolean isFri = true;
    private boolean isSat = true;

    // Bit flags of the schedule's tflg value: enable bit plus one bit per weekday
    int TFLG_ENABLE = 0x80;
    int TFLG_SAT = 0x40;
    int TFLG_FRI = 0x20;
    int TFLG_THU = 0x10;
    int TFLG_WED = 0x08;
    int TFLG_TUE = 0x04;
    int TFLG_MON = 0x02;
    int TFLG_SUN = 0x01;
    /**
     * Filled in asynchronously by the CheckTimeZoneInfoTask callback; until then it keeps its
     * false default, so a save made before the reply skips the sync prompt.
     */
    private boolean isTimeZoneDiffrent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedular_add_activity);

        // The reply's Object is cast to Boolean and becomes isTimeZoneDiffrent, which the Set
        // button checks before saving.
        new CheckTimeZoneInfoTask(this,AppSettingsSmartLiving.getDeviceIpAddress(),AppSettingsSmartLiving.getUuid(),
                new CallBack() {
                    @Override
                    public void onCallback(Object o, String value) {
                        isTimeZoneDiffrent=(Boolean) o;
                    }
                }).execute();

        if (AppSettingsSmartLiving.getDname() != null) {
            String[] strArr = AppSettingsSmartLiving.getDname().split("!!##");
            ((TextView)findViewById(R.id.appTitle)).setText(SceneDetailsActivity.groupName);
        } else
            ((TextView)findViewById(R.id.appTitle)).setText(getResources().getString(R.string.application_name_lbl));

        // getIntExtra's -1 default can only apply if the extra holds a non-int value, and any
        // negative value is later handled as the max-limit case.
        if (getIntent().hasExtra("ADD_SCHE_POS_VALUE"))
            addSchedularPos = getIntent().getIntExtra("ADD_SCHE_POS_VALUE", -1);
        if (getIntent().hasExtra("NODE"))
            this.node = (Node) getIntent().getSerializableExtra("NODE");

        // Each published update scans the group list at selectedGroupPosition for the group whose
        // UUID matches the UUID extra, then for the node with the same key as this.node. It swaps
        // in that fresher node and redraws its name, type, icon and level. It depends on this.node
        // already being set from the NODE extra.
        GroupsSelectionFragment.finalGroupData.observe(this, groupDataList -> {
            for (GroupData groupData : GroupsSelectionFragment.finalGroupData.getValue().get(GroupsSelectionFragment.selectedGroupPosition)) {
                if (groupData.getUuid().equals(getIntent().getStringExtra("UUID"))) {
                    for (Node node : groupData.getGroup().getNodeList()) {
                        if(this.node.getNodeKey()==node.getNodeKey()){
                            this.node=node;
                            populateImageAndValues();
                        }
                    }
                }
            }
        });

        // A new schedule defaults to the phone's current hour and minute; edit mode replaces these
        // with the event's own time below.
        Calendar calendar = Calendar.getInstance();
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int mins = calendar.get(Calendar.MINUTE);

        ((TextView) findViewById(R.id.hrValueTv)).setText(hours + "");
        ((TextView) findViewById(R.id.minValueTv)).setText(mins + "");

        // Edit mode: the event id becomes the slot sent back to the device, and the event's
        // byte1/byte2 are reused unchanged by setSchedular.
        if (getIntent().hasExtra("EVENT_DETAILS")) {
            tevents = (Tevents) getIntent().getSerializableExtra("EVENT_DETAILS");
            if (tevents != null) {
                isEditSchedular = true;
                editSchedularPos = tevents.getId();
                ((TextView) findViewById(R.id.schedularScrTitle)).setText("Edit a Schedule");
                ((TextView) findViewById(R.id.hrValueTv)).setText(tevents.getHr() + "");
                ((TextView) findViewById(R.id.minValueTv)).setText(tevents.getMin() + "");
            }

            // Each tflg bit is tested on its own, so for example tflg 170 (0x80+0x20+0x08+0x02)
            // decodes as enabled, Friday, Wednesday and Monday with the other four days off.
            if ((tevents.getTflg() & TFLG_ENABLE) == TFLG_ENABLE)
                isOnSchedular = true;
            else
                isOnSchedular = false;

            if ((tevents.getTflg() & TFLG_MON) == TFLG_MON)
                isMon = true;
            else
                isMon = false;
            if ((tevents.getTflg() & TFLG_TUE) == TFLG_TUE)
                isTue = true;
            else
                isTue = false;
            if ((tevents.getTflg() & TFLG_WED) == TFLG_WED)
                isWed = true;
            else
                isWed = false;
            if ((tevents.getTflg() & TFLG_THU) == TFLG_THU)
                isThu = true;
            else
                isThu = false;
            if ((tevents.getTflg() & TFLG_FRI) == TFLG_FRI)
                isFri = true;
            else
                isFri = false;
            if ((tevents.getTflg() & TFLG_SAT) == TFLG_SAT)
                isSat = true;
            else
                isSat = false;
            if ((tevents.getTflg() & TFLG_SUN) == TFLG_SUN)
                isSun = true;
            else
                isSun = false;
        }

        // CLEAR_TOP makes an existing SettingActivity in the back stack come forward, closing the
        // screens above it, instead of stacking a second copy.
        findViewById(R.id.settingBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SchedularAddOrEditActivity.this, SettingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // Flips the enable flag; setSchedularOnOffUi redraws every indicator, not only this icon.
        findViewById(R.id.onOffSchedular).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnSchedular)
                    isOnSchedular = false;
                else
                    isOnSchedular = true;
                setSchedularOnOffUi();
            }
        });

        findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SchedularAddOrEditActivity.this.finish();
            }
        });

        // With a time zone mismatch, a dialog offers to push the phone's zone to the device. Its
        // dismiss listener then runs setSchedular, so the save follows the dialog rather than
        // happening alongside it.
        findViewById(R.id.setSchedularBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isTimeZoneDiffrent){
                    DialogUtils.showAlertDialog(SchedularAddOrEditActivity.this,"Time Zone Mismatch",
                            "Time zone on your device is different than that of your phone, do you want to sync up?",
                            "OK", R.drawable.sc_1, new DialogActionCallBack() {
                                @Override
                                public void onDialogActionCallBack(Object o, String s) {
                                    new SetTimeZoneInDeviceTask(SchedularAddOrEditActivity.this,
                                            AppSettingsSmartLiving.getDeviceIpAddress(),
                                            AppSettingsSmartLiving.getUuid()).execute();
                                }
                            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    setSchedular();
                                }
                            });
                }else
                    setSchedular();
            }
            // Picks the slot and the byte1/byte2 pair, reads the time from the text views, encodes
            // the toggles into tflg and starts the send task.
            private void setSchedular(){
                int pos, byte1, byte2;
                if(isEditSchedular) {
                    pos = editSchedularPos;
                    byte1=tevents.getByte1();
                    byte2=tevents.getByte2();
                }else {
                    // No usable slot: offers to open SchedulerDeleteListActivity for this node and
                    // closes this screen; the return means nothing is sent in this case.
                    if (addSchedularPos == null || addSchedularPos < 0) {
                        DialogUtils.showConfirmDialog(SchedularAddOrEditActivity.this, "Max Limit Reached",
                                "Do you want to remove unwanted events?",null,
                                "Yes","No",R.drawable.alert_icon,new DialogActionCallBack() {
                                    @Override
                                    public void onDialogActionCallBack(Object o, String s) {
                                        Intent intent=new Intent(SchedularAddOrEditActivity.this,SchedulerDeleteListActivity.class);
                                        intent.putExtra("NODE",node);
                                        startActivityForResult(intent, DELETE_SCHEDULES);
                                        finish();
                                    }
                                },null);
                        return;
                    } else
                        pos = addSchedularPos;
                    // New schedules derive the action bytes from the node. For node key 3, level 0
                    // gives byte1 7 and byte2 6, level 254 gives byte1 7 and byte2 5, and level
                    // 100 gives byte1 6 with the level 100 itself as byte2.
                    if (node.getNodeLevel() == 0) {
                        byte1 = (node.getNodeKey() * 2) + 1;
                        byte2 = 0x06;
                    } else if (node.getNodeLevel() == 254) {
                        byte1 = (node.getNodeKey() * 2) + 1;
                        byte2 = 0x05;
                    } else {
                        byte1 = node.getNodeKey() * 2;
                        byte2 = node.getNodeLevel();
                    }
                }

                // The text views are the only store of the chosen time; the plus/minus buttons
                // keep them within 0–23 and 0–59, and seconds are always sent as 0.
                int hour = Integer.parseInt(((TextView) findViewById(R.id.hrValueTv)).getText().toString());
                int min = Integer.parseInt(((TextView) findViewById(R.id.minValueTv)).getText().toString());
                int sec = 0;

                // The flag bits are all distinct, so adding them gives the same value as OR-ing
                // them. Enabled with Monday, Wednesday and Friday gives 128+2+8+32 = 170, the same
                // value the decoding in onCreate reads back.
                int tflg = 0;
                if (isOnSchedular)
                    tflg = tflg + TFLG_ENABLE;
                if (isSun)
                    tflg = tflg + TFLG_SUN;
                if (isMon)
                    tflg = tflg + TFLG_MON;
                if (isTue)
                    tflg = tflg + TFLG_TUE;
                if (isWed)
                    tflg = tflg + TFLG_WED;
                if (isThu)
                    tflg = tflg + TFLG_THU;
                if (isFri)
                    tflg = tflg + TFLG_FRI;
                if (isSat)
                    tflg = tflg + TFLG_SAT;

                new AddEditSchedularTask(pos, hour, min, sec, byte1, byte2, tflg).execute();
            }
        });

        // Each weekday button flips only its own flag and then redraws all indicators.
        findViewById(R.id.sunBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSun)
                    isSun = false;
                else
                    isSun = true;
                setSchedularOnOffUi();
            }
        });

        findViewById(R.id.monBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMon)
                    isMon = false;
                else
                    isMon = true;
                setSchedularOnOffUi();
            }
        });

        findViewById(R.id.tueBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTue)
                    isTue = false;
                else
                    isTue = true;
                setSchedularOnOffUi();
            }
        });

        findViewById(R.id.wedBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isWed)
                    isWed = false;
                else
                    isWed = true;
                setSchedularOnOffUi();
            }
        });

        findViewById(R.id.thuBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isThu)
                    isThu = false;
                else
                    isThu = true;
                setSchedularOnOffUi();
            }
        });

        findViewById(R.id.friBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFri)
                    isFri = false;
                else
                    isFri = true;
                setSchedularOnOffUi();
            }
        });

        findViewById(R.id.satBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSat)
                    isSat = false;
                else
                    isSat = true;
                setSchedularOnOffUi();
            }
        });

        // The hour wraps forward, so 23 becomes 0.
        findViewById(R.id.hrPlusBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hour = Integer.parseInt(((TextView) findViewById(R.id.hrValueTv)).getText().toString());

                if (hour < 23)
                    hour = hour + 1;
                else
                    hour = 0;
                ((TextView) findViewById(R.id.hrValueTv)).setText(hour + "");
            }
        });

        // The hour wraps backward, so 0 becomes 23.
        findViewById(R.id.hrMinusBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hour = Integer.parseInt(((TextView) findViewById(R.id.hrValueTv)).getText().toString());

                if (hour > 0)
                    hour = hour - 1;
                else
                    hour = 23;
                ((TextView) findViewById(R.id.hrValueTv)).setText(hour + "");
            }
        });

        // The minute wraps forward, so 59 becomes 0.
        findViewById(R.id.minPlusBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int min = Integer.parseInt(((TextView) findViewById(R.id.minValueTv)).getText().toString());
                if (min < 59)
                    min = min + 1;
                else
                    min = 0;
                ((TextView) findViewById(R.id.minValueTv)).setText(min + "");
            }
        });

        // The minute wraps backward, so 0 becomes 59.
        findViewById(R.id.minMinusBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int min = Integer.parseInt(((TextView) findViewById(R.id.minValueTv)).getText().toString());
                if (min > 0)
                    min = min - 1;
                else
                    min = 59;
                ((TextView) findViewById(R.id.minValueTv)).setText(min + "");

            }
        });

        // Initial draw, so the indicators match either the all-days default or the flags decoded
        // from the edited event.
        setSchedularOnOffUi();
    }


    /**
     * Fills the node card. A percentage is shown only for levels strictly between 0 and 254, using
     * integer division; level 127 gives 127*100/254 = 50, shown as "50%", while 0 and 254 show an
     * empty label.
     */
    private void populateImageAndValues() {

        if (node.getNodeLevel() < 254 && node.getNodeLevel() > 0) {
            ((TextView) findViewById(R.id.nodeLevel)).setText(String.format("%d%%", node.getNodeLevel() * 100 / 254));
        } else
            ((TextView) findViewById(R.id.nodeLevel)).setText("");

        ((TextView) findViewById(R.id.nameValue)).setText(node.getNodeName());
        ((TextView) findViewById(R.id.typeValue)).setText(NodeDetails.getNodeType(node.getNodeType()));
        ((ImageView) findViewById(R.id.nodeIcon)).setImageResource(NodeUtils.getNodeImage(node));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == DELETE_SCHEDULES) {
            if (data.getStringArrayExtra("REMOVED_SCHEDULES").length > 0) {

            }
        }
    }

    /**
     * Mirrors the flags onto the screen. INVISIBLE rather than GONE keeps each underline's space
     * in the layout, so the day buttons do not shift when toggled.
     */
    private void setSchedularOnOffUi() {
        if (isSun) {
            findViewById(R.id.sunBtnLine).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.sunBtnLine).setVisibility(View.INVISIBLE);

        if (isMon) {
            findViewById(R.id.monBtnLine).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.monBtnLine).setVisibility(View.INVISIBLE);

        if (isTue) {
            findViewById(R.id.tueBtnLine).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.tueBtnLine).setVisibility(View.INVISIBLE);

        if (isWed) {
            findViewById(R.id.wedBtnLine).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.wedBtnLine).setVisibility(View.INVISIBLE);

        if (isThu) {
            findViewById(R.id.thuBtnLine).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.thuBtnLine).setVisibility(View.INVISIBLE);

        if (isFri) {
            findViewById(R.id.friBtnLine).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.friBtnLine).setVisibility(View.INVISIBLE);

        if (isSat) {
            findViewById(R.id.satBtnLine).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.satBtnLine).setVisibility(View.INVISIBLE);

        if (isOnSchedular)
            ((ImageView) findViewById(R.id.onOffSchedular)).setImageResource(R.drawable.schedular_on);
        else
            ((ImageView) findViewById(R.id.onOffSchedular)).setImageResource(R.drawable.schedular__off);
    }

    /**
     * One-shot sender for a schedule entry. Values are captured on the UI thread in the
     * constructor, a progress dialog is shown before the background send, and the reply is handled
     * back on the UI thread.
     */
    public class AddEditSchedularTask extends AsyncTask<Void, Void, String> {
        private int id;
        private int hr;
        private int min;
        private int sec;
        private int byte1;
        private int byte2;
        private int tflg;
        private ProgressDialog progressDialog = null;

        public AddEditSchedularTask(int id, int hr, int min, int sec, int byte1, int byte2, int tflg) {
            this.id = id;
            this.hr = hr;
            this.min = min;
            this.sec = sec;
            this.byte1 = byte1;
            this.byte2 = byte2;
            this.tflg = tflg;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = CommonDialogUtils.createProgressDialog(SchedularAddOrEditActivity.this);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // Success is detected by the reply merely containing the text "success". The
                // progress dialog is dismissed whether or not it succeeded.
                if (s.contains("success")) {
                    // CLEAR_TOP returns to an existing SchedularNodeListActivity for the node,
                    // dropping this screen and any above it from the stack.
                    Intent intent = new Intent(SchedularAddOrEditActivity.this, SchedularNodeListActivity.class);
                    intent.putExtra("NODE", node);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Builds the JSON by hand. For slot 3 at 07:05 with byte1 6, byte2 100 and tflg 170 it
            // yields
            // {"tinfo":{"tevents":"set","id":3,"hr":7,"min":5,"sec":0,"byte1":6,"byte2":100,"tflg":170}}.
            String msg = "{\"tinfo\":{\"tevents\":\"set\",\"id\":" + id + ",\"hr\":" + hr + ",\"min\":" + min + ",\"sec\":" + sec + ",\"byte1\":" + byte1 + ",\"byte2\":" + byte2 + ",\"tflg\":" + tflg + "}}";
            Log.d("jdoe", "Time :- " + msg);

            // The device URL comes from the stored IP address, and the stored UUID is passed both
            // when building BusCom and when sending; the send's reply string goes to
            // onPostExecute.
            String urlStr = BusCom.getUrl(AppSettingsSmartLiving.getDeviceIpAddress());
            BusCom busCom = new BusCom(msg, urlStr, AppSettingsSmartLiving.getUuid(), SchedularAddOrEditActivity.this);
            return busCom.send(AppSettingsSmartLiving.getUuid());
        }
    }

    // Returns the given time moved back by 5 hours 30 minutes
    public static Date removeMinutesToDate(Calendar calendar) {
        // Works on a fresh Calendar, so the caller's calendar is not changed. The date rolls back
        // when needed, so 02:00 becomes 20:30 on the previous day, and 10:00 becomes 04:30.
        Calendar c = Calendar.getInstance();
        c.setTime(calendar.getTime());
        c.add(Calendar.HOUR,-5);
        c.add(Calendar.MINUTE, -30);
        return c.getTime();
    }

    // Returns the given time moved forward by 5 hours 30 minutes
    public static Date addMinutesToDate(Calendar calendar) {
        // Works on a fresh Calendar, leaving the argument untouched. 10:00 becomes 15:30, and
        // 20:00 becomes 01:30 on the next day because the add carries over into the date.
        Calendar c = Calendar.getInstance();
        c.setTime(calendar.getTime());
        c.add(Calendar.HOUR,5);
        c.add(Calendar.MINUTE, 30);
        return c.getTime();
    }

}
