package com.ralnoro.arm.log4jappender;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.ThreadContext;

/**
 * A per-thread map of objects (transactions, the correlator stack, timing state). A thread
 * started from another begins with a copy of its parent's entries. Each value is also put into
 * log4j2's ThreadContext as text, so layouts can print it with %X{key}.
 */
public class MappedDiagnosticContext {

	private static final InheritableThreadLocal<Map<String, Object>> context = new InheritableThreadLocal<Map<String, Object>>() {
		@Override
		protected Map<String, Object> initialValue() {
			return new HashMap<String, Object>();
		}

		@Override
		protected Map<String, Object> childValue(Map<String, Object> parentValue) {
			return new HashMap<String, Object>(parentValue);
		}
	};

	public static void put(String key, Object value) {
		context.get().put(key, value);
		ThreadContext.put(key, String.valueOf(value));
	}

	public static Object get(String key) {
		return context.get().get(key);
	}

	public static void remove(String key) {
		context.get().remove(key);
		ThreadContext.remove(key);
	}
}
