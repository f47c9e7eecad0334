/*
 * Checked exception carrying a message and the cause that triggered it.
 */
package com.i9i8.nanopage;

public class TotalFailureExpcetion extends Exception {

   private static final long serialVersionUID = 2503470584926322975L;

   public TotalFailureExpcetion(String string, Throwable e) {
      super(string, e);
   }

}
