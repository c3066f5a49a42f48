/*
 * Stand-in for the board a file is sent to (no such device on this machine): a UPnP device of type
 * PanelBoard, manufacturer "Britefen", served through jUPnP on 127.0.0.1, whose UPC names the TCP
 * port where it takes files as com.galvazo.task.FileSendTask sends them (its one service,
 * FileReceiver, tells the same port).
 *
 * It sends nothing to the SSDP multicast group: a control point finds it by sending its search to
 * ssdpAddress() (XUPnPServiceImpl does with -Dgalvazo.upnp.ssdp=<ssdpAddress()>); jUPnP answers at
 * once and serves the device description over HTTP (JDK HttpServer), and the control point's
 * jUPnP registers the device from them.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.message.Connection;
import org.jupnp.model.message.IncomingDatagramMessage;
import org.jupnp.model.message.OutgoingDatagramMessage;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.protocol.ProtocolFactoryImpl;
import org.jupnp.protocol.ReceivingAsync;
import org.jupnp.protocol.async.ReceivingSearch;
import org.jupnp.transport.Router;
import org.jupnp.transport.impl.DatagramIOConfigurationImpl;
import org.jupnp.transport.impl.DatagramIOImpl;
import org.jupnp.transport.impl.HttpExchangeUpnpStream;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.DatagramIO;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamServer;
import org.jupnp.transport.spi.StreamServerConfiguration;

public class PanelBoardDevice {
    /** A file the device took: its name, MIME type and open flag as sent, and where it was stored. */
    public static class ReceivedFile {
        public final String name;
        public final String mimeType;
        public final boolean open;
        public final File file;

        ReceivedFile(String name, String mimeType, boolean open, File file) {
            this.name = name;
            this.mimeType = mimeType;
            this.open = open;
            this.file = file;
        }
    }

    /** The device's one service: GetPort answers the TCP port where it takes files. */
    @org.jupnp.binding.annotations.UpnpService(
            serviceId = @UpnpServiceId("FileReceiver"), serviceType = @UpnpServiceType("FileReceiver"))
    public static class FileReceiver {
        @UpnpStateVariable(defaultValue = "0", sendEvents = false)
        private int port;

        public FileReceiver() {
        }

        FileReceiver(int port) {
            this.port = port;
        }

        @UpnpAction(out = @UpnpOutputArgument(name = "Port"))
        public int getPort() {
            return port;
        }
    }

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final File inbox;
    private final BlockingQueue<ReceivedFile> received = new LinkedBlockingQueue<>();
    private final String friendlyName;
    private ServerSocket files;
    private Thread acceptThread;
    private UpnpService upnp;
    private volatile int ssdpPort;

    /** Files sent to the device are stored in inbox. */
    public PanelBoardDevice(File inbox, String friendlyName) {
        this.inbox = inbox;
        this.friendlyName = friendlyName;
    }

    public synchronized PanelBoardDevice start() throws Exception {
        inbox.mkdirs();
        files = new ServerSocket(0, 50, LOOPBACK);
        acceptThread = new Thread(this::acceptFiles, "PanelBoardDevice files " + files.getLocalPort());
        acceptThread.setDaemon(true);
        acceptThread.start();

        upnp = new UpnpServiceImpl(new LoopbackConfiguration()) {
            @Override
            protected ProtocolFactory createProtocolFactory() {
                return new ImmediateAnswers(this);
            }
        };
        upnp.startup();
        int port = files.getLocalPort();
        String upc = "upc:" + LOOPBACK.getHostAddress() + ":" + port;
        @SuppressWarnings("unchecked")
        LocalService<FileReceiver> service = new AnnotationLocalServiceBinder().read(FileReceiver.class);
        service.setManager(new DefaultServiceManager<FileReceiver>(service, FileReceiver.class) {
            @Override
            protected FileReceiver createServiceInstance() {
                return new FileReceiver(port);
            }
        });
        upnp.getRegistry().addDevice(new LocalDevice(
                new DeviceIdentity(new UDN(UUID.randomUUID())),
                new UDADeviceType("PanelBoard", 1),
                new DeviceDetails(friendlyName, new ManufacturerDetails("Britefen"), new ModelDetails("PanelBoard"), null, upc),
                service));
        return this;
    }

    /** "127.0.0.1:port" of the socket that answers searches. */
    public String ssdpAddress() {
        return LOOPBACK.getHostAddress() + ":" + ssdpPort;
    }

    public int filePort() {
        return files.getLocalPort();
    }

    /** The next file the device took, waiting at most timeoutMillis; null if none came. */
    public ReceivedFile awaitFile(long timeoutMillis) throws InterruptedException {
        return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** Stops answering and taking files: its port then refuses connections. */
    public synchronized void stop() throws IOException, InterruptedException {
        if (upnp != null) {
            upnp.shutdown();
            upnp = null;
        }
        if (files != null) {
            files.close();
            // the JDK closes a listening socket for good only once its blocked accept() returns
            acceptThread.join(5000);
        }
    }

    private void acceptFiles() {
        while (!files.isClosed()) {
            try (Socket socket = files.accept()) {
                receive(socket);
            } catch (IOException e) {
                // closed by stop(), or the sender went away: the next connection is served
            }
        }
    }

    /** Reads what FileSendTask writes and answers 1 once the file is stored whole. */
    private void receive(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        String name;
        try {
            name = in.readUTF();
        } catch (EOFException e) {
            return; // connected and closed at once: a reachability check
        }
        String mimeType = in.readUTF();
        boolean open = in.readBoolean();
        long length = in.readLong();
        File file = new File(inbox, new File(name).getName());
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (long left = length; left > 0; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) {
                    throw new EOFException(left + " bytes of " + name + " missing");
                }
                out.write(buffer, 0, n);
                left -= n;
            }
        }
        received.add(new ReceivedFile(name, mimeType, open, file));
        socket.getOutputStream().write(1);
        socket.getOutputStream().flush();
    }

    /** jUPnP on 127.0.0.1 alone: no multicast socket, descriptions served by a JDK HttpServer. */
    private class LoopbackConfiguration extends DefaultUpnpServiceConfiguration {
        LoopbackConfiguration() {
            super(false); // runs under Robolectric as well, which jUPnP takes for Android
        }

        @Override
        protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
            return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
                {
                    networkInterfaces.clear();
                    bindAddresses.clear();
                    bindAddresses.add(LOOPBACK);
                }

                @Override
                protected boolean requiresNetworkInterface() {
                    return false;
                }

                @Override
                public boolean hasUsableNetwork() {
                    return true;
                }
            };
        }

        @Override
        public DatagramIO createDatagramIO(NetworkAddressFactory networkAddressFactory) {
            return new DatagramIOImpl(new DatagramIOConfigurationImpl()) {
                @Override
                public synchronized void init(InetAddress bindAddress, int port, Router router,
                        org.jupnp.transport.spi.DatagramProcessor processor) throws InitializationException {
                    super.init(bindAddress, port, router, processor);
                    ssdpPort = socket.getLocalPort();
                }

                @Override
                public synchronized void send(OutgoingDatagramMessage message) {
                    // announcements to the multicast group stay here; answers to a searcher go out
                    if (!message.getDestinationAddress().isMulticastAddress()) {
                        super.send(message);
                    }
                }
            };
        }

        @Override
        public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
            return new JdkStreamServer();
        }
    }

    /** Answers a search at once rather than after a random part of its MX seconds. */
    private static class ImmediateAnswers extends ProtocolFactoryImpl {
        ImmediateAnswers(UpnpService upnpService) {
            super(upnpService);
        }

        @Override
        protected ReceivingAsync createReceivingSearch(IncomingDatagramMessage<UpnpRequest> message) {
            return new ReceivingSearch(getUpnpService(), message) {
                @Override
                protected boolean waitBeforeExecution() {
                    return true;
                }
            };
        }
    }

    /** jUPnP's HTTP side (device and service descriptions) on a JDK HttpServer. */
    private static class JdkStreamServer implements StreamServer<StreamServerConfiguration> {
        private HttpServer server;

        @Override
        public synchronized void init(InetAddress bindAddress, Router router) throws InitializationException {
            try {
                server = HttpServer.create(new InetSocketAddress(bindAddress, 0), 0);
            } catch (IOException e) {
                throw new InitializationException("cannot listen on " + bindAddress, e);
            }
            server.createContext("/", exchange -> new HttpExchangeUpnpStream(router.getProtocolFactory(), exchange) {
                @Override
                protected Connection createConnection() {
                    return new ExchangeConnection(exchange);
                }
            }.run());
        }

        @Override
        public synchronized int getPort() {
            return server.getAddress().getPort();
        }

        @Override
        public StreamServerConfiguration getConfiguration() {
            return () -> 0;
        }

        @Override
        public synchronized void run() {
            server.start();
        }

        @Override
        public synchronized void stop() {
            server.stop(0);
        }
    }

    private static class ExchangeConnection implements Connection {
        private final HttpExchange exchange;

        ExchangeConnection(HttpExchange exchange) {
            this.exchange = exchange;
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public InetAddress getRemoteAddress() {
            return exchange.getRemoteAddress().getAddress();
        }

        @Override
        public InetAddress getLocalAddress() {
            return exchange.getLocalAddress().getAddress();
        }
    }
}
