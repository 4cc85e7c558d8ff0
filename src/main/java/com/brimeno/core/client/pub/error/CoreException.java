/*
 * Checked exception for the client core, with a helper that turns any throwable into one.
 */
package com.brimeno.core.client.pub.error;

public class CoreException extends Exception {

	public CoreException() {
		super();
	}

	public CoreException(String message) {
		super(message);
	}

	public CoreException(String message, Throwable cause) {
		super(message, cause);
	}

	public CoreException(Throwable cause) {
		super(cause);
	}

	/**
	 * Returns a CoreException as is, so it is never wrapped twice.
	 */
	public final static CoreException wrapException(Throwable e) {
		if (e instanceof CoreException) {
			return (CoreException) e;
		} else {
			return new CoreException(e);
		}
	}

	@Override
	public String toString() {
		return super.toString();
	}

}
