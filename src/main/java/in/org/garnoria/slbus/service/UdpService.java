/*
 * Listens for UDP datagrams on port 3000 on a background thread and applies any device-status JSON
 * they carry to the app's node state. onCreate binds a socket to the listen address stored in
 * settings. If none is stored, it falls back to the broadcast address of the first non-loopback
 * IPv4 interface. onStartCommand starts the receive loop once, and each datagram is decoded as
 * UTF-8 and passed to updateAppData, which writes node values through Utils and reposts the shared
 * group data. onDestroy closes the socket, which ends the loop, and the service refuses binding.
 */
package in.org.garnoria.slbus.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import in.org.garnoria.slbus.common.Utils;
import in.org.garnoria.slbus.core.AppSettingsSmartLiving;
import in.org.garnoria.slbus.fragment.GroupsSelectionFragment;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import org.json.JSONArray;
import org.json.JSONObject;

public class UdpService extends Service {

    private static final String TAG = "UdpService";
    int port;
    String listenAddress;
    DatagramSocket socket;
    /**
     * Created at most once per instance; the null check in onStartCommand stops repeated start
     * commands from spawning more receivers.
     */
    private Thread udpThread;
    SocketAddress address;
    
    // Broadcast address (x.y.z.255) of the first non-loopback IPv4 interface
    private static String getSLBusUdpIpAddress() {
        // Returned unchanged when no interface has a non-loopback IPv4 address or when enumeration
        // throws.
        String ip = "192.168.1.255";
        try {
            Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (enumNetworkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();
                Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses();
                while (enumInetAddress.hasMoreElements()) {
                    InetAddress inetAddress = enumInetAddress.nextElement();

                    if (inetAddress.isLoopbackAddress()) {
                        continue;
                    }

                    if (inetAddress instanceof Inet4Address) {
                        String addr = inetAddress.getHostAddress();
                        ip = addr.substring(0, addr.lastIndexOf('.')) + ".255";
                        return ip;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }

        return ip;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        port = 3000;
        // A stored setting wins; the computed broadcast address is only the default.
        listenAddress = AppSettingsSmartLiving.getString(AppSettingsSmartLiving.UDP_LISTEN_ADDRESS, getSLBusUdpIpAddress());
        address = new InetSocketAddress(listenAddress, port);
        try {
            // If binding fails, socket stays null and onStartCommand never starts the receive
            // thread.
            socket = new DatagramSocket(address);
        } catch (SocketException e) {
            Log.e(TAG, "onCreate: ");
        }
    }

    protected void updateAppData(String data) {


        try {

            // Datagrams that arrive before the group data holds a value are dropped.
            if (GroupsSelectionFragment.finalGroupData.getValue() == null) {
                return;
            }
            JSONObject msg = new JSONObject(data);
            if (msg.has("devsts")) {
                JSONObject status = msg.getJSONObject("devsts");
                // Unlike the MQTT path, the uuid comes from the message body, and "vl" must be a
                // plain int. A value such as "75%" throws, skipping the remaining nodes, and is
                // logged below.
                String uuid = status.getString("uuid");
                if (status.has("islands")) {
                    JSONArray islands = status.getJSONArray("islands");
                    JSONObject island = islands.getJSONObject(0);
                    if (island.has("nodes")) {
                        JSONArray nodes = island.getJSONArray("nodes");

                        for (int i = 0; i < nodes.length(); i++) {
                            JSONObject node = nodes.getJSONObject(i);
                            int addr = node.getInt("ad");
                            int state = node.getInt("vl");
                            Utils.updateUserAppNodeStatus(addr, state, uuid,AppSettingsSmartLiving.getDeviceIpAddress());
                        }

                    }
                }
                // The repost runs whenever "devsts" is present, even if no islands or nodes were
                // applied.
                synchronized(GroupsSelectionFragment.finalGroupData){

                    GroupsSelectionFragment.finalGroupData.postValue(GroupsSelectionFragment.finalGroupData.getValue());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "updateAppData: "+e.getMessage());
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (socket != null && udpThread == null) {
            udpThread = new Thread(() -> {
                while (!socket.isClosed()) {
                    // A new 5000-byte buffer per packet; longer datagrams are cut to that size by
                    // DatagramSocket.
                    byte[] buffer = new byte[5000];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (IOException ignored) {
                        continue;
                    }
                    String data = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
                    // An empty datagram carries no JSON, so it is skipped rather than parsed.
                    if (data.isEmpty()) continue;
                    updateAppData(data);
                }
            });
            udpThread.start();

        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy: service destroyed");
        if(socket!=null){
            socket.close();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

}
