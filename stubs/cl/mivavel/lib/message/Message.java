package cl.mivavel.lib.message;

import java.io.Serializable;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the message of the framework library cl.mivavel.lib, which no registry serves: the
 * labels, named properties, body and status that WEBSER reads and writes.
 */
public final class Message implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Message labels.
	 */
	public enum Label {
		AcceptType, Authorization, ContentType, MethodName, PathInfo, ReplyPath, ServiceName
	}

	/**
	 * Message types.
	 */
	public enum Type {
		Request, Reply, Multicast
	}

	/*
	 * Labels.
	 */
	private final Map<Label, String> labels = new EnumMap<>(Label.class);
	/*
	 * Named properties, in insertion order.
	 */
	private final Map<String, Serializable> properties = new LinkedHashMap<>();
	/*
	 * Message type.
	 */
	private Type type = Type.Request;
	/*
	 * Status: 0 is ok, a negative value is an error.
	 */
	private int status;
	/*
	 * Body, one of text, bytes or object.
	 */
	private String text;
	private byte[] bytes;
	private Serializable object;

	/**
	 * Returns a Message as it is, null as an empty message, a String as text, a byte[] as bytes and
	 * anything else as the object.
	 */
	public static Message valueOf(Serializable data) {
		Message msg;

		if (data instanceof Message m) {
			return m;
		}
		msg = new Message();
		if (data instanceof String s) {
			msg.text = s;
		} else if (data instanceof byte[] b) {
			msg.bytes = b;
		} else {
			msg.object = data;
		}
		return msg;
	}

	public final void putLabel(Label label, String value) {
		labels.put(label, value);
	}

	public final String getLabel(Label label) {
		return labels.get(label);
	}

	public final void putText(String name, String value) {
		properties.put(name, value);
	}

	public final String getText(String name) {
		Serializable val;

		return (val = properties.get(name)) != null ? val.toString() : null;
	}

	/**
	 * Returns the named property as an Integer, parsing a text value; null when absent.
	 */
	public final Integer getInteger(String name) {
		String val;

		return (val = getText(name)) != null ? Integer.valueOf(val.trim()) : null;
	}

	public final Collection<Map.Entry<String, Serializable>> getPropertyEntries() {
		return properties.entrySet();
	}

	public final Type getType() {
		return type;
	}

	public final void setType(Type type) {
		this.type = type;
	}

	public final int getStatus() {
		return status;
	}

	public final void setStatus(int status) {
		this.status = status;
	}

	public final String getText() {
		return text;
	}

	public final void setText(String text) {
		this.text = text;
	}

	public final byte[] getBytes() {
		return bytes;
	}

	public final void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public final <T> T getObject(Class<T> cls) {
		return cls.cast(object);
	}

	public final void setObject(Serializable object) {
		this.object = object;
	}
}
