/*
 * Lists the codes an IR blaster has learnt and, when one is tapped, posts a JSON command for it to
 * the device. onCreateView reads the list from the arguments and shows each entry's code in a
 * ListView. A row's position stays the same as its index in the list, so a tap hands the matching
 * entry to sendKey. sendKey builds the body and gives it to DaliAcCommandTask with the device IP
 * from the settings. The task's callback writes the result into the status view, which it finds
 * through the stored view field.
 */
package in.org.garnoria.slbus.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.CallBack;
import in.org.garnoria.buscom.webservice.DaliAcCommandTask;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppConstrants;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.model.IRBlasterDetails;
import in.org.garnoria.slbus.ui.NodeDetails;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the IR keys the device's IR blaster has learnt ("IR_BLASTER_LIST": key "ik", shown by its
 * "ic") and sends the one tapped. The blaster is named by its MAC ("GROUP_IR_MAC", may be null).
 */
public class NodeIRControllerDetailsFragment extends Fragment {

    /**
     * Kept past onCreateView so the send callback can still reach the status line after the method
     * has returned.
     */
    private View view;
    /**
     * Read once from the arguments; the row labels are built from it in the same order, so a row
     * position is an index into this list.
     */
    private ArrayList<IRBlasterDetails> irBlasterDetailsList;

    public NodeIRControllerDetailsFragment() {
        // Required empty public constructor
    }

    public static NodeIRControllerDetailsFragment newInstance() {
        NodeIRControllerDetailsFragment fragment = new NodeIRControllerDetailsFragment();
        return fragment;
    }

    /**
     * The group number of a one-character group id, as BusCom decodes it.
     */
    public static int getIntOfStringValue(char c) {
        return BusCom.getIntOfStringValue(c);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_node_ir_controller_details, container, false);
        irBlasterDetailsList = (ArrayList<IRBlasterDetails>) getArguments().getSerializable("IR_BLASTER_LIST");
        ((TextView) view.findViewById(R.id.nameValue)).setText(getArguments().getString("GROUP_IR_MAC") + "");
        ((TextView) view.findViewById(R.id.typeValue)).setText(NodeDetails.getNodeType(AppConstrants.DALI_SLIRC));

        // One label per entry, in list order: row i shows the code of entry i, so the click
        // position needs no mapping.
        ArrayList<String> keys = new ArrayList<>();
        for (IRBlasterDetails ir : irBlasterDetailsList) {
            keys.add(ir.getIc());
        }
        ListView listView = view.findViewById(R.id.irKeyList);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, keys));
        // The entry is looked up by position at tap time, from the same list the labels came from.
        listView.setOnItemClickListener((parent, v, position, id) -> sendKey(irBlasterDetailsList.get(position)));
        return view;
    }

    /**
     * Sends {"irb":{"ik":key,"ic":code}}; the status line tells whether the device took it.
     */
    private void sendKey(IRBlasterDetails ir) {
        String postText;
        try {
            // For an entry with key "3" and code "ON" this gives {"irb":{"ik":"3","ic":"ON"}};
            // with org.json, putting a null value leaves that field out instead of writing null.
            postText = new JSONObject().put("irb", new JSONObject().put("ik", ir.getIk()).put("ic", ir.getIc())).toString();
        } catch (JSONException e) {
            // The catch only satisfies the checked exception of put; if it is ever thrown, nothing
            // is sent and the status line stays as it was.
            return;
        }
        new DaliAcCommandTask(postText, new CallBack() {
            @Override
            public void onCallback(Object o, String s) {
                // Only the text of the reply is checked: a null reply, or one without "success"
                // anywhere in it, is shown as "<code> not sent".
                boolean sent = s != null && s.contains("success");
                ((TextView) view.findViewById(R.id.statusValue)).setText(ir.getIc() + (sent ? " sent" : " not sent"));
            }
        }, getActivity(), AppSettingsSmartLiving.getDeviceIpAddress()).execute();
    }
}
