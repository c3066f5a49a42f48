/*
 * Tests WebDavStorage end to end against an rclone WebDAV server started for each test. The server
 * listens on a loopback port and serves a temp folder with user u and password p. startServer
 * picks a free port, launches rclone and polls until it accepts connections. It then publishes the
 * URL in the draw.webdav.url property, which the custom preset is expected to read; stopServer
 * clears the property and stops the process. Results are checked both through the storage API and
 * directly in the served folder.
 */
package app.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * WebDAV sync against a real server: rclone serving a temp folder on a free loopback port, which
 * the custom-server entry points at through draw.webdav.url.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavStorageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Process rclone;
    private File served;

    @Before
    public void startServer() throws Exception {
        served = tmp.newFolder("served");
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so that rclone
        // can bind the same port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        File log = tmp.newFile("rclone.log");
        // rclone's combined output goes to a log file so it can be shown if startup fails.
        rclone = new ProcessBuilder("rclone", "serve", "webdav", "--addr", "127.0.0.1:" + port,
                "--user", "u", "--pass", "p", served.getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        // Polls every 50 ms for up to 30 s; a successful connect means the server is listening. If
        // rclone exits first or the deadline passes, the log text goes into the error.
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
                break;
            } catch (IOException notYet) {
                if (!rclone.isAlive() || System.currentTimeMillis() > deadline) {
                    throw new AssertionError("rclone did not start: "
                            + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
                }
                Thread.sleep(50);
            }
        }
        // Set only after the server answers, so no test sees a URL that refuses connections.
        System.setProperty("draw.webdav.url", "http://127.0.0.1:" + port);
    }

    @After
    public void stopServer() throws Exception {
        // Cleared before the process is stopped so a later test does not inherit this port;
        // waitFor bounds the shutdown at 10 s.
        System.clearProperty("draw.webdav.url");
        if (rclone != null) {
            rclone.destroy();
            rclone.waitFor(10, TimeUnit.SECONDS);
        }
    }

    private static WebDavStorage customServer() {
        WebDavStorage storage = new WebDavStorage();
        // getCustom runs after startServer has set the property, so the preset is expected to
        // point at this run's server.
        storage.setWebDavInfo(WebDavStorage.Presets.getCustom());
        return storage;
    }

    @Test
    public void uploadListDownloadMoveDelete() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WebDavStorage storage = customServer();
        storage.login("u", "p");
        assertTrue(storage.isConnected(context));

        // The escaped characters make the content multi-byte UTF-8, so the byte comparisons below
        // also check that the encoding survives both directions.
        byte[] content = "page one \u7b14\u8bb0".getBytes(StandardCharsets.UTF_8);
        File local = tmp.newFile("page 1.ncc");
        Files.write(local.toPath(), content);
        assertTrue(storage.upload("notes/page 1.ncc", local));
        // The uploaded file is expected under a fixed root folder (the escaped name) inside
        // served, with the space in its name kept literally on disk.
        File onServer = new File(served, "\u4eab\u505a\u7b14\u8bb05/notes/page 1.ncc");
        assertArrayEquals(content, Files.readAllBytes(onServer.toPath()));

        List<String> paths = new ArrayList<>();
        for (NetItem item : storage.listChildren("notes")) {
            paths.add(item.getPath() + (item.isFolder() ? " (folder)" : ""));
        }
        assertTrue(paths.toString(), paths.contains("notes/page 1.ncc"));
        // The listing of notes also includes the notes folder itself, reported with a trailing
        // slash and marked as a folder.
        assertTrue(paths.toString(), paths.contains("notes/ (folder)"));
        // Even with a null list, existsIn is expected to find the uploaded file.
        assertTrue(storage.existsIn("notes/page 1.ncc", null));

        File back = new File(tmp.getRoot(), "back/page 1.ncc");
        assertTrue(storage.download("notes/page 1.ncc", back));
        assertArrayEquals(content, Files.readAllBytes(back.toPath()));

        assertTrue(storage.move("notes/page 1.ncc", "notes/page 2.ncc"));
        assertFalse(storage.exists2("notes/page 1.ncc"));
        assertTrue(storage.exists2("notes/page 2.ncc"));

        assertTrue(storage.delete2("notes/page 2.ncc"));
        assertFalse(storage.exists2("notes/page 2.ncc"));
        assertFalse(onServer.exists());
        // Downloading a path that has been deleted returns false.
        assertFalse(storage.download("notes/page 2.ncc", back));
    }

    @Test
    public void listedItemIsFound() throws Exception {
        WebDavStorage storage = customServer();
        storage.login("u", "p");
        File local = tmp.newFile("page 3.ncc");
        Files.write(local.toPath(), new byte[] {3});
        assertTrue(storage.upload("notes/page 3.ncc", local));

        // An empty path lists from the root down, so the nested upload appears in the result.
        // existsIn then searches that list, and reports false for a file that was never uploaded.
        List<NetItem> listed = storage.listRecursive("");
        assertTrue(storage.existsIn("notes/page 3.ncc", listed));
        assertFalse(storage.existsIn("notes/page 4.ncc", listed));
    }
}
