package in.org.garnoria.buscom.model;

/**
 * Result of an asynchronous request: the object (a JSONObject, a String, a list, a Boolean, a
 * sensor or null) and a status or the raw reply.
 */
public interface CallBack {

    void onCallback(Object object, String message);
}
