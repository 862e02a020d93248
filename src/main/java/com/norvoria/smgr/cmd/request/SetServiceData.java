/*
 * Builds and parses the request that carries a full service definition, a password-encrypted flag
 * and a password, in a fixed byte layout. toBytes writes the superclass header, then each field of
 * the ServiceDataBean at a set width with padding, then a small header giving the offset and
 * length of the extra text that follows it. fromBytes reads the same layout back and rebuilds the
 * bean. getSize adds up the same widths, so the two must change together.
 */
package com.norvoria.smgr.cmd.request;

import com.norvoria.smgr.ServiceName;
import com.norvoria.smgr.cmd.Command;
import com.norvoria.smgr.cmd.CommandSet;
import com.norvoria.smgr.cmd.RequestCommand;
import com.norvoria.smgr.cmd.Securable;
import com.norvoria.smgr.cmd.options.ServiceOptions;
import com.norvoria.smgr.cmd.response.ServiceDataBean;

import java.nio.ByteBuffer;
import java.util.Objects;

public class SetServiceData extends RequestCommand implements Securable {

    private ServiceDataBean data;
    /**
     * Kept as the ASCII byte '1' or '0' so it can be written to the wire as is; fromBytes stores
     * whatever byte it reads.
     */
    private byte cPassEncrypted = '0';
    private byte[] password;

    public SetServiceData() {
        super(CommandSet.SetData);
    }

    public SetServiceData(ServiceDataBean data) {
        this();
        this.data = data;
    }

    @Override
    public int getSize() {
        return super.getSize()
                + 65 + 3
                + 512 + 256 + 4
                + 2 + 2 + 32 + 32 + 32 + 1 + 31
                + 17 + 1
                + 4 + 10
                + (data != null? data.getAdditionalInfoAsString().length() : 0);
    }

    @Override
    public void setPassword(byte[] password) {
        // Stored through Securable.safeCopy with a limit of 32, but toBytes encodes it into a
        // 17-byte field.
        this.password = Securable.safeCopy(password, 32);
    }

    public boolean isPasswordEncrypted() {
        // Only the byte '1' counts as encrypted, so any other byte read by fromBytes gives false.
        return cPassEncrypted == '1';
    }

    public void setPasswordEncrypted(boolean encrypted) {
        this.cPassEncrypted = (byte) (encrypted? '1' : '0');
    }

    @Override
    public byte[] getPassword() {
        return Securable.safeCopy(password, 32);
    }

    public ServiceDataBean getData() {
        return data;
    }

    @Override
    public void toBytes(ByteBuffer out) {
        // The start position is kept so the text offset below is measured from the start of this
        // command, superclass header included.
        int p = out.position();
        // Checked before anything is written, so a missing bean fails without moving the buffer.
        Objects.requireNonNull(data, "Service properties can't be null.");
        super.toBytes(out);
        putString(out, data.getName().toString(), 65);
        skipBytes(out, 3);
        putString(out, data.getCommandLine(), 512);
        putString(out, data.getStartupDirectory(), 256);
        out.putInt(data.isStartup()? 1 : 0);
        out.putShort((short) data.getStartupWait());
        skipBytes(out, 2); //align

        putString(out, data.getUser(), 32);
        Securable.encodePassword(data.getUserPassword(), 32, out);
        putString(out, data.getDomain(), 32);
        out.put(cPassEncrypted);
        skipBytes(out, 31); //align

        Securable.encodePassword(password, 17, out);
        skipBytes(out, 1);

        String text = data.getAdditionalInfoAsString();
        // After the superclass header, the fixed fields take 990 bytes and the offset and length
        // fields plus 10 reserved bytes take 14 more, so dist is the header size plus 1004: the
        // spot where the text starts.
        short dist = (short)(out.position() + 2*Short.BYTES + 10 - p);
        short len = (short) (text != null? text.length() : 0);

        //If the command has data, offsetLength is equal to the displacement point
        out.putShort(len > 0? dist : (short) 0);
        // The length is the character count of the text, and getSize adds that same count.
        out.putShort(len);
        skipBytes(out, 10);

        if (len > 0) {
            putString(out, text, len);
        }
    }

    @Override
    public void fromBytes(ByteBuffer in) {
        data = new ServiceDataBean();
        data.setName(new ServiceName(getString(in, 65)));
        skipBytes(in, 3);
        data.setCommandLine(getString(in, 512));
        data.setStartupDirectory(getString(in, 256));
        data.setStartup(in.getInt() == 1);
        data.setStartupWait(in.getShort());
        skipBytes(in, 2); //align

        data.setUser(getString(in, 32));
        data.setUserPassword(Securable.decodePassword(in, 32));
        data.setDomain(getString(in, 32));
        cPassEncrypted = in.get();
        skipBytes(in, 31); //align

        password = Securable.decodePassword(in, 17);
        skipBytes(in, 1); //aligning

        //extended data
        if (in.remaining() >= 4) {
            Command.DisplacementHeader header = new Command.DisplacementHeader();
            header.fromBytes(in);
            if (header.length != 0) {
                byte[] content = new byte[header.length];
                // The buffer is moved to the distance value as an absolute position before the
                // content is read.
                in.position(header.distance);
                in.get(content);
                data.setAdditionalOptions(ServiceOptions.of(content));
            }
        }
    }

    @Override
    public int hashCode() {
        // Only superclass state is hashed; equals also needs super.equals, so equal commands still
        // hash alike as long as the superclass pair is consistent.
        return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SetServiceData && super.equals(o))) {
            return false;
        }
        SetServiceData d = (SetServiceData)o;
        return Objects.equals(data, d.data)
                && cPassEncrypted == d.cPassEncrypted
                && Objects.deepEquals(password, d.password)
        ;
    }
}
