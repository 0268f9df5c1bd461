/*
 * Tests the door lock, the group lock and the group picture on MainActivity, built with the intent
 * the discovery screen would send for one controller shared by the whole class. The controller
 * starts once in startController, so its node levels and passwords carry over from test to test.
 * main() discovers it over DNS-SD on the first call, caches the result in discovered, and hands
 * each call a deep copy made by serialization, so edits stay within one test. Keypads are driven
 * digit by digit with enter and read back with shown. Password recovery goes to a cloud server
 * started per test, whose mail log the tests check.
 */
package in.org.garnoria.slbus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import com.garnoria.apps.core.AppSettings;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.buscom.model.DnssDataDetails;
import in.org.garnoria.buscom.model.GroupData;
import in.org.garnoria.slbus.R;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.fragment.GroupsSelectionFragment;
import in.org.garnoria.stubs.CloudServer;
import in.org.garnoria.stubs.SLBusController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The door lock, the group lock and the group picture, from MainActivity as the discovery screen
 * starts it with the controller stand-in found by DNS-SD; the cloud stand-in takes password recovery.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupLockAndPictureTest {

    /**
     * Account the controller is assigned to in cloud(); recovered passwords are mailed to it.
     */
    private static final String OWNER = "owner@home.test";
    /**
     * Indexed by digit value: for '7', '7' - '0' is 7, which gives R.id.seven.
     */
    private static final int[] DIGITS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
            R.id.seven, R.id.eight, R.id.nine};
    /**
     * Static and started once; any lock or password it stores persists for later tests in the
     * class.
     */
    private static SLBusController controller;
    /**
     * Null until the first main() call fills it; it is never cleared afterwards.
     */
    private static List<DnssDataDetails> discovered;

    @BeforeClass
    public static void startController() throws Exception {
        controller = new SLBusController(0, 0);
        controller.start();
    }

    @AfterClass
    public static void stopController() {
        controller.stop();
    }

    @Before
    public void pointAtThisMachine() {
        GroupsSelectionFragment.finalGroupData = new MutableLiveData<>(); // screens earlier tests left open keep observing the old one
        // Discovery looks at loopback, where the class's controller runs.
        AppSettings.setString(AppSettings.DNSSD_ADDRESS, "127.0.0.1");
        AppSettings.setString(AppSettings.INTERNET_CHECK_HOST, "127.0.0.1");
    }

    /** Runs the main looper, its clock included, until done. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The check runs first, so an already true condition returns at once. Each round then
        // advances the looper clock by 50 ms, running delayed tasks, and sleeps 25 ms of real
        // time. 400 rounds give 20 s of looper time and 10 s of sleep.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** MainActivity as DnssdDiscoveryListActivity starts it, with this class's controller as DNS-SD finds it. */
    private static MainActivity main() throws Exception {
        return main(list -> { });
    }

    /** The same, with the discovered list first changed by edit. */
    private static MainActivity main(Consumer<List<DnssDataDetails>> edit) throws Exception {
        if (discovered == null) { // discovery takes 5 s: once for the class, each test gets a copy
            // The leading slash matches the form getIpAddress reports addresses in.
            String ip = "/127.0.0.1:" + controller.getPort();
            discovered = new ArrayList<>();
            // Keeps only entries at this controller's address and port, so other services found on
            // the machine are dropped.
            for (DnssDataDetails d : new BusCom(null, null).getDnssDeviceList()) {
                if (ip.equals(d.getIpAddress())) discovered.add(d);
            }
            discovered.get(0).setUuid(SLBusController.UUID); // as the discovery screen reads it from dinfo
        }
        // Writing and reading back through Java serialization gives a deep copy, so edit cannot
        // change the cached list.
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        new ObjectOutputStream(copy).writeObject(discovered);
        List<DnssDataDetails> list = (List<DnssDataDetails>) new ObjectInputStream(new ByteArrayInputStream(copy.toByteArray())).readObject();
        edit.accept(list);
        // The device name comes from the cached entry, not from the edited copy.
        AppSettingsSmartLiving.setDname(discovered.get(0).getDname());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("DNSS_DADA_DETAILS", (Serializable) list);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Keys the digits into the lock's keypad and presses OK. */
    private static void enter(Dialog keypad, String digits) {
        // Each character is turned into an index into DIGITS; OK is pressed once after all digits,
        // so one call submits one entry.
        for (char c : digits.toCharArray()) keypad.findViewById(DIGITS[c - '0']).performClick();
        keypad.findViewById(R.id.ok).performClick();
    }

    private static String shown(Dialog keypad) {
        // The same field shows typed digits and outcome messages such as "Access Granted" or
        // "Password Changed".
        return ((TextView) keypad.findViewById(R.id.doorPassEd)).getText().toString();
    }

    /**
     * Builds a fresh view for the position, as in the CloudLoginTest rows.
     */
    private static View cell(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    /**
     * Asks the controller directly, bypassing the app, for the password it stores for group key
     * gk. optString returns "" when the group has no "pw".
     */
    private static String groupPassword(int gk) throws Exception {
        return new BusCom((Activity) null, SLBusController.UUID).getGroupInfo("/127.0.0.1:" + controller.getPort(),
                BusCom.getStringOfIntegerValue(gk), SLBusController.UUID, null, null).getJSONObject("groupinfo").optString("pw");
    }

    /** The cloud stand-in, which mails a forgotten password to the owner of the controller. */
    private static CloudServer cloud() throws Exception {
        // A new server per test, pointed at by the cloud address. Assigning SLBusController.UUID
        // to the owner makes recovery mail for this controller go to that account. Callers stop it
        // in finally.
        CloudServer cloud = new CloudServer("tcp://127.0.0.1:1");
        AppSettings.setString(AppSettings.CLOUD_ADDRESS, "http://127.0.0.1:" + cloud.start());
        cloud.addAccount(OWNER, "secret");
        cloud.assign(SLBusController.UUID, OWNER);
        return cloud;
    }

    @Test
    public void doorOpensWithItsPasswordTakesANewOneAndRecoversIt() throws Exception {
        CloudServer cloud = cloud();
        ActivityController<SceneDetailsActivity> screen = null;
        try {
            MainActivity main = main();
            // bottomView opens the door group in SceneDetailsActivity.
            main.findViewById(R.id.bottomView).performClick();
            // The controller is kept, not just the activity, so finally can destroy the screen.
            screen = Robolectric.buildActivity(SceneDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
            SceneDetailsActivity door = screen.get();
            LinearLayout nodes = door.findViewById(R.id.mainLayout);
            // Waits for the single door row and for the loading dialog to be dismissed.
            await(() -> nodes.getChildCount() == 1 && !ShadowDialog.getLatestDialog().isShowing());
            assertEquals("Door Lock", ((TextView) nodes.getChildAt(0).findViewById(R.id.nodeOrSceneName)).getText().toString());

            nodes.getChildAt(0).performClick();
            Dialog open = ShadowDialog.getLatestDialog();
            enter(open, "1234");
            await(() -> "Access Granted".equals(shown(open)));
            // Granting access sets node 12 on the controller to level 254.
            assertEquals(254, controller.nodes.get(12).level);

            // A long click opens a password-change keypad; waiting for a dialog other than open
            // ensures the new one is used.
            nodes.getChildAt(0).performLongClick();
            await(() -> ShadowDialog.getLatestDialog() != open);
            Dialog change = ShadowDialog.getLatestDialog();
            // Current password, then the new one, then the new one again to confirm.
            enter(change, "1234");
            enter(change, "5678");
            enter(change, "5678");
            await(() -> "Password Changed".equals(shown(change)));

            nodes.getChildAt(0).performClick();
            Dialog forgot = ShadowDialog.getLatestDialog();
            // The forgot link asks for confirmation first; yes sends the request, and the mail
            // must hold the new password.
            forgot.findViewById(R.id.forgotPassword).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.yesBtn).performClick();
            await(() -> !forgot.isShowing());
            assertEquals(Collections.singletonList("Door lock Door Lock: 5678"), cloud.mailOf(OWNER));

            // the harmless mistake: the old password no longer opens the door, leaves the lock as it
            // was, and the screen closes
            nodes.getChildAt(0).performClick();
            Dialog wrong = ShadowDialog.getLatestDialog();
            enter(wrong, "1234");
            // A wrong password ends with the screen finishing, which is awaited before the message
            // is read.
            await(door::isFinishing);
            assertEquals("Access Denied", shown(wrong));
            // The door level stays at the 254 set when access was granted.
            assertEquals(254, controller.nodes.get(12).level);
        } finally {
            if (screen != null) screen.destroy(); // its observer of the shared group data goes with it
            cloud.stop();
        }
    }

    @Test
    public void groupLockPasswordIsSetChangedRecoveredAndOpensTheGroup() throws Exception {
        CloudServer cloud = cloud();
        try {
            MainActivity main = main();
            GridView grid = main.findViewById(R.id.gridview);
            // A long click opens the group's menu; with no password set yet, it offers "set
            // password".
            cell(grid, 0).performLongClick();
            Dialog menu = ShadowDialog.getLatestDialog();
            assertEquals(main.getString(R.string.set_pwd), ((TextView) menu.findViewById(R.id.changePwdOrSetPwdTv)).getText().toString());
            menu.findViewById(R.id.changePwdOrSetPwdBtn).performClick();
            Dialog set = ShadowDialog.getLatestDialog();
            // New password, then the same again to confirm; the dialog closes once the controller
            // has stored it.
            enter(set, "4321");
            enter(set, "4321");
            await(() -> !set.isShowing());
            // Group key 1 is the first cell's group, checked on the controller itself.
            assertEquals("4321", groupPassword(1));

            cell(grid, 0).performLongClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.changePwdOrSetPwdBtn).performClick();
            Dialog change = ShadowDialog.getLatestDialog();
            // The old password comes first when changing it.
            enter(change, "4321");
            enter(change, "11"); // not four digits: still asked for the new password
            // The two short digits stay in the field rather than being taken.
            assertEquals("11", shown(change));
            // Each back removes one digit, so two presses empty the field before 1111 is keyed.
            change.findViewById(R.id.back).performClick();
            change.findViewById(R.id.back).performClick();
            enter(change, "1111");
            enter(change, "1111");
            await(() -> !change.isShowing());
            assertEquals("1111", groupPassword(1));

            cell(grid, 0).performClick();
            Dialog forgot = ShadowDialog.getLatestDialog();
            forgot.findViewById(R.id.forgotPassword).performClick();
            // The confirmation dialog appears asynchronously, so the test waits for its yes button
            // before clicking it.
            await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.yesBtn) != null);
            ShadowDialog.getLatestDialog().findViewById(R.id.yesBtn).performClick();
            await(() -> !forgot.isShowing());
            // The mail names the group and holds the changed password.
            assertEquals(Collections.singletonList("Group lock Living Room: 1111"), cloud.mailOf(OWNER));

            cell(grid, 0).performClick();
            // The correct password opens the group, starting SceneDetailsActivity with the group
            // in its extras.
            enter(ShadowDialog.getLatestDialog(), "1111");
            await(() -> shadowOf(main).peekNextStartedActivity() != null);
            Intent group = shadowOf(main).getNextStartedActivity();
            assertEquals(SceneDetailsActivity.class.getName(), group.getComponent().getClassName());
            // The extra marks that the group password was entered before opening.
            assertTrue(group.getBooleanExtra("IS_GROUP_PASS_DISPLAYED", false));
            assertEquals("Living Room", ((List<GroupData>) group.getSerializableExtra("GROUPS")).get(0).getGroupName());
            // the group, whose data the lock replaced with its password alone, shows its scenes and nodes
            SceneDetailsActivity living = Robolectric.buildActivity(SceneDetailsActivity.class, group).setup().get();
            LinearLayout rows = living.findViewById(R.id.mainLayout);
            await(() -> rows.getChildCount() == 15); // 2 scenes, 10 nodes, 3 sensors
            // With rows present, the "no devices" text stays hidden.
            assertEquals(View.GONE, living.findViewById(R.id.devices_not_found_tv).getVisibility());
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void groupKeyReportedAsALetterIsReadAsItsNumber() throws Exception {
        // key 15 as the letter a controller may give for it
        MainActivity main = main(list -> list.get(0).getGroupList().stream()
                .filter(g -> g.getGroupName().equals("Main Door")).forEach(g -> g.setGroupId("GF")));
        GridView grid = main.findViewById(R.id.gridview);
        // The renamed key leaves the grid's first cell unchanged.
        assertEquals("Living Room", ((TextView) cell(grid, 0).findViewById(R.id.airportName)).getText().toString());
        main.findViewById(R.id.bottomView).performClick();
        List<GroupData> door = (List<GroupData>) shadowOf(main).getNextStartedActivity().getSerializableExtra("GROUPS");
        // The door group reaches SceneDetailsActivity with its key as "G15".
        assertEquals("G15", door.get(0).getGroupId());
    }

    /** The gallery app's side: serves its picture behind a content Uri. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the picture test before the provider is registered.
         */
        static File picture;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every Uri opens the same file, read-only.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // Reports every Uri as PNG.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * A 40 by 30 bitmap of one colour, so any sampled pixel tells which picture is shown.
     */
    private static Bitmap picture(int colour) {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        return b;
    }

    /** The colour of the picture the group's cell shows. */
    private static int shownColour(GridView grid, int position) {
        // Pixel (5, 5) lies inside the picture; the cast assumes the cell shows a BitmapDrawable.
        ImageView icon = cell(grid, position).findViewById(R.id.airportIcon);
        return ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(5, 5);
    }

    @Test
    public void groupPictureComesFromTheGalleryOrTheCamera() throws Exception {
        // A temporary file that the JVM deletes on exit.
        Gallery.picture = File.createTempFile("picture", ".png");
        Gallery.picture.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(Gallery.picture)) {
            picture(Color.RED).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registers the provider under the authority that the content Uri below names.
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        MainActivity main = main();
        GridView grid = main.findViewById(R.id.gridview);

        cell(grid, 1).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.galleryBtn).performClick();
        // The intent the screen started for a result, used to route the reply back to it.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // a picture the gallery cannot hand over leaves the cell as it was
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere.test/gone.png")));
        cell(grid, 1).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.galleryBtn).performClick();
        pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // This Uri resolves to the Gallery provider, which serves the red file.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/picture.png")));
        int gallery = shownColour(grid, 1);
        // Loose bounds: red high and blue low.
        assertTrue(Color.red(gallery) > 200 && Color.blue(gallery) < 60);

        cell(grid, 1).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cameraBtn).performClick();
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera's reply carries the bitmap itself in the "data" extra; no file is involved.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", picture(Color.BLUE)));
        int camera = shownColour(grid, 1);
        // The cell now shows blue, replacing the gallery's red picture.
        assertTrue(Color.blue(camera) > 200 && Color.red(camera) < 60);
    }
}
