/*
 * Extends the Android jUPnP service so its configuration is chosen from one system property.
 * createConfiguration reads the target: a multicast or unresolvable address keeps the library's
 * default configuration, and any other address gets UnicastConfiguration. That configuration
 * builds a OneAddressFactory bound to the local address that routes to the target. It also
 * supplies a datagram sender that redirects multicast messages to the target.
 */
package com.galvazo.upnp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.model.message.OutgoingDatagramMessage;
import org.jupnp.transport.impl.DatagramIOConfigurationImpl;
import org.jupnp.transport.impl.DatagramIOImpl;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.DatagramIO;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.NetworkAddressFactory;

/**
 * The UPnP service ClientActivity and SendOpenActivity bind to find the devices a file can be sent
 * to. Searches go to the SSDP multicast group, or, where the network has no multicast, to the one
 * device named by the system property galvazo.upnp.ssdp ("host:port" of its SSDP socket).
 */
public class XUPnPServiceImpl extends AndroidUpnpServiceImpl {
    /**
     * The well-known IPv4 SSDP group and port, used when the property is absent.
     */
    static final String SSDP_ADDRESS = "239.255.255.250:1900";

    @Override
    protected UpnpServiceConfiguration createConfiguration() {
        String ssdp = System.getProperty("galvazo.upnp.ssdp", SSDP_ADDRESS);
        int colon = ssdp.lastIndexOf(':');
        InetSocketAddress target = new InetSocketAddress(ssdp.substring(0, colon), Integer.parseInt(ssdp.substring(colon + 1)));
        // The constructor resolves the host. An unresolved name leaves getAddress null, and both
        // that case and a multicast target keep the library's own configuration.
        if (target.getAddress() == null || target.getAddress().isMulticastAddress()) {
            return super.createConfiguration();
        }
        return new UnicastConfiguration(target);
    }

    /**
     * Binds the one local address that reaches the target and no network interface, so no
     * multicast socket is opened; what jUPnP sends to the multicast group goes to the target.
     */
    static class UnicastConfiguration extends DefaultUpnpServiceConfiguration {
        private final InetSocketAddress target;

        UnicastConfiguration(InetSocketAddress target) {
            super(false);
            this.target = target;
        }

        @Override
        protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
            // Connecting a UDP socket sends nothing; it only picks a route, so getLocalAddress
            // names the local address that reaches the target. The socket is closed right after.
            try (DatagramSocket route = new DatagramSocket()) {
                route.connect(target);
                return new OneAddressFactory(route.getLocalAddress(), streamListenPort, multicastResponsePort);
            } catch (SocketException e) {
                // A failure to find that route is raised as jUPnP's InitializationException.
                throw new InitializationException("no route to " + target, e);
            }
        }

        @Override
        public DatagramIO createDatagramIO(NetworkAddressFactory networkAddressFactory) {
            return new DatagramIOImpl(new DatagramIOConfigurationImpl()) {
                @Override
                public synchronized void send(OutgoingDatagramMessage message) {
                    // Messages already addressed to one host, such as replies, go out unchanged.
                    if (!message.getDestinationAddress().isMulticastAddress()) {
                        super.send(message);
                        return;
                    }
                    // A message meant for the multicast group is serialised as usual, then
                    // readdressed to the target before it is sent.
                    DatagramPacket packet = datagramProcessor.write(message);
                    packet.setSocketAddress(target);
                    send(packet);
                }
            };
        }
    }

    /** Binds one address and no network interface. */
    static class OneAddressFactory extends NetworkAddressFactoryImpl {
        OneAddressFactory(InetAddress address, int streamListenPort, int multicastResponsePort) {
            super(streamListenPort, multicastResponsePort);
            // The superclass constructor has already collected the interfaces and addresses; both
            // lists are emptied and only the one routed address is bound.
            networkInterfaces.clear();
            bindAddresses.clear();
            bindAddresses.add(address);
        }

        @Override
        protected boolean requiresNetworkInterface() {
            // Lets the factory work with the empty interface list.
            return false;
        }

        @Override
        public boolean hasUsableNetwork() {
            // Reports a usable network even though the interface list is empty.
            return true;
        }
    }
}
