/*
 * Exercises Encryption2Session round trips between paired instances in two modes: a
 * pre-communication mode that needs only the shared fourteen-character name, and a secure mode
 * that the secure helper forces by writing the session's nonce, scratch buffer, state and counter
 * directly. The tests check that an altered byte, a replayed or older counter, an exhausted
 * counter, a cleared session and a malformed name or frame are each refused with a specific
 * exception type. The last test sends an encoded pre-comm frame through a fresh pair of sessions
 * and reads it back with parsePreComm and decodeCandidate.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class Encryption2SessionTest {
    /**
     * Both peers in each test are built from this name; the refusal checks further down show that
     * a lowercase copy or a thirteen-character copy is rejected by the constructor.
     */
    private static final String NAME = "AB12CD34EF56GH";
    /**
     * Nine bytes long; pre-comm output is six bytes longer than this, and a copy cut to eight
     * bytes is refused by encrypt.
     */
    private static final byte[] FRAME = {0x5A, (byte) 0xA5, 2, 0x20, 4, 91, 7, 8, 0};

    /**
     * Two sessions made here with the same counter can exchange frames, because both get the same
     * 16-byte value in nonce and in the first 16 bytes of scratch; the argument sets where the
     * counter sequence starts.
     */
    private static Encryption2Session secure(final long counter) {
        final Encryption2Session session = new Encryption2Session(NAME);
        final byte[] auth = new byte[16];
        Arrays.fill(auth, (byte) 3);
        // nonce gets its own copy, so a later change to either array does not reach the other.
        session.nonce = auth.clone();
        System.arraycopy(auth, 0, session.scratch, 0, 16);
        session.state = SessionState.SECURE;
        session.counter = counter;
        return session;
    }

    @Test
    public void peerReadsWhatOneWritesAndRefusesAChangedByte() {
        final Encryption2Session phone = new Encryption2Session(NAME);
        final Encryption2Session vehicle = new Encryption2Session(NAME);
        final byte[] preComm = phone.encrypt(FRAME);
        assertEquals(FRAME.length + 6, preComm.length);
        assertArrayEquals(FRAME, vehicle.decrypt(preComm));

        final Encryption2Session a = secure(0L);
        final Encryption2Session b = secure(0L);
        final byte[] wire = a.encrypt(FRAME);
        // Starting from counter 0, one encrypt advances the counter to 1, and that value appears
        // in the last wire byte.
        assertEquals(1L, wire[wire.length - 1]);
        // Compares indices 3 to 8 of the wire with the same range of the plain frame; they must
        // differ, so the body is not sent in clear.
        assertFalse(Arrays.equals(wire, 3, FRAME.length, FRAME, 3, FRAME.length));
        final byte[] changed = wire.clone();
        // Flipping the low bit of byte 4 must make decrypt refuse the frame; the untouched frame
        // is then still accepted, so the refused attempt did not use up counter 1.
        changed[4] ^= 1;
        assertThrows(FrameFormatException.class, () -> b.decrypt(changed));
        assertArrayEquals(FRAME, b.decrypt(wire));
        assertArrayEquals(FRAME, a.decrypt(b.encrypt(FRAME)));
        // a sent at counter 1, then accepted b's reply, which b sent at counter 2, so a's counter
        // ends at 2.
        assertEquals(2L, a.counter);
        // A name that differs only in its last character cannot read the frame, so pre-comm output
        // depends on the name.
        assertThrows(FrameFormatException.class, () -> new Encryption2Session("AB12CD34EF56GZ").decrypt(preComm));
    }

    @Test
    public void staleCountersAreRefusedUnlessAllowed() throws InterruptedException {
        final Encryption2Session a = secure(0L);
        final Encryption2Session b = secure(0L);
        final byte[] first = a.encrypt(FRAME);
        final byte[] second = a.encrypt(FRAME);
        b.decrypt(second);
        // Once b has accepted counter 2, both a replay of 2 and the older 1 throw
        // CounterException.
        assertThrows(CounterException.class, () -> b.decrypt(second));
        assertThrows(CounterException.class, () -> b.decrypt(first));
        // Passing true lets decryptFrame accept the stale frame, and b's counter still advances,
        // from 2 to 3.
        assertArrayEquals(FRAME, b.decryptFrame(first, true));
        assertEquals(3L, b.counter);
        // A stale read waits for the session's lock, as encrypt and decrypt do
        final Thread reader = new Thread(() -> b.decryptFrame(first, true));
        // The loop spins until the reader reports BLOCKED or ends; a read that did not wait for
        // this monitor would finish and fail the assertion below.
        synchronized (b) {
            reader.start();
            while (reader.isAlive() && reader.getState() != Thread.State.BLOCKED) {
                Thread.yield();
            }
            assertEquals(Thread.State.BLOCKED, reader.getState());
        }
        reader.join();
        // The second stale read also advanced the counter, from 3 to 4.
        assertEquals(4L, b.counter);
    }

    @Test
    public void counterWrapsItsLow16BitsAndRunsOut() {
        // Both sessions start at 0xFFFF; one exchange takes the counter to 0x10000, past 16 bits,
        // and b still accepts it.
        final Encryption2Session a = secure(0xFFFFL);
        final Encryption2Session b = secure(0xFFFFL);
        assertArrayEquals(FRAME, b.decrypt(a.encrypt(FRAME)));
        assertEquals(0x10000L, b.counter);
        // 4294967295 is 2^32 - 1; encrypt from there must throw CounterException rather than go on
        // to 2^32.
        final Encryption2Session last = secure(4294967295L);
        assertThrows(CounterException.class, () -> last.encrypt(FRAME));
    }

    @Test
    public void clearedSessionAndInvalidNameAreRefused() {
        final Encryption2Session session = secure(5L);
        // close moves the session to CLEARED and leaves key as an empty array; encrypt and decrypt
        // then both throw IllegalStateException.
        session.close();
        assertEquals(SessionState.CLEARED, session.state);
        assertEquals(0, session.key.length);
        assertThrows(IllegalStateException.class, () -> session.encrypt(FRAME));
        assertThrows(IllegalStateException.class, () -> session.decrypt(FRAME));
        assertThrows(IllegalArgumentException.class, () -> new Encryption2Session("ab12cd34ef56gh"));
        assertThrows(IllegalArgumentException.class, () -> new Encryption2Session("AB12CD34EF56G"));
        assertThrows(FrameFormatException.class, () -> new Encryption2Session(NAME).encrypt(Arrays.copyOf(FRAME, 8)));
    }
    @Test
    public void preCommLayoutIsReadBackByParsePreComm() {
        // Layout that parsePreComm reads back: byte 0 is the board id, bytes 1 to 14 hold the
        // serial, and bytes 15 to 30 hold the 16-byte auth value.
        final byte[] payload = new byte[31];
        payload[0] = 0x20;
        System.arraycopy(NAME.getBytes(TextCharsets.DEFAULT), 0, payload, 1, 14);
        Arrays.fill(payload, 15, 31, (byte) 9);
        // decodeCandidate later returns 91 as code and 4 as status; the first argument is not read
        // back in this test.
        final byte[] frame = FrameCodec.encodeFrame(7, 91, 4, payload);
        final byte[] received = new Encryption2Session(NAME).decrypt(new Encryption2Session(NAME).encrypt(frame));
        final PreCommResult result = CoreExtensions.parsePreComm(received);
        assertEquals(0x20, result.boardId);
        assertEquals(NAME, result.serialNumber);
        assertArrayEquals(Arrays.copyOfRange(payload, 15, 31), result.auth);
        assertTrue(CommBoards.isValidSerial(result.serialNumber));
        final CandidateFrame candidate = FrameCodec.decodeCandidate(frame);
        assertEquals(4, candidate.status);
        assertEquals(91, candidate.code);
        assertArrayEquals(payload, candidate.payload);
        // Flipping one bit at index 10 of the encoded frame must make parsePreComm refuse it, and
        // so must code 92 in place of 91.
        frame[10] ^= 1;
        assertThrows(FrameFormatException.class, () -> CoreExtensions.parsePreComm(frame));
        assertThrows(FrameFormatException.class, () -> CoreExtensions.parsePreComm(FrameCodec.encodeFrame(7, 92, 4, payload)));
    }
}
