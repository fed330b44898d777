package com.torlerel.android.comp.comm;

/**
 * The receiver uri of a message is not valid for the comm service; the message stays queued.
 */
public class InvalidUriException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidUriException(String message)
	{
		super(message);
	}

	public InvalidUriException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
