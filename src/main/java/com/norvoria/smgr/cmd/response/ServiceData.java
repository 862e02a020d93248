/*
 * Reply carrying one service's configuration, a ServiceDataBean, as fixed-width slots followed by
 * a displacement header and a variable block of NUL-separated option pairs. toBytes writes the
 * header's distance relative to where the message starts, and fromBytes uses the distance as a
 * buffer position. The bean is replaced only after all fixed fields parse.
 */
package com.norvoria.smgr.cmd.response;

import com.norvoria.smgr.ServiceName;
import com.norvoria.smgr.cmd.Command;
import com.norvoria.smgr.cmd.CommandSet;
import com.norvoria.smgr.cmd.ResponseCommand;
import com.norvoria.smgr.cmd.Securable;
import com.norvoria.smgr.cmd.options.ServiceOptions;

import java.nio.ByteBuffer;
import java.util.Objects;

public class ServiceData extends ResponseCommand {
	private ServiceDataBean data;

	public ServiceData() {
		super(CommandSet.GetServiceData);
	}

	public ServiceData(ServiceDataBean bean) {
		this();
		setData(bean);
	}

	public ServiceDataBean getData() {
		return data;
	}

	public void setData(ServiceDataBean data) {
		Objects.requireNonNull(data);
		this.data = data;
	}

	@Override
	public int getSize() {
		String info = data != null ? data.getAdditionalInfoAsString() : null;
		// Fixed part: 65+3+512+256+4+2+2+256+32+32+32 bytes of fields, 1+31 for the 32 skipped
		// bytes, 4+12 for the displacement header and its padding, so 1244 bytes plus the option
		// text length.
		return super.getSize() + 65 + 3 + 512 + 256 + 4 + 2 + 2 + 256 + 32 + 32 + 32 + 1 + 31 + 4 + 12 + ((info != null ? info.length() : 0));
	}

	@Override
	public void fromBytes(ByteBuffer in) {
		// Parsing into a temporary bean means a buffer underflow in the fixed fields leaves the
		// previous data untouched.
		ServiceDataBean tmp = new ServiceDataBean();
		tmp.setName(new ServiceName(getString(in, 65)));
		skipBytes(in, 3);
		tmp.setCommandLine(getString(in, 512).trim());
		tmp.setStartupDirectory(getString(in, 256).trim());
		tmp.setStartup(in.getInt() == 1);
		tmp.setStartupWait(in.getShort());
		skipBytes(in, 2);
		tmp.setIniFile(getString(in, 256).trim());
		tmp.setUser(getString(in, 32).trim());

		tmp.setUserPassword(Securable.decodePassword(in, 32));

		tmp.setDomain(getString(in, 32).trim());
		skipBytes(in, 32);
		data = tmp;

		if (in.remaining() >= 4) {
			Command.DisplacementHeader header = new Command.DisplacementHeader();
			header.fromBytes(in);
			// Options are read only for a positive length whose block ends inside the buffer
			// limit; otherwise the position stays just after the header.
			if (header.length > 0 && header.distance >= 0 && header.distance <= in.limit() - header.length) {
				byte[] content = new byte[header.length];
				in.position(header.distance);
				in.get(content);
				data.setAdditionalOptions(ServiceOptions.of(content));
			}
		}
	}

	@Override
	public void toBytes(ByteBuffer data) {
		final int offset = data.position();
		super.toBytes(data);
		ServiceDataBean bean = this.data;
		if (bean != null) {
			putString(data, bean.getName().toString(), 65);
			skipBytes(data, 3);
			putString(data, bean.getCommandLine(), 512);
			putString(data, bean.getStartupDirectory(), 256);
			data.putInt(bean.isStartup() ? 1 : 0);
			data.putShort((short) bean.getStartupWait());
			skipBytes(data, 2);
			putString(data, bean.getIniFile(), 256);
			putString(data, bean.getUser(), 32);
			Securable.encodePassword(bean.getUserPassword(), 32, data);
			putString(data, bean.getDomain(), 32);
			skipBytes(data, 32);

			Command.DisplacementHeader header = new Command.DisplacementHeader();
			// END_OF_MESSAGE is where the option text begins: after the header and its 12 padding
			// bytes.
			final int END_OF_MESSAGE = data.position() + header.getSize() + 12;
			String text = bean.getAdditionalInfoAsString();

			final short dist = (short) (END_OF_MESSAGE - offset);
			final short len = (short) (text != null ? text.length() : 0);
			// An empty option text gets distance zero, which fromBytes ignores since its length is
			// also zero.
			data.putShort(len > 0 ? dist : (short) 0);
			data.putShort(len);
			skipBytes(data, 12);
			if (len > 0) {
				putString(data, text, len);
			}
		}
	}

	@Override
	public String toString() {
		return data != null ? super.toString() + " " + data.getName() : super.toString();
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && obj instanceof ServiceData ? Objects.equals(data, ((ServiceData) obj).data) : false;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
