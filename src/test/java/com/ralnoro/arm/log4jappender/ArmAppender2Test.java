/*
 * Tests ArmAppender2 by logging command words (START, STOP, UPDATE, BLOCK, UNBLOCK, DISCARD)
 * through the configured logger, then reading the results back as text from ThreadContext through
 * arm(), or as objects from MappedDiagnosticContext. The tests share one static logger and the
 * per-thread context, so the tests that open transactions end them with STOP or DISCARD. Some
 * tests swap System.out to capture the forwarded lines and restore it in a finally block.
 */
package com.ralnoro.arm.log4jappender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.jupiter.api.Test;

/**
 * Each test logs through log4j2 with src/test/resources/log4j2-test.xml, which routes the root
 * logger to the ArmAppender "arm" and that on to the Console appender "out".
 */
class ArmAppender2Test {

	private static final Logger log = LogManager.getLogger(ArmAppender2Test.class);

	/**
	 * Values come back as the text that MappedDiagnosticContext mirrors with String.valueOf, so
	 * numbers arrive as strings such as "0" and must be parsed before comparing.
	 */
	private static String arm(String key) {
		return ThreadContext.get(key);
	}

	/**
	 * Throws ClassCastException if the configuration's "arm" appender is of another type.
	 */
	private static ArmAppender2 appender() {
		return (ArmAppender2) LoggerContext.getContext(false).getConfiguration().getAppender("arm");
	}

	@Test
	void plainMessageIsForwardedAndStartsNothing() {
		// This snapshot lets the test show that a message with no command word adds or changes no
		// context entry.
		Map<String, String> before = new HashMap<>(ThreadContext.getContext());
		PrintStream stdout = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		String[] lines = { "hello world", "Stopping server", "Updated config", "Blocked user", "Unblocked user",
				"Discarded cache" };
		try {
			log.info(lines[0]);
			assertEquals(before, ThreadContext.getContext());
			// With no transaction open, the command words are only forwarded.
			for (int i = 1; i < lines.length; i++) {
				log.info(lines[i]);
			}
		} finally {
			System.setOut(stdout);
		}
		// The expected text means the lines were forwarded once each, in order, with only a line
		// separator added to each.
		assertEquals(String.join(System.lineSeparator(), lines) + System.lineSeparator(), captured.toString());
	}

	@Test
	void anAgentThatCannotBeLoadedLeavesTheEventsForwarded() {
		// This appender is built outside the configuration and sends to the configured "out"
		// appender, so the test can set an agent class of its own without touching the shared
		// "arm" appender.
		ArmAppender2 arm = ArmAppender2.createAppender("noagent", null, null, false, null,
				LoggerContext.getContext(false).getConfiguration(),
				new AppenderRef[] { AppenderRef.createAppenderRef("out", null, null) });
		// The class cannot be loaded, and the assertion below requires that the START event still
		// reaches "out" unchanged.
		arm.setAgentTransactionFactory("com.ralnoro.arm.agent.NoSuchAgent");
		PrintStream stdout = System.out;
		PrintStream stderr = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		// Anything written to stderr during the append goes to a buffer that is thrown away; both
		// streams are restored in finally.
		System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
		try {
			arm.append(Log4jLogEvent.newBuilder().setMessage(new SimpleMessage("START job")).build());
		} finally {
			System.setOut(stdout);
			System.setErr(stderr);
		}
		assertEquals("START job" + System.lineSeparator(), captured.toString());
	}

	@Test
	void threadsLoggingAtOnceEachGetTheirOwnTransaction() throws InterruptedException {
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(new ByteArrayOutputStream(), true));
		// Both threads merge into this map, so it is synchronized; it counts, per thread, the
		// iterations in which the transaction name read back was not the thread's own.
		Map<String, Integer> wrong = Collections.synchronizedMap(new HashMap<>());
		Runnable job = () -> {
			String name = Thread.currentThread().getName();
			for (int i = 0; i < 2000; i++) {
				log.info("START " + name);
				// The check runs right after this thread's START, so if the transaction were
				// shared between threads it would often show the other thread's name.
				if (!name.equals(arm(ArmAppender2.ARM_TranName))) {
					wrong.merge(name, 1, Integer::sum);
				}
				log.info("STOP " + name);
			}
		};
		Thread first = new Thread(job, "first");
		Thread second = new Thread(job, "second");
		try {
			first.start();
			second.start();
			first.join();
			second.join();
		} finally {
			System.setOut(stdout);
		}
		// An empty map means that none of the 4000 iterations (2000 per thread) saw the other
		// thread's transaction.
		assertEquals(Collections.emptyMap(), wrong);
	}

	@Test
	void stopSetsTheStatusOfItsWord() {
		// Each word keeps its leading space so that it joins "STOP login"; the empty word tests a
		// STOP with no outcome, which must give UNKNOWN.
		String[][] wordAndStatus = { { " successful", "GOOD" }, { " aborted", "ABORT" }, { " failed", "FAILED" },
				{ "", "UNKNOWN" } };
		for (String[] pair : wordAndStatus) {
			log.info("START login");
			assertEquals("START", arm(ArmAppender2.ARM_TranState));
			assertEquals("login", arm(ArmAppender2.ARM_TranName));
			assertEquals("SAS", arm(ArmAppender2.ARM_AppName));
			assertEquals("SAS-GROUP", arm(ArmAppender2.ARM_GroupName));
			assertEquals("GOOD", arm(ArmAppender2.ARM_TranStatus));
			String correlator = arm(ArmAppender2.ARM_CurrentCorrelator);

			log.info("STOP login" + pair[0]);
			assertEquals("STOP", arm(ArmAppender2.ARM_TranState));
			assertEquals(pair[1], arm(ArmAppender2.ARM_TranStatus));
			assertEquals("0", arm("ARM.TranStop.System_CPU_Time"));
			assertNull(MappedDiagnosticContext.get(correlator));
			assertEquals("", arm(ArmAppender2.SAS_CurrentCorrelator));
		}
	}

	@Test
	void nestedStartTakesTheOuterTransactionAsParent() {
		log.info("START login");
		String outer = arm(ArmAppender2.ARM_CurrentCorrelator);
		log.info("START query");
		assertEquals(outer, arm(ArmAppender2.ARM_ParentCorrelator));
		assertNotEquals(outer, arm(ArmAppender2.ARM_CurrentCorrelator));
		assertEquals(arm(ArmAppender2.ARM_CurrentCorrelator), arm(ArmAppender2.SAS_CurrentCorrelator));

		// After this STOP the name still shows the stopped "query", while the SAS correlator has
		// already gone back to the outer transaction.
		log.info("STOP query failed");
		assertEquals("query", arm(ArmAppender2.ARM_TranName));
		assertEquals(outer, arm(ArmAppender2.SAS_CurrentCorrelator));
		log.info("STOP login successful");
		assertEquals("login", arm(ArmAppender2.ARM_TranName));
		assertEquals("", arm(ArmAppender2.SAS_CurrentCorrelator));
	}

	@Test
	void updateMeasuresTheResponseTimeSoFar() throws InterruptedException {
		log.info("START job");
		Thread.sleep(20);
		log.info("UPDATE");
		assertEquals("UPDATE", arm(ArmAppender2.ARM_TranState));
		assertEquals("job", arm(ArmAppender2.ARM_TranName));
		// With the 20 ms sleep between START and UPDATE, a response time of at least 20 shows that
		// UPDATE measures from START.
		assertTrue(Long.parseLong(arm(ArmAppender2.ARM_TranResp_Time)) >= 20);
		log.info("STOP job successful");
	}

	@Test
	void blockedTimeIsZeroUntilUnblockAndIsTakenFromTheResponseTime() throws InterruptedException {
		log.info("START job");
		// An UNBLOCK with no BLOCK before it is allowed, and the following 20 ms sleep counts
		// toward response time, not blocked time.
		log.info("UNBLOCK");
		Thread.sleep(20);
		log.info("BLOCK");
		assertEquals("BLOCK", arm(ArmAppender2.ARM_TranState));
		assertNotNull(MappedDiagnosticContext.get(ArmAppender2.ARM_TranBlockHandle));
		// Blocked time stays "0" while the block is open; it is set only when UNBLOCK closes the
		// handle.
		assertEquals("0", arm(ArmAppender2.ARM_TranBlocked_Time));
		Thread.sleep(20);
		log.info("UNBLOCK");
		assertEquals("UNBLOCK", arm(ArmAppender2.ARM_TranState));
		assertNull(MappedDiagnosticContext.get(ArmAppender2.ARM_TranBlockHandle));
		long blocked = Long.parseLong(arm(ArmAppender2.ARM_TranBlocked_Time));
		assertTrue(blocked >= 20);
		assertTrue(Long.parseLong(arm(ArmAppender2.ARM_TranResp_Time)) >= 20);
		log.info("STOP job successful");
		// The equality is exact: the response time at STOP must equal the stop time minus the
		// start time minus the blocked time of at least 20 measured at UNBLOCK.
		long elapsed = Long.parseLong(arm(ArmAppender2.ARM_TranStop_Time)) - Long.parseLong(arm(ArmAppender2.ARM_TranStart_Time));
		assertEquals(elapsed - blocked, Long.parseLong(arm(ArmAppender2.ARM_TranResp_Time)));
	}

	@Test
	void discardEndsTheTransaction() {
		log.info("START job");
		String correlator = arm(ArmAppender2.ARM_CurrentCorrelator);
		log.info("DISCARD");
		assertEquals("DISCARD", arm(ArmAppender2.ARM_TranState));
		// DISCARD, like STOP, removes the entry stored under the transaction's correlator and
		// clears the SAS correlator.
		assertNull(MappedDiagnosticContext.get(correlator));
		assertEquals("", arm(ArmAppender2.SAS_CurrentCorrelator));
	}

	@Test
	void appenderCallsReachTheConfiguration() {
		LoggerContext context = LoggerContext.getContext(false);
		ArmAppender2 arm = appender();
		Appender out = arm.getAppender("out");
		assertNotNull(out);
		assertTrue(arm.isAttached(out));
		assertTrue(Collections.list(arm.getAllAppenders()).contains(out));

		// The extra appender is built but never started; the test only checks that getAppender
		// finds it by name.
		Appender extra = ConsoleAppender.newBuilder().setName("extra").build();
		arm.addAppender(extra);
		assertSame(extra, arm.getAppender("extra"));

		try {
			arm.removeAppender("arm");
			assertFalse(context.getConfiguration().getRootLogger().getAppenders().containsKey("arm"));
		} finally {
			// Reconfiguring restores "arm" on the root logger from the configuration file, so
			// later tests still log through it.
			context.reconfigure();
		}
	}

	@Test
	void aConfigurationWithoutLayoutGetsThePatternLayout() {
		// The test configuration gives "arm" no layout, so a PatternLayout is expected as the
		// default.
		assertInstanceOf(PatternLayout.class, appender().getLayout());
	}
}
