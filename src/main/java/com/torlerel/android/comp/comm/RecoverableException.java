package com.torlerel.android.comp.comm;

/**
 * Sending failed for a passing reason (no connection, timeout); the message is sent again later.
 */
public class RecoverableException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RecoverableException(String message)
	{
		super(message);
	}

	public RecoverableException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
