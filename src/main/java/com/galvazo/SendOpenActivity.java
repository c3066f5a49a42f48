/*
 * Offers the UPnP devices found on the network as targets for a file opened or shared into the
 * app, and sends the file when the user taps a device and the file passes a type check. The inner
 * listener filters the bound service's registry events and applies them to the device list through
 * posted callbacks, each of which refreshes the adapter with a copy. A timer probes every entry
 * over TCP every five seconds and removes unreachable ones. Each add, each remove and each timer
 * snapshot holds the list's lock, because the timer reads the list on another thread.
 */
package com.galvazo;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.draw.utils.FileUtil;
import com.obtenor.draw.views.MessageDialog;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.galvazo.task.FileSendTask;
import com.galvazo.upnp.XUPnPServiceImpl;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.FixedAndroidLogHandler;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;

public class SendOpenActivity extends BaseActivity {
    private ListView listView;
    private DeviceListAdpter adapter;
    private MessageDialog messageDialog = null;

    private AndroidUpnpService upnpService;
    private SendOpenDeviceListener registryListener = new SendOpenDeviceListener();

    /**
     * Row positions for taps index this list, and the list doubles as the lock object for changes
     * and snapshots.
     */
    private ArrayList<DeviceEntry> devices = new ArrayList<>();
    private DeviceEntry selectedDevice = null;
    private Disposable reachabilityDisposable;

    protected class SendOpenDeviceListener extends DefaultRegistryListener {
        /**
         * Swaps in a fresh entry where an equal one (same Device) sits, or appends a new one, then
         * refreshes the adapter. Example: with [A, B], an event for B's device finds index 1 and B
         * is replaced in place; an event for A finds index 0, and A becomes selected.
         */
        private void addOrUpdateDevice(Device device, Object o) throws Exception {
            DeviceEntry newDevice = new DeviceEntry(device);
            int existDevice = devices.indexOf(newDevice);
            if (existDevice < 0) {
                existDevice = -1;
                for (DeviceEntry i: devices) {
                    // With no equal entry, a same-ip match sends the new entry to the front and
                    // selects it. remove() then finds nothing equal, so the older entry for that
                    // host remains.
                    if (newDevice.isSameHost(i)) {
                        existDevice = 0;
                        break;
                    }
                }
            }
            if(existDevice >= 0 ) {
                synchronized (devices) {
                    devices.remove(newDevice);
                    devices.add(existDevice, newDevice);
                }
                if(existDevice == 0)
                    selectedDevice = newDevice;
            }
            else {
                synchronized (devices) {
                    devices.add(newDevice);
                }
                if(devices.size() == 1)
                    selectedDevice = newDevice;
            }
            adapter.setDevices(devices);
        }

        /**
         * Accepts any PanelBoard, and a MediaRenderer only when its manufacturer is "Britefen". Every
         * other type is ignored, and the list changes only inside the posted callback.
         */
        public void addDeviceIfSupported(Device device) {
            if (!"PanelBoard".equals(device.getType().getType())) {
                if (!"MediaRenderer".equals(device.getType().getType()))
                    return;
                else if (!"Britefen".equals(device.getDetails().getManufacturerDetails().getManufacturer()))
                    return;
            }

            Utils.runInUIThread(o -> {
                addOrUpdateDevice(device, o);
            });
        }


        /**
         * Finds the entry holding this exact Device object by reference, then posts its removal
         * through removeDeviceEntry. An unknown device changes nothing.
         */
        public void removeDevice(final Device device) {
            runOnUiThread(new Runnable() {
                public void run() {
                    DeviceEntry deviceEntry = null;
                    for (DeviceEntry i: devices)
                        if (i.getDevice() == device) {
                            deviceEntry = i;
                            break;
                        }
                    if (null != deviceEntry) {
                        removeDeviceEntry(deviceEntry);
                    }
                }
            });
        }

        @Override
        public void localDeviceAdded(final Registry registry, final LocalDevice device) {
            addDeviceIfSupported(device);
        }

        @Override
        public void localDeviceRemoved(Registry registry, LocalDevice device) {
            removeDevice(device);
        }

        @Override
        public void remoteDeviceAdded(final Registry registry, final RemoteDevice device) {
            addDeviceIfSupported(device);
        }

        @Override
        public void remoteDeviceRemoved(final Registry registry, final RemoteDevice device) {
            removeDevice(device);
        }
    }

    private void removeEntry(DeviceEntry deviceEntry, Object o) throws Exception {
        synchronized (devices) {
            devices.remove(deviceEntry);
        }
        if (null != adapter)
            adapter.setDevices(devices);
    }

    /**
     * Registry removals and unreachable hosts from the timer both end here; null is ignored.
     */
    private void removeDeviceEntry(DeviceEntry deviceEntry) {
        if (null != deviceEntry) {
            Utils.runInUIThread(o -> {
                removeEntry(deviceEntry, o);
            });
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Adding the listener before reading the existing devices means none is missed in between.
        // Duplicates from both paths are merged by equals() in addOrUpdateDevice.
        public void onServiceConnected(ComponentName className, IBinder service) {
            upnpService = (AndroidUpnpService) service;

            // Register a listener for UPnP device discovery
            upnpService.getRegistry().addListener(registryListener);

            for (Device device: upnpService.getRegistry().getDevices()) {
                registryListener.addDeviceIfSupported(device);
            }
            searchDevices();
        }

        public void onServiceDisconnected(ComponentName className) {
            upnpService = null;
        }
    };

    private void searchDevices() {
        if (null == upnpService) return;
        upnpService.getControlPoint().search();
    }

    private void initView() {
        listView = findViewById(R.id.device_list);
        adapter = new DeviceListAdpter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectedDevice = devices.get(i);
                Intent intent = getIntent();
                Uri uri;
                // A view intent holds the file as its data URI; other actions, such as a share,
                // put it in EXTRA_STREAM. The intent must carry an action.
                if (intent.getAction().equals(Intent.ACTION_VIEW))
                    uri = intent.getData();
                else
                    uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                String type = intent.getType();
                String filepath = FileUtil.getFilePath(uri, SendOpenActivity.this, type);


                if (filepath == null || filepath.equals("")) {
                    showOpenError(R.string.cannot_open_reason);
                    return;
                }

                // Only an existing file goes further; for a missing file the tap ends with no
                // dialog. Example: type "image/png" is sent, while "notes.txt" with "text/plain"
                // shows the unsupported-format error.
                File file = new File(filepath);
                if(file.exists()){
                    if (file.getName().endsWith(".ncc") || (type != null && (type.startsWith("image/") || type.equals("application/pdf") || type.equals("application/x-pdf")))) {
                        // Sends with true as the last flag, the value this screen uses for
                        // FileSendTask.
                        new FileSendTask(SendOpenActivity.this, selectedDevice, intent.getType(), true).execute(filepath);
                    }
                    else {
                        showOpenError(R.string.format_is_not_supported);
                        return;
                    }
                }
            }
        });

        // Prepares a send-failure dialog whose Cancel button closes it; this method does not show
        // it.
        messageDialog = new MessageDialog(this);
        messageDialog.setTitle(R.string.failed_to_send_file);
        messageDialog.setMessage(R.string.failed_to_send_file_details);
        messageDialog.setButtonLeftOnClickListener(R.string.cancel, v -> messageDialog.dismiss());
    }

    /**
     * Creates a separate dialog on each call. The title is made visible and the right button
     * hidden only after show().
     */
    private void showOpenError(int reason) {
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle(R.string.open_file_failed);
        messageDialog.setMessage(reason);
        messageDialog.setButtonLeftOnClickListener(R.string.cancel, v -> messageDialog.dismiss());
        messageDialog.show();
        messageDialog.getRootView().findViewById(butterknife.R.id.title).setVisibility(View.VISIBLE);
        messageDialog.getRootView().findViewById(R.id.button_right).setVisibility(View.GONE);
    }

    @SuppressLint("CheckResult")
    private void checkReachability() {
        // Ticks start five seconds in and repeat every five seconds. They are handled on a
        // Schedulers.newThread() worker, so the blocking connects do not touch the UI thread.
        reachabilityDisposable = Observable.interval(5, TimeUnit.SECONDS).observeOn(io.reactivex.schedulers.Schedulers.newThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                List<DeviceEntry> removeList = new ArrayList<>();
                List<DeviceEntry> snapshot;
                // The copy is taken under the same lock as the adds and removes, and the probes
                // then run on it without holding the lock.
                synchronized (devices) {
                    snapshot = new ArrayList<>(devices);
                }
                for (DeviceEntry i: snapshot) {
                    // A TCP connect with a 3000 ms timeout decides reachability. Any exception,
                    // including one from InetSocketAddress for a null ip or port -1, queues the
                    // entry for removal.
                    try {
                        Socket socket = new Socket();
                        socket.connect(new InetSocketAddress(i.ip, i.port), 3000);
                        socket.close();
                    } catch (Exception e) {
                        XLog.dbg("device: " + i.ip + " remove");
                        removeList.add(i);
                    }
                }
                for (DeviceEntry j: removeList)
                    removeDeviceEntry(j);
            }
        });
    }

    /**
     * Sends the UPnP library's logging to the Android log at full detail. The bind is
     * asynchronous, and onServiceConnected follows later.
     */
    private void bindUpnpService() {
        // Use FixedAndroidLogHandler for logging
        org.seamless.util.logging.LoggingUtil.resetRootHandler(
                new FixedAndroidLogHandler()
        );

        Logger.getLogger("org.fourthline.cling").setLevel(Level.ALL);

        // This will start a UPnP service
        bindService(
                new Intent(this, XUPnPServiceImpl.class),
                serviceConnection,
                Context.BIND_AUTO_CREATE
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upupclient_layout);

        // The service callback is delivered on the main thread after onCreate returns, so the
        // adapter from initView exists before the first device is added.
        bindUpnpService();
        initView();
        checkReachability();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(serviceConnection);
        if (null != reachabilityDisposable)
            reachabilityDisposable.dispose();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop sends the activity through onDestroy, which releases the binding and
        // disposes the timer.
        finish();
    }
}
