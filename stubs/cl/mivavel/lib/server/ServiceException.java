package cl.mivavel.lib.server;

/**
 * Stand-in for the framework library's service error: a message with an error code.
 */
public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;
	/*
	 * Error code.
	 */
	private final int errorCode;

	public ServiceException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public final int getErrorCode() {
		return errorCode;
	}
}
