/*
 * Drives DialogUtils' dialogs inside a Robolectric activity and checks what they display and what
 * their callbacks receive. Each test builds a fresh Activity, shows a dialog through DialogUtils,
 * clicks its OK button and inspects the (object, value) pair passed to the listener. The alert
 * test checks the title, message and icon by layout id, and checks that the click dismisses the
 * dialog. The password test checks that OK on an empty field reports exactly once, with a null
 * first argument.
 */
package com.garnoria.apps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.example.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogUtilsTest {

    @Test
    public void alertDialogShowsTitleMessageIconAndReportsOkView() {
        // setup() takes the activity through create, start and resume, so the dialog has a window
        // to attach to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A lambda cannot assign local variables, so this array holds the two callback arguments:
        // the object at index 0 and the value at index 1.
        Object[] reported = new Object[2];

        Dialog dialog = DialogUtils.showAlertDialog(activity, "Login", "Please check your network connection", "OK",
                R.drawable.ic_error, (obj, value) -> {
                    reported[0] = obj;
                    reported[1] = value;
                });

        assertTrue(dialog.isShowing());
        assertEquals("Login", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("Please check your network connection", ((TextView) dialog.findViewById(R.id.alertMsg)).getText().toString());
        ImageView icon = dialog.findViewById(R.id.iconView);
        // getCreatedFromResId ties the shown drawable back to the resource id that was passed in,
        // without comparing bitmaps.
        assertEquals(R.drawable.ic_error, shadowOf(icon.getDrawable()).getCreatedFromResId());

        TextView ok = dialog.findViewById(R.id.okBtn);
        ok.performClick();

        // One click both closes the dialog and calls the listener, with the clicked OK view itself
        // as the object and null as the value.
        assertFalse(dialog.isShowing());
        assertSame(ok, reported[0]);
        assertNull(reported[1]);
    }

    @Test
    public void passwordDialogLeftEmptyReportsOnceWithNoView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A list rather than a counter, so the test sees both how many calls happened and what
        // each one passed.
        List<Object> views = new ArrayList<>();

        Dialog dialog = DialogUtils.showPasswordDialog(activity, R.drawable.ic_error, "Authenticate", "a@b.test", "Verify",
                (obj, value) -> views.add(obj));
        dialog.findViewById(R.id.okBtn).performClick();

        // singletonList(null) equals only a list holding exactly one null, so this fails on zero
        // calls, on two calls, or when a view was passed.
        assertEquals(Collections.singletonList(null), views);
    }
}
