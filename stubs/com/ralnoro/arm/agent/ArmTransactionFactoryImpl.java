// Stand-in for the ARM agent that ArmAppender2 loads by class name (outside code, not served by any
// registry here): a small in-process agent that keeps the names, IDs, correlators and status of
// its transactions, hands out block handles, and reports no timings to any server.
package com.ralnoro.arm.agent;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.opengroup.arm40.transaction.ArmApplication;
import org.opengroup.arm40.transaction.ArmApplicationDefinition;
import org.opengroup.arm40.transaction.ArmCorrelator;
import org.opengroup.arm40.transaction.ArmID;
import org.opengroup.arm40.transaction.ArmTransaction;
import org.opengroup.arm40.transaction.ArmTransactionDefinition;
import org.opengroup.arm40.transaction.ArmTransactionFactory;

public class ArmTransactionFactoryImpl implements ArmTransactionFactory {

	private static final AtomicLong blockHandles = new AtomicLong();
	private static final Bytes EMPTY = new Bytes(new byte[0]);

	public ArmApplicationDefinition newArmApplicationDefinition(String name, Object identityProperties, ArmID id) {
		return new Definition(name, idOf(name));
	}

	public ArmApplication newArmApplication(ArmApplicationDefinition definition, String group, String instance, Object contextValues) {
		return new Application(definition, group);
	}

	public ArmTransactionDefinition newArmTransactionDefinition(ArmApplicationDefinition app, String name, Object identityProperties, ArmID id) {
		return new Definition(name, idOf(app.getName() + "/" + name));
	}

	public ArmTransaction newArmTransaction(ArmApplication app, ArmTransactionDefinition definition) {
		return new Transaction(app, definition);
	}

	/** A 16-byte ID derived from the name, written as 16 hex digits so that it prints as text. */
	private static ArmID idOf(String name) {
		long hash = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits();
		return new Bytes(String.format("%016x", hash).getBytes(StandardCharsets.US_ASCII));
	}

	private static class Bytes implements ArmID, ArmCorrelator {
		private final byte[] bytes;

		Bytes(byte[] bytes) {
			this.bytes = bytes.clone();
		}

		public byte[] getBytes() {
			return bytes.clone();
		}

		public String toString() {
			return new String(bytes, StandardCharsets.US_ASCII);
		}
	}

	private static class Definition implements ArmApplicationDefinition, ArmTransactionDefinition {
		private final String name;
		private final ArmID id;

		Definition(String name, ArmID id) {
			this.name = name;
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public ArmID getID() {
			return id;
		}
	}

	private static class Application implements ArmApplication {
		private final ArmApplicationDefinition definition;
		private final String group;

		Application(ArmApplicationDefinition definition, String group) {
			this.definition = definition;
			this.group = group;
		}

		public ArmApplicationDefinition getDefinition() {
			return definition;
		}

		public String getGroup() {
			return group;
		}
	}

	private static class Transaction implements ArmTransaction {
		private final ArmApplication application;
		private final ArmTransactionDefinition definition;
		private ArmCorrelator correlator = EMPTY;
		private ArmCorrelator parent = EMPTY;
		private boolean running;
		private int status;

		Transaction(ArmApplication application, ArmTransactionDefinition definition) {
			this.application = application;
			this.definition = definition;
		}

		public ArmApplication getApplication() {
			return application;
		}

		public ArmTransactionDefinition getDefinition() {
			return definition;
		}

		public ArmCorrelator getCorrelator() {
			return correlator;
		}

		public ArmCorrelator getParentCorrelator() {
			return parent;
		}

		public int getStatus() {
			return status;
		}

		/** Each start is a new measurement with a new, unique correlator. */
		public void start(byte[] parentCorrelator) {
			UUID unique = UUID.randomUUID();
			correlator = new Bytes(ByteBuffer.allocate(16).putLong(unique.getMostSignificantBits())
					.putLong(unique.getLeastSignificantBits()).array());
			parent = parentCorrelator == null ? EMPTY : new Bytes(parentCorrelator);
			status = 0;
			running = true;
		}

		/** This agent keeps no timings, so a heartbeat has nothing to record. */
		public void update() {
		}

		/** Returns a new handle, or 0 when no measurement is running. */
		public long blocked() {
			if (!running) {
				return 0;
			}
			return blockHandles.incrementAndGet();
		}

		/** Blocked time is not reported by this agent, so the handle needs no bookkeeping. */
		public void unblocked(long blockHandle) {
		}

		public void stop(int status) {
			this.status = status;
			running = false;
		}

		/** Drops the running measurement: nothing is reported for it. */
		public void reset() {
			running = false;
		}
	}
}
