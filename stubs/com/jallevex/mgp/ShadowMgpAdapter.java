// Stand-in for the MGP engine (the native library "mgp"), which isn't here and isn't rebuilt: see the class comment and README.md.
package com.jallevex.mgp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the MGP engine: the native library "mgp" whose JNI methods MgpAdapter declares. The
 * engine isn't here and isn't rebuilt; this Robolectric shadow lets the platform layer run.
 *
 * start and input run their buffer as a script, one call a line: "graphics|facility|network
 * METHOD ARG..." calls that method of the object MgpEngine handed to open, private ones too, found
 * by name and number of arguments; "set KEY VALUE" stores an engine value. Arguments follow the
 * parameter types: int through decode (0xff0000 works), String as the token ("double quotes"
 * around spaces, - for null), byte[] as the token's text, or the cache file NAME for @NAME. The
 * graphics lines of the last script that had any are the screen: repaint runs them again.
 *
 * Every call is printed as one line "name arg..." (a byte[] as its length and, when it is text,
 * its text) and kept in CALLS; a call in a script that returns something adds "target.method ->
 * value". An int result is 0.
 */
@Implements(MgpAdapter.class)
public class ShadowMgpAdapter {

	/** One call the engine received, or one answer it got; toString() is its printed line. */
	public static final class Call {
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString() {
			StringBuilder line = new StringBuilder(name);
			for (Object arg : args) {
				line.append(' ').append(show(arg));
			}
			return line.toString();
		}
	}

	public static final List<Call> CALLS = Collections.synchronizedList(new ArrayList<Call>());

	private MgpFacility m_facility;
	private MgpNetwork m_network;
	private MgpGraphics m_graphics;
	private final Map<String, byte[]> m_values = new HashMap<String, byte[]>();
	private List<String[]> m_screen = new ArrayList<String[]>();

	@Implementation
	protected void open(Object engine, Object graphics, Object facility) {
		CALLS.clear();
		for (Object part : new Object[] { engine, graphics, facility }) {
			if (part instanceof MgpFacility) {
				m_facility = (MgpFacility) part;
			} else if (part instanceof MgpNetwork) {
				m_network = (MgpNetwork) part;
			} else if (part instanceof MgpGraphics) {
				m_graphics = (MgpGraphics) part;
			}
		}
		log("open");
	}

	@Implementation
	protected void close() {
		log("close");
	}

	@Implementation
	protected void start(byte[] buf) {
		log("start", buf);
		run(buf);
	}

	@Implementation
	protected void input(byte[] info) {
		log("input", info);
		run(info);
	}

	@Implementation
	protected void repaint() {
		log("repaint");
		for (String[] tokens : m_screen) {
			call(tokens);
		}
	}

	@Implementation
	protected void shutdown() {
		log("shutdown");
	}

	@Implementation
	protected void initialize(byte[] rms) {
		log("initialize", rms);
	}

	@Implementation
	protected void onUpdate(int delta, String network) {
		log("onUpdate", delta, network);
	}

	@Implementation
	protected void onKey(int key) {
		log("onKey", key);
	}

	@Implementation
	protected void onNetworkStatus(int status) {
		log("onNetworkStatus", status);
	}

	@Implementation
	protected void onNetworkError(int error) {
		log("onNetworkError", error);
	}

	@Implementation
	protected int onNetworkData(int error, byte[] buf) {
		log("onNetworkData", error, buf);
		return 0;
	}

	@Implementation
	protected void onNetworkSend(int error) {
		log("onNetworkSend", error);
	}

	@Implementation
	protected void onFile(byte[] buf) {
		log("onFile", buf);
	}

	@Implementation
	protected void onText(String text) {
		log("onText", text);
	}

	@Implementation
	protected void onPlayFinish(int error) {
		log("onPlayFinish", error);
	}

	@Implementation
	protected void onTimer(int index) {
		log("onTimer", index);
	}

	@Implementation
	protected void onPen(int status, int x, int y) {
		log("onPen", status, x, y);
	}

	@Implementation
	protected int onScroll(int x, int y, int status) {
		log("onScroll", x, y, status);
		return 0;
	}

	@Implementation
	protected void setString(String key, String value) {
		log("setString", key, value);
		m_values.put(key, value == null ? null : value.getBytes(StandardCharsets.UTF_8));
	}

	@Implementation
	protected String getString(String key) {
		log("getString", key);
		byte[] value = m_values.get(key);
		return value == null ? null : new String(value, StandardCharsets.UTF_8);
	}

	@Implementation
	protected byte[] getData(String key, Integer size) {
		log("getData", key, size);
		return m_values.get(key);
	}

	@Implementation
	protected void invoke(String key) {
		log("invoke", key);
	}

	@Implementation
	protected void logout() {
		log("logout");
	}

	@Implementation
	protected void setState(int state) {
		log("setState", state);
	}

	@Implementation
	protected int getState() {
		log("getState");
		return 0;
	}

	private void run(byte[] script) {
		if (script == null) {
			return;
		}
		List<String[]> screen = new ArrayList<String[]>();
		for (String line : new String(script, StandardCharsets.UTF_8).split("\n")) {
			String[] tokens = tokenize(line);
			if (tokens.length == 0) {
				continue;
			}
			if (tokens[0].equals("graphics")) {
				screen.add(tokens);
			} else {
				call(tokens);
			}
		}
		if (!screen.isEmpty()) {
			m_screen = screen;
			call(new String[] { "graphics", "paintScreen" });
		}
	}

	private void call(String[] tokens) {
		if (tokens[0].equals("set")) {
			m_values.put(tokens[1], bytes(tokens[2]));
			return;
		}
		Object target = tokens[0].equals("graphics") ? m_graphics
				: tokens[0].equals("facility") ? m_facility
				: tokens[0].equals("network") ? m_network : null;
		if (target == null || tokens.length < 2) {
			throw new IllegalArgumentException("engine stand-in: no such line: " + String.join(" ", tokens));
		}
		int count = tokens.length - 2;
		for (Method method : target.getClass().getDeclaredMethods()) {
			if (method.getName().equals(tokens[1]) && method.getParameterCount() == count) {
				Class<?>[] types = method.getParameterTypes();
				Object[] args = new Object[count];
				for (int i = 0; i < count; i++) {
					args[i] = argument(types[i], tokens[i + 2]);
				}
				method.setAccessible(true);
				try {
					Object result = method.invoke(target, args);
					if (method.getReturnType() != void.class) {
						log(tokens[0] + "." + tokens[1] + " ->", result);
					}
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
				}
				return;
			}
		}
		throw new IllegalArgumentException("engine stand-in: no method " + tokens[0] + "." + tokens[1] + " with " + count + " arguments");
	}

	private Object argument(Class<?> type, String token) {
		if (type == int.class || type == Integer.class) {
			return Long.decode(token).intValue();
		}
		if (token.equals("-")) {
			return null;
		}
		if (type == byte[].class) {
			return bytes(token);
		}
		return token;
	}

	private byte[] bytes(String token) {
		if (token.startsWith("@")) {
			return m_facility.load(token.substring(1));
		}
		return token.getBytes(StandardCharsets.UTF_8);
	}

	private static String[] tokenize(String line) {
		List<String> tokens = new ArrayList<String>();
		StringBuilder token = null;
		boolean quoted = false;
		for (char c : line.trim().toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				if (token == null) {
					token = new StringBuilder();
				}
			} else if (Character.isWhitespace(c) && !quoted) {
				if (token != null) {
					tokens.add(token.toString());
					token = null;
				}
			} else {
				if (token == null) {
					token = new StringBuilder();
				}
				token.append(c);
			}
		}
		if (token != null) {
			tokens.add(token.toString());
		}
		return tokens.toArray(new String[0]);
	}

	private static void log(String name, Object... args) {
		Call call = new Call(name, args);
		System.out.println(call);
		CALLS.add(call);
	}

	private static String show(Object value) {
		if (!(value instanceof byte[])) {
			return String.valueOf(value);
		}
		byte[] data = (byte[]) value;
		try {
			String text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(data)).toString();
			for (char c : text.toCharArray()) {
				if (Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t') {
					return Integer.toString(data.length);
				}
			}
			return data.length + " " + text.replace("\n", "\\n");
		} catch (CharacterCodingException e) {
			return Integer.toString(data.length);
		}
	}
}
