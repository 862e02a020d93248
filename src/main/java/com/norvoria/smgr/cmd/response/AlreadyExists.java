/*
 * Error response left at code zero whose string form is only "AlreadyExists".
 */
package com.norvoria.smgr.cmd.response;

public class AlreadyExists extends ErrorResponse {
	@Override
	public String toString() {
		return "AlreadyExists";
	}
}
