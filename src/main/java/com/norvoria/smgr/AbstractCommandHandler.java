package com.norvoria.smgr;

import com.norvoria.smgr.cmd.RequestCommand;
import com.norvoria.smgr.cmd.ResponseCommand;
import com.norvoria.smgr.cmd.Securable;
import com.norvoria.smgr.cmd.request.GetServiceList;
import com.norvoria.smgr.cmd.response.ErrorResponse;
import com.norvoria.smgr.cmd.response.ServiceDescriptionList;
import com.norvoria.smgr.net.ServiceClientConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/** Implements the processing of an command based on an user input. */
abstract class AbstractCommandHandler {
    /**
     * Timeout passed to every server call. DeleteHandler treats it as milliseconds when it works
     * out how many times to poll.
     */
    static int TIMEOUT = 8000;

    private final String              name;
    private final String              help;
    private final Option[]            options;
    private       boolean             debug;
    private       InetSocketAddress   smgrHost;
    private       byte[]              password;

    AbstractCommandHandler(String name, String help, Option... options) {
        this.name = name;
        this.help = help;
        this.options = options;
    }

    /** Returns true if the debug option is enabled, otherwise false. */
    public boolean isDebug() {
        return debug;
    }

    /** Returns the name of the command matched to this handler. */
    public String getName() {
        return name;
    }

    /** Returns additionat command-line parameters for this command. */
    public Option[] getOptions() {
        return options;
    }

    /** Returns a short help for this command-line command. */
    public String getHelp() {
        return help;
    }

    /**
     * Creates the actual command object based on the command-line options.
     * */
    abstract RequestCommand toRequest(CommandLine cmd);

    /**
     * This method wil be called when the service manager responded to the
     * requested command. Performs respose processing and visualisation.
     * */
    public void handleResponse(RequestCommand request, ResponseCommand response) throws IOException, ParseException {
        // A null response prints nothing.
        if (response == null)
            return;
        System.out.println(response.toString());
    }

    /** The main entry point. Calls to command requesting chains. */
    public void run(Options base, String[] args) throws IOException, ParseException {
        // Parsing must come first because it sets debug and smgrHost, and call() reads both.
        CommandLine cmd = parseCommandLine(base, args);

        RequestCommand req = toRequest(cmd);

        // ISO-8859-1 encoding turns characters outside Latin-1 into '?'. call() hands the password
        // on to every request, the ones that handleResponse sends included.
        if (cmd.hasOption("p"))
            password = cmd.getOptionValue('p').getBytes(StandardCharsets.ISO_8859_1);

        handleResponse(req, call(req));
    }

    /**
     * Gets the command-line arguments based on the arguments provided in the
     * base param and all additional arguments returned from the
     * {@link #getOptions()}. The method also reads the host adress.
     */
    CommandLine parseCommandLine(Options base, String[] args) throws ParseException {
        // Adds this handler's options to the caller's Options object, so the base object is
        // changed.
        for (Option o : options)
            base.addOption(o);

        CommandLine cmd = new DefaultParser().parse(base, args);
        this.debug = cmd.hasOption("verbose");
        if (cmd.hasOption("timeout"))
            TIMEOUT = Integer.parseInt(cmd.getOptionValue("timeout"));
        // The host option must be given: a missing value makes toAddress throw
        // NullPointerException.
        final String host = cmd.getOptionValue("host");
        this.smgrHost = toAddress(host);
        return cmd;
    }

    /** Downloads the list of services from ServiceManager. */
    protected ServiceDescriptionList list() throws IOException {
        return call(new GetServiceList());
    }

    /**
     * Creates a new {@link InetSocketAddress} object base on string formatted
     * address.
     *
     * @param addr
     *            The string which delivers the host and port number to connect
     *            to. The format is: &lt;host&gt;:&lt;port-number&gt;, sample:
     *            'localhost:6700'.
     * */
    static InetSocketAddress toAddress(String addr) {
        // Example: "localhost:6700" gives host localhost and port 6700. Anything with more or
        // fewer than one colon is rejected, which includes bare IPv6 literals. A non-numeric port
        // throws NumberFormatException.
        Objects.requireNonNull(addr);

        String[] tmp = addr.split(":");
        if (tmp.length != 2)
            throw new IllegalArgumentException("Unable to parse the host address '" + addr + "'.");

        return new InetSocketAddress(tmp[0], Integer.parseInt(tmp[1]));
    }

    /** Sends a request to service manager and expects an response. */
    <T extends ResponseCommand> T call(RequestCommand cmd) throws IOException {
        // The password is applied only to requests that implement Securable; for any other request
        // -p is silently ignored.
        if (password != null && cmd instanceof Securable)
            ((Securable) cmd).setPassword(password);

        if (isDebug())
            System.err.println("Snd: " + cmd);

        // Unchecked cast: a response of an unexpected type fails with ClassCastException only
        // where the caller uses it as T.
        T resp = (T) ServiceClientConnection.call(smgrHost, cmd, TIMEOUT);

        if (isDebug())
            System.err.println("Rcv: " + resp);

        // Server errors become IOException, so a returned response is never an ErrorResponse.
        if (resp instanceof ErrorResponse) {
            throw new IOException(((ErrorResponse) resp).getErrorText());
        }

        return resp;
    }

    /**
     * Renders a value as a JSON literal. Null gives an empty string, strings are quoted and
     * escaped, and anything else uses toString() unquoted. Example: a"b becomes "a\"b".
     */
    static String escape(Object raw) {
        if (raw == null)
            return "";

        if (raw instanceof String) {
            String escaped = (String) raw;

            // Backslashes must be escaped first; otherwise the backslashes added by the later
            // replacements would be doubled.
            escaped = escaped.replace("\\", "\\\\");
            escaped = escaped.replace("\"", "\\\"");
            escaped = escaped.replace("\b", "\\b");
            escaped = escaped.replace("\f", "\\f");
            escaped = escaped.replace("\n", "\\n");
            escaped = escaped.replace("\r", "\\r");
            escaped = escaped.replace("\t", "\\t");

            return "\"" + escaped + "\"";
        }

        return raw.toString();

    }

}
