/*
 * Runs the send on AsyncTask's background thread and reports on the UI thread. doInBackground
 * opens the connection, writes the header and the file, and waits for the answer. onPostExecute
 * then shows the toast and, on success, ends the activity. The task is started with the file's
 * path as its argument.
 */
package com.galvazo.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galvazo.DeviceEntry;
import com.obtenor.draw.R;
import com.obtenor.paint.utils.XLog;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends one file to a device over TCP, to the ip and port its UPC names: the file name and MIME
 * type (modified UTF-8, "" for no type), whether the device is to open it, the length (8 bytes)
 * and the bytes. The device answers one byte, 1 once it holds the whole file. A sent file ends
 * the activity; a failure leaves it open to pick another device.
 */
@SuppressWarnings("deprecation")
public class FileSendTask extends AsyncTask<String, Void, Boolean> {
    // The same connect timeout as the activities' reachability check.
    private static final int CONNECT_TIMEOUT = 3000;
    /**
     * How long the final one-byte answer may take; past 60 s the read throws, and the send counts
     * as failed.
     */
    private static final int ANSWER_TIMEOUT = 60000;

    private final Activity activity;
    private final DeviceEntry device;
    private final String mimeType;
    private final boolean openOnReceiver;

    public FileSendTask(Activity activity, DeviceEntry device, String mimeType, boolean openOnReceiver) {
        this.activity = activity;
        this.device = device;
        this.mimeType = mimeType;
        this.openOnReceiver = openOnReceiver;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // The task sends one file: the first argument.
        File file = new File(paths[0]);
        // Try-with-resources closes the socket and the file on every path. A missing file throws
        // before any connection is made and lands in the catch.
        try (Socket socket = new Socket(); InputStream in = new FileInputStream(file)) {
            socket.connect(new InetSocketAddress(device.ip, device.port), CONNECT_TIMEOUT);
            socket.setSoTimeout(ANSWER_TIMEOUT);
            // Closing the socket also closes this stream, so it needs no resource of its own. It
            // is buffered, which is why the flush below is required.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            // writeUTF takes at most 65535 encoded bytes; a longer name throws and the send fails.
            out.writeUTF(file.getName());
            out.writeUTF(mimeType == null ? "" : mimeType);
            out.writeBoolean(openOnReceiver);
            out.writeLong(file.length());
            byte[] buffer = new byte[8192];
            // Copies the file in 8 KiB chunks until read reports the end with -1.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Without this flush the last bytes could stay in the buffer, and the device would
            // never answer before the timeout.
            out.flush();
            // A closed connection reads -1 and any byte other than 1 also means failure; only 1
            // counts as sent.
            return socket.getInputStream().read() == 1;
        } catch (Exception e) {
            XLog.error("cannot send " + file + " to " + device.ip + ":" + device.port, e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        // Runs on the UI thread, so the toast and finish are safe to call here.
        Toast.makeText(activity, sent ? R.string.send_success : R.string.failed_to_send_file, Toast.LENGTH_SHORT).show();
        if (sent) {
            activity.finish();
        }
    }
}
