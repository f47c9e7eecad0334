package com.i9i8.nanopage;

/**
 * This interface represents a class/object that runs background jobs for a given priority.
 */
public interface IBackgroundJobPicker {
    /**
     * Implementations run the background jobs for the given priority level.
     */
    void run(final int priority);
}
