package cl.mivavel.lib.server;

/**
 * Stand-in for the framework library's long value shared under a name within the server.
 */
public final class SharedLong {
	/*
	 * Current value.
	 */
	private volatile long value;

	SharedLong(long value) {
		this.value = value;
	}

	public final long get() {
		return value;
	}

	public final void set(long value) {
		this.value = value;
	}
}
