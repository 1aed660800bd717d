package cl.mivavel.lib.util;

/**
 * Stand-in for the framework library's conversion helpers.
 */
public final class Convert {
	private Convert() {
	}

	/**
	 * Returns the messages of a throwable and of its causes, joined with ": ".
	 */
	public static String getMessages(Throwable exc) {
		StringBuilder sb;

		sb = new StringBuilder();
		for (Throwable t = exc; t != null; t = t.getCause()) {
			if (!sb.isEmpty()) {
				sb.append(": ");
			}
			sb.append(t.getMessage() != null ? t.getMessage() : t.getClass().getName());
		}
		return sb.toString();
	}
}
