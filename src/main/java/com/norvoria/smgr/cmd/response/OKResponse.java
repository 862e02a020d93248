/*
 * Success reply with optional text in a fixed 256-byte slot; toString returns the text itself,
 * which can be null.
 */
package com.norvoria.smgr.cmd.response;

import com.norvoria.smgr.cmd.Command;
import com.norvoria.smgr.cmd.CommandSet;
import com.norvoria.smgr.cmd.ResponseCommand;

import java.nio.ByteBuffer;
import java.util.Objects;

public class OKResponse extends ResponseCommand {
	private String text;

	public OKResponse() {
		super(CommandSet.Ok);
	}

	public OKResponse(String text) {
		this();
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		Command.checkMaxLength(text, 256);
		this.text = text;
	}

	@Override
	public void fromBytes(ByteBuffer in) {
		// Reads only the text slot, and unlike ErrorResponse leaves it untrimmed.
		this.text = getString(in, 256);
	}

	@Override
	public void toBytes(ByteBuffer data) {
		// The two bytes 'O' and 'K' are written here instead of calling super.toBytes, ahead of
		// the text slot.
		data.put((byte) 'O');
		data.put((byte) 'K');
		putString(data, text, 256);
	}

	public String toString() {
		return text;
	}

	@Override
	public int getSize() {
		return super.getSize() + 256;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof OKResponse && super.equals(obj) && Objects.equals(text, ((OKResponse) obj).text);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
