/*
 * Checked exception that an Action's start() or onResult() throws to fail.
 */
package com.torlerel.rt.core.transaction;

public class ActionFailedException extends Exception {
    public ActionFailedException(String message) {
        super(message);
    }
}
