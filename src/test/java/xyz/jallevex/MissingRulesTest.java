/*
 * Plain unit checks for several small rule holders: ContentClearGate's generations and accepting
 * state, the single-owner AttestationSlot, WalletHint's balance arithmetic, and Attestation's
 * parsing of JSON log lines. They also cover Shell.esc quoting run through a real sh, PiLiveness
 * waiting on registered children, and CrashLog's clear count. The tests that touch static state
 * (AttestationSlot, PiLiveness) reset it in finally blocks, so a failing assert leaves no held
 * slot or live child behind.
 */
package xyz.jallevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;

public class MissingRulesTest {
    @Test public void staleGenerationDoesNotRun() {
        ContentClearGate gate = new ContentClearGate();
        // A generation taken before begin stays stale even after finish; only a snapshot taken
        // after finish lets runIfCurrent run its action.
        long gen = gate.snapshot();
        gate.begin();
        boolean[] ran = {false};
        // runIfCurrent returns whether it ran the action, and the flag array confirms the action
        // was not run.
        assertFalse(gate.runIfCurrent(gen, () -> ran[0] = true));
        assertFalse(ran[0]);
        gate.finish();
        assertFalse(gate.runIfCurrent(gen, () -> ran[0] = true));
        assertFalse(ran[0]);
        assertTrue(gate.runIfCurrent(gate.snapshot(), () -> ran[0] = true));
        assertTrue(ran[0]);
    }

    @Test public void acceptingFollowsBeginAndFinish() {
        ContentClearGate gate = new ContentClearGate();
        // accepting is true outside a begin/finish pair and false between them, even for a
        // snapshot taken during the clear.
        assertTrue(gate.accepting(gate.snapshot()));
        gate.begin();
        assertFalse(gate.accepting(gate.snapshot()));
        gate.finish();
        assertTrue(gate.accepting(gate.snapshot()));
    }

    @Test public void slotRefusesSecondOwner() {
        try {
            // The slot has one holder at a time: claims by other owners fail whatever their other
            // arguments, until the holder releases.
            assertTrue(AttestationSlot.claim("chat", "m", 1));
            assertFalse(AttestationSlot.claim("pi", "m", 2));
            assertFalse(AttestationSlot.claim("remote", "m", 3));
            assertTrue(AttestationSlot.heldByOther("pi"));
            assertFalse(AttestationSlot.heldByOther("chat"));
            AttestationSlot.release("pi"); // not the holder: no effect
            assertTrue(AttestationSlot.heldByOther("pi"));
            AttestationSlot.release("chat");
            assertFalse(AttestationSlot.heldByOther("pi"));
            assertTrue(AttestationSlot.claim("pi", "m", 4));
        } finally {
            // Releasing both owners keeps the static slot free for later tests even when an assert
            // above fails.
            AttestationSlot.release("chat");
            AttestationSlot.release("pi");
        }
    }

    @Test public void unknownBalanceIsUnknown() {
        // combine returns -1 when either side is -1 (unknown); otherwise it sums, so 5 + 2 = 7.
        assertEquals(-1, WalletHint.combine(-1, 5));
        assertEquals(-1, WalletHint.combine(5, -1));
        assertEquals(7, WalletHint.combine(5, 2));
        // The hint shows for a zero balance when the second value is 0, not when it is 10, and
        // never for an unknown balance.
        assertFalse(WalletHint.shouldShow(-1, 0));
        assertTrue(WalletHint.shouldShow(0, 0));
        assertFalse(WalletHint.shouldShow(0, 10));
    }

    @Test public void attestedLineParses() {
        // An attested line is JSON with msg attested; its model, its time as a long, and the
        // enclave and codeFingerprint pair are read from their fields.
        String line = "{\"time\":1700000000123,\"msg\":\"attested\",\"model\":\"tinfoil-x\","
                + "\"enclave\":\"x.enclave\",\"codeFingerprint\":\"abc\"}";
        assertTrue(Attestation.isAttestedLine(line));
        assertFalse(Attestation.isAttestingLine(line));
        assertEquals("tinfoil-x", Attestation.modelOfLogLine(line));
        assertEquals(1700000000123L, Attestation.timeOfLine(line));
        assertArrayEquals(new String[] {"x.enclave", "abc"}, Attestation.evidenceOfAttestedLine(line));
        // An attesting line has its own msg value, and its model is read through its own accessor.
        String attesting = "{\"time\":5,\"msg\":\"attesting\",\"model\":\"tinfoil-y\"}";
        assertTrue(Attestation.isAttestingLine(attesting));
        assertEquals("tinfoil-y", Attestation.modelOfAttestingLine(attesting));
    }

    @Test public void otherLinesAreNotAttested() {
        // Plain text, another msg value and malformed JSON are all not attested; an attested line
        // without codeFingerprint yields null evidence rather than a partial array.
        assertFalse(Attestation.isAttestedLine("attested model=x"));
        assertFalse(Attestation.isAttestedLine("{\"msg\":\"request\",\"model\":\"x\"}"));
        assertFalse(Attestation.isAttestedLine("{broken"));
        assertEquals(null, Attestation.evidenceOfAttestedLine("{\"msg\":\"attested\",\"enclave\":\"e\"}"));
    }

    @Test public void escapedQuoteRoundTrips() throws Exception {
        String text = "it's a 'test'";
        // esc turns each single quote into close-quote, escaped quote, reopen-quote, so wrapping
        // the result in single quotes gives sh the text unchanged; printf %s prints it with no
        // added newline, so the output compares exactly.
        assertEquals("it'\\''s a '\\''test'\\''", Shell.esc(text));
        Process p = new ProcessBuilder("sh", "-c", "printf %s '" + Shell.esc(text) + "'").start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) { in.transferTo(out); }
        assertEquals(0, p.waitFor());
        assertEquals(text, out.toString(StandardCharsets.UTF_8));
    }

    /** A child that lives until killed. */
    private static final class FakeChild implements PiLiveness.Child {
        /**
         * volatile so a change made on one thread is seen by a read on another.
         */
        volatile boolean alive = true;
        @Override public boolean isAlive() { return alive; }
        @Override public void destroyForcibly() { alive = false; }
        /**
         * Sleeps at most 10 ms whatever ms is, then reports whether the child has died.
         */
        @Override public boolean waitFor(long ms) throws InterruptedException {
            Thread.sleep(Math.min(ms, 10));
            return !alive;
        }
    }

    @Test public void liveChildHoldsBackUntilRetired() {
        FakeChild child = new FakeChild();
        PiLiveness.register(child);
        try {
            // While the child is registered and neither retired nor ended, the wait gives up after
            // 150 ms and returns false.
            assertFalse(PiLiveness.awaitNoneAlive(150));
            assertTrue(child.alive); // a child still in use is never killed
            // After retired the same wait succeeds; whether the child is then killed is not
            // asserted here, unlike after readerEnded below.
            PiLiveness.retired(child);
            assertTrue(PiLiveness.awaitNoneAlive(1000));
        } finally {
            // Marks the child dead in finally, so a failed assert leaves nothing that reads as
            // alive.
            child.alive = false;
        }
    }

    @Test public void liveChildHoldsBackUntilReaderEnded() {
        FakeChild child = new FakeChild();
        PiLiveness.register(child);
        try {
            assertFalse(PiLiveness.awaitNoneAlive(150));
            PiLiveness.readerEnded(child);
            // The child is no longer alive afterwards, which for this class happens only through
            // destroyForcibly, so readerEnded leads to a forced kill.
            assertTrue(PiLiveness.awaitNoneAlive(1000));
            assertFalse(child.alive);
        } finally {
            child.alive = false;
        }
    }

    @Test public void clearRemovesRecordedCrashes() throws Exception {
        File files = Files.createTempDirectory("crash").toFile();
        CrashLog.record(files, new IllegalStateException("boom"));
        CrashLog.record(files, new RuntimeException("again"));
        // clear returns how many crash records it removed: two recorded, then none left for the
        // second call.
        assertEquals(2, CrashLog.clear(files));
        assertEquals(0, CrashLog.clear(files));
    }
}
