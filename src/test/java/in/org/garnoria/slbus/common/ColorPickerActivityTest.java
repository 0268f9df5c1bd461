/*
 * Runs ColorPickerActivity in two ways. Bound to a node on a running SLBusController, a drag on
 * the wheel must change that node's colour on the controller. Started with no node, the Set Color
 * button must return the chosen colour as the activity result. A fresh controller is started
 * before and stopped after each test. Touches are MotionEvents dispatched straight to the
 * ColorPicker view, which needs a laid-out size first; visible() provides it.
 */
package in.org.garnoria.slbus.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.slbus.R;
import in.org.garnoria.stubs.SLBusController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Picking a colour on the wheel sets the RGB lamp on the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerActivityTest {

    private SLBusController controller;

    @Before
    public void startController() throws Exception {
        // A new controller for each test, so node 6's colour starts from the controller's own
        // values every time.
        controller = new SLBusController(0, 3000);
        controller.start();
    }

    @After
    public void stopController() {
        controller.stop();
    }

    /**
     * Builds a one-pointer event at (x, y) with equal down and event times and meta state 0, and
     * dispatches it. The event is then recycled, because MotionEvent.obtain takes it from a shared
     * pool.
     */
    private static void touch(ColorPicker picker, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        picker.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void draggingOnTheWheelSendsTheColourOnRelease() throws Exception {
        Node lamp = new Node();
        lamp.setNodeKey(6);
        lamp.setNodeState("ON");
        lamp.setNodeLevel(254);
        lamp.setColorBlue(200);
        // Key 6 must be a node the controller holds, since the test reads controller.nodes.get(6)
        // after the drag.
        Intent intent = new Intent().putExtra("NODE_DETAILS", lamp)
                .putExtra("IP_ADDRESS", "/127.0.0.1:" + controller.getPort()).putExtra("UUID", SLBusController.UUID);
        // visible() attaches the window so the picker gets a real width and height. Without it,
        // getWidth() and getHeight() would be 0 and every touch would land at the origin.
        ColorPickerActivity activity = Robolectric.buildActivity(ColorPickerActivity.class, intent).setup().visible().get();
        ColorPicker picker = activity.findViewById(R.id.colorPicker);
        // The starting colour comes from the node: blue 200 with red and green at 0 gives hue 240,
        // saturation 1 and value 200/255 (about 0.78), within the 0.01 tolerance.
        assertArrayEquals(new float[]{240f, 1f, 200 / 255f}, picker.getColorHSV(), 0.01f);

        // Down in the middle (white), then drag to the right rim (red) and let go there.
        float middle = picker.getHeight() / 2f;
        touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() / 2f, middle);
        touch(picker, MotionEvent.ACTION_MOVE, picker.getWidth() - 1, middle);
        // x is width minus 1, so the release stays inside the view, on the right rim.
        touch(picker, MotionEvent.ACTION_UP, picker.getWidth() - 1, middle);

        SLBusController.Node node = controller.nodes.get(6);
        // The colour reaches the controller off the main thread, so this polls up to 400 times, 25
        // ms apart (about ten seconds). The main looper is idled each round, and polling stops as
        // soon as red reads 254.
        for (int i = 0; i < 400 && node.red != 254; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Pure red on the rim arrives as 254, 0, 0, so green and blue must also have been cleared
        // from the starting blue.
        assertArrayEquals(new int[]{254, 0, 0}, new int[]{node.red, node.green, node.blue});
    }

    @Test
    public void startedWithAColourAndNoNodeReturnsThatColour() {
        // DO_NOT_SHOW_BTN hides the Disable button, as the first assertion checks.
        Intent intent = new Intent().putExtra("RED_COLOR", 200).putExtra("GREEN_COLOR", 100).putExtra("BLUE_COLOR", 0)
                .putExtra("DO_NOT_SHOW_BTN", true);
        ColorPickerActivity activity = Robolectric.buildActivity(ColorPickerActivity.class, intent).setup().visible().get();
        assertEquals(View.GONE, activity.findViewById(R.id.disableBtn).getVisibility());
        TextView set = activity.findViewById(R.id.setColorBtn);
        assertEquals(View.VISIBLE, set.getVisibility());
        assertEquals("Set Color", set.getText().toString());

        set.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Color.rgb(200, 100, 0) packs to 0xFFC86400. If no result extra were set, getIntExtra's
        // default of 0 would make this fail.
        assertEquals(Color.rgb(200, 100, 0), shadowOf(activity).getResultIntent().getIntExtra("COLOR_CODE", 0));
    }
}
