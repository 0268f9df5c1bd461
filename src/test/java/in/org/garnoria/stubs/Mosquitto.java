/*
 * Starts a mosquitto broker as a child process and exposes its tcp URL; stop kills the process.
 * The constructor picks a free loopback port, writes a config for it, starts the process with its
 * output discarded, and returns only once a connection to the port succeeds.
 */
package in.org.garnoria.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/** Debian's mosquitto on a free port of 127.0.0.1, from a config file in a temp dir. */
public class Mosquitto {

    private final Process process;
    public final String url;

    public Mosquitto() throws Exception {
        int port;
        // Binding to port 0 and closing again yields a port that was free at that moment.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        File conf = Files.createTempDirectory("mosquitto").resolve("mosquitto.conf").toFile();
        Files.writeString(conf.toPath(), "listener " + port + " 127.0.0.1\nallow_anonymous true\npersistence false\n");
        process = new ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        url = "tcp://127.0.0.1:" + port;
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException e) {
                // Gives up after 52 tries 100 ms apart, or at once if the process has exited.
                if (i > 50 || !process.isAlive()) throw new IllegalStateException("mosquitto did not start", e);
                Thread.sleep(100);
            }
        }
    }

    public void stop() {
        process.destroy();
    }
}
