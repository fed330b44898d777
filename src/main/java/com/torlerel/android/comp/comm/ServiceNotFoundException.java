package com.torlerel.android.comp.comm;

/**
 * No comm service component of the name a queued message names.
 */
public class ServiceNotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ServiceNotFoundException(String message)
	{
		super(message);
	}

	public ServiceNotFoundException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
