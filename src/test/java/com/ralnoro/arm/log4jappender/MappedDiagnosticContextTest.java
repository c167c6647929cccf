/*
 * Checks that MappedDiagnosticContext mirrors each value into ThreadContext as text, that a child
 * thread starts with a copy of its parent's entries, and that remove clears both maps.
 */
package com.ralnoro.arm.log4jappender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.ThreadContext;
import org.junit.jupiter.api.Test;

class MappedDiagnosticContextTest {

	@Test
	void eachThreadHasItsOwnMapStartingFromItsParentsAndMirroredAsText() throws InterruptedException {
		MappedDiagnosticContext.put("key", 42L);
		assertEquals("42", ThreadContext.get("key"));

		AtomicReference<Object> seenByChild = new AtomicReference<>();
		Thread child = new Thread(() -> {
			seenByChild.set(MappedDiagnosticContext.get("key"));
			MappedDiagnosticContext.put("key", "child");
		});
		child.start();
		child.join();
		assertEquals(42L, seenByChild.get());
		// The child's put changed only its own copy, so the parent still holds the Long 42.
		assertEquals(42L, MappedDiagnosticContext.get("key"));

		MappedDiagnosticContext.remove("key");
		assertNull(MappedDiagnosticContext.get("key"));
		assertNull(ThreadContext.get("key"));
	}
}
