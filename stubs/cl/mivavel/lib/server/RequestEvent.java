package cl.mivavel.lib.server;

import cl.mivavel.lib.message.Message;

import java.io.Serializable;
import java.util.concurrent.CompletableFuture;

/**
 * Stand-in for the framework library's request event: the request and the way to answer it.
 */
public final class RequestEvent {
	/*
	 * Request message.
	 */
	private final Message request;
	/*
	 * Where the reply goes, null for a multicast.
	 */
	private final CompletableFuture<Message> reply;

	RequestEvent(Message request, CompletableFuture<Message> reply) {
		this.request = request;
		this.reply = reply;
	}

	public final Message getRequest() {
		return request;
	}

	/**
	 * Answers the request with the data as a Message; a multicast takes no reply.
	 */
	public final void sendReply(Serializable data) {
		Message msg;

		msg = Message.valueOf(data);
		msg.setType(Message.Type.Reply);
		if (reply != null) {
			reply.complete(msg);
		}
	}
}
