package cl.mivavel.lib.util;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the framework library's byte array output stream with an initial capacity.
 */
public final class UByteArrayOutputStream extends ByteArrayOutputStream {
	public UByteArrayOutputStream(int capacity) {
		super(capacity);
	}
}
