/*
 * Stand-in for the Service Manager server, which is not available here; it is not part of smgr.
 * It holds the services of a definitions file, runs their processes on this machine and answers
 * the requests that the smgr CLI sends, over TCP on the loopback address (one request per
 * connection, plain TCP only), and takes SetTitle datagrams over UDP on the same port. Start it,
 * after `mvn -B package`, with:
 *
 *   java -cp target/SmgrCli.jar stubs/ServiceManagerStub.java PORT DEFINITIONS [PASSWORD]
 */

import com.norvoria.smgr.IService;
import com.norvoria.smgr.IServiceCommander;
import com.norvoria.smgr.ServiceName;
import com.norvoria.smgr.cmd.CommandReader;
import com.norvoria.smgr.cmd.RequestCommand;
import com.norvoria.smgr.cmd.ResponseCommand;
import com.norvoria.smgr.cmd.Securable;
import com.norvoria.smgr.cmd.ServiceCommand;
import com.norvoria.smgr.cmd.options.Option;
import com.norvoria.smgr.cmd.request.DeleteService;
import com.norvoria.smgr.cmd.request.DuplicateService;
import com.norvoria.smgr.cmd.request.GetServiceData;
import com.norvoria.smgr.cmd.request.GetServiceList;
import com.norvoria.smgr.cmd.request.RenameService;
import com.norvoria.smgr.cmd.request.SetServiceData;
import com.norvoria.smgr.cmd.request.SetTitle;
import com.norvoria.smgr.cmd.request.StartService;
import com.norvoria.smgr.cmd.request.StopService;
import com.norvoria.smgr.cmd.response.AccessDenied;
import com.norvoria.smgr.cmd.response.AlreadyRunning;
import com.norvoria.smgr.cmd.response.ErrorResponse;
import com.norvoria.smgr.cmd.response.OKResponse;
import com.norvoria.smgr.cmd.response.ServiceData;
import com.norvoria.smgr.cmd.response.ServiceDataBean;
import com.norvoria.smgr.cmd.response.ServiceDescriptionList;
import com.norvoria.smgr.cmd.response.ServiceNotFound;
import com.norvoria.smgr.definition.ServiceDefinition;
import com.norvoria.smgr.definition.ServiceDefinitionList;
import com.norvoria.smgr.net.Connection;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.stream.Stream;

public class ServiceManagerStub implements IServiceCommander {

    private final ServiceDefinitionList services;
    private final byte[] password;

    ServiceManagerStub(ServiceDefinitionList services, byte[] password) {
        this.services = services;
        this.password = password;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ServiceManagerStub PORT DEFINITIONS [PASSWORD]");
            System.exit(1);
        }
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
        ServiceManagerStub stub = new ServiceManagerStub(ServiceDefinitionList.load(Path.of(args[1]), StubService::new),
                args.length > 2 ? args[2].getBytes(StandardCharsets.ISO_8859_1) : null);

        DatagramChannel udp = DatagramChannel.open().bind(address);
        Thread titles = new Thread(() -> stub.receiveTitles(udp), "titles");
        titles.setDaemon(true);
        titles.start();

        try (ServerSocket server = new ServerSocket(address.getPort(), 50, address.getAddress())) {
            System.out.println("Service Manager stand-in listening on " + server.getLocalSocketAddress());
            while (true) {
                try (StubConnection client = new StubConnection(server.accept())) {
                    RequestCommand request = client.receiveRequest();
                    if (request != null) {
                        client.send(stub.processCommand(request));
                    }
                } catch (IOException | RuntimeException e) {
                    // Bytes that are no command, such as a TLS client hello, close the connection.
                }
            }
        }
    }

    /** Sets the title of the running service whose process id a SetTitle datagram names. */
    void receiveTitles(DatagramChannel udp) {
        ByteBuffer data = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        CommandReader reader = new CommandReader();
        while (udp.isOpen()) {
            try {
                data.clear();
                udp.receive(data);
                data.flip();
                RequestCommand request = reader.readRequest(data);
                if (request instanceof SetTitle) {
                    SetTitle title = (SetTitle) request;
                    synchronized (this) {
                        all().filter(s -> s.isActive() && s.getProcessId() == title.getProcessId())
                                .forEach(s -> s.setTitle(title.getTitle()));
                    }
                }
            } catch (IOException | RuntimeException e) {
                // A datagram that is no SetTitle is dropped.
            }
        }
    }

    /** The services and the members of the groups. */
    private Stream<IService> all() {
        return services.stream().flatMap(s -> s.isGroup() ? Stream.concat(Stream.of(s), s.getServices().stream()) : Stream.of(s));
    }

    @Override
    public synchronized ResponseCommand processCommand(RequestCommand cmd) {
        if (password != null && cmd instanceof Securable && !(cmd instanceof GetServiceList || cmd instanceof GetServiceData)
                && !Arrays.equals(password, ((Securable) cmd).getPassword())) {
            return new AccessDenied();
        }
        if (cmd instanceof GetServiceList) {
            ServiceDescriptionList list = new ServiceDescriptionList();
            services.forEach(s -> list.addService(s.toServiceDescription()));
            return list;
        }
        ServiceName name = cmd instanceof SetServiceData ? ((SetServiceData) cmd).getData().getName()
                : cmd instanceof ServiceCommand ? ((ServiceCommand) cmd).getName() : null;
        if (name == null) {
            return error(0, cmd + " is not served by this stand-in.");
        }
        IService service = services.getByName(name);
        if (service == null) {
            return error(ErrorResponse.ERROR_SERVICE_NOT_FOUND, "Service '" + name + "' not found.");
        }
        try {
            if (cmd instanceof GetServiceData) {
                return new ServiceData(service.toServiceDataBean());
            } else if (cmd instanceof SetServiceData) {
                setData(service, ((SetServiceData) cmd).getData());
            } else if (cmd instanceof StartService) {
                if (service.isActive()) {
                    return new AlreadyRunning();
                }
                String option = ((StartService) cmd).getStartOption();
                Option start = option != null ? service.getOptions().get(option) : null;
                if (option != null && start == null) {
                    return error(0, "Service '" + name + "' has no start option '" + option + "'.");
                }
                service.start(start != null ? start.getValue() : null);
            } else if (cmd instanceof StopService) {
                service.stop(((StopService) cmd).getStopMode());
            } else if (cmd instanceof DeleteService) {
                services.remove(name);
            } else if (cmd instanceof RenameService) {
                String to = ((RenameService) cmd).getNewName();
                services.rename(name, new ServiceName(to));
                return new OKResponse("Service '" + name + "' renamed to '" + to + "'.");
            } else if (cmd instanceof DuplicateService) {
                // The copy's name is read back from its text, as a name that comes over the wire
                // is, so that the rename that follows finds the copy, a group's too, by that text.
                IService copy = services.duplicateEntry(name);
                copy.setName(new ServiceName(copy.getName().toString()));
                return new OKResponse(copy.getName().toString());
            } else {
                return error(0, cmd + " is not served by this stand-in.");
            }
        } catch (IOException e) {
            return error(0, e.getMessage());
        }
        return new OKResponse("Done.");
    }

    private static void setData(IService service, ServiceDataBean data) {
        service.setData(data);
        if (service instanceof ServiceDefinition) {
            ServiceDefinition definition = (ServiceDefinition) service;
            definition.setCommand(data.getCommandLine());
            definition.setStartPath(data.getStartupDirectory());
            definition.setUserName(data.getUser());
            definition.setUserDomain(data.getDomain());
            // GET does not send the password, so a SET without one keeps it.
            if (data.getUserPassword() != null) {
                definition.setUserPassword(data.getUserPassword());
            }
        }
    }

    private static ErrorResponse error(int code, String text) {
        ErrorResponse error = new ErrorResponse(code);
        error.setErrorText(text);
        return error;
    }

    /** A service whose process runs on this machine. */
    static class StubService extends ServiceDefinition {
        private Process process;
        private LocalDateTime started;
        private String title;

        StubService(String definition) {
            super(definition);
        }

        StubService(StubService copy) {
            super(copy);
        }

        /** Runs the command line, with the start option's arguments after it, in the start directory. */
        @Override
        public void start(String args) throws IOException {
            String line = args != null ? getCommand() + " " + args : getCommand();
            ProcessBuilder builder = new ProcessBuilder(line.trim().split("\\s+")).inheritIO();
            String path = getStartPath();
            if (path != null && !path.isEmpty()) {
                builder.directory(new File(path));
            }
            process = builder.start();
            started = LocalDateTime.now();
            title = null;
        }

        @Override
        public boolean isActive() {
            return process != null && process.isAlive();
        }

        @Override
        public int getProcessId() {
            return isActive() ? (int) process.pid() : 0;
        }

        @Override
        public LocalDateTime getStarted() {
            return started;
        }

        /** Closes the process; CANCEL kills it. */
        @Override
        public void stop(StopMode mode) {
            if (process != null) {
                if (mode == StopMode.CANCEL) {
                    process.destroyForcibly();
                } else {
                    process.destroy();
                }
            }
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public void setTitle(String title) {
            this.title = title;
        }

        /** The copy is a StubService too, under the name that a definition's copy gets. */
        @Override
        public ServiceDefinition duplicate() {
            StubService copy = new StubService(this);
            copy.setName(super.duplicate().getName());
            return copy;
        }
    }

    /** The accepted socket of one request. */
    static class StubConnection extends Connection {
        private final Socket socket;
        private boolean received;

        StubConnection(Socket socket) throws IOException {
            this.socket = socket;
            socket.setSoTimeout(5000);
        }

        /** Returns 0 once a request has come and no more bytes wait, so that reading ends. */
        @Override
        protected int read(ByteBuffer data) throws IOException {
            if (received && socket.getInputStream().available() == 0) {
                return 0;
            }
            int n = socket.getInputStream().read(data.array(), data.arrayOffset() + data.position(), data.remaining());
            if (n > 0) {
                data.position(data.position() + n);
                received = true;
            }
            return n;
        }

        @Override
        protected int write(ByteBuffer data) throws IOException {
            int n = data.remaining();
            socket.getOutputStream().write(data.array(), data.arrayOffset() + data.position(), n);
            data.position(data.limit());
            return n;
        }

        @Override
        protected void connect(InetSocketAddress remote, int timeout) {
            throw new UnsupportedOperationException("The connection is accepted, not opened.");
        }

        @Override
        public InetSocketAddress getRemoteAddress() {
            return (InetSocketAddress) socket.getRemoteSocketAddress();
        }

        @Override
        public boolean isConnected() {
            return socket.isConnected() && !socket.isClosed();
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
