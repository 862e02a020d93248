/*
 * Checked exception with a no-argument constructor and a message constructor, and no state of its
 * own.
 */
package com.norvoria.smgr.definition;

public class ServiceDefinitionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceDefinitionException() {
        super();
    }

    public ServiceDefinitionException(String text) {
        super(text);
    }
}
