/*
 * Lists schedules as selectable rows and keeps the selected ones as id strings. getView writes
 * each schedule's id into the row's nodeId text. onClick reads that text back, toggles the id in
 * the selection and swaps the checkbox image. getSelectedSchedules returns the live list, so it
 * reflects later taps.
 */
package in.org.garnoria.slbus.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnoria.apps.core.Idm;

import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.model.Schedules;

import java.util.ArrayList;
import java.util.List;

public class SchedulerListAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private List<Schedules> schedulerList;
    /**
     * Entries are the decimal text of getId(), e.g. id 7 is stored as "7", which is also the text
     * getView puts in nodeId.
     */
    private List<String> selectedSchedules = new ArrayList<>();

    public SchedulerListAdapter(Context context, List<Schedules> schedulerList) {
        this.schedulerList = schedulerList;
        this.context = context;
    }

    public List<String> getSelectedSchedules() {
        return selectedSchedules;
    }

    @Override
    public int getCount() {
        return schedulerList.size();
    }

    @Override
    public Schedules getItem(int position) {
        return schedulerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = Idm.getActivity().getLayoutInflater();
        // A new row is inflated on every call, so the checked image is set here only when the id
        // is already selected.
        View rowView = inflater.inflate(R.layout.scheduler_delete_list_item, parent, false);
        Schedules sh = getItem(position);

        TextView schNode = rowView.findViewById(R.id.nodeId);
        schNode.setText("" + getItemId(position));
        if (selectedSchedules.contains("" + getItemId(position))) {
            ((ImageView) rowView.findViewById(R.id.checkBox)).setImageResource(R.drawable.checked);
        }

        TextView schName = rowView.findViewById(R.id.nodeInfo);
        schName.setText("" + sh.getTitle());

        rowView.setOnClickListener(this);
        TextView schDay = rowView.findViewById(R.id.nodeDays);
        schDay.setText(sh.getDays());

        TextView schStatus = rowView.findViewById(R.id.nodeStatus);
        schStatus.setText(sh.getStatus());
        // A status of exactly "OFF" is drawn red; any other status, including "off", is drawn
        // green.
        if (sh.getStatus().equals("OFF")) {
            schStatus.setTextColor(Color.parseColor("#ff0000"));
        } else {
            schStatus.setTextColor(Color.parseColor("#00ff00"));
        }
        return rowView;
    }

    @Override
    public void onClick(View view) {
        TextView schId = view.findViewById(R.id.nodeId);
        String nodevalue = schId.getText().toString();
        // An id already selected is removed and its checkbox reset to check_box_back; otherwise it
        // is added and shown as checked. Tapping the row for id 7 twice therefore leaves the
        // selection unchanged.
        if (selectedSchedules.contains(nodevalue)) {
            ImageView imageView = view.findViewById(R.id.checkBox);
            imageView.setImageResource(R.drawable.check_box_back);
            selectedSchedules.remove(nodevalue);
        } else {
            ImageView imageView = view.findViewById(R.id.checkBox);
            imageView.setImageResource(R.drawable.checked);
            selectedSchedules.add(nodevalue);
        }
    }
}
