/*
 * Lists every service known to the service manager and prints the result as JSON or as a table.
 * toRequest keeps the parsed command line in cmd, and handleResponse later reads --json, --filter,
 * --columns and --nohead from it. The table format string is built from the chosen columns, each
 * record is formatted with it, and a regex filter decides which formatted rows are printed.
 */
package com.norvoria.smgr;

import com.norvoria.smgr.cmd.RequestCommand;
import com.norvoria.smgr.cmd.ResponseCommand;
import com.norvoria.smgr.cmd.request.GetServiceList;
import com.norvoria.smgr.cmd.response.ServiceDescription;
import com.norvoria.smgr.cmd.response.ServiceDescriptionList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.ParseException;

class ListHandler extends AbstractCommandHandler {
    /**
     * Describes one table column: name is the key accepted by --columns and by the switch in
     * printText, title is the header text, and format is its printf field spec.
     */
    static class Column {
        final String name;
        final String title;
        final String format;

        public Column(String name, String title, String format) {
            super();
            this.name = name;
            this.title = title;
            this.format = format;
        }
    }

    /**
     * This order is the one shown in the --columns help text; the table itself follows the order
     * given on the command line.
     */
    final static Column[] COLUMNS = new Column[] {
            new Column("service", "Service name", "%-64s"),
            new Column("status", "Status", "%-8s"),
            new Column("starttime", "Start time", "%-10s"),
            new Column("runtime", "Runtime", "%-10s"),
            new Column("pid", "Process ID", "%-10s"),
            new Column("kerneltime", "Kernel Time", "%-10s"),
            new Column("usertime", "User Time", "%-10s"),
            new Column("title", "Service title", "%-64s")
            };

    /**
     * Set by toRequest and read by handleResponse and printText, which rely on toRequest having
     * run first.
     */
    CommandLine cmd;

    static Collection<Column> collectColumns(String columnsArg) {

        Map<String, Column> cols = new HashMap<String, ListHandler.Column>();
        for (Column c : COLUMNS)
            cols.put(c.name, c);

        ArrayList<Column> active = new ArrayList<>();
        // Names are trimmed and lower-cased, unknown names are dropped and repeats are kept; '
        // Status ,PID,foo' yields status then pid.
        for (String c : columnsArg.split(",")) {
            Column x = cols.get(c.trim().toLowerCase());
            if (x != null)
                active.add(x);
        }

        return active;
    }

    public ListHandler() {

        super("LIST", "Requests a list of all services belonging to a ServiceManager environment on a computer " +
                "together with the available information",
                Option.builder().longOpt("filter").hasArg()
                        .desc("Regex filter on whole record, eg.: '.*running.*' will display ony active services")
                        .build(),
                Option.builder().longOpt("nohead").desc("Ommit table header").build(),
                Option.builder().longOpt("json").desc("Format output to JSON format").build(),
                Option.builder().longOpt("columns").hasArg().desc("Columns which will be displayed, available columns: <"
                        + Stream.of(COLUMNS).map(c -> c.name).collect(Collectors.joining(",")) + ">").build());
    }

    @Override
    RequestCommand toRequest(CommandLine cmd) {
        this.cmd = cmd;

        return new GetServiceList();
    }

    /**
     * JSON output always writes the same six fields per service and does not apply --filter,
     * --columns or --nohead.
     */
    void printJson(ServiceDescriptionList list) {

        System.out.println("[");

        // i counts down the records left so the closing brace of every record but the last gets a
        // comma.
        int i = list.size();
        for (ServiceDescription sd : list) {
            System.out.println("\t{");
            System.out.println("\t\t\"Name\" : " + escape(sd.getName().toString()) + ",");
            System.out.println("\t\t\"Status\" : " + escape(sd.getStatus().toString()) + ",");
            System.out.println("\t\t\"Title\" : " + escape(sd.getTitle()) + ",");
            System.out.println("\t\t\"Kernel Time\" : " + escape(sd.getKernelTimeFormatted()) + ",");
            System.out.println("\t\t\"User Time\" : " + escape(sd.getUserTimeFormatted()) + ",");
            System.out.println("\t\t\"ProcesId\" : " + escape(sd.getProcessID()) + ",");
            System.out.print("\t\t\"Options\" : [ ");
            if (sd.getStartCommands() != null)
                System.out.print(sd.getStartCommands().stream().map(e -> escape(e)).collect(Collectors.joining(", ")));
            System.out.println(" ]");

            System.out.println("\t}" + (i - 1 > 0 ? "," : ""));
            --i;
        }
        System.out.println("]");

    }

    void printText(ServiceDescriptionList list) throws ParseException {
        // find() is used below, so the pattern may match anywhere in a row; the default '.*'
        // matches every row.
        Pattern filter = Pattern.compile(cmd.getOptionValue("filter", ".*"));

        Collection<Column> columns = collectColumns(cmd.getOptionValue("columns", "service,status,pid,title"));

        if (columns.size() == 0)
            throw new ParseException(
                    "No valid columns found for parameter columns: '" + cmd.getOptionValue("columns") + "'");

        // Column specs are joined with ' | ' and end with a line break; service,status gives
        // '%-64s | %-8s%n'.
        String format = columns.stream().map(c -> c.format).collect(Collectors.joining(" | ")) + "%n";

        boolean printHead = !cmd.hasOption("nohead");

        char[] line = null;

        if (printHead) {
            String head = String.format(format, columns.stream().map(c -> c.title).collect(Collectors.toList())
                    .toArray());

            System.out.print(head);

            // The rule's length comes from the formatted header, which includes the trailing line
            // break from %n.
            line = new char[head.length()];
            Arrays.fill(line, '-');
            System.out.println(new String(line));
        }

        list.forEach(e -> {

            // Values are added in the same order as columns so they line up with the format's
            // fields.
            ArrayList<Object> values = new ArrayList<>(columns.size());
            for (Column c : columns) {
                switch (c.name) {
                    case "service":
                        values.add(e.getName().toString());
                        break;
                    case "status":
                        values.add(e.getStatus());
                        break;
                    case "starttime":
                        values.add(e.getStartTimeFormatted());
                        break;
                    case "runtime":
                        values.add(e.getRunTimeFormatted());
                        break;
                    case "pid":
                        values.add(e.getProcessID());
                        break;
                    case "kerneltime":
                        values.add(e.getKernelTimeFormatted());
                        break;
                    case "usertime":
                        values.add(e.getUserTimeFormatted());
                        break;
                    case "title":
                        String t = e.getTitle();
                        // The title column shows the service name instead of the title unless the
                        // service is RUNNING and has a non-empty title.
                        if (e.getStatus() != ServiceDescription.Status.RUNNING || t == null || t.isEmpty()) {
                            t = e.getName().toString();
                        }
                        values.add(t);
                        break;
                }
            }

            // The filter sees this formatted row, padding and ' | ' separators included, so it can
            // only match values from the selected columns.
            String record = String.format(format, values.toArray());

            Matcher matcher = filter.matcher(record);
            if (matcher.find()) {
                System.out.print(record);
            }

        });

        // A closing dash rule of the same length is printed only when the header was.
        if (printHead)
            System.out.println(new String(line));
    }

    @Override
    public void handleResponse(RequestCommand req, ResponseCommand response) throws IOException, ParseException {
        ServiceDescriptionList list = (ServiceDescriptionList) response;

        // --json takes precedence; the filter, column and header options apply only to the text
        // table.
        if (cmd.hasOption("json"))
            printJson(list);
        else
            printText(list);
    }
}
