package com.zentania.sdk;

/**
 * Thrown when the Zentania SDK is used or declared wrongly, for example when the
 * application manifest lacks a declaration the SDK needs.
 */
public class ZentaniaException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ZentaniaException(String message)
	{
		super(message);
	}

	public ZentaniaException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
