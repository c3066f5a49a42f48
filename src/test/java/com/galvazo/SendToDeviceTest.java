/*
 * Tests sending a file from another app to a UPnP display device. Each test starts a
 * PanelBoardDevice on a temp folder and points discovery at it through the galvazo.upnp.ssdp
 * property. It then opens ClientActivity or SendOpenActivity through AppHost with a SEND intent,
 * waits for the device row, taps it and checks what the device receives. The RxJava computation
 * scheduler is replaced by a TestScheduler, so the periodic reachability check runs only when a
 * test advances it. Network work still runs on real threads, so waitFor keeps settling the host
 * until a condition holds.
 */
package com.galvazo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtenor.draw.AppHost;
import com.obtenor.draw.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.PanelBoardDevice;

/**
 * Sending a file to a device from another app: the file is shared (SEND) or opened (VIEW) with
 * ClientActivity or SendOpenActivity, which list the devices their UPnP service finds and send the
 * file to the one tapped. The device is the loopback stand-in, found through its answer to the
 * search; the host (AppHost) opens the share's target picked from those the system offers and
 * binds the service as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public class SendToDeviceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PanelBoardDevice board;
    private AppHost host;
    // the reachability check's 5 s clock
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void startBoard() throws Exception {
        // Installed before the host or any screen exists, so computation work created later is
        // expected to run on this clock.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        host = new AppHost(null, true);
        board = new PanelBoardDevice(tmp.newFolder("board"), "Meeting room board").start();
        // Discovery reads the board's address from this property, so the search is sent to this
        // board.
        System.setProperty("galvazo.upnp.ssdp", board.ssdpAddress());
    }

    @After
    public void stop() throws Exception {
        host.finishAll();
        board.stop();
        System.clearProperty("galvazo.upnp.ssdp");
        // reset removes the scheduler handler, so later tests get real computation threads again.
        RxJavaPlugins.reset();
    }

    private void waitFor(String what, BooleanSupplier condition) {
        // Allows up to 20 s of wall time; each pass calls host.settle(1) so that queued work in
        // the host can run between checks.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            host.settle(1);
        }
    }

    private File file(String name, byte[] bytes) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    private static Intent share(File file, String type) {
        // A file URI in EXTRA_STREAM, as a sharing app sends it; the type decides which targets
        // the system offers.
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }

    private static List<String> targets(Intent intent) {
        List<String> names = new ArrayList<>();
        // Asks the package manager which activities handle the intent, as the share sheet would;
        // the names are full class names.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0)) {
            names.add(info.activityInfo.name);
        }
        return names;
    }

    /** The user picks the screen among the share's targets; it opens and shows the board's row. */
    private ListView listing(Class<? extends Activity> screen, Intent share) {
        // The screen must be a real target for this share before the host opens it directly by
        // component.
        assertTrue(targets(share).contains(screen.getName()));
        host.open(share.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), screen)));
        ListView list = (ListView) host.findView("device_list");
        // Exactly one row is expected: the board answered the search and no other device was
        // listed.
        waitFor("the board listed", () -> list.getChildCount() == 1);
        return list;
    }

    /** A finger on the board's row as the list shows it. */
    private void tap(ListView list) {
        View row = list.getChildAt(0);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The touch lands at the centre of the row in window coordinates, so it passes through the
        // list's own touch and click handling.
        host.touch(at[0] + row.getWidth() / 2f, at[1] + row.getHeight() / 2f);
    }

    @Test
    public void sharedFileIsSentToTheListedDevice() throws Exception {
        File pdf = file("minutes.pdf", "%PDF-1.4 minutes".getBytes("UTF-8"));
        // ClientActivity must also be offered for opening PDFs, not only for sharing them.
        assertTrue(targets(new Intent(Intent.ACTION_VIEW).setType("application/pdf")).contains("com.galvazo.ClientActivity"));

        ListView list = listing(ClientActivity.class, share(pdf, "application/pdf"));
        TextView row = (TextView) host.findView("device_ip");
        // The row shows the device's name followed by its address in parentheses.
        assertEquals("Meeting room board (127.0.0.1)", row.getText().toString());
        tap(list);

        // awaitFile blocks for up to 5 s; the received name, type and bytes must match the shared
        // file, and open must be false.
        PanelBoardDevice.ReceivedFile received = board.awaitFile(5000);
        assertEquals("minutes.pdf", received.name);
        assertEquals("application/pdf", received.mimeType);
        assertFalse("ClientActivity only sends", received.open);
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(received.file.toPath()));
        Activity activity = (Activity) list.getContext();
        // After a successful send the screen finishes itself and shows the send_success toast.
        waitFor("the screen to end", activity::isFinishing);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.send_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openOnDeviceRefusesATypeItDoesNotHandle() throws Exception {
        File text = file("notes.txt", "plain text".getBytes("UTF-8"));
        // SendOpenActivity checks the file's type before sending; text/plain is refused with a
        // message on the screen.
        ListView list = listing(SendOpenActivity.class, share(text, "text/plain"));
        tap(list);

        TextView message = (TextView) host.findView("message");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.format_is_not_supported), message.getText().toString());
        // A null result after 500 ms means the board received nothing.
        assertNull("nothing sent", board.awaitFile(500));
    }

    @Test
    public void unreachableDeviceFailsTheSendAndDropsFromTheList() throws Exception {
        File png = file("sketch.png", new byte[] {1, 2, 3});
        ListView list = listing(ClientActivity.class, share(png, "image/png"));
        Activity activity = (Activity) list.getContext();

        // a check while the board answers keeps it
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        // Advancing the clock only starts the check; the sleep gives its network probe time to
        // finish before settle delivers the result.
        Thread.sleep(500);
        host.settle(1);
        assertEquals(1, list.getCount());

        // With the board stopped, the send started by the tap fails and the failed_to_send_file
        // toast appears.
        board.stop();
        String failed = RuntimeEnvironment.getApplication().getString(R.string.failed_to_send_file);
        tap(list);
        waitFor("the send to fail", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse("the screen stays to pick another device", activity.isFinishing());

        // the next check drops it
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        // The row disappears only once the next 5 s check, run by advancing the clock, finds the
        // board gone.
        waitFor("the board dropped", () -> list.getChildCount() == 0);
    }
}
