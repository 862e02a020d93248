/*
 * Error response built with the ERROR_SERVICE_NOT_FOUND code.
 */
package com.norvoria.smgr.cmd.response;

public class ServiceNotFound extends ErrorResponse {

    public ServiceNotFound() {
        super(ERROR_SERVICE_NOT_FOUND);
    }
}
