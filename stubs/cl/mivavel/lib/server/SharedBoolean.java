package cl.mivavel.lib.server;

/**
 * Stand-in for the framework library's boolean value shared under a name within the server.
 */
public final class SharedBoolean {
	/*
	 * Current value.
	 */
	private volatile boolean value;

	SharedBoolean(boolean value) {
		this.value = value;
	}

	public final boolean get() {
		return value;
	}

	public final void set(boolean value) {
		this.value = value;
	}
}
