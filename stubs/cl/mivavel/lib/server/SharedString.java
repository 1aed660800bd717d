package cl.mivavel.lib.server;

/**
 * Stand-in for the framework library's String value shared under a name within the server.
 */
public final class SharedString {
	/*
	 * Current value.
	 */
	private volatile String value;

	SharedString(String value) {
		this.value = value;
	}

	public final String get() {
		return value;
	}

	public final void set(String value) {
		this.value = value;
	}
}
