package cl.mivavel.lib.client;

import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.server.ServiceException;

/**
 * Stand-in for the framework library's client error, raised from an error reply.
 */
public class ClientException extends ServiceException {
	private static final long serialVersionUID = 1L;

	public ClientException(int errorCode, String message) {
		super(errorCode, message);
	}

	/**
	 * Throws a ClientException when the reply's status is negative, with -status as its code and the
	 * reply's text as its message.
	 */
	public static void throwOnError(Message reply) throws ClientException {
		int status;

		if ((status = reply.getStatus()) < 0) {
			throw new ClientException(-status, reply.getText());
		}
	}
}
