/*
 * End-to-end tests that run the command-line client in a fresh JVM against a Service Manager stub
 * process started once for the class. startStub picks a free loopback port, launches the stub with
 * the definitions file and password, and waits until it accepts connections; stopStub kills the
 * stub and any services it started. Each test goes through cli, which returns the exit code and
 * the merged output. Tests check text and codes: 0 on success, 1 for usage errors, 2 for server or
 * network errors. Because all tests share one stub, most of them work on a service of their own
 * from cli.def.
 */
package com.norvoria.smgr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.norvoria.smgr.cmd.request.GetServiceList;
import com.norvoria.smgr.cmd.response.ServiceDescriptionList;
import com.norvoria.smgr.net.ServiceClientConnection;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs SmgrCli as a user does, in its own JVM, against the Service Manager stand-in of stubs/,
 * which holds the services of cli.def and the password PASSWORD.
 */
class SmgrCliTest {
    /**
     * The stub gets this same value on its command line, so this password succeeds and any other
     * is refused.
     */
    static final String PASSWORD = "pw";
    static Process stub;
    static int port;

    record Result(int code, String out) {
    }

    static String java() {
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }

    /**
     * Binds port 0 so the system picks an unused loopback port, then closes the socket and returns
     * that number.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    @BeforeAll
    static void startStub() throws Exception {
        port = freePort();
        // Runs the stub's .java source directly in source-file mode, with the compiled client
        // classes on its class path; its output goes to target/stub.log.
        stub = new ProcessBuilder(java(), "-cp", "target/classes", "stubs/ServiceManagerStub.java", "" + port,
                "src/test/resources/cli.def", PASSWORD).redirectErrorStream(true)
                .redirectOutput(new File("target/stub.log")).start();
        // Polls every 200 ms for up to 30 seconds until a connection succeeds; if the process
        // exits first or time runs out, the test class fails.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException e) {
                if (!stub.isAlive() || System.currentTimeMillis() > end)
                    fail("The stand-in did not start, see target/stub.log");
                Thread.sleep(200);
            }
        }
    }

    @AfterAll
    static void stopStub() {
        // Services the stub started run as its descendants, so they are killed first; destroying
        // only the stub could leave them running.
        stub.descendants().forEach(ProcessHandle::destroyForcibly);
        stub.destroy();
    }

    static Result cli(String... args) throws Exception {
        // Finds the commons-cli jar or directory from the class's code source, because the child
        // JVM needs it beside target/classes.
        String commonsCli = new File(org.apache.commons.cli.Option.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI()).getPath();
        List<String> cmd = new ArrayList<>(List.of(java(), "-cp", "target/classes" + File.pathSeparator + commonsCli,
                SmgrCli.class.getName()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Reads all output before waitFor, so a child that writes more than the pipe holds cannot
        // block while the test waits.
        String out = new String(p.getInputStream().readAllBytes());
        return new Result(p.waitFor(), out);
    }

    /** Runs COMMAND against the stand-in, -h and -c first. */
    static Result smgr(String command, String... more) throws Exception {
        List<String> args = new ArrayList<>(List.of("-h", "localhost:" + port, "-c", command));
        args.addAll(Arrays.asList(more));
        return cli(args.toArray(new String[0]));
    }

    static Result ok(String command, String... more) throws Exception {
        Result r = smgr(command, more);
        // The output becomes the failure message, showing what the client printed.
        assertEquals(0, r.code, r.out);
        return r;
    }

    /** The running process of a service, found by the pid that LIST shows. */
    static Optional<ProcessHandle> process(String service) throws Exception {
        // Asks LIST for just the service and pid columns without a header; each line is split at |
        // and trimmed, and the handle is returned only if that process is still alive.
        for (String line : ok("LIST", "--nohead", "--columns", "service,pid").out.split("\n")) {
            String[] cols = line.split("\\|");
            if (cols[0].trim().equals(service))
                return ProcessHandle.of(Long.parseLong(cols[1].trim())).filter(ProcessHandle::isAlive);
        }
        return Optional.empty();
    }

    @Test
    void usageHelpAndUnknownCommand() throws Exception {
        // No arguments prints the usage and exits 1, while --help with a command name exits 0.
        Result none = cli();
        assertEquals(1, none.code);
        assertTrue(none.out.startsWith("usage: java -jar SmgrCli.jar"), none.out);

        Result help = cli("--help", "set");
        assertEquals(0, help.code);
        assertTrue(help.out.contains("--command SET"), help.out);
        assertTrue(help.out.contains("'-Ostartup=True'"), help.out);
        assertTrue(help.out.contains("-h,--host <host:port>"), help.out);

        Result unknown = smgr("FLY");
        assertEquals(1, unknown.code);
        assertTrue(unknown.out.startsWith("Command 'FLY' is unknnown.\nusage:"), unknown.out);
    }

    @Test
    void listShowsEveryServiceAndFilters() throws Exception {
        String table = ok("LIST").out;
        assertTrue(table.startsWith("Service name"), table);
        for (String name : List.of("Getter", "Setter", "Starter", "Stopper", "Copier", "Quick", "Runner", "Titled"))
            assertTrue(table.contains("\n" + name + " "), table);

        // The filter is a regular expression; the expected line shows the column widths 64, 8 and
        // 10 and an empty start time for a stopped service.
        String filtered = ok("LIST", "--nohead", "--columns", "service,status,starttime", "--filter", "^Quick").out;
        assertEquals(String.format("%-64s | %-8s | %-10s%n", "Quick", "stopped", ""), filtered);
    }

    @Test
    void listAsJson() throws Exception {
        String json = ok("LIST", "--json").out;
        assertTrue(json.startsWith("[\n\t{\n") && json.endsWith("\t}\n]\n"), json);
        assertTrue(json.contains("\t\t\"Name\" : \"Getter\",\n\t\t\"Status\" : \"stopped\","), json);
        assertTrue(json.contains("\"Options\" : [ \"extra\", \"CONSOLE\" ]"), json);
    }

    @Test
    void getShowsDetails() throws Exception {
        String text = ok("GET", "-s", "Getter").out;
        assertTrue(text.contains("Command             : sleep 5\nStart path          : /tmp\n"), text);
        assertTrue(text.contains(String.format("%-32s = %s%n", "extra", "60")), text);

        String json = ok("GET", "-s", "Getter", "--json").out;
        assertTrue(json.startsWith("{\n\t\"Service name\" : \"Getter\",\n\t\"Command\" : \"sleep 5\","), json);
        assertTrue(json.contains("\t\t\"extra\" : \"60\",\n\t\t\"CONSOLE\" : \"1\"\n\t}\n}"), json);
    }

    @Test
    void setChangesDataAndAddsOptions() throws Exception {
        // Setter has no options yet, and SET with a password sends it with the SetServiceData too.
        assertTrue(ok("SET", "-s", "Setter", "--commandLine", "sleep 30", "--startupDirectory", "/tmp", "--startup",
                "yes", "--startupWait", "7", "--user", "bob", "--domain", "CORP", "-Ocolor=blue", "-p", PASSWORD)
                .out.endsWith("Setter updated.\n"));

        String text = ok("GET", "-s", "Setter").out;
        for (String line : List.of("Command             : sleep 30", "Start path          : /tmp",
                "User name           : bob", "Domain name         : CORP", "Start automatically : true",
                "Sconds delayed      : 7", String.format("%-32s = %s", "color", "blue")))
            assertTrue(text.contains(line + "\n"), text);

        // A non-numeric wait exits 2 with a message, and the following GET shows that the stored
        // wait is still 7.
        Result refused = smgr("SET", "-s", "Setter", "--startupWait", "soon", "-p", PASSWORD);
        assertEquals(2, refused.code);
        assertEquals("Invalid startupWait value 'soon' provided.\n", refused.out);
        assertTrue(ok("GET", "-s", "Setter").out.contains("Sconds delayed      : 7\n"));
    }

    @Test
    void startRunsTheProcessWithItsOption() throws Exception {
        // The start option named with -o adds its value to the launched command, which is checked
        // against the process's own command line.
        assertTrue(ok("START", "-s", "Starter", "-o", "extra", "-p", PASSWORD).out.endsWith("Service 'Starter' started.\n"));
        ProcessHandle p = process("Starter").orElseThrow();
        // The regex strips any path before sleep, because the command line may show the full
        // executable path.
        assertEquals("sleep 600 60", p.info().commandLine().orElseThrow().replaceAll("^\\S*sleep", "sleep"));
        // Kills the process so it does not outlive the test.
        ok("STOP", "-s", "Starter", "-k", "-p", PASSWORD);
    }

    @Test
    void startGivesUpAfterTheTimeoutGiven() throws Exception {
        long begin = System.currentTimeMillis();
        // Quick is expected never to report running, so the client waits out the 1500 ms timeout
        // and exits 2.
        Result r = smgr("START", "-s", "Quick", "-t", "1500", "-p", PASSWORD);
        assertEquals(2, r.code);
        assertTrue(r.out.endsWith("Operation did not completed in time.\n"), r.out);
        // With the default 8000 ms it polls for about 8 seconds.
        assertTrue(System.currentTimeMillis() - begin < 6000);
    }

    @Test
    void stopClosesOrKillsTheProcess() throws Exception {
        // Runs the cycle twice, once with a plain stop and once with -k; each time the process
        // must be gone and LIST must show the service stopped.
        for (String[] stop : List.of(new String[] { "-p", PASSWORD }, new String[] { "-k", "-p", PASSWORD })) {
            ok("START", "-s", "Stopper", "-p", PASSWORD);
            ProcessHandle p = process("Stopper").orElseThrow();
            List<String> args = new ArrayList<>(List.of("-s", "Stopper"));
            args.addAll(List.of(stop));
            assertTrue(ok("STOP", args.toArray(new String[0])).out.endsWith("Service 'Stopper' ended.\n"));
            assertFalse(p.isAlive());
            assertTrue(ok("LIST", "--nohead", "--columns", "service,status", "--filter", "^Stopper").out.contains("stopped"));
        }
    }

    @Test
    void deleteRemovesTheService() throws Exception {
        assertTrue(ok("DELETE", "--service", "Deleter", "-p", PASSWORD).out.endsWith("Service 'Deleter' deleted.\n"));
        assertFalse(ok("LIST").out.contains("Deleter"));
    }

    @Test
    void renameService() throws Exception {
        assertTrue(ok("RENAME", "--from", "Renamer", "--to", "Renamed", "-p", PASSWORD).out.endsWith("Completed\n"));
        String table = ok("LIST").out;
        assertTrue(table.contains("\nRenamed ") && !table.contains("Renamer"), table);
    }

    @Test
    void copyDuplicatesThenRenames() throws Exception {
        // The rename that follows the duplicate carries the password too.
        assertTrue(ok("COPY", "--from", "Copier", "--to", "Copied", "-p", PASSWORD).out
                .endsWith("Service 'Copied' created.\n"));
        assertTrue(ok("GET", "-s", "Copied").out.contains("Command             : sleep 600\nStart path          : /tmp\n"));
        // The source service is still listed, so the copy left it in place.
        assertTrue(ok("LIST").out.contains("\nCopier "));
    }

    @Test
    void serverAndNetworkErrorsExitTwo() throws Exception {
        // Server-side errors print only the message and exit 2.
        Result missing = smgr("GET", "-s", "Missing");
        assertEquals(2, missing.code);
        assertEquals("Service 'Missing' not found.\n", missing.out);

        Result denied = smgr("START", "-s", "Runner", "-p", "wrong");
        assertEquals(2, denied.code);
        assertEquals("Service 'Runner' will be started ... \nAccess denied.\n", denied.out);
        // Without -p the start is refused as well.
        assertEquals(2, smgr("START", "-s", "Runner").code);

        ok("START", "-s", "Runner", "-p", PASSWORD);
        // A second start of a running service is an error too.
        Result again = smgr("START", "-s", "Runner", "-p", PASSWORD);
        assertEquals(2, again.code);
        assertTrue(again.out.endsWith("Service is already running.\n"), again.out);

        Result verbose = smgr("GET", "-s", "Runner", "--verbose");
        // With --verbose each message sent and received is echoed by its command name and service.
        assertTrue(verbose.out.startsWith("Snd: GetServiceData Runner\nRcv: GetServiceData Runner\n"), verbose.out);

        // A fresh free port has no listener, so the connection is refused; with --verbose the
        // stack trace is printed, which the tab-at lines show.
        Result unreachable = cli("-h", "localhost:" + freePort(), "-c", "LIST", "--verbose");
        assertEquals(2, unreachable.code);
        assertTrue(unreachable.out.contains("Connection refused") && unreachable.out.contains("\tat "), unreachable.out);
    }

    @Test
    void callThatTimesOutLeavesTheNextCallFree() throws Exception {
        // A peer that takes the connection but never answers holds the call until its timeout.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The ServerSocket's backlog takes the connection even though accept is never called,
            // so no answer comes and the 500 ms call ends in an IOException.
            assertThrows(IOException.class, () -> ServiceClientConnection.call(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), silent.getLocalPort()), new GetServiceList(), 500));
            // The next call, to the stub with a 5000 ms timeout, must still get a list back.
            ServiceDescriptionList list = (ServiceDescriptionList) ServiceClientConnection.call(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), port), new GetServiceList(), 5000);
            assertTrue(list.size() > 0);
        }
    }

    @Test
    void runningServiceSetsItsTitle() throws Exception {
        ok("START", "-s", "Titled", "-p", PASSWORD);
        int pid = (int) process("Titled").orElseThrow().pid();
        // updateTitle sends the pid and title to the manager's port; the loop then polls LIST up
        // to 20 times at 200 ms, about 4 seconds, for the title.
        ServiceClientConnection.updateTitle(port, pid, "Busy", 1000);
        for (int i = 0; i < 20; i++) {
            if (ok("LIST", "--nohead", "--columns", "title", "--filter", "Busy").out.equals(String.format("%-64s%n", "Busy")))
                return;
            Thread.sleep(200);
        }
        fail("LIST did not show the title");
    }
}
