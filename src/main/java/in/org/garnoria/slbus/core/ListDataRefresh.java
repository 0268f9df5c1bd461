package in.org.garnoria.slbus.core;

/**
 * A screen that can redraw its list after the data behind it changed.
 */
public interface ListDataRefresh {

    void onDataRefresh();
}
