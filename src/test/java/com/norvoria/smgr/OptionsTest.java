/*
 * Unit tests of option parsing, service names and variable substitution, run without any network
 * or process. Each test builds values from literal strings, then checks the parsed parts, the
 * order kept and the text written back.
 */
package com.norvoria.smgr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvoria.smgr.cmd.options.LogonOption;
import com.norvoria.smgr.cmd.options.Option;
import com.norvoria.smgr.cmd.options.ServiceOptions;
import com.norvoria.smgr.cmd.options.StartOption;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class OptionsTest {

    @Test
    void optionOfParsesPlainLogonAndStartOptions() {
        // The key is trimmed but the value keeps its leading space.
        Option plain = Option.of(" KEY = value");
        assertEquals("KEY", plain.getKey());
        assertEquals(" value", plain.getValue());
        assertEquals("(a)", Option.of("X=(a)").getValue());

        // LOGON values are split on commas and trimmed, and toString writes them back without the
        // spaces.
        LogonOption logon = (LogonOption) Option.of("LOGON=( u , p ,D)");
        assertEquals("u", logon.getUser());
        assertEquals("p", logon.getPassword());
        assertEquals("D", logon.getDomain());
        assertEquals("LOGON=(u,p,D)", logon.toString());

        // For a START option the digit after START is the index, the first item in the parentheses
        // is the key and the rest is the value.
        StartOption start = (StartOption) Option.of("START2=(prog,a,b)");
        assertEquals(2, start.getIndex());
        assertEquals("prog", start.getKey());
        assertEquals("a,b", start.getValue());
        assertEquals("START2=(prog,a,b)", start.toString());

        assertThrows(IllegalArgumentException.class, () -> Option.of("no delimiter"));
    }

    @Test
    void serviceOptionsKeepOrderAndKind() {
        // The empty segment between the two semicolons is skipped, so three options remain.
        ServiceOptions options = ServiceOptions.of("A=1;;B=2;START1=(x,y)", ';');
        assertEquals(3, options.size());
        options.put("A", "3");
        // put on an existing key replaces its value in place, and a start option is found by its
        // program name x, so toString keeps the original order.
        options.put("x", "z");
        assertEquals("A=3;B=2;START1=(x,z)", options.toString());
        assertTrue(options.get("x") instanceof StartOption);
        assertNull(options.get("C"));
        // A missing key gives null from get, while getOrDefault returns an option holding the
        // default value.
        assertEquals("d", options.getOrDefault("C", "d").getValue());

        // Keys and values alternate between NULs; a key without a value is dropped.
        ServiceOptions read = ServiceOptions.of("A\0 1\0B\0".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("A= 1", read.toString());
    }

    @Test
    void serviceNamesHashAndSortAsTheyCompare() {
        // Names that differ in case only, or by a missing against an empty phrase, are one key.
        Set<ServiceName> names = new HashSet<>(List.of(new ServiceName("Grp svc"), new ServiceName("GRP SVC"),
                new ServiceName(null, "a"), new ServiceName("", "A")));
        assertEquals(2, names.size());
        assertTrue(names.contains(new ServiceName("grp Svc")));

        // B compares equal to b, so the TreeSet keeps the b added first and holds three names.
        TreeSet<ServiceName> sorted = new TreeSet<>(List.of(new ServiceName("b"), new ServiceName("Grp a"), new ServiceName("A"),
                new ServiceName("B")));
        assertEquals("[A, b, Grp a]", sorted.toString());
    }

    @Test
    void variablesResolveAndSubstitute() {
        Variables vars = new Variables();
        // A leading * asks for a variable; own resolves to the absolute working directory, while a
        // name without * or an unknown one gives the default.
        assertEquals(new File(".").getAbsolutePath(), vars.resolve("*own", "none"));
        assertEquals("none", vars.resolve("own", "none"));
        assertEquals("none", vars.resolve("*MISSING", "none"));

        vars.put("AB", "*CD/1");
        vars.put("CD", "C:\\x");
        VariableSubstitutor service = new VariableSubstitutor(VariableSubstitutor.SERVICE_PATTERN);
        // Values are substituted again; backslashes become '/'; short and unknown names stay.
        assertEquals("C:/x/1 and C:/x and *A and *XY", service.replace("*AB and *CD and *A and *XY", vars));
        // The $ in the value comes out as written rather than being read as a group reference.
        vars.put("PRICE", "$5");
        assertEquals("costs $5", service.replace("costs *PRICE", vars));

        vars.put("A", "1");
        vars.put("B", "2");
        // DEPLOY_PATTERN uses the ${NAME} form, and each of two adjacent references is replaced.
        assertEquals("12", new VariableSubstitutor(VariableSubstitutor.DEPLOY_PATTERN).replace("${A}${B}", vars));
    }
}
