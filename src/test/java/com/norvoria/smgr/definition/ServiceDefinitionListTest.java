/*
 * Tests ServiceDefinitionList by loading definition text through the Recorded factory, so services
 * only record a start and never run a process. The tests cover variable substitution, logon
 * decoding, how a GROUP expands into numbered members, and the descriptions and data beans built
 * from services. They also cover writing definitions and commands and loading them back, and
 * duplicating, renaming, moving and removing entries. Each test loads a fresh list, so state set
 * in one test never reaches another.
 */
package com.norvoria.smgr.definition;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvoria.smgr.IService;
import com.norvoria.smgr.ServiceName;
import com.norvoria.smgr.cmd.options.StartOption;
import com.norvoria.smgr.cmd.response.ServiceDataBean;
import com.norvoria.smgr.cmd.response.ServiceDescription;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ServiceDefinitionListTest {
    /**
     * VAR values can refer to earlier variables, so LOGS becomes /srv/web/logs and the Web Server
     * command expands to httpd -l /srv/web/logs. The GROUP line, with MIN=2 and MAX=3, is followed
     * by the DEFINE Worker line that its members take their command from. Plain has a command but
     * no start path.
     */
    static final String DEFINITIONS = String.join("\n",
            "VAR HOME;/srv/web",
            "VAR LOGS;*HOME/logs",
            "DEFINE Web Server;httpd -l *LOGS;*HOME;LOGON=(admin,293F39283F2E,CORP);START1=(debug,-X);CONSOLE=1",
            "GROUP Workers;MIN=2;MAX=3",
            "DEFINE Worker;worker -d *HOME",
            "DEFINE Plain;true");

    /** A service that only records that it was started. */
    static class Recorded extends ServiceDefinition {
        /**
         * Set by start and read by isActive; nothing in this class clears it, so a started
         * Recorded stays active for the rest of its test.
         */
        boolean active;

        Recorded(String definition) {
            super(definition);
        }

        @Override
        public void start(String args) {
            active = true;
        }

        @Override
        public boolean isActive() {
            return active;
        }
    }

    static ServiceDefinitionList load(String text) throws Exception {
        // ISO-8859-1 turns each character into one byte; all the test text is ASCII, so the bytes
        // match the characters one for one.
        return ServiceDefinitionList.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)), Recorded::new);
    }

    static String write(ServiceDefinitionList list, Consumer<PrintWriter> how) {
        StringWriter out = new StringWriter();
        // Closing the writer in try-with-resources flushes it before the text is read.
        try (PrintWriter pw = new PrintWriter(out)) {
            how.accept(pw);
        }
        // Platform line separators become \n, so the expected strings match on every platform, for
        // example where println writes \r\n.
        return out.toString().replace(System.lineSeparator(), "\n");
    }

    /**
     * A group member's name carries a tab and a space before it, as the group test shows with "\t
     * Worker1".
     */
    static List<String> names(ServiceDefinitionList list) {
        return list.stream().map(s -> s.getName().toString()).collect(Collectors.toList());
    }

    static List<String> definitions(ServiceDefinitionList list) {
        // Comparing definition strings shows whether a reload rebuilt the same services.
        return list.stream().map(IService::getDefinitionString).collect(Collectors.toList());
    }

    @Test
    void loadSubstitutesVariablesAndDecodesTheLogon() throws Exception {
        IService web = load(DEFINITIONS).getByName(new ServiceName("Web Server"));
        assertEquals("httpd -l /srv/web/logs", web.getCommand());
        assertEquals("/srv/web", web.getStartPath());
        assertEquals("admin", web.getUserName());
        assertEquals("CORP", web.getUserDomain());
        assertArrayEquals("secret".getBytes(StandardCharsets.ISO_8859_1), web.getUserPassword());
        // LOGON is taken out of the options; START1 is kept under its program name.
        assertEquals("START1=(debug,-X);CONSOLE=1", web.getOptions().toString());
        // The 1 in START1 becomes the option's index.
        assertEquals(1, ((StartOption) web.getOptions().get("debug")).getIndex());
    }

    @Test
    void groupExpandsIntoNumberedMembersAndStartsMinOfThem() throws Exception {
        ServiceDefinitionList list = load(DEFINITIONS);
        IService group = list.getByName(new ServiceName("Workers"));
        assertTrue(group.isGroup());
        // A member is looked up by a two-part name: the group phrase and the member's own name.
        IService second = list.getByName(new ServiceName(GroupDefinition.GROUP_PHRASE, "Worker2"));
        assertEquals("worker -d /srv/web", second.getCommand());
        // The group builds MAX members, 3 here.
        assertEquals(3, group.getServices().stream().count());

        group.start();
        // One start makes MIN members active, here the first two in order.
        assertEquals(List.of(true, true, false), group.getServices().stream().map(IService::isActive).collect(Collectors.toList()));
        // A second start leaves the count at MIN, 2, rather than starting the third member.
        group.start();
        assertEquals(2, group.getServices().stream().filter(IService::isActive).count());
        // The title counts active members against MAX: 2 of 3 active gives (2/3).
        assertEquals("Workers (2/3) active", group.getTitle());

        // New data keeps the running members and fills up to MAX with a new one.
        group.setData(group.toServiceDataBean());
        assertEquals(List.of("\t Worker1", "\t Worker2", "\t Worker3"), names((ServiceDefinitionList) group.getServices()));
        assertEquals(List.of(true, true, false), group.getServices().stream().map(IService::isActive).collect(Collectors.toList()));

        // A copy has members of its own and starts MIN of them.
        IService copy = list.duplicateEntry(new ServiceName("Workers"));
        assertEquals("Copy of Workers", copy.getName().toString());
        // The copy's title counts only its own members, so it shows (2/3) from its own start, not
        // from the original's two running members.
        copy.start();
        assertEquals("Copy of Workers (2/3) active", copy.getTitle());
    }

    @Test
    void serviceDescriptionAndDataBean() throws Exception {
        ServiceDefinitionList list = load(DEFINITIONS);
        IService group = list.getByName(new ServiceName("Workers"));
        group.start();
        ServiceDescription running = group.toServiceDescription();
        // RUNNING because the group was started just above.
        assertEquals(ServiceDescription.Status.RUNNING, running.getStatus());
        // A group's start commands are its MIN and MAX options, in that order.
        assertEquals(List.of("MIN", "MAX"), running.getStartCommands());
        assertEquals("Workers (2/3) active", running.getTitle());

        IService web = list.getByName(new ServiceName("Web Server"));
        ServiceDescription stopped = web.toServiceDescription();
        // Web Server is never started in this test, so it is STOPPED.
        assertEquals(ServiceDescription.Status.STOPPED, stopped.getStatus());
        // START1 is listed under its program name, debug, ahead of CONSOLE.
        assertEquals(List.of("debug", "CONSOLE"), stopped.getStartCommands());

        ServiceDataBean data = web.toServiceDataBean();
        assertEquals("httpd -l /srv/web/logs", data.getCommandLine());
        assertEquals("/srv/web", data.getStartupDirectory());
        assertEquals("admin", data.getUser());
        assertEquals("CORP", data.getDomain());
        // The bean carries no password even though the definition has one.
        assertNull(data.getUserPassword());
        assertEquals("START1=(debug,-X);CONSOLE=1", data.getOptions().toString());
    }

    @Test
    void writtenDefinitionsLoadAgain() throws Exception {
        ServiceDefinitionList list = load("VAR HOME;/srv\nGROUP Workers;MIN=2;MAX=3\nDEFINE Worker;worker -d *HOME\n"
                + "DEFINE Plain;true;*HOME;LOGON=(bob,293F39283F2E,CORP);CONSOLE=1");
        String written = write(list, list::writeDefinitions);
        // The password is not written, but its place is kept before the domain.
        assertEquals("VAR HOME;/srv\n\n!\nGROUP Workers;MIN=2;MAX=3\nDEFINE  Worker;worker -d *HOME\n"
                + "DEFINE Plain;true;*HOME;LOGON=(bob,,CORP);CONSOLE=1\n", written);
        // Loading the written text checks that it parses again. Since the password is not written,
        // only the user and the domain are checked here.
        ServiceDefinitionList again = load(written);
        IService plain = again.getByName(new ServiceName("Plain"));
        assertEquals("bob", plain.getUserName());
        assertEquals("CORP", plain.getUserDomain());
        // Variables and definition strings must match the first load, and the group must again
        // have its MAX of 3 members.
        assertEquals(list.getVariables(), again.getVariables());
        assertEquals(definitions(list), definitions(again));
        assertEquals(3, again.getByName(new ServiceName("Workers")).getServices().stream().count());
    }

    @Test
    void writeCommandsStartsOnlyAutostartServices() throws Exception {
        ServiceDefinitionList list = load(DEFINITIONS);
        ServiceDefinition web = (ServiceDefinition) list.getByName(new ServiceName("Web Server"));
        // Only Web Server gets autostart, with a delay of 5, which shows as WAIT 5 before its
        // CREATE line. The whole text, in list order, must match exactly.
        web.setAutostart(true);
        web.setAutostartDelay(5);
        assertEquals("WAIT 5\nCREATE Web Server\n!AIT 0\n\n!REATE Workers\n!AIT 0\n\n!REATE Plain\n",
                write(list, list::writeCommands));
    }

    @Test
    void duplicateRenameRemoveAndMove() throws Exception {
        ServiceDefinitionList list = load(DEFINITIONS);
        // The copy is named "Copy of" plus the original's name and keeps the original's command.
        IService copy = list.duplicateEntry(new ServiceName("Plain"));
        assertEquals("Copy of Plain", copy.getName().toString());
        assertEquals("true", list.getByName(copy.getName()).getCommand());
        // A name that is not in the list gives null rather than a copy.
        assertNull(list.duplicateEntry(new ServiceName("Missing")));

        // rename returns true when it finds the old name and false otherwise. The copy sits last,
        // after the three loaded entries.
        assertTrue(list.rename(copy.getName(), new ServiceName("Copied")));
        assertFalse(list.rename(new ServiceName("Missing"), new ServiceName("Other")));
        assertEquals(List.of("Web Server", "Workers", "Plain", "Copied"), names(list));

        // true moves an entry one place toward the front and false one place toward the back. Web
        // Server is first, so it cannot go up, and Copied is last, so it cannot go down.
        assertFalse(list.move(new ServiceName("Web Server"), true));
        assertTrue(list.move(new ServiceName("Web Server"), false));
        assertFalse(list.move(new ServiceName("Copied"), false));
        assertTrue(list.move(new ServiceName("Copied"), true));
        // Web Server swapped places with Workers, then Copied swapped places with Plain.
        assertEquals(List.of("Workers", "Web Server", "Copied", "Plain"), names(list));

        // The lowercase name still finds Web Server, so names match without regard to case. The
        // second remove finds nothing and returns false.
        assertTrue(list.remove(new ServiceName("web server")));
        assertFalse(list.remove(new ServiceName("Web Server")));
        assertEquals(List.of("Workers", "Copied", "Plain"), names(list));
    }
}
