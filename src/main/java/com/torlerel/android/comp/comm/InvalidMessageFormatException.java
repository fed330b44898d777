package com.torlerel.android.comp.comm;

/**
 * The message data cannot be sent in the form given; the message is dropped from the queue.
 */
public class InvalidMessageFormatException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidMessageFormatException(String message)
	{
		super(message);
	}

	public InvalidMessageFormatException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
