/*
 * Checked exception that carries only a message string.
 */
package com.i9i8.nanopage.exception;

public class InvalidExecutionContextException extends Exception
{
	public InvalidExecutionContextException(String info)
	{
		super(info);
	}
}
