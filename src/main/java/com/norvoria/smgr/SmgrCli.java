/*
 * Command-line entry point that runs one registered handler per command name. main registers the
 * handlers and builds the global options. It first scans the arguments for '--help <cmd>' to print
 * that command's usage. Otherwise it parses the global options, picks the handler named by
 * --command and passes it the unchanged argument array, reporting the outcome through exit codes
 * 0, 1 and 2.
 */
package com.norvoria.smgr;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class SmgrCli {

    static final int HELP_WIDTH = 128;
    static final int RETURN_OK = 0;
    static final int RETURN_CMD_INVALID = 1;
    static final int RETURN_IO_ERROR = 2;

    static Options options = new Options();
    /**
     * Keyed by each handler's getName(); lookups always use the upper-cased command, so a name is
     * found only if it is upper case.
     */
    static Map<String, AbstractCommandHandler> handlers = new HashMap<>();
    static String CMD_SYNTAX = "java -jar "+SmgrCli.class.getSimpleName()+".jar";

    static void addHandler(AbstractCommandHandler handler) {
        handlers.put(handler.getName(), handler);
    }

    static void printUsage() {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(HELP_WIDTH, CMD_SYNTAX,
                "\nValid parameters:\n\n", options, "", true);
    }

    public static void main(String[] args) {
        addHandler(new ListHandler());
        addHandler(new StopHandler());
        addHandler(new StartHandler());
        addHandler(new DeleteHandler());
        addHandler(new RenameHandler());
        addHandler(new CopyHandler());
        addHandler(new GetHandler());
        addHandler(new SetHandler());

        // Sorted handler names joined with '|' for the --command description; for example, START
        // and STOP give START|STOP.
        final String commands = new TreeSet<>(handlers.keySet()).stream().collect(Collectors.joining("|"));

        options.addOption(Option.builder("h").longOpt("host").required().hasArg().argName("host:port")
                .desc("TCP/IP host:port to active Service Manager instance").build());

        options.addOption(Option.builder("c").longOpt("command").hasArg().argName("cmd").required()
                .desc("Allowed commands: <" + commands + ">").build());

        options.addOption(Option.builder().longOpt("help").hasArg().argName("cmd")
                .desc("Print command line usage or additionally print help of particular command, for instance: \n"+CMD_SYNTAX+" --help LIST").build());

        options.addOption(Option.builder().longOpt("verbose")
                .desc("Be extra verbose, provide debug information").build());

        options.addOption(Option.builder("t").longOpt("timeout").hasArg()
                .desc("Optionally set the timeout for the call, default is "+AbstractCommandHandler.TIMEOUT+"ms").build());

        options.addOption(Option.builder("p").longOpt("password").hasArg()
              .desc("This parameter is optional, depending on whether a password has been assigned to the corresponding authorization level").build());

        // No arguments cannot satisfy the required --host and --command, so usage is shown at once
        // with code 1.
        if( args.length == 0) {
            printUsage();
            System.exit(RETURN_CMD_INVALID);
        }

        // Help is handled before parsing because parsing would fail on the missing required
        // options. Matching ignores case, so '--help set' finds SET; a following token starting
        // with '--' is not taken as a command and the scan continues.
        for(int i=0; i < args.length; i++) {
            String arg = args[i].toUpperCase();
            if("--HELP".equals(arg) && i+1 < args.length) {
                String cmd = args[i+1].toUpperCase();
                if(!cmd.startsWith("--")) {
                    AbstractCommandHandler handler = handlers.get(cmd);
                    if(handler == null) {
                        System.err.println("Command '"+cmd+"' is unknnown.");
                        printUsage();
                        System.exit(RETURN_CMD_INVALID);
                    }
                    // General options listed under the command's own options, leaving out
                    // --command, which the usage line already fixes, and --help.
                    Options visibleOptions = new Options();
                    Option lastOption = null;
                    for( Option o : options.getOptions()) {
                        if(o.getLongOpt() == null) continue;
                        if("command".compareToIgnoreCase(o.getLongOpt()) == 0
                                || "help".compareToIgnoreCase(o.getLongOpt()) == 0) {
                            continue;
                        }
                        visibleOptions.addOption(o);
                        lastOption = o;
                    }
                    lastOption.setDescription(lastOption.getDescription()+"\n\n");
                    Options handlerOptions = new Options();
                    for(Option o : handler.getOptions()) {
                        handlerOptions.addOption(o);
                    }
                    HelpFormatter formatter = new HelpFormatter();
                    formatter.printHelp(HELP_WIDTH, CMD_SYNTAX+" --command "+handler.getName(),
                            "\n"+handler.getHelp()+"\n\nValid parameters:\n\n", handlerOptions, "", true);

                    PrintWriter pw = new PrintWriter(System.out);
                    pw.println();
                    pw.println();
                    // Printed after two blank lines with left padding 1 and description padding 3.
                    formatter.printOptions(pw, HELP_WIDTH, visibleOptions, 1, 3);
                    // Closing flushes the help text and also closes System.out; main then returns.
                    pw.close();
                    return;
                }
            }
        }

        DefaultParser parser = new DefaultParser();
        CommandLine cmd = null;

        try {
            // With stopAtNonOption true, parsing halts at the first token that is not a global
            // option instead of failing, so handler options such as --service can follow the
            // global ones.
            cmd = parser.parse(options, args, true);

            // Upper-casing lets '--command start' select START.
            String command = cmd.getOptionValue("command").toUpperCase();
            AbstractCommandHandler handler = handlers.get(command);
            if (handler == null) {
                throw new ParseException("Command '" + command + "' is unknnown.");
            }
            handler.run(options, args);
            System.exit(RETURN_OK);
        } catch (ParseException e) {
            System.err.println(e.getMessage());
            printUsage();
            System.exit(RETURN_CMD_INVALID);
        } catch (IOException ioe) {
            System.err.println(ioe.getMessage());
            if (cmd.hasOption("verbose")) {
                System.out.println();
                ioe.printStackTrace();
            }
            System.exit(RETURN_IO_ERROR);
        }
    }
}
