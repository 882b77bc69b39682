/*
 * Reports a process identifier that clashes with one already present, and offers a create factory
 * that puts the given name into a fixed message.
 */
package com.selrobex.drasator.server;

import com.selrobex.drasator.DrasatorException;

/**
 * An exception indicating a duplicate process ID
 */
public class ProcessDuplicateIDException extends DrasatorException {

    public ProcessDuplicateIDException(String theMessage) {
        super(theMessage);
    }

    public static ProcessDuplicateIDException create(String theProcessName) {
        return new ProcessDuplicateIDException(String.format("Duplicate process ID: %s", theProcessName)) ;
    }
}
