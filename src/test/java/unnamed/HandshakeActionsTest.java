/*
 * Exercises the vehicle handshake steps through ActionHandler, whose last constructor argument
 * picks the behaviour that invoke runs on the receiver. A phone-side HandshakeSession and a
 * vehicle-side Encryption2Session share the serial SN. from() builds frames as the vehicle would
 * send them, encrypted with the vehicle session, so phone-side actions must decrypt them.
 * secureMode() puts both sides into the keyed state that the password, poll, auth and candidate
 * steps require. The remaining tests cover the DisIapClient reader, clearing
 * FirmwareServiceClient's access session by token, and BleConnection's handling of GATT events
 * while a continuation is suspended.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HandshakeActionsTest {
    /**
     * Fourteen characters, which matches the 14 serial bytes that preComm() copies into offsets 1
     * to 14.
     */
    private static final String SN = "AB12CD34EF56GH";
    private final HandshakeSession phone = new HandshakeSession(new Encryption2Session(SN), SN);
    private final Encryption2Session vehicle = new Encryption2Session(SN);
    /**
     * Layout: byte 0 is the probe id, bytes 1 to 14 are the serial, and bytes 15 to 30 are a
     * 16-byte tail that secureMode later hands to the vehicle as its key.
     */
    private final byte[] preComm = new byte[31];
    /**
     * Holds whatever resumeWith receives, a plain value or a Result failure, so a test can read
     * what a suspended call completed with.
     */
    private final Object[] result = new Object[1];
    private final List<Object> statuses = new ArrayList<>();
    private final Continuation<Object> done = new Continuation<Object>() {
        public EmptyCoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        public void resumeWith(Object value) {
            result[0] = value;
        }
    };

    /**
     * Only caseIndex varies between uses; the receiver and its class are passed through, and the
     * other arguments stay fixed.
     */
    private static ActionHandler action(Object receiver, int caseIndex) {
        return new ActionHandler(1, receiver, receiver.getClass(), "", "", 0, caseIndex);
    }

    /**
     * The leading 0x20 matches the probe id that secureMode sets, so phone actions treat these
     * frames as coming from the active probe.
     */
    private byte[] from(int status, int command, byte... payload) {
        return vehicle.encrypt(FrameCodec.encodeFrame(0x20, command, status, payload));
    }

    /**
     * For example, preComm(SN) yields a status-4, command-91 frame whose payload is 0x20, the 14
     * serial bytes, then sixteen 9s.
     */
    private byte[] preComm(String serial) {
        preComm[0] = 0x20;
        // Copies exactly 14 bytes, so a serial with fewer encoded bytes throws here.
        System.arraycopy(serial.getBytes(TextCharsets.DEFAULT), 0, preComm, 1, 14);
        Arrays.fill(preComm, 15, 31, (byte) 9);
        return from(4, 91, preComm);
    }

    /**
     * The order matters: case 5 needs probeId 0x20 to return a PreCommResult, and its auth then
     * keys the phone channel through case 6. The vehicle gets the 16-byte tail, after which the
     * vehicle can decrypt what the phone sends.
     */
    private void secureMode() {
        phone.probeId = 0x20;
        phone.preComm = (PreCommResult) action(phone, 5).invoke(preComm(SN));
        action(phone.channel, 6).invoke(phone.preComm.auth);
        action(vehicle, 6).invoke(Arrays.copyOfRange(preComm, 15, 31));
    }

    @Test
    public void preCommAcceptsTheActiveProbeAndSerialThenSecureModeStarts() {
        ActionHandler answer = action(phone, 5);
        // With no probe id set, the pre-comm answer throws instead of being ignored.
        assertThrows(IllegalStateException.class, () -> answer.invoke(preComm(SN)));
        phone.probeId = 8;
        // A different active probe makes the same frame return null rather than fail.
        assertNull(answer.invoke(preComm(SN)));
        phone.probeId = 0x20;
        // A 30-byte payload, one byte short, and a serial that differs only in its last character
        // are both HandshakeException.
        assertThrows(HandshakeException.class, () -> answer.invoke(from(4, 91, new byte[30])));
        assertThrows(HandshakeException.class, () -> answer.invoke(preComm("AB12CD34EF56GX")));
        secureMode();
        // Once secure mode has started, a repeat pre-comm or a second key install is an
        // IllegalStateException. A fresh vehicle session refuses a 15-byte key outright.
        assertThrows(IllegalStateException.class, () -> answer.invoke(preComm(SN)));
        assertThrows(IllegalStateException.class, () -> action(phone.channel, 6).invoke(phone.preComm.auth));
        assertThrows(IllegalArgumentException.class, () -> action(new Encryption2Session(SN), 6).invoke(new byte[15]));
    }

    @Test
    public void setPasswordPollAuthAndCandidateRunInOrder() {
        // Cases 3 and 4 are set-password and poll; auth and candidate use the two-argument
        // constructor with indexes 2 and 1.
        ActionHandler setPwd = action(phone, 3), poll = action(phone, 4);
        ActionHandler auth = new ActionHandler(phone, 2), candidate = new ActionHandler(phone, 1);
        byte[] password = new byte[32];
        Arrays.fill(password, 16, 32, (byte) 5);
        // Before secureMode, set-password and poll both refuse with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> setPwd.invoke(password));
        assertThrows(IllegalStateException.class, () -> poll.invoke(password));
        secureMode();
        assertThrows(IllegalArgumentException.class, () -> setPwd.invoke(new byte[31]));
        // Auth is refused until a poll has reported ACCEPTED.
        assertThrows(IllegalStateException.class, () -> auth.invoke(password));
        // The password goes out unchanged as a status-4, command-92 frame.
        assertArrayEquals(FrameCodec.encodeFrame(0x20, 92, 4, password), vehicle.decrypt((byte[]) setPwd.invoke(password)));
        // Poll maps status 0 to PENDING and status 1 to ACCEPTED.
        assertSame(HandshakeStatus.PENDING, poll.invoke(from(0, 92)));
        assertSame(HandshakeStatus.ACCEPTED, poll.invoke(from(1, 92)));
        byte[] wire = (byte[]) auth.invoke(password);
        // Auth output no longer decrypts under the vehicle's pre-comm key. After vehicle.key is
        // replaced, it reads as a command-93 frame carrying the serial bytes.
        assertThrows(FrameFormatException.class, () -> vehicle.decrypt(wire));
        vehicle.key = new byte[16];
        assertArrayEquals(FrameCodec.encodeFrame(0x20, 93, 4, SN.getBytes(TextCharsets.DEFAULT)), vehicle.decrypt(wire));
        assertSame(HandshakeStatus.ACCEPTED, candidate.invoke(from(1, 93)));
    }

    @Test
    public void disIapAcceptsOnlyItsCandidateCodesOnce() {
        secureMode();
        ActionHandler read = action(new DisIapClient(phone.channel), 7);
        // Across all 256 command codes with status 1, only 7 to 11 and 118 to 120 give a non-null
        // result.
        for (int code = 0; code < 256; code++) {
            assertEquals(code >= 7 && code <= 11 || code >= 118 && code <= 120, read.invoke(from(1, code)) != null);
        }
        byte[] wire = from(1, 9, (byte) 5);
        assertArrayEquals(new byte[] {5}, ((IapCandidate) read.invoke(wire)).payload);
        // Feeding the identical encrypted frame a second time gives null, and a status-0 frame
        // also gives null.
        assertNull(read.invoke(wire));
        assertNull(read.invoke(from(0, 9)));
        byte[] bad = FrameCodec.encodeFrame(0x20, 9, 1, new byte[0]);
        // Flipping one bit at offset 6 of the encoded frame before encryption makes the reader
        // throw DisIapException instead of returning null.
        bad[6] ^= 1;
        assertThrows(DisIapException.class, () -> read.invoke(vehicle.encrypt(bad)));
    }

    @Test
    public void accessSessionIsClearedOnlyForTheSameToken() throws Exception {
        // The test keystore's certificate key fills both RSA key slots of the config.
        KeyStore tls = KeyStore.getInstance("PKCS12");
        tls.load(getClass().getResourceAsStream("/test-server.p12"), "testpass".toCharArray());
        X509Certificate cert = (X509Certificate) tls.getCertificate("test");
        RSAPublicKey key = (RSAPublicKey) cert.getPublicKey();
        SecureTransportConfig config = new SecureTransportConfig(URI.create("https://api.example/v1"), new byte[32], new byte[32], key, key, Map.of());
        DeviceRequest request = new DeviceRequest(RuntimeEnvironment.getApplication(), config, new RenewalInfo(null, new ArrayList<>(List.of(cert)), null));
        FirmwareServiceClient client = new FirmwareServiceClient(request, request, 1, config, Clock.systemUTC());
        char[] token = {'t'};
        client.accessSession = token;
        // Case 14 compares by content, since each argument is a new array. 'u' leaves the same
        // token instance in place, while 't' clears the field and zeroes the stored array, so
        // token[0] reads 0.
        action(client, 14).invoke(new char[] {'u'});
        assertSame(token, client.accessSession);
        action(client, 14).invoke(new char[] {'t'});
        assertNull(client.accessSession);
        assertEquals(0, token[0]);
    }

    private BleConnection connection(BluetoothDevice device) {
        UUID uuid = UUID.randomUUID();
        // The status lambda records every status; add returns true, so the lambda yields Unit.
        return new BleConnection(RuntimeEnvironment.getApplication(), device, uuid, uuid, uuid, status -> statuses.add(status) ? Unit.INSTANCE : null, 1);
    }

    @Test
    public void gattEventsCompleteTheAwaitedOperationOrFailTheConnection() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BleConnection ble = connection(device);
        // connect suspends, and the simulated connection resumes done with a ConnectedEvent.
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), ble.connect(done));
        shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);
        assertTrue(result[0] instanceof ConnectedEvent);
        byte[] data = {1, 2};
        // The callback keeps a copy: the caller's array is zeroed afterwards, yet receive still
        // returns {1, 2}.
        ble.callback.onCharacteristicChanged(shadowOf(device).getBluetoothGatts().get(0), new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0), data);
        assertArrayEquals(new byte[2], data);
        assertArrayEquals(new byte[] {1, 2}, (byte[]) ble.receive(done));
        // A notification that is not received reports RECEIVED_VEHICLE_DATA. With {3} still
        // unread, {4} fails the connection with notification_overflow.
        ble.getEvents().invoke(new NotificationEvent(new byte[] {3}));
        assertEquals(List.of(ConnectionStatus.RECEIVED_VEHICLE_DATA), statuses);
        ble.getEvents().invoke(new NotificationEvent(new byte[] {4}));
        assertEquals("notification_overflow", ble.failureReason);
        BleConnection waiting = connection(device);
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), waiting.connect(done));
        // A WriteEvent while connect is awaited is out of order, so it fails the connection and
        // resumes done with a BleException failure.
        waiting.getEvents().invoke(new WriteEvent());
        assertEquals("callback_order", waiting.failureReason);
        assertThrows(BleException.class, () -> ResultKt.throwOnFailure(result[0]));
        BluetoothDevice second = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        BleConnection other = connection(second);
        other.connect(done);
        shadowOf(second).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);
        statuses.clear();
        // Dropping an established link sets "disconnected" and reports FAILED exactly once.
        shadowOf(second).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("disconnected", other.failureReason);
        assertEquals(List.of(ConnectionStatus.FAILED), statuses);
    }
}
