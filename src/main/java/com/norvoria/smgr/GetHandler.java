/*
 * Fetches one service's stored settings and prints them either as aligned text or, with --json, as
 * a JSON object. toRequest records the output choice in json before handleResponse prints the
 * fields in a fixed order through the two print helpers.
 */
package com.norvoria.smgr;

import com.norvoria.smgr.cmd.RequestCommand;
import com.norvoria.smgr.cmd.ResponseCommand;
import com.norvoria.smgr.cmd.options.ServiceOptions;
import com.norvoria.smgr.cmd.request.GetServiceData;
import com.norvoria.smgr.cmd.response.ServiceData;
import com.norvoria.smgr.cmd.response.ServiceDataBean;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

class GetHandler extends AbstractCommandHandler {
    boolean json = false;

    public GetHandler() {

        super("GET", "Get service details",
                Option.builder("s").longOpt("service").hasArg().desc("Name of the service").argName("name").required()
                        .build(),
                Option.builder().longOpt("json").desc("Format output to JSON format").build());
    }

    @Override
    RequestCommand toRequest(CommandLine cmd) {
        ServiceName name = new ServiceName(cmd.getOptionValue("service"));
        // Stored in a field because the print helpers, called later from handleResponse, read it.
        this.json = cmd.hasOption("json");
        return new GetServiceData(name);
    }

    /**
     * In JSON mode every field line ends with a comma, because the Options object always follows
     * as the last member; text mode pads the label to 20 characters.
     */
    void print(String name, Object value) {
        String line = null;
        if (json)
            line = String.format("\t\"%s\" : %s,", name, escape(value));
        else
            line = String.format("%-20s: %s", name, value);

        System.out.println(line);
    }

    void print(ServiceOptions options) {
        if (json)
            System.out.println("\t\"Options\": {");
        else
            System.out.println("Options : ");

        if (options != null) {
            if (json) {
                // i counts down the remaining options so only the last one goes without a comma;
                // with 3 options, commas follow the first two.
                int i = options.size();
                for (com.norvoria.smgr.cmd.options.Option o : options.values()) {
                    String v = "\t\t\"" + o.getKey() + "\" : " + escape(o.getValue());
                    if (i - 1 > 0)
                        v += ",";
                    System.out.println(v);
                    --i;
                }
            }
            else
                options.values().forEach(o -> System.out.printf("%-32s = %s%n", o.getKey(), o.getValue()));
        }

        // The closing brace is written even when options is null, giving an empty Options object.
        if (json)
            System.out.println("\t}");

    }

    @Override
    public void handleResponse(RequestCommand req, ResponseCommand response) throws IOException {
        ServiceName name = ((GetServiceData) req).getName();
        ServiceDataBean data = ((ServiceData) response).getData();

        if (json)
            System.out.println("{");

        print("Service name", name.toString());
        print("Command", data.getCommandLine());
        print("Start path", data.getStartupDirectory());
        print("User name", data.getUser());
        print("Domain name", data.getDomain());

        print("Start automatically", data.isStartup());

        print("Sconds delayed", data.getStartupWait());

        ServiceOptions options = data.getOptions();
        print(options);

        if (json)
            System.out.println("}");

    }

}
