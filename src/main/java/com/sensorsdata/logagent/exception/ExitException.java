/*
 * Unchecked exception that carries a message and a flag telling the catcher whether progress
 * should be saved; the one-argument constructor sets the flag to false.
 */
package com.sensorsdata.logagent.exception;

public class ExitException extends RuntimeException {

    private final boolean saveProgress;

    public ExitException(String message) {
        this(message, false);
    }


    public ExitException(String message, boolean saveProgress) {
        super(message);
        this.saveProgress = saveProgress;
    }

    public boolean isSaveProgress() {
        return saveProgress;
    }
}
