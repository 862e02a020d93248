/*
 * Turns a received message buffer into its request or response object. Both public readers call
 * readHeader, which moves the buffer just past the code bytes and maps them to a CommandSet
 * constant. The reader then picks the matching class from its own switch and lets that object's
 * fromBytes read the fields that follow. A code that is known but belongs to the other direction,
 * or one that matches no constant, ends in an IOException, so the caller must know whether it
 * expects a request or a response.
 */
package com.norvoria.smgr.cmd;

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
import com.norvoria.smgr.cmd.response.ErrorResponse;
import com.norvoria.smgr.cmd.response.OKResponse;
import com.norvoria.smgr.cmd.response.ServerInfo;
import com.norvoria.smgr.cmd.response.ServiceData;
import com.norvoria.smgr.cmd.response.ServiceDescriptionList;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Builds the command that a received message holds: reads its header, creates the class for that
 * code and lets it read the rest.
 */
public class CommandReader {

    /**
     * The position must stand at the first byte of the message; on return it stands after whatever
     * the chosen class's fromBytes read. The GetServiceData code, which readResponse turns into
     * ServiceData, gives the request class here.
     */
    public RequestCommand readRequest(ByteBuffer in) throws IOException {
        RequestCommand cmd;
        switch (readHeader(in)) {
            case DeleteEntry: cmd = new DeleteService(); break;
            case DuplicateEntry: cmd = new DuplicateService(); break;
            case GetProcessList: cmd = new GetServiceList(); break;
            case GetServerInfo: cmd = new GetServerInfo(); break;
            case GetServiceData: cmd = new GetServiceData(); break;
            case MoveEntryDown: cmd = new MoveService.MoveServiceDown(); break;
            case MoveEntryUp: cmd = new MoveService.MoveServiceUp(); break;
            case RenameEntry: cmd = new RenameService(); break;
            case SetData: cmd = new SetServiceData(); break;
            case SetPassword: cmd = new SetPassword(); break;
            case SetTitle: cmd = new SetTitle(); break;
            case StartService: cmd = new StartService(); break;
            case Stop: cmd = new StopManager(); break;
            case StopService: cmd = new StopService(); break;
            case UserInfo: cmd = new UserInfo(); break;
            // Error, Ok, ServerInfo and ServiceList come here, the four codes only responses use.
            default: throw new IOException("The message is no request.");
        }
        cmd.fromBytes(in);
        return cmd;
    }

    /**
     * Only five codes are accepted; every request-only code, such as GetServerInfo, falls to the
     * default.
     */
    public ResponseCommand readResponse(ByteBuffer in) throws IOException {
        ResponseCommand cmd;
        switch (readHeader(in)) {
            case Error: cmd = new ErrorResponse(); break;
            case GetServiceData: cmd = new ServiceData(); break;
            case Ok: cmd = new OKResponse(); break;
            case ServerInfo: cmd = new ServerInfo(); break;
            case ServiceList: cmd = new ServiceDescriptionList(); break;
            default: throw new IOException("The message is no response.");
        }
        cmd.fromBytes(in);
        return cmd;
    }

    /**
     * Reads the header and returns its command. An OKResponse has only its two code bytes before
     * its text; any other command has the whole 4-byte header.
     */
    private static CommandSet readHeader(ByteBuffer in) throws IOException {
        // An absolute get peeks without moving the position, so nothing is consumed when the code
        // is not OK. An OK message has no reserved bytes, so only its two code bytes are consumed
        // and its text starts at the next byte. Doing this before the length test lets an OK
        // message shorter than four bytes through.
        if (in.remaining() >= 2 && (in.getShort(in.position()) & 0xFFFF) == CommandSet.Ok.getValue()) {
            in.getShort();
            return CommandSet.Ok;
        }
        if (in.remaining() < Command.CommandHeader.BYTES) {
            throw new IOException("The message is too short.");
        }
        Command.CommandHeader header = new Command.CommandHeader();
        header.fromBytes(in);
        // Linear search over all constants; a code with no constant falls through to the
        // exception, which shows it as four hex digits.
        for (CommandSet c : CommandSet.values()) {
            if (c.getValue() == header.getCommand()) {
                return c;
            }
        }
        throw new IOException(String.format("Unknown command 0x%04X.", header.getCommand()));
    }
}
