/*
 * Drives IDoc receivers from the server factory by making the SAPSystem call
 * IDOC_INBOUND_ASYNCHRONOUS on a program id with a TID and IDoc strings from IDocSendTest. For the
 * plain receiver the sender's future completes on delivery and packages queue until receive takes
 * them. For the transactional receiver the sender waits until the consumer commits, rolls back
 * with a reason or lets the wait timeout expire, and a package can be settled only once. tearDown
 * stops a receiver that is still running before shutting the system down.
 */
package org.talend.sap.impl.idoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.talend.sap.ISAPServer;
import org.talend.sap.idoc.ISAPIDocPackage;
import org.talend.sap.idoc.ISAPIDocReceiver;
import org.talend.sap.impl.SAPServerFactory;

import com.sap.conn.jco.JCoFunction;

/**
 * D3: IDocs that SAP sends to a receiver of the server factory, plain and transactional.
 */
class IDocReceiveTest {

	private final IDocSAP sap = new IDocSAP("idoc-receive.test");
	private ISAPIDocReceiver receiver;

	@AfterEach
	void tearDown() {
		// receiver is null when a test fails before creating one, and stop is called only on a
		// receiver that is not already stopped.
		if (receiver != null && !receiver.isStopped()) {
			receiver.stop();
		}
		sap.sap.shutdown();
	}

	/** SAP sends the IDocs to the program with a TID */
	private CompletableFuture<JCoFunction> send(final String programId, final String tid, final String... idocs) {
		// The future completes with the function once the receiver has accepted the IDocs and
		// fails when the receiver side reports an error.
		return sap.sap.callServer(programId, "IDOC_INBOUND_ASYNCHRONOUS", tid, f -> IDocSAP.fill(f, idocs));
	}

	@Test
	void receive() throws Exception {
		receiver = SAPServerFactory.getInstance().createIDocReceiver(sap.serverProperties("IDOCIN"));
		assertFalse(receiver.isTransactional());
		receiver.start();
		assertTrue(receiver.isAlive());

		send("IDOCIN", "0A0B0C0D0E0F0001", IDocSendTest.A, IDocSendTest.B).get(5, TimeUnit.SECONDS);
		// receive waits up to 5000 ms and returns the package with its TID, the partner host and
		// both IDocs in the order they were sent.
		final ISAPIDocPackage idocs = receiver.receive(5000);
		assertEquals("0A0B0C0D0E0F0001", idocs.getTID());
		assertEquals("idoc-receive.test", ((SAPIDocPackage) idocs).getPartnerHost());
		assertEquals(2, idocs.size());
		assertEquals(List.of(IDocSendTest.A, IDocSendTest.B), List.of(idocs.get(0).toString(), idocs.get(1).toString()));
		assertEquals("0000000000004712", idocs.get(1).getNumber());

		send("IDOCIN", "0A0B0C0D0E0F0002", IDocSendTest.B).get(5, TimeUnit.SECONDS);
		assertEquals(IDocSendTest.B, receiver.receive(5000).get(0).toString());
		// With nothing queued, receive(10) returns null once its 10 ms are up.
		assertEquals(null, receiver.receive(10));

		// receive(-1) waits without a limit; stop wakes it with an empty package.
		final CompletableFuture<ISAPIDocPackage> waiting = CompletableFuture.supplyAsync(() -> receiver.receive(-1));
		receiver.stop();
		assertEquals(0, waiting.get(5, TimeUnit.SECONDS).size());
		assertTrue(receiver.isStopped());
	}

	@Test
	void transactionalReceive() throws Exception {
		final Properties properties = sap.serverProperties("IDOCTX");
		properties.setProperty(ISAPServer.PROP_IDOC_TRANSACTION_WAIT_TIMEOUT, "1500");
		receiver = SAPServerFactory.getInstance().createIDocReceiver(properties);
		// With the properties from serverProperties("IDOCTX") and a wait timeout, the
		// single-argument factory call yields a transactional receiver.
		assertTrue(receiver.isTransactional());
		receiver.start();

		final CompletableFuture<JCoFunction> committed = send("IDOCTX", "TID1", IDocSendTest.A);
		final ISAPIDocPackage first = receiver.receive(5000);
		// The sender is still blocked after delivery because it waits for the consumer's decision,
		// and only commit releases it.
		assertFalse(committed.isDone());
		first.commit();
		committed.get(5, TimeUnit.SECONDS);
		// Once committed, the package cannot also be rolled back.
		assertThrows(IllegalStateException.class, first::rollback);

		final CompletableFuture<JCoFunction> rolledBack = send("IDOCTX", "TID2", IDocSendTest.A, IDocSendTest.B);
		// The rollback reason reaches the sender as the message of the failure.
		receiver.receive(5000).rollback("Material unknown");
		assertEquals("Transaction rolled back: Material unknown",
				assertThrows(ExecutionException.class, () -> rolledBack.get(5, TimeUnit.SECONDS)).getCause().getMessage());

		// Without commit or rollback within the 1500 ms wait timeout, the sender fails with the
		// abort timeout message, and a later commit throws IllegalStateException.
		final CompletableFuture<JCoFunction> abandoned = send("IDOCTX", "TID3", IDocSendTest.B);
		final ISAPIDocPackage third = receiver.receive(5000);
		assertTrue(assertThrows(ExecutionException.class, () -> abandoned.get(5, TimeUnit.SECONDS)).getCause().getMessage()
				.contains("Abort timeout of 1500 milliseconds expired"));
		assertThrows(IllegalStateException.class, third::commit);

		// a consumer that commits before the wait begins ends it at once, with no time limit set
		final SAPIDocTransaction early = new SAPIDocTransaction(0, new LinkedBlockingQueue<ISAPIDocPackage>() {
			@Override
			public boolean add(final ISAPIDocPackage idocPackage) {
				idocPackage.commit();
				return super.add(idocPackage);
			}
		});
		// The overridden add commits while enqueue is still handing the package over, so enqueue
		// finds the decision already made; if it waited anyway, the 5-second get would fail.
		CompletableFuture.runAsync(() -> early.enqueue(new SAPIDocPackage("idoc-receive.test", "TID4", 0)))
				.get(5, TimeUnit.SECONDS);
	}
}
