package in.org.garnoria.buscom.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.garnoria.apps.core.AppSettings;
import com.garnoria.apps.core.Idm;
import com.google.gson.Gson;

import in.org.garnoria.buscom.model.DnssDataDetailsLoginRs;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.model.AccessTokenRS;
import in.org.garnoria.slbus.model.ServerLoginResponse;
import in.org.garnoria.slbus.webservice.RegisterProductTask;
import in.org.garnoria.slbus.webservice.setGeoLocationIntoDeviceTask;
import in.org.garnoria.stubs.CloudServer;
import in.org.garnoria.stubs.SLBusController;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** BusCom's cloud half and the tasks that use it, against the cloud and controller stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BusComCloudTest {

    private SLBusController controller;
    private CloudServer cloud;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        Idm.setContext(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        cloud = new CloudServer("tcp://127.0.0.1:1");
        AppSettings.setString(AppSettings.CLOUD_ADDRESS, "http://127.0.0.1:" + cloud.start());
        controller = new SLBusController(0, cloud.getStatusPort());
        controller.start();
        cloud.addAccount("owner@home.test", "secret");
        cloud.assign(cloud.connectController("http://127.0.0.1:" + controller.getPort() + "/slbus/cmd"), "owner@home.test");
    }

    @After
    public void tearDown() {
        controller.stop();
        cloud.stop();
    }

    @Test
    public void loginListsTheAccountsControllersWithTheirGroups() {
        ServerLoginResponse login = new Gson().fromJson(BusCom.loginRequest("owner@home.test", "secret", activity), ServerLoginResponse.class);

        assertTrue(login.isStatus());
        assertEquals("success", login.getMsg());
        DnssDataDetailsLoginRs device = login.getData().getDnsListData().get(0);
        assertEquals(SLBusController.UUID, device.getUuid());
        assertEquals("/127.0.0.1:" + controller.getPort(), device.getIpAddress());
        assertEquals("G1", device.getGroupList().get(0).getGroupId());
        assertEquals("Living Room", device.getGroupList().get(0).getGroupName());
        assertEquals("Bearer", new Gson().fromJson(BusCom.getAccessTokenInfo("owner@home.test", "secret"), AccessTokenRS.class).getTokenType());
    }

    @Test
    public void wrongPasswordAndUnknownUserGetTheServersMessage() {
        assertEquals("Wrong Password", new Gson().fromJson(BusCom.loginRequest("owner@home.test", "guess", activity), ServerLoginResponse.class).getMsg());
        assertEquals("User Not Found", new Gson().fromJson(BusCom.loginRequest("nobody@home.test", "secret", activity), ServerLoginResponse.class).getMsg());
    }

    @Test
    public void commandRelayedThroughTheCloudReachesTheController() throws Exception {
        AccessTokenRS token = new Gson().fromJson(BusCom.getAccessTokenInfo("owner@home.test", "secret"), AccessTokenRS.class);
        AppSettingsSmartLiving.setAccessTokenData(token.getAccess_token());
        AppSettingsSmartLiving.setAccessTokenType(token.getTokenType());
        AppSettingsSmartLiving.setCloudLogin(true);
        AppSettingsSmartLiving.setUuid(SLBusController.UUID);
        JSONObject[] reply = new JSONObject[1];
        String url = BusCom.getUrl("/192.168.1.20");

        setGeoLocationIntoDeviceTask task = new setGeoLocationIntoDeviceTask((o, m) -> reply[0] = (JSONObject) o, false, activity, "/192.168.1.20", "12.5:77.25");
        task.execute();
        task.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(url.startsWith("https://control.example"));
        assertTrue(reply[0].getBoolean("status"));
        assertEquals("12.5:77.25", controller.dinfo.get("geotag").getAsString());
    }

    @Test
    public void registeringAProductGivesItToTheAccountOnce() throws Exception {
        List<String> uuids = Collections.singletonList("SLB0HOME00000002a0b1c2d3e4f6");

        assertTrue(register("new@home.test", uuids).getBoolean("status"));
        assertTrue(activity.isFinishing());
        assertTrue(BusCom.cloud(BusCom.CLOUD_CHECK_UUIDS, "uuids", uuids).contains("new@home.test"));
        assertEquals("Device already registered", register("other@home.test", uuids).getString("msg"));
    }

    private JSONObject register(String email, List<String> uuids) throws Exception {
        String[] result = new String[1];
        RegisterProductTask task = new RegisterProductTask((o, m) -> result[0] = m, false, activity, "Asha", "1 Main St", "",
                "Pune", "411001", email, "9000000000", "pw", uuids, "", "", 0L, "SLBUS-H", "MH", "IN");
        task.execute();
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(result[0]);
    }
}
