package cl.mivavel.lib.server;

/**
 * Stand-in for the framework library's listener of the requests sent to a service name.
 */
public interface RequestListener {
	void handleRequest(RequestEvent req) throws Exception;
}
