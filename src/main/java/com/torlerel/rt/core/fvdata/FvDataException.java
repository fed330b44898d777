/*
 * Checked exception that carries only a message text.
 */
package com.torlerel.rt.core.fvdata;

public class FvDataException extends Exception {
    public FvDataException(String message) {
        super(message);
    }
}
