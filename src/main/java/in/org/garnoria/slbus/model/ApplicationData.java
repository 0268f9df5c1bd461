package in.org.garnoria.slbus.model;

import in.org.garnoria.buscom.model.GroupData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The groups shown on the main screen, one list per device, stored as Gson text in the settings.
 */
public class ApplicationData implements Serializable {

    private List<ArrayList<GroupData>> finalGroupData;

    public List<ArrayList<GroupData>> getFinalGroupData() {
        return finalGroupData;
    }

    public void setFinalGroupData(List<ArrayList<GroupData>> finalGroupData) {
        this.finalGroupData = finalGroupData;
    }
}
