package cl.mivavel.lib.server;

/**
 * Stand-in for the framework library's int value shared under a name within the server.
 */
public final class SharedInteger {
	/*
	 * Current value.
	 */
	private volatile int value;

	SharedInteger(int value) {
		this.value = value;
	}

	public final int get() {
		return value;
	}

	public final void set(int value) {
		this.value = value;
	}
}
