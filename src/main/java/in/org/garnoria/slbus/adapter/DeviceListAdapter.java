/*
 * Feeds a list view from a list of DnssDataDetails, building a new row for every position with the
 * device's label and a check image. Each row carries its device as its tag and this adapter as its
 * click listener, so a tap finds the device without needing its position. A tap flips both the
 * row's image and the device's membership in selectedList. Because getView reads selectedList for
 * the image, a rebuilt row shows the same check state as before.
 */
package in.org.garnoria.slbus.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.org.garnoria.buscom.model.DnssDataDetails;
import in.org.garnoria.slbus.R;

import java.util.ArrayList;

/**
 * Lists devices to register. Tapping a row toggles that device in selectedList.
 */
public class DeviceListAdapter extends BaseAdapter implements View.OnClickListener {

    private Activity context;
    private ArrayList<DnssDataDetails> deviceList;
    /**
     * The devices the user has ticked. It is handed out as is, so a caller that clears it clears
     * the selection.
     */
    private ArrayList<DnssDataDetails> selectedList = new ArrayList<>();

    public DeviceListAdapter(ArrayList<DnssDataDetails> deviceList, Activity context) {
        this.deviceList = deviceList;
        this.context = context;
    }

    public ArrayList<DnssDataDetails> getSelectedList() {
        return selectedList;
    }

    @Override
    public int getCount() {
        return deviceList.size();
    }

    @Override
    public DnssDataDetails getItem(int position) {
        return deviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // convertView is never reused, so every call builds a fresh row and redraws its check
        // image from selectedList.
        View rowView = inflater.inflate(R.layout.device_list_item, parent, false);
        DnssDataDetails device = getItem(position);

        // A device from a scanned code has no name yet, so its uuid is shown instead.
        TextView deviceName = rowView.findViewById(R.id.deviceName);
        if (device.getDname() != null && device.getDname().length() > 0) {
            deviceName.setText(device.getDname());
        } else {
            deviceName.setText(device.getUuid());
        }

        ImageView imageView = rowView.findViewById(R.id.checkBox);
        // contains uses the equality DnssDataDetails defines, so an equal copy of a ticked device
        // also shows as ticked.
        imageView.setImageResource(selectedList.contains(device) ? R.drawable.checked : R.drawable.check_box_back);
        rowView.setTag(device);
        rowView.setOnClickListener(this);
        return rowView;
    }

    @Override
    public void onClick(View view) {
        DnssDataDetails device = (DnssDataDetails) view.getTag();
        // Only the tapped row's image changes here, with no dataset notification; rows built later
        // agree because getView reads the same list.
        ImageView imageView = view.findViewById(R.id.checkBox);
        if (selectedList.contains(device)) {
            imageView.setImageResource(R.drawable.check_box_back);
            // remove drops only the first equal entry, and add never adds a device already in the
            // list, so each device is held at most once.
            selectedList.remove(device);
        } else {
            imageView.setImageResource(R.drawable.checked);
            selectedList.add(device);
        }
    }
}
