package in.org.garnoria.slbus.common.functions;

import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.slbusdsc.main.DaliphyPkt;

import java.util.List;

/**
 * Turns device replies that come back through BusCom callbacks into node fields.
 */
public class CallBackHandlers {

    /** DALI's MASK answer to QUERY DEVICE TYPE: the gear has several device types. */
    private static final int SEVERAL_TYPES = 0xff;
    /** DALI's answer to QUERY NEXT DEVICE TYPE after the last type. */
    private static final int NO_MORE_TYPES = 0xfe;

    /**
     * gwElms holds the answered packets of a multi-function device: QUERY DEVICE TYPE, then QUERY
     * NEXT DEVICE TYPE, which DALI answers in ascending order. The node takes the highest type, the
     * most specific one (for example 8, colour control, over 6, LED). Returns false when no type
     * came back.
     */
    public static boolean populateDeviceTypeFromMultiFuncDeviceResponse(Node node, List<?> gwElms) {
        int type = -1;
        if (gwElms != null) {
            for (Object element : gwElms) {
                int answer = ((DaliphyPkt) element).getAns();
                if (answer != SEVERAL_TYPES && answer != NO_MORE_TYPES && answer > type) {
                    type = answer;
                }
            }
        }
        if (type < 0) {
            return false;
        }
        node.setNodeType(type);
        return true;
    }
}
