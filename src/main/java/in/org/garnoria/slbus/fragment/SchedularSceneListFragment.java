/*
 * Lists the timer events that belong to one scene and lets the user open one for editing or delete
 * it. Each time the view is created, a background task asks the device over BusCom for every timer
 * event. It keeps only the events aimed at this scene's group and key, numbers every event by its
 * slot index, and records the first free slot in the hosting activity's addScenePos. It also
 * copies the full list into the static allSchedules. The adapter draws each event from its tflg,
 * hr, min, byte1 and byte2, and deleting an event writes zeros to its slot and then relaunches the
 * list activity. The host must be a SchedularSceneListActivity, and the "SCENES" argument supplies
 * the scene whose group and key drive the filter.
 */
package in.org.garnoria.slbus.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.garnoria.apps.ui.DialogActionCallBack;
import com.garnoria.apps.ui.DialogUtils;

import in.org.garnoria.buscom.common.CommonDialogUtils;
import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.Scenes;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppInfo;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.model.TeventResponse;
import in.org.garnoria.slbus.model.Tevents;
import in.org.garnoria.slbus.ui.BaseActivity;
import in.org.garnoria.slbus.ui.SchedularSceneAddOrEditActivity;
import in.org.garnoria.slbus.ui.SchedularSceneListActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SchedularSceneListFragment extends Fragment {

    /**
     * Empty list handed to the adapter at creation; after loading, the adapter is switched to a
     * separate filtered list, so this one stays empty.
     */
    private List<Tevents> tEventList;
    // Bits of an event's tflg: enabled flag and the days it repeats on
    int TFLG_ENABLE = 0x80;

    int TFLG_SAT = 0x40;
    int TFLG_FRI = 0x20;
    int TFLG_THU = 0x10;
    int TFLG_WED = 0x08;
    int TFLG_TUE = 0x04;
    int TFLG_MON = 0x02;
    int TFLG_SUN = 0x01;
    private SchedularListAdapter mAdapter;
    /**
     * Scenes passed in the "SCENES" argument; only the first entry's group and key are read, and
     * the whole list is forwarded to the activities this fragment starts.
     */
    private ArrayList<Scenes> scenes;
    private View view;
    ListView listView;

    /**
     * Sets no arguments, so the caller must supply the "SCENES" bundle before the fragment's view
     * is created.
     */
    public static SchedularSceneListFragment newInstance() {

        SchedularSceneListFragment fragment = new SchedularSceneListFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.sche_fragment, container, false);
        listView = view.findViewById(R.id.listview);
        // The adapter starts with an empty list, so the list view shows no rows until the load
        // task replaces the adapter's list.
        tEventList = new ArrayList<Tevents>();
        mAdapter = new SchedularListAdapter(view.getContext(), tEventList);
        listView.setAdapter(mAdapter);
        Bundle bundle = getArguments();
        if (bundle != null) {
            scenes = (ArrayList<Scenes>) bundle.getSerializable("SCENES");
        }

        // A new load runs every time the view is created, so returning to the fragment refreshes
        // the list from the device.
        SchedularListTask task = new SchedularListTask();
        task.execute();
        return view;
    }

    /**
     * Holds its rows in its own tEvents list rather than in the ArrayAdapter's storage, which is
     * why getCount is overridden.
     */
    class SchedularListAdapter extends ArrayAdapter<Tevents> {

        private LayoutInflater inflater;
        private List<Tevents> tEvents = new ArrayList<>();

        public SchedularListAdapter(Context context, List<Tevents> tEvents) {
            // No items are passed to the superclass, so the row count comes only from the
            // overridden getCount.
            super(context, android.R.layout.simple_list_item_2);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.tEvents = tEvents;
        }

        @Override
        public int getCount() {
            return tEvents.size();
        }

        @Override
        public long getItemId(int i) {
            return tEvents.size();
        }

        /**
         * Reuses row views through the ViewHolder kept in the view tag, then fills in the time,
         * days, enabled icon and level for the event at this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.sche_listview_view, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.timeIcon = convertView.findViewById(R.id.timeIcon);
                viewHolder.timeTv = convertView.findViewById(R.id.timeTv);
                viewHolder.dayTv = convertView.findViewById(R.id.dayTv);
                viewHolder.levelTv = convertView.findViewById(R.id.levelTv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (tEvents.size() > 0) {
                // The top bit of tflg picks the icon: a tflg of 0x83 shows the clock-on icon, and
                // 0x03 shows the clock-off icon.
                if ((tEvents.get(position).getTflg() & TFLG_ENABLE) == TFLG_ENABLE) {
                    viewHolder.timeIcon.setImageResource(R.drawable.scheduler_clock_on);

                } else {
                    viewHolder.timeIcon.setImageResource(R.drawable.scheduler_clock_off);

                }
                // Builds the day list in Monday-to-Sunday order and adds a comma only after the
                // first day; for example, tflg 0x03 gives "MON,SUN", because MON is 0x02 and SUN
                // is 0x01.
                String dayStr = "";
                if ((tEvents.get(position).getTflg() & TFLG_MON) == TFLG_MON) {
                    dayStr = dayStr + "MON";
                }
                if ((tEvents.get(position).getTflg() & TFLG_TUE) == TFLG_TUE) {
                    if (dayStr.length() > 0) dayStr = dayStr + ",";
                    dayStr = dayStr + "TUE";
                }

                if ((tEvents.get(position).getTflg() & TFLG_WED) == TFLG_WED) {
                    if (dayStr.length() > 0) dayStr = dayStr + ",";
                    dayStr = dayStr + "WED";
                }
                if ((tEvents.get(position).getTflg() & TFLG_THU) == TFLG_THU) {
                    if (dayStr.length() > 0) dayStr = dayStr + ",";
                    dayStr = dayStr + "THU";
                }
                if ((tEvents.get(position).getTflg() & TFLG_FRI) == TFLG_FRI) {
                    if (dayStr.length() > 0) dayStr = dayStr + ",";
                    dayStr = dayStr + "FRI";
                }
                if ((tEvents.get(position).getTflg() & TFLG_SAT) == TFLG_SAT) {
                    if (dayStr.length() > 0) dayStr = dayStr + ",";
                    dayStr = dayStr + "SAT";
                }
                if ((tEvents.get(position).getTflg() & TFLG_SUN) == TFLG_SUN) {
                    if (dayStr.length() > 0) dayStr = dayStr + ",";
                    dayStr = dayStr + "SUN";
                }

                // The hour is printed as-is and the minute is padded to two digits, so hr 7 and
                // min 5 show as "7:05".
                viewHolder.timeTv.setText(tEvents.get(position).getHr() + ":" + new DecimalFormat("00").format(tEvents.get(position).getMin()));
                viewHolder.dayTv.setText(dayStr);
                int schedularType = tEvents.get(position).getByte1();
                int level = tEvents.get(position).getByte2();
                // Lowest bit of byte1 clear: byte2 is a dim level (0xff = disabled); set: byte2 is an on/off command
                if ((schedularType & 0x01) == 0) {
                    if (level == 0xff) {
                        viewHolder.levelTv.setText("Disabled");
                        viewHolder.levelTv.setTextColor(getResources().getColor(R.color.grey));
                    } else {
                        // Scales the 0–254 level to a percentage with integer division: 127 gives
                        // 12700/254 = 50, shown as "50%", and 254 shows as "100%".
                        viewHolder.levelTv.setText(((level * 100) / 254) + "%");
                        viewHolder.levelTv.setTextColor(getResources().getColor(R.color.green));
                    }

                } else {
                    // In on/off mode, byte2 0x06 shows OFF and 0x05 shows ON; any other value
                    // clears the text so a reused row keeps no stale label.
                    if (level == 0x06) {
                        viewHolder.levelTv.setText("OFF");
                        viewHolder.levelTv.setTextColor(getResources().getColor(R.color.red));
                    } else if (level == 0x05) {
                        viewHolder.levelTv.setText("ON");
                        viewHolder.levelTv.setTextColor(getResources().getColor(R.color.green));
                    } else {
                        viewHolder.levelTv.setText("");
                    }
                }

                // Listeners are set again on every bind because recycled row views would otherwise
                // keep the listeners of the row they showed before.
                convertView.setOnClickListener(new OnItemClickListener(position, tEvents));
                convertView.setOnLongClickListener(new OnItemLongClickListener(tEvents.get(position)));
            }
            return convertView;
        }

        public class ViewHolder {
            public ImageView timeIcon;
            public TextView timeTv;
            public TextView dayTv;
            public TextView levelTv;
        }

        /**
         * Keeps the position and the list, and looks up the event only when the row is clicked.
         */
        private class OnItemClickListener implements View.OnClickListener {
            private int mPosition;
            private List<Tevents> tEvents;

            OnItemClickListener(int position, List<Tevents> tEvents) {

                mPosition = position;
                this.tEvents = tEvents;
            }

            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getActivity(), SchedularSceneAddOrEditActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP is added, so if the edit activity is already in the back
                // stack, the activities above it are removed first.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EVENT_DETAILS", tEvents.get(mPosition));
                // Passes the free slot found during loading, so the edit screen knows where a new
                // schedule goes; this cast needs the host activity to be a
                // SchedularSceneListActivity.
                intent.putExtra("ADD_SCHE_POS_VALUE", ((SchedularSceneListActivity) getActivity()).addScenePos);
                intent.putExtra("SCENES", scenes);
                startActivity(intent);
            }
        }

        private class OnItemLongClickListener implements View.OnLongClickListener {
            private Tevents tEvent;

            OnItemLongClickListener(Tevents tEvent) {
                this.tEvent = tEvent;
            }

            @Override
            public boolean onLongClick(View view) {
                displayDeleteSchedularDialog(tEvent).show();

                // Returning true consumes the long press, so a normal click is not also delivered
                // and the edit screen does not open.
                return true;
            }
        }
    }

    /**
     * Builds, but does not show, a confirmation dialog with the event's time and days; only the
     * Yes button starts DeleteSchedularTask, and No and the close button just dismiss.
     */
    public Dialog displayDeleteSchedularDialog(final Tevents tEvent) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features requested after content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.schedular_delete_dialog);

        // Uses the same day-string rules as the row view, so the dialog shows exactly what the
        // list row shows.
        String dayStr = "";
        if ((tEvent.getTflg() & TFLG_MON) == TFLG_MON) {
            dayStr = dayStr + "MON";
        }
        if ((tEvent.getTflg() & TFLG_TUE) == TFLG_TUE) {
            if (dayStr.length() > 0) dayStr = dayStr + ",";
            dayStr = dayStr + "TUE";
        }

        if ((tEvent.getTflg() & TFLG_WED) == TFLG_WED) {
            if (dayStr.length() > 0) dayStr = dayStr + ",";
            dayStr = dayStr + "WED";
        }
        if ((tEvent.getTflg() & TFLG_THU) == TFLG_THU) {
            if (dayStr.length() > 0) dayStr = dayStr + ",";
            dayStr = dayStr + "THU";
        }
        if ((tEvent.getTflg() & TFLG_FRI) == TFLG_FRI) {
            if (dayStr.length() > 0) dayStr = dayStr + ",";
            dayStr = dayStr + "FRI";
        }
        if ((tEvent.getTflg() & TFLG_SAT) == TFLG_SAT) {
            if (dayStr.length() > 0) dayStr = dayStr + ",";
            dayStr = dayStr + "SAT";
        }
        if ((tEvent.getTflg() & TFLG_SUN) == TFLG_SUN) {
            if (dayStr.length() > 0) dayStr = dayStr + ",";
            dayStr = dayStr + "SUN";
        }

        TextView timeTv = dialog.findViewById(R.id.scheTime);
        timeTv.setText(tEvent.getHr() + ":" + new DecimalFormat("00").format(tEvent.getMin()));
        TextView dayTv = dialog.findViewById(R.id.scheDayTime);
        dayTv.setText(dayStr);
        TextView deleteTv = dialog.findViewById(R.id.deleteBtn);
        deleteTv.setText("Yes");
        dialog.findViewById(R.id.deleteBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the task starts, so only the task's progress
                // dialog stays on screen.
                dialog.dismiss();
                DeleteSchedularTask deleteSchedular = new DeleteSchedularTask(tEvent);
                deleteSchedular.execute();
            }
        });
        TextView cancelTv = dialog.findViewById(R.id.cancelBtn);
        cancelTv.setText("No");
        dialog.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Loads every timer event from the device in the background, then filters and indexes them on
     * the UI thread in onPostExecute.
     */
    public class SchedularListTask extends AsyncTask<Void, Void, List<Tevents>> {
        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            progressDialog = CommonDialogUtils.createProgressDialog(getActivity());
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<Tevents> tEvents) {
            try {
                progressDialog.dismiss();
                if(tEvents != null){
                    List<Tevents> groupSchedule = new ArrayList<>();
                    // If no slot has been chosen and the device reports no events at all, the
                    // first new schedule goes into slot 0.
                    if(((SchedularSceneListActivity)getActivity()).addScenePos == null && tEvents.size()==0){
                        ((SchedularSceneListActivity)getActivity()).addScenePos = 0;
                    }
                int j = 0;
                    for (Tevents tEvent : tEvents) {
                        int byte1 = tEvent.getByte1();
                        int byte2 = tEvent.getByte2();
                        // Keep only active events addressed to this scene's group and key
                        if (byte1 == ((scenes.get(0).getGroupValue()*2)+128+1)
                                || byte1 == ((scenes.get(0).getGroupValue()*2)+128) || byte1 == 255 ){
                            // tflg 0 marks an unused slot, and byte2 must equal the scene key plus
                            // 16; with group 3 and key 2, byte1 must be 134, 135 or 255, and byte2
                            // must be 18.
                            if(tEvent.getTflg() != 0 && byte2 == (scenes.get(0).getScenesKeyValue()+16)){
                                groupSchedule.add(tEvent);
                            }
                        }
                        // First free slot is where a new schedule will be added
                        if(tEvent.getTflg() == 0 || (tEvent.getHr() == 255 && tEvent.getMin() == 255) ){
                            // The null check means only the first free slot is recorded, and a
                            // value already held by the activity is never overwritten.
                            if(((SchedularSceneListActivity)getActivity()).addScenePos == null)
                                ((SchedularSceneListActivity)getActivity()).addScenePos = j;
                        }
                        // The id is the event's index in the full device list, not in the filtered
                        // list; the delete request sends this id as the slot to clear.
                        tEvent.setId(j);
                        j++;
                    }
                // The shared static list gets every event, including free slots and other scenes'
                // events, while the adapter gets only the filtered ones.
                SchedularSceneListActivity.allSchedules.clear();
                SchedularSceneListActivity.allSchedules.addAll(tEvents);
                // Replaces the adapter's list reference instead of adding rows, so the list stays
                // exactly what this response produced.
                mAdapter.tEvents = groupSchedule;
                mAdapter.notifyDataSetChanged();
                // Called after notifyDataSetChanged, so the height is measured from the new set of
                // rows.
                BaseActivity.setListViewHeightBasedOnChildren(listView);
                }
            } catch (Exception e) {
                // Any exception during this processing is printed and not raised, so the list
                // stays as it was.
                System.out.println(e);
            }
        }

        /**
         * Returns the parsed event list, or null when the JSON cannot be parsed or the tinfo or
         * tevents part is missing; onPostExecute skips all processing on null.
         */
        @Override
        protected List<Tevents> doInBackground(Void... voids) {
            // The "?" value asks the device to report its timer events instead of setting one.
            String requestStr = "{\"tinfo\":{\"tevents\":\"?\"}}";
            String url = BusCom.getUrl(AppSettingsSmartLiving.getDeviceIpAddress());
            String responseStr = new BusCom(requestStr, url, AppSettingsSmartLiving.getUuid(), getActivity()).send(
                    AppSettingsSmartLiving.getUuid());
            try {
                JSONObject jsonObject = new JSONObject(responseStr);
                // Some responses wrap the payload in a "data" string; when present, that string
                // replaces the raw response before Gson parses it.
                if (jsonObject.has("data")) {
                    responseStr = jsonObject.getString("data");
                }
                if (jsonObject.has("status") && !jsonObject.getBoolean("status")) {
                    // A false status shows the device's "msg" in an alert; UI work has to run on
                    // the main thread, so it is posted with runOnUiThread, and the OK callback
                    // does nothing.
                    AppInfo.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DialogUtils.showAlertDialog(AppInfo.getActivity(), "Alert Msg", jsonObject.getString("msg"), "OK",
                                        R.drawable.default_error, new DialogActionCallBack() {
                                            @Override
                                            public void onDialogActionCallBack(Object o, String s) {

                                            }
                                        });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            System.out.println("Schedular response ::::::::::: " + responseStr);
            Gson gson = new Gson();
            TeventResponse tEventResponse;
            try {
                // Parses whichever string is left in responseStr: the unwrapped "data" value if
                // one existed, otherwise the raw response.
                tEventResponse = gson.fromJson(responseStr, TeventResponse.class);
            } catch (JsonSyntaxException e) {
                return null;
            }
            return tEventResponse != null && tEventResponse.getTinfo() != null && tEventResponse.getTinfo().getTevents() != null
                    ? tEventResponse.getTinfo().getTevents() : null;
        }
    }

    /**
     * Clears one timer slot on the device; on a reply containing "success", it reopens the list
     * activity so the list reloads without that event.
     */
    public class DeleteSchedularTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog = null;
        Tevents tEvent;

        public DeleteSchedularTask(Tevents tEvent) {
            this.tEvent = tEvent;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = CommonDialogUtils.createProgressDialog(getActivity());
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                // Relaunching SchedularSceneListActivity with CLEAR_TOP and the same scenes
                // removes the activities above it and brings the list back for a fresh load.
                if(response.contains("success")){
                Intent intent = new Intent(getActivity(), SchedularSceneListActivity.class);
                intent.putExtra("SCENES",scenes);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                }
                // The progress dialog is dismissed only if it is still showing, whether or not the
                // delete succeeded.
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

            } catch (Exception e) {
                System.out.println(e);
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Deleting a schedule clears its slot by writing all-zero values
            String requestStr = "{\"tinfo\":{\"tevents\":\"set\",\"id\":"+tEvent.getId()+",\"hr\":0,\"min\":0,\"sec\":0,\"byte1\":0,\"byte2\":0,\"tflg\":0}}";
            // The delete uses the same device address and uuid as the load, so the request goes to
            // the device that reported this slot.
            String url = BusCom.getUrl(AppSettingsSmartLiving.getDeviceIpAddress());
            return new BusCom(requestStr, url, AppSettingsSmartLiving.getUuid(), getActivity()).send(
                    AppSettingsSmartLiving.getUuid());
        }
    }
}
