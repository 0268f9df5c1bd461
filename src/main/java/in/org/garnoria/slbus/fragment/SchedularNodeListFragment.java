/*
 * Lists the timer events stored on a bus device that belong to one node, and lets the user edit or
 * delete them. When the view is created, the fragment reads the node from its arguments and runs
 * SchedularListTask. That task queries all events through BusCom, parses the reply with Gson,
 * keeps the events whose byte1 matches the node, records the first free slot in the host
 * activity's addPos, and hands the kept events to the adapter. Tapping a row opens
 * SchedularAddOrEditActivity; a long press opens a confirm dialog whose Yes button runs
 * DeleteSchedularTask. The host activity must be a SchedularNodeListActivity, because addPos is
 * read and written through a cast to it.
 */
package in.org.garnoria.slbus.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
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
import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppInfo;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.model.TeventResponse;
import in.org.garnoria.slbus.model.Tevents;
import in.org.garnoria.slbus.ui.BaseActivity;
import in.org.garnoria.slbus.ui.SchedularAddOrEditActivity;
import in.org.garnoria.slbus.ui.SchedularNodeListActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SchedularNodeListFragment extends Fragment {


    /**
     * Backing list first given to the adapter. A completed load assigns a new list to the
     * adapter's tEvents instead of filling this one.
     */
    private List<Tevents> tEventList;
    private View view;
    private SchedularListAdapter mAdapter;
    ListView listView;
    private Node node;

    /**
     * Bit layout of an event's tflg: bit 7 enables it, and bits 0 to 6 each mark one weekday from
     * Sunday to Saturday. For example, 0x83 is 0x80 | 0x02 | 0x01: an enabled event on Monday and
     * Sunday. A tflg of 0 marks an empty slot.
     */
    int TFLG_ENABLE= 0x80;
    int TFLG_SAT= 0x40; //Saturday
    int TFLG_FRI= 0x20; //Friday
    int TFLG_THU= 0x10; //Thursday
    int TFLG_WED= 0x08; //Wednesday
    int TFLG_TUE= 0x04; //Tuesday
    int TFLG_MON= 0x02; //Monday
    int TFLG_SUN= 0x01; //Sunday

    /**
     * Sets no arguments. The caller must attach a Bundle holding a Serializable Node under "NODE"
     * before the view is created, or node stays null and the node filter in SchedularListTask
     * throws inside its catch.
     */
    public static SchedularNodeListFragment newInstance() {
        SchedularNodeListFragment schedularFragment = new SchedularNodeListFragment();
        return schedularFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sche_fragment, container, false);
        listView = (ListView) view.findViewById(R.id.listview);
        // The adapter is attached before the load, so the list is empty until SchedularListTask
        // finishes.
        tEventList=new ArrayList<>();
        mAdapter = new SchedularListAdapter(view.getContext(), tEventList);
        listView.setAdapter(mAdapter);
        Bundle bundle = getArguments();
        if(bundle!=null)
            node = (Node) bundle.getSerializable("NODE");

        // Runs on every onCreateView, so each time the view is rebuilt the events are read from
        // the device again.
        SchedularListTask schedularListTask=new SchedularListTask();
        schedularListTask.execute();
        return  view;
    }

    /**
     * Builds the dialog but does not show it; the long-click listener calls show(). The day text
     * lists Monday first and Sunday last, even though Sunday is the lowest bit, so tflg 0x83 reads
     * "MON,SUN".
     */
    public Dialog displayDeleteSchedularDialog(Tevents tEvent) {
        final Dialog deleteDialog = new Dialog(getActivity());
        deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteDialog.setContentView(R.layout.schedular_delete_dialog);
        String days = "";

        if((tEvent.getTflg() & TFLG_MON) == TFLG_MON) {
            days += "MON";
        }
        if ((tEvent.getTflg() & TFLG_TUE) == TFLG_TUE) {
            if(days.length() > 0) days += ",";
            days += "TUE";
        }
        if ((tEvent.getTflg() & TFLG_WED) == TFLG_WED) {
            if(days.length() > 0) days += ",";
            days += "WED";
        }
        if ((tEvent.getTflg() & TFLG_THU) == TFLG_THU) {
            if(days.length() > 0) days += ",";
            days += "THU";
        }
        if ((tEvent.getTflg() & TFLG_FRI) == TFLG_FRI) {
            if(days.length() > 0) days += ",";
            days += "FRI";
        }
        if ((tEvent.getTflg() & TFLG_SAT) == TFLG_SAT) {
            if(days.length() > 0) days += ",";
            days += "SAT";
        }

        if ((tEvent.getTflg() & TFLG_SUN) == TFLG_SUN) {
            if(days.length() > 0) days += ",";
            days += "SUN";
        }

        TextView scheTime=(TextView) deleteDialog.findViewById(R.id.scheTime);
        // Minutes are padded to two digits and hours are not: hr 7 and min 5 show as "7:05".
        scheTime.setText(tEvent.getHr() +":"+new DecimalFormat("00").format(tEvent.getMin()));

        TextView dayTime=(TextView) deleteDialog.findViewById(R.id.scheDayTime);
        dayTime.setText(days);
        final TextView deleteTv=(TextView) deleteDialog.findViewById(R.id.deleteBtn);
        deleteTv.setText("Yes");
        deleteDialog.findViewById(R.id.deleteBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDialog.dismiss();
                // The fragment's node goes to the task, so a successful delete reopens the list
                // for the same node.
                DeleteSchedularTask deleteSchedularTask=new DeleteSchedularTask(tEvent,getActivity(),node);
                deleteSchedularTask.execute();
            }
        });

        final TextView cancelTv=(TextView) deleteDialog.findViewById(R.id.cancelBtn);
        cancelTv.setText("No");
        deleteDialog.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDialog.dismiss();
            }
        });

        deleteDialog.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDialog.dismiss();
            }
        });

        return deleteDialog;
    }

    /**
     * Static, so it keeps only the Activity it is given and no fragment reference. The second
     * constructor leaves node null, and that null is what the success intent then carries as NODE.
     */
    public static class DeleteSchedularTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog = null;
        Tevents tEvent;
        Activity activity;
        Node node;
        private boolean hideProgress=false;

        public DeleteSchedularTask(Tevents tEvent, Activity activity, Node node){
            this.tEvent=tEvent;
            this.activity=activity;
            this.node=node;
        }
        public DeleteSchedularTask(Tevents tEvent, Activity activity, boolean hideProgress){
            this.tEvent=tEvent;
            this.activity=activity;
            this.hideProgress=hideProgress;
        }


        @Override
        protected void onPreExecute() {
            if (!hideProgress) {
                progressDialog = CommonDialogUtils.createProgressDialog(activity);
                progressDialog.show();
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String schedularListString) {
            try {
                // Success is a substring match on the raw reply text. On success the list activity
                // is started with CLEAR_TOP, so it is brought to the front and loads the events
                // again.
                if(schedularListString.contains("success")){
                    Intent intent=new Intent(activity, SchedularNodeListActivity.class);
                    intent.putExtra("NODE",node);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }

                // The progress dialog is dismissed only after the restart intent has been sent.
                if (!hideProgress) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Deleting overwrites the slot named by id with zero time, zero bytes and tflg 0. tflg
            // 0 is what SchedularListTask treats as an empty slot, so the event drops out of the
            // filtered list. The id is the event's index in the device's full list, as assigned in
            // SchedularListTask.
            String dataStr="{\"tinfo\":{\"tevents\":\"set\",\"id\":"+tEvent.getId()+",\"hr\":0,\"min\":0,\"sec\":0,\"byte1\":0,\"byte2\":0,\"tflg\":0}}";
            String url = BusCom.getUrl(AppSettingsSmartLiving.getDeviceIpAddress());
            BusCom busCom = new BusCom(dataStr, url, AppSettingsSmartLiving.getUuid(),activity);
            return busCom.send(AppSettingsSmartLiving.getUuid());
        }
    }

    /**
     * Inner class, because it reads node, mAdapter and listView and casts the fragment's activity
     * to update addPos.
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
        protected void onPostExecute(List<Tevents> clientScheduler) {
            try {
                // Dismissed before the null check, so a failed or unparsable load still closes the
                // spinner.
                progressDialog.dismiss();
                if (clientScheduler != null ) {
                    int i=0;
                    List<Tevents> scheduleList=new ArrayList<Tevents>();
                    // addPos is written only while it is null, so the first free index found is
                    // kept. If the device returns an empty list, slot 0 is free.
                    if (((SchedularNodeListActivity)getActivity()).addPos == null && clientScheduler.size() == 0) {
                        ((SchedularNodeListActivity) getActivity()).addPos = 0;
                    }
                    for(Tevents tEvent:clientScheduler){
                        // An event belongs to the node when byte1 is nodeKey*2 or nodeKey*2+1; for
                        // nodeKey 3 that is 6 or 7. The low bit then picks how the adapter shows
                        // byte2. Empty slots with tflg 0 are never listed.
                        if((tEvent.getByte1()==(node.getNodeKey()*2)+1 || tEvent.getByte1()==node.getNodeKey()*2) && tEvent.getTflg()!=0){
                            scheduleList.add(tEvent);
                        }

                        // A slot is free when tflg is 0, or when hr and min are both 255, because
                        // && binds tighter than ||. For slots [used, free, free], addPos becomes
                        // 1, since the later matches find addPos already set.
                        if ((tEvent.getTflg()==0 || tEvent.getHr()==255 && tEvent.getMin()==255) && ((SchedularNodeListActivity)getActivity()).addPos == null) {
                            ((SchedularNodeListActivity) getActivity()).addPos = i;
                        }
                        // Each event's id is replaced by its index in the full, unfiltered reply.
                        // DeleteSchedularTask sends this index as the slot to clear.
                        tEvent.setId(i);
                        i++;
                    }
                    // Replaces the adapter's list reference rather than its contents, then resizes
                    // the ListView to the total height of its rows.
                    mAdapter.tEvents =scheduleList;
                    mAdapter.notifyDataSetChanged();
                    BaseActivity.setListViewHeightBasedOnChildren(listView);
                }
            }catch(Exception e){
                System.out.println(e);
            }
        }

        @Override
        protected List<Tevents> doInBackground(Void... voids) {

            // The "?" query asks the device for every event slot.
            String dataStr="{\"tinfo\":{\"tevents\":\"?\"}}";
            String url = BusCom.getUrl(AppSettingsSmartLiving.getDeviceIpAddress());
            BusCom busCom = new BusCom(dataStr, url, AppSettingsSmartLiving.getUuid(),getActivity());
            String clientSchedularList = busCom.send(AppSettingsSmartLiving.getUuid());

            try {
                // If the reply wraps its payload in "data", only that payload goes on to Gson. A
                // false "status" shows "msg" in an alert on AppInfo's activity, posted with
                // runOnUiThread because this code runs off the UI thread. Errors here are only
                // printed, and parsing continues with the reply text.
                final JSONObject jsonObject = new JSONObject(clientSchedularList);
                if(jsonObject.has("data")){
                    clientSchedularList = jsonObject.getString("data");
                }
                if(jsonObject.has("status")){
                    boolean status = jsonObject.getBoolean("status");
                    if(!status) {
                        AppInfo.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    DialogUtils.showAlertDialog(AppInfo.getActivity(), "Alert Msg", jsonObject.getString("msg"), "OK", R.drawable.default_error, new DialogActionCallBack() {
                                        @Override
                                        public void onDialogActionCallBack(Object data, String positionType) {

                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // An empty reply, one that is not JSON, or one without tinfo.tevents returns null, and
            // onPostExecute then leaves the list untouched.
            List<Tevents> clientScheduleList = null;
            // An empty reply, one that is not JSON or one without tinfo.tevents, returns null, and onPostExecute then
            // leaves the list untouched.
            if (!TextUtils.isEmpty(clientSchedularList) ) {
                Gson gson = new Gson();
                TeventResponse teventResponse;
                try {
                    teventResponse=gson.fromJson(clientSchedularList, TeventResponse.class);
                } catch (JsonSyntaxException e) {
                    return null;
                }
                if(teventResponse!=null && teventResponse.getTinfo()!=null && teventResponse.getTinfo().getTevents()!=null) {
                    clientScheduleList = teventResponse.getTinfo().getTevents();
                    // The shared static allSchedules is refilled with the full, unfiltered list
                    // from this background thread, before ids are reassigned on the UI thread.
                    SchedularNodeListActivity.allSchedules.clear();
                    SchedularNodeListActivity.allSchedules.addAll(clientScheduleList);
                }
            }
            return clientScheduleList;
        }
    }


    /**
     * getCount reads tEvents rather than ArrayAdapter's own store, so new data is shown by
     * assigning tEvents and calling notifyDataSetChanged.
     */
    class SchedularListAdapter extends ArrayAdapter<Tevents> {

        public class ViewHolder {
            public ImageView timeIcon;
            public TextView timeTv;
            public TextView dayTv;
            public TextView levelTv;
        }

        private List<Tevents> tEvents = new ArrayList<>();
        private LayoutInflater inflater;

        public SchedularListAdapter(Context context, List<Tevents> tEvents) {
            super(context, android.R.layout.simple_list_item_2);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.tEvents = tEvents;
        }

        @Override
        public int getCount() {
            return tEvents.size();
        }

        @Override
        public long getItemId(int position) {
            return tEvents.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder = null;
            // A ViewHolder is created only for newly inflated rows; recycled rows reuse the one
            // stored in their tag, so the findViewById lookups run once per row view.
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.sche_listview_view, parent, false);
                holder = new ViewHolder();
                holder.timeIcon = (ImageView) rowView.findViewById(R.id.timeIcon);
                holder.timeTv = (TextView) rowView.findViewById(R.id.timeTv);
                holder.dayTv = (TextView) rowView.findViewById(R.id.dayTv);
                holder.levelTv = (TextView) rowView.findViewById(R.id.levelTv);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            if(tEvents.size() > 0) {

                // Bit 7 of tflg chooses the clock-on or clock-off icon.
                if ((tEvents.get(position).getTflg() & TFLG_ENABLE)==TFLG_ENABLE) {
                    holder.timeIcon.setImageResource(R.drawable.scheduler_clock_on);
                } else {
                    holder.timeIcon.setImageResource(R.drawable.scheduler_clock_off);
                }


                String days = "";

                if((tEvents.get(position).getTflg() & TFLG_MON) == TFLG_MON) {
                    days += "MON";
                }
                if ((tEvents.get(position).getTflg() & TFLG_TUE) == TFLG_TUE) {
                    if(days.length() > 0) days += ",";
                    days += "TUE";
                }
                if ((tEvents.get(position).getTflg() & TFLG_WED) == TFLG_WED) {
                    if(days.length() > 0) days += ",";
                    days += "WED";
                }
                if ((tEvents.get(position).getTflg() & TFLG_THU) == TFLG_THU) {
                    if(days.length() > 0) days += ",";
                    days += "THU";
                }
                if ((tEvents.get(position).getTflg() & TFLG_FRI) == TFLG_FRI) {
                    if(days.length() > 0) days += ",";
                    days += "FRI";
                }
                if ((tEvents.get(position).getTflg() & TFLG_SAT) == TFLG_SAT) {
                    if(days.length() > 0) days += ",";
                    days += "SAT";
                }

                if ((tEvents.get(position).getTflg() & TFLG_SUN) == TFLG_SUN) {
                    if(days.length() > 0) days += ",";
                    days += "SUN";
                }


                Calendar calendar=Calendar.getInstance();
                int hrInt=tEvents.get(position).getHr();
                int minInt=tEvents.get(position).getMin();

                DecimalFormat formatter = new DecimalFormat("00");

                holder.timeTv.setText(hrInt+":"+formatter.format(minInt));

                holder.dayTv.setText(days);

                // byte1's low bit chooses how byte2 is shown: bit 0 means a dimming level, bit 1
                // means an ON or OFF command.
                int schedularType=tEvents.get(position).getByte1();
                int level=tEvents.get(position).getByte2();

                if((schedularType & 0x01)==0){
                    if(level==0xFF){
                        holder.levelTv.setText("Disabled");
                        holder.levelTv.setTextColor(getResources().getColor(R.color.grey));
                    }else{
                        // byte2 from 0 to 254 is scaled to a percentage with integer division: 127
                        // gives 12700/254 = 50%, and 200 gives 20000/254, shown as 78%. 0xFF is
                        // shown as Disabled instead.
                        int levelDim=((level*100)/(0xFE));
                        holder.levelTv.setText(levelDim+"%");
                        holder.levelTv.setTextColor(getResources().getColor(R.color.green));
                    }
                }else{
                    // Only 5 (ON) and 6 (OFF) have labels; any other value leaves the text empty.
                    if(level==6){
                        holder.levelTv.setText("OFF");
                        holder.levelTv.setTextColor(getResources().getColor(R.color.red));
                    }else if(level==5){
                        holder.levelTv.setText("ON");
                        holder.levelTv.setTextColor(getResources().getColor(R.color.green));
                    }else{
                        holder.levelTv.setText("");
                    }
                }

                // New listeners are set on every bind, so a recycled row always acts on the event
                // now at its position.
                OnItemClickListener clickListener = new OnItemClickListener(position, tEvents);
                rowView.setOnClickListener(clickListener);
                OnItemLongClickListener longClickListener = new OnItemLongClickListener(tEvents.get(position));
                rowView.setOnLongClickListener(longClickListener);

            }
            return rowView;
        }


        /**
         * Holds the list and position and looks up the event only when the row is clicked.
         */
        private class OnItemClickListener implements View.OnClickListener {
            private int mPosition;
            private List<Tevents> tEvents;

            OnItemClickListener(int position, List<Tevents> tEvents) {
                mPosition = position;
                this.tEvents=tEvents;
            }

            @Override
            public void onClick(View view) {
                Intent intent=new Intent(getActivity(),SchedularAddOrEditActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EVENT_DETAILS",tEvents.get(mPosition));
                // Passes the first free slot found during loading so the editor can place a new
                // event there. It is null when no free slot was found.
                intent.putExtra("ADD_SCHE_POS_VALUE",((SchedularNodeListActivity)getActivity()).addPos);
                intent.putExtra("NODE",node);
                startActivity(intent);
            }
        }


        private class OnItemLongClickListener implements View.OnLongClickListener {
            private Tevents tEvent;

            OnItemLongClickListener(Tevents tEvent) {
               this.tEvent=tEvent;
            }

            @Override
            public boolean onLongClick(View v) {
                displayDeleteSchedularDialog(tEvent).show();
                // Returning true consumes the long press, so the row's click listener does not
                // also open the editor.
                return true;
            }
        }

    }
}
