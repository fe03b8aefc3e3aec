package com.briviza.fts.common.tool;

import com.briviza.fts.bean.CommandQuery;
import com.briviza.fts.bean.CommandResponse;
import com.briviza.fts.bean.CommandResponseError;
import com.briviza.fts.exception.ApplicationErrorCode;
import com.briviza.fts.exception.ApplicationException;
import com.briviza.fts.exception.InternalException;

/**
 * <p>
 * Provides static methods which implement the strategies defined for all
 * exceptions. These methods are centralized here to make strategies easier to
 * understand and maintain.
 * </p>
 * 
 */
public final class ErrorManager {
	/**
	 * private constructor : not instanciable.
	 */
	private ErrorManager() {
	}

	/**
	 * <p>
	 * Do whatever needs to be done when one unexpected exception occurs: the
	 * exception is rethrown wrapped in an internal error.
	 * </p>
	 * 
	 * @param aException
	 *            exception which occurred.
	 */
	public static void manageUnrecoverableException(final Exception aException) {
		// The exception is unchecked, so callers need no throws clause, and this method never
		// returns normally.
		throw new InternalException(aException);
	}

	/**
	 * One shared response with code 99, the internal error message and the command name "unknown".
	 * It is built once when the class loads, not per request.
	 */
	private static final CommandResponse DEFAULT_ERROR_RESPONSE = new CommandResponse(
			new CommandResponseError(ApplicationErrorCode.INTERNAL_ERROR
					.getCode(),
					ApplicationErrorCode.INTERNAL_ERROR.getMessage()), "unknown");

	/**
	 * Every call returns the same instance.
	 */
	public static CommandResponse getDefaultErrorResponse() {
		return DEFAULT_ERROR_RESPONSE;
	}

	/**
	 * <p>
	 * This method transforms one application exception into a defined response
	 * to return to the client.
	 * </p>
	 * 
	 * @param aApplicationException
	 *            application exception caught
	 * @param query
	 *            the command query, may be null
	 * @return CommandResponse the returned error to the client.
	 */
	public static CommandResponse manageApplicationException(
			final ApplicationException aApplicationException,
			final CommandQuery query) {

		String commandName;
		// A null query gets the label "unknown", which is the same command name the default error
		// response uses.
		if (query != null) {
			commandName = query.getName();
		} else {
			commandName = "unknown";
		}
		// getMessage includes any dynamic prefix, so the client may see "prefix : message" rather
		// than the bare code message.
		return new CommandResponse(new CommandResponseError(aApplicationException
				.getCode(), aApplicationException.getMessage()), commandName);
	}
}
