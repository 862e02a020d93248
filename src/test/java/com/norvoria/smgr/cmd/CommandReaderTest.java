/*
 * Round-trip tests of the wire format: each command is written with toBytes into a little-endian
 * buffer, read back through CommandReader, and compared by class and equals. Helpers build a
 * sample bean, descriptions and the list of password-carrying requests. Other tests check fixed
 * byte offsets, the OK framing and codes that the readers refuse.
 */
package com.norvoria.smgr.cmd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvoria.smgr.IService;
import com.norvoria.smgr.ServiceName;
import com.norvoria.smgr.cmd.options.ServiceOptions;
import com.norvoria.smgr.cmd.request.DeleteService;
import com.norvoria.smgr.cmd.request.DuplicateService;
import com.norvoria.smgr.cmd.request.GetServerInfo;
import com.norvoria.smgr.cmd.request.GetServiceData;
import com.norvoria.smgr.cmd.request.GetServiceList;
import com.norvoria.smgr.cmd.request.MoveService;
import com.norvoria.smgr.cmd.request.RenameService;
import com.norvoria.smgr.cmd.request.SetPassword;
import com.norvoria.smgr.cmd.request.SetServiceData;
import com.norvoria.smgr.cmd.request.SetTitle;
import com.norvoria.smgr.cmd.request.StartService;
import com.norvoria.smgr.cmd.request.StopManager;
import com.norvoria.smgr.cmd.request.StopService;
import com.norvoria.smgr.cmd.request.UserInfo;
import com.norvoria.smgr.cmd.response.AccessDenied;
import com.norvoria.smgr.cmd.response.ErrorResponse;
import com.norvoria.smgr.cmd.response.OKResponse;
import com.norvoria.smgr.cmd.response.ServerInfo;
import com.norvoria.smgr.cmd.response.ServiceData;
import com.norvoria.smgr.cmd.response.ServiceDataBean;
import com.norvoria.smgr.cmd.response.ServiceDescription;
import com.norvoria.smgr.cmd.response.ServiceDescriptionList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

/** What toBytes writes, CommandReader reads back equal. */
class CommandReaderTest {
    static final byte[] PASSWORD = "secret".getBytes(StandardCharsets.ISO_8859_1);

    static ByteBuffer write(Command cmd) {
        // 32768 bytes holds every sample here; flip sets the limit to what was written and moves
        // the position back to 0, where the reader starts.
        ByteBuffer data = ByteBuffer.allocate(32768).order(ByteOrder.LITTLE_ENDIAN);
        cmd.toBytes(data);
        return data.flip();
    }

    static RequestCommand request(RequestCommand cmd) throws IOException {
        RequestCommand read = new CommandReader().readRequest(write(cmd));
        assertEquals(cmd.getClass(), read.getClass());
        // Equality is whatever the command class defines: for Command it is the code, and for
        // ServiceCommand the code and the name.
        assertEquals(cmd, read);
        return read;
    }

    static ResponseCommand response(ResponseCommand cmd) throws IOException {
        ResponseCommand read = new CommandReader().readResponse(write(cmd));
        assertEquals(cmd.getClass(), read.getClass());
        assertEquals(cmd, read);
        return read;
    }

    /**
     * One bean serves the SetServiceData and ServiceData tests; null options leaves them unset.
     */
    static ServiceDataBean bean(ServiceOptions options) {
        ServiceDataBean bean = new ServiceDataBean();
        bean.setName(new ServiceName("Web Server"));
        bean.setCommandLine("httpd -f conf");
        bean.setStartupDirectory("/srv");
        bean.setStartup(true);
        bean.setStartupWait(12);
        bean.setUser("admin");
        bean.setUserPassword(PASSWORD);
        bean.setDomain("CORP");
        bean.setAdditionalOptions(options);
        return bean;
    }

    /**
     * Every request here implements Securable, which the tests below cast to; none has a password
     * set yet.
     */
    static List<RequestCommand> securedRequests() {
        MoveService up = new MoveService.MoveServiceUp();
        up.setName("Grp svc");
        up.setNewName("svc2");
        StartService start = new StartService(new ServiceName("a"));
        start.setLoginData("bob");
        start.setComputer("host");
        start.setStartOption("debug");
        StopService stop = new StopService(new ServiceName("e"), IService.StopMode.CANCEL);
        stop.setLogin("bob");
        stop.setComputer("host");
        MoveService down = new MoveService.MoveServiceDown();
        down.setName("c");
        return List.of(new DeleteService(new ServiceName("Grp svc")), new DuplicateService(new ServiceName("a")),
                new GetServiceData("b"), up, down,
                new RenameService(new ServiceName("c"), "d"), new SetServiceData(bean(null)), start, stop);
    }

    @Test
    void requestsReadBackEqual() throws IOException {
        // No password was set, so each request read back reports none.
        for (RequestCommand cmd : securedRequests())
            assertNull(((Securable) request(cmd)).getPassword());
        // The name counts, so a stop read back under another name is not equal.
        assertNotEquals(new StopService(new ServiceName("a"), IService.StopMode.CLOSE),
                new StopService(new ServiceName("b"), IService.StopMode.CLOSE));

        SetPassword setPassword = new SetPassword();
        setPassword.setPassword(PASSWORD);
        setPassword.setNewPassw("new".getBytes(StandardCharsets.ISO_8859_1));
        setPassword.setProtection(true);
        UserInfo user = new UserInfo();
        user.setUserName("bob");
        user.setComputerName("host");
        for (RequestCommand cmd : List.of(new GetServerInfo(), new GetServiceList(), new StopManager(),
                new SetTitle(42, "Busy"), setPassword, user))
            request(cmd);
    }

    @Test
    void requestsWithPasswordReadBackEqual() throws IOException {
        for (RequestCommand cmd : securedRequests()) {
            ((Securable) cmd).setPassword(PASSWORD);
            // The request's toString names the one whose bytes did not survive.
            assertArrayEquals(PASSWORD, ((Securable) request(cmd)).getPassword(), cmd.toString());
        }
    }

    @Test
    void okAndErrorResponsesReadBack() throws IOException {
        // OKResponse has no reserved bytes after its code, and readHeader handles this by
        // consuming only two bytes.
        ByteBuffer ok = write(new OKResponse("Copy of a"));
        // The text follows the two bytes 'O','K'.
        assertEquals("OK", new String(ok.array(), 0, 2, StandardCharsets.ISO_8859_1));
        assertEquals("Copy of a", response(new OKResponse("Copy of a")).toString());

        ErrorResponse error = new ErrorResponse(ErrorResponse.ERROR_SERVICE_NOT_FOUND);
        error.setErrorText("Service 'x' not found.");
        assertEquals("Service 'x' not found.", ((ErrorResponse) response(error)).getErrorText());

        // AccessDenied carries the Error code, so the reader builds a plain ErrorResponse from it;
        // only the code and the text are compared.
        ErrorResponse denied = (ErrorResponse) new CommandReader().readResponse(write(new AccessDenied()));
        assertEquals(ErrorResponse.ERROR_ACCESS_DENIED, denied.getErrorCode());
        assertEquals("Access denied.", denied.getErrorText());

        ServerInfo info = new ServerInfo("manager");
        info.setVersion((byte) 3);
        info.setPassword(true);
        info.setPort((short) 6700);
        response(info);
    }

    @Test
    void serviceDataReadsBackWithAndWithoutOptions() throws IOException {
        // Options given as a ;-separated string travel in the ServiceData and must read back
        // equal.
        ServiceDataBean withOptions = bean(ServiceOptions.of("CONSOLE=1;WINTITLE=Web", ';'));
        withOptions.setIniFile("web.ini");
        response(new ServiceData(withOptions));

        ServiceDataBean without = bean(null);
        without.setIniFile("web.ini");
        // With no options the data read back has null options rather than an empty set.
        assertNull(((ServiceData) response(new ServiceData(without))).getData().getOptions());
    }

    static ServiceDescription description(String name, List<String> startCommands) {
        ServiceDescription sd = new ServiceDescription();
        sd.setName(name);
        sd.setTitle(name + " title");
        sd.setStatus(ServiceDescription.Status.RUNNING);
        // The process id is the name's length, so each sample gets a different one.
        sd.setProcessID(name.length());
        // The 250 ms fraction checks that milliseconds survive the SYSTEMTIME field.
        sd.setStartTime(LocalDateTime.of(2026, 12, 17, 21, 30, 5, 250_000_000));
        sd.setStartCommands(startCommands);
        return sd;
    }

    @Test
    void serviceListOfSeveralServicesReadsBack() throws IOException {
        ServiceDescriptionList list = new ServiceDescriptionList();
        list.addService(description("Web Server", List.of("debug", "CONSOLE")));
        list.addService(description("Mail", null));
        list.addService(description("Grp db", List.of("START1")));
        ServiceDescriptionList read = (ServiceDescriptionList) response(list);
        // find looks a description up by ServiceName, so each entry's start commands must come
        // back with the right entry.
        assertEquals(3, read.size());
        assertEquals(List.of("debug", "CONSOLE"), read.find(new ServiceName("Web Server")).getStartCommands());
        // A manager with no service still answers a list.
        assertEquals(0, ((ServiceDescriptionList) response(new ServiceDescriptionList())).size());
    }

    @Test
    void runTimeCountsAllDaysSinceTheStart() throws IOException {
        ByteBuffer data = write(description("a", null));
        // The manager's local time follows the start time; the run time is what lies between.
        Command.putLocalDateTime(data.position(156), LocalDateTime.of(2027, 2, 18, 23, 35));
        // Position 156 is right after the 16-byte start time at 140, and position(0) rewinds for
        // the reader. From 2026-12-17 21:30:05 to 2027-02-18 23:35 there are 63 whole days (14
        // left in December, 31 in January, 18 in February) plus 2:04:55, shown as 63/02:04 with
        // the seconds dropped.
        ServiceDescriptionList read = (ServiceDescriptionList) new CommandReader().readResponse(data.position(0));
        assertEquals("63/02:04", read.find(new ServiceName("a")).getRunTimeFormatted());
    }

    @Test
    void descriptionLayout() {
        ByteBuffer data = write(description("a", List.of("x")));
        // 'S','L' gives 0x4C53, below 0x8000, so the signed short read here equals getValue.
        assertEquals(CommandSet.ServiceList.getValue(), data.getShort(0));
        // Fixed fields end at 192; the start commands follow the 16-byte displacement area.
        assertEquals(ServiceDescription.BYTES, data.getShort(192));
        // The length 2 is x and its closing NUL; the distance at 192 is an index into the buffer,
        // where 'x' is found.
        assertEquals(2, data.getShort(194));
        assertEquals('x', data.get(ServiceDescription.BYTES));
        // The start time is a SYSTEMTIME: 2026-12-17 was a Thursday, day 4.
        assertEquals(2026, data.getShort(140));
        // Day of week is getValue() % 7, so Thursday's 4 stays 4; 154 holds the milliseconds, the
        // eighth short.
        assertEquals(4, data.getShort(144));
        assertEquals(250, data.getShort(154));
    }

    @Test
    void bytesThatAreNoCommandAreRefused() {
        // Its first two bytes match no command code, so readHeader throws.
        ByteBuffer tlsHello = ByteBuffer.wrap(new byte[] { 0x16, 0x03, 0x01, 0x02, 0x00, 0x01 }).order(ByteOrder.LITTLE_ENDIAN);
        assertThrows(IOException.class, () -> new CommandReader().readRequest(tlsHello));
        // A request code given to readResponse, and an OK given to readRequest, are known codes of
        // the wrong direction.
        assertThrows(IOException.class, () -> new CommandReader().readResponse(write(new GetServerInfo())));
        assertThrows(IOException.class, () -> new CommandReader().readRequest(write(new OKResponse("x"))));
    }
}
