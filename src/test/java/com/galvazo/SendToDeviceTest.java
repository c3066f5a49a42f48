package com.galvazo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.galvazo.task.FileSendTask;
import com.galvazo.upnp.XUPnPServiceImpl;
import com.obtenor.draw.R;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import standin.PanelBoardDevice;

/**
 * Sending a file to a device as ClientActivity and SendOpenActivity do it: bind XUPnPServiceImpl,
 * listen to its registry, search, take the PanelBoard found, send with FileSendTask. The device is
 * the loopback stand-in, found through its answer to the search.
 */
@RunWith(RobolectricTestRunner.class)
public class SendToDeviceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PanelBoardDevice board;
    private ServiceController<XUPnPServiceImpl> service;
    private AndroidUpnpService upnp;

    @Before
    public void bindService() throws Exception {
        board = new PanelBoardDevice(tmp.newFolder("board"), "Meeting room board").start();
        System.setProperty("galvazo.upnp.ssdp", board.ssdpAddress());
        service = Robolectric.buildService(XUPnPServiceImpl.class).create();
        upnp = (AndroidUpnpService) service.get().onBind(new Intent());
    }

    @After
    public void unbind() throws Exception {
        service.destroy();
        board.stop();
        System.clearProperty("galvazo.upnp.ssdp");
    }

    /** What the activities' listener does: PanelBoards go to the list, removals leave it. */
    private DeviceEntry findBoard() throws InterruptedException {
        BlockingQueue<Device> found = new LinkedBlockingQueue<>();
        upnp.getRegistry().addListener(new DefaultRegistryListener() {
            @Override
            public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
                if ("PanelBoard".equals(device.getType().getType())) found.add(device);
            }
        });
        upnp.getControlPoint().search();
        Device device = found.poll(20, TimeUnit.SECONDS);
        assertNotNull("no PanelBoard answered the search", device);
        return new DeviceEntry(device);
    }

    private Boolean send(FileSendTask task, File file) throws Exception {
        task.execute(file.getPath());
        Boolean sent = task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return sent;
    }

    @Test
    public void sharedAndOpenedFilesOfferBothScreens() {
        for (String action : new String[] {Intent.ACTION_SEND, Intent.ACTION_VIEW}) {
            Intent intent = new Intent(action).setType("application/pdf");
            List<String> targets = new ArrayList<>();
            for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0)) {
                targets.add(info.activityInfo.name);
            }
            assertTrue(action + ": " + targets, targets.containsAll(Arrays.asList("com.galvazo.ClientActivity", "com.galvazo.SendOpenActivity")));
        }
    }

    @Test
    public void sharedFileReachesTheListedDevice() throws Exception {
        DeviceEntry entry = findBoard();
        assertEquals("127.0.0.1", entry.ip);
        assertEquals(board.filePort(), entry.port);
        assertEquals("Meeting room board (127.0.0.1)", entry.toString());

        File pdf = tmp.newFile("minutes.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 minutes".getBytes("UTF-8"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(send(new FileSendTask(activity, entry, "application/pdf", true), pdf));

        PanelBoardDevice.ReceivedFile received = board.awaitFile(5000);
        assertEquals("minutes.pdf", received.name);
        assertEquals("application/pdf", received.mimeType);
        assertTrue(received.open);
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(received.file.toPath()));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.send_success), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreachableDeviceFailsTheCheckAndTheSend() throws Exception {
        DeviceEntry entry = findBoard();
        board.stop();

        // the activities' reachability check: a connect to the UPC's ip and port, 3000 ms
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(entry.ip, entry.port), 3000);
            fail("a stopped board still takes connections");
        } catch (IOException expected) {
        }

        File png = tmp.newFile("sketch.png");
        Files.write(png.toPath(), new byte[] {1, 2, 3});
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(send(new FileSendTask(activity, entry, "image/png", false), png));
        assertNull(board.awaitFile(0));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.failed_to_send_file), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
