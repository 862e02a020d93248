/*
 * Error response fixed to the access-denied code, which supplies its default text.
 */
package com.norvoria.smgr.cmd.response;

public class AccessDenied extends ErrorResponse {

	public AccessDenied() {
		super(ERROR_ACCESS_DENIED);
	}

}
