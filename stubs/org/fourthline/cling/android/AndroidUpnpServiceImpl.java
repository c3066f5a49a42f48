/*
 * Stand-in for cling (org.fourthline.cling.android), not served by any registry: the Android
 * service that runs a UPnP stack from onCreate to onDestroy and gives whoever binds it an
 * AndroidUpnpService. The stack is jUPnP's UpnpServiceImpl; its registry and control point are
 * handed on under cling's names. Subclasses choose the network setup in createConfiguration().
 */
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;

public class AndroidUpnpServiceImpl extends Service {
    protected UpnpService upnpService;
    protected Binder binder = new Binder();
    private JupnpRegistry registry;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is a plain jUPnP UpnpServiceImpl; unlike cling's, no Android router follows Wi-Fi
        // connectivity changes.
        upnpService = new UpnpServiceImpl(createConfiguration());
        upnpService.startup();
        registry = new JupnpRegistry(upnpService.getRegistry());
    }

    /**
     * jUPnP's default: every usable network interface, devices found by SSDP multicast (without
     * jUPnP's refusal to run on Android, which points at its Android module, not served).
     */
    protected UpnpServiceConfiguration createConfiguration() {
        return new DefaultUpnpServiceConfiguration(false) {
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        upnpService.shutdown();
        super.onDestroy();
    }

    protected class Binder extends android.os.Binder implements AndroidUpnpService {
        @Override
        public Registry getRegistry() {
            // This is a wrapper over jUPnP's registry, not the service's own registry object that
            // cling returns, and its devices are wrappers too.
            return registry;
        }

        @Override
        public ControlPoint getControlPoint() {
            // Each call makes a new ControlPoint that has only search(); cling hands back the
            // service's one full ControlPoint.
            return () -> upnpService.getControlPoint().search();
        }
    }

    /**
     * jUPnP's registry seen as cling's. Each jUPnP device object keeps one Device from its addition
     * to its removal, so the removal reaches every listener with the very object the addition gave.
     */
    private static class JupnpRegistry extends org.jupnp.registry.DefaultRegistryListener implements Registry {
        private final org.jupnp.registry.Registry registry;
        private final List<RegistryListener> listeners = new CopyOnWriteArrayList<>();
        private final Map<Object, Device> devices = Collections.synchronizedMap(new IdentityHashMap<>());

        JupnpRegistry(org.jupnp.registry.Registry registry) {
            this.registry = registry;
            registry.addListener(this);
        }

        @Override
        public void addListener(RegistryListener listener) {
            listeners.add(listener);
        }

        @Override
        public Collection<Device> getDevices() {
            List<Device> list = new ArrayList<>();
            for (org.jupnp.model.meta.Device<?, ?, ?> device : registry.getDevices()) {
                list.add(device instanceof org.jupnp.model.meta.LocalDevice
                        ? known((org.jupnp.model.meta.LocalDevice) device, LocalDevice::new)
                        : known((org.jupnp.model.meta.RemoteDevice) device, RemoteDevice::new));
            }
            return list;
        }

        private <J, D extends Device> D known(J device, Function<J, D> wrap) {
            @SuppressWarnings("unchecked")
            D known = (D) devices.computeIfAbsent(device, d -> wrap.apply(device));
            return known;
        }

        private <J, D extends Device> D forget(J device, Function<J, D> wrap) {
            @SuppressWarnings("unchecked")
            D known = (D) devices.remove(device);
            return known != null ? known : wrap.apply(device);
        }

        @Override
        public void remoteDeviceAdded(org.jupnp.registry.Registry r, org.jupnp.model.meta.RemoteDevice device) {
            RemoteDevice added = known(device, RemoteDevice::new);
            for (RegistryListener listener : listeners) listener.remoteDeviceAdded(this, added);
        }

        @Override
        public void remoteDeviceRemoved(org.jupnp.registry.Registry r, org.jupnp.model.meta.RemoteDevice device) {
            RemoteDevice removed = forget(device, RemoteDevice::new);
            for (RegistryListener listener : listeners) listener.remoteDeviceRemoved(this, removed);
        }

        @Override
        public void localDeviceAdded(org.jupnp.registry.Registry r, org.jupnp.model.meta.LocalDevice device) {
            LocalDevice added = known(device, LocalDevice::new);
            for (RegistryListener listener : listeners) listener.localDeviceAdded(this, added);
        }

        @Override
        public void localDeviceRemoved(org.jupnp.registry.Registry r, org.jupnp.model.meta.LocalDevice device) {
            LocalDevice removed = forget(device, LocalDevice::new);
            for (RegistryListener listener : listeners) listener.localDeviceRemoved(this, removed);
        }
    }
}
