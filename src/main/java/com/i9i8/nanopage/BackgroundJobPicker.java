/*
 * Callback with a single run method that receives an integer priority.
 */
package com.i9i8.nanopage;

public interface BackgroundJobPicker {
 public void run(int priority);
}
