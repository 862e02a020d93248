/*
 * Error response fixed to code 146, shown as "Service is already running.".
 */
package com.norvoria.smgr.cmd.response;

public class AlreadyRunning extends ErrorResponse {
	public AlreadyRunning() {
		super(ERROR_SERVICE_RUNNING);
	}
}
