/*
 * Engine stand-in's record: stubs/engine/game.c hands every native call it receives to record(),
 * so that tests and the start can read what the engine got.
 */
package stub.engine;

import java.util.ArrayList;
import java.util.List;

public final class EngineLog {
	private static final List<String> LINES = new ArrayList<>();

	private EngineLog() {
	}

	public static synchronized void record(String line) {
		LINES.add(line);
	}

	public static synchronized List<String> lines() {
		return new ArrayList<>(LINES);
	}

	public static synchronized void clear() {
		LINES.clear();
	}

	/** The last line that starts with the given native method's name, or null. */
	public static synchronized String last(String name) {
		for (int i = LINES.size() - 1; i >= 0; i--) {
			if (LINES.get(i).startsWith(name + "(")) {
				return LINES.get(i);
			}
		}
		return null;
	}
}
