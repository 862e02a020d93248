/*
 * Error reply with a numeric code and up to 256 characters of text, written after the response
 * header as a 4-byte code and a fixed 256-byte text slot; fromBytes reads just these two fields.
 * Codes 112 and 146 fall back to fixed text when none is set.
 */
package com.norvoria.smgr.cmd.response;

import com.norvoria.smgr.cmd.Command;
import com.norvoria.smgr.cmd.CommandSet;
import com.norvoria.smgr.cmd.ResponseCommand;

import java.nio.ByteBuffer;
import java.util.Objects;

public class ErrorResponse extends ResponseCommand {
	public static final int ERROR_ACCESS_DENIED = 112;
	public static final int ERROR_SERVICE_RUNNING = 146;
	public static final int ERROR_SERVICE_NOT_FOUND = 147;

	private int errorCode;
	private String errorText;

	public ErrorResponse() {
		super(CommandSet.Error);
	}

	public ErrorResponse(int errorCode) {
		super(CommandSet.Error);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorText() {
		// Stored text wins when non-empty; otherwise code 112 gives "Access denied." and 146 gives
		// the running message, while any other code returns the field as is, possibly null.
		if (errorCode == ERROR_ACCESS_DENIED || (errorCode == ERROR_SERVICE_RUNNING)) {
			if (errorText == null || errorText.isEmpty()) {
				if (errorCode == ERROR_ACCESS_DENIED) {
					return "Access denied.";
				}
				else {
					return "Service is already running.";
				}
			}
		}
		return errorText;
	}

	public void setErrorText(String errorText) {
		Command.checkMaxLength(errorText, 256);
		this.errorText = errorText;
	}

	@Override
	public void fromBytes(ByteBuffer in) {
		errorCode = in.getInt();
		errorText = getString(in, 256).trim();
	}

	public String toString() {
		return super.toString() + ": " + errorCode + " " + getErrorText();
	}

	@Override
	public void toBytes(ByteBuffer data) {
		super.toBytes(data);
		data.putInt(errorCode);
		putString(data, errorText, 256);
	}

	@Override
	public int getSize() {
		int len = super.getSize();
		len += 4;
		len += 256;
		return len;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ErrorResponse && super.equals(obj)) {
			ErrorResponse err = (ErrorResponse) obj;
			// Compares the raw text field, not getErrorText, so code 112 with null text differs
			// from code 112 with "Access denied.".
			return (errorCode == err.errorCode && Objects.equals(errorText, err.errorText));
		}
		return false;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
