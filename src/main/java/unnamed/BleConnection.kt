/*
 * Runs GATT operations one at a time as suspend calls on one link. Each call registers a pending
 * operation under the lock, starts it on the gatt, and suspends until the matching event arrives
 * through events. connect must come first, because every later call dereferences the gatt it
 * stores. A failed status, a failed start or close all go through fail, which ends the connection
 * for good.
 */
package unnamed

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred

/**
 * A GATT link to the vehicle. Each GATT callback becomes a BleEvent for [events]; one operation at
 * a time sets [pending] and waits for its event; notifications go to a bounded channel.
 */
@Suppress("DEPRECATION")
class BleConnection(
    private val context: Context,
    private val device: BluetoothDevice,
    private val serviceUuid: UUID,
    private val writeUuid: UUID,
    private val notifyUuid: UUID,
    @JvmField val statusListener: (Any?) -> Unit,
    capacity: Int,
) : AutoCloseable {
    /**
     * Guards closed, failureReason and pending together, so no operation can register after fail
     * has run.
     */
    @JvmField val lock = Any()
    /**
     * Set once by fail and never cleared; every later await throws.
     */
    @JvmField @Volatile var closed = false
    /**
     * The first failure's reason, shown in the exception that later awaits throw.
     */
    @JvmField @Volatile var failureReason: String? = null
    @JvmField val dataReceived = AtomicBoolean(false)
    /**
     * receive reads from this queue; fail closes it with the failure's error.
     */
    @JvmField val notifications = NotificationQueue(capacity)
    /**
     * At most one operation waits at a time; await sets it, and await's finally or fail clears it.
     */
    @JvmField var pending: PendingOperation? = null
    // Each GATT event goes to ActionHandler's case 15.
    val events: (BleEvent) -> Any? = ActionHandler(1, this, BleConnection::class.java, "handleEvent", "handleEvent(Lunnamed/BleEvent;)Ljava/lang/Object;", 0, 15) as (BleEvent) -> Any?
    @Volatile private var gatt: BluetoothGatt? = null

    /**
     * Completion callbacks pass through emit, so a non-success status fails the whole connection
     * instead of yielding an event.
     */
    @JvmField val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                emit(status, ConnectedEvent())
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                events(DisconnectedEvent())
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = emit(status, MtuEvent(mtu))

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = emit(status, ServicesEvent())

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            emit(status, NotificationsEnabledEvent())

        // A read with no value yields an empty name rather than null.
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            emit(status, DeviceNameEvent(String(characteristic.value ?: ByteArray(0), Charsets.UTF_8)))

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            emit(status, WriteEvent())

        // Both overloads feed the same event, whether the value is passed in or read from the
        // characteristic; notifications carry no status to check.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            events(NotificationEvent(value))
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            events(NotificationEvent(characteristic.value))
        }
    }

    private fun emit(status: Int, event: BleEvent) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            events(event)
        } else {
            fail("gatt_status", BleException("GATT operation failed with status $status", null), true)
        }
    }

    /**
     * connectGatt returning null counts as a failed start and fails the connection; autoConnect is
     * off and LE transport is forced.
     */
    suspend fun connect() {
        await(BleOperation.CONNECT) {
            gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
            gatt != null
        }
    }

    /**
     * Returns the MTU the callback reports, not the value asked for.
     */
    suspend fun requestMtu(mtu: Int): Int = (await(BleOperation.MTU) { gatt!!.requestMtu(mtu) } as MtuEvent).mtu

    suspend fun discoverServices() {
        await(BleOperation.SERVICES) { gatt!!.discoverServices() }
    }

    suspend fun enableNotifications() {
        // Both the local enable and the descriptor write must succeed to start; the operation
        // completes on onDescriptorWrite.
        await(BleOperation.NOTIFICATIONS) {
            val characteristic = characteristic(serviceUuid, notifyUuid)
            val descriptor = characteristic.getDescriptor(CLIENT_CONFIG)
                ?: throw BleException("Notify characteristic has no client configuration", null)
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt!!.setCharacteristicNotification(characteristic, true) && gatt!!.writeDescriptor(descriptor)
        }
    }

    suspend fun readDeviceName(): String =
        (await(BleOperation.DEVICE_NAME) { gatt!!.readCharacteristic(characteristic(GENERIC_ACCESS, DEVICE_NAME)) } as DeviceNameEvent).name

    suspend fun write(frame: ByteArray) {
        await(BleOperation.WRITE) {
            val characteristic = characteristic(serviceUuid, writeUuid)
            characteristic.value = frame
            gatt!!.writeCharacteristic(characteristic)
        }
    }

    suspend fun receive(): ByteArray = notifications.receive()

    /**
     * Throws before connect, while gatt is null, and when the service or characteristic is absent.
     */
    private fun characteristic(service: UUID, uuid: UUID): BluetoothGattCharacteristic =
        gatt?.getService(service)?.getCharacteristic(uuid) ?: throw BleException("BLE characteristic $uuid is missing", null)

    private suspend fun await(operation: BleOperation, start: () -> Boolean): BleEvent {
        val callback = CompletableDeferred<BleEvent>()
        synchronized(lock) {
            if (closed) throw BleException("BLE connection is closed: $failureReason", null)
            check(pending == null) { "Another BLE operation is pending" }
            pending = PendingOperation(operation, callback)
        }
        // A start that throws fails the connection first, then the original error reaches the
        // caller.
        val started = try {
            start()
        } catch (error: Throwable) {
            fail("operation_failed", error, true)
            throw error
        }
        // fail completes the deferred exceptionally, so the await below throws instead of hanging.
        if (!started) fail("operation_failed", BleException("BLE operation $operation did not start", null), true)
        try {
            return callback.await()
        } finally {
            // The identity check leaves alone a slot that fail already cleared or that holds
            // another operation.
            synchronized(lock) { if (pending?.callback === callback) pending = null }
        }
    }

    /** Fails the connection once: the waiting operation and the notification channel get [error], the listener FAILED. */
    fun fail(reason: String, error: Throwable, disconnect: Boolean) {
        // Only the first call passes the closed check and keeps its reason; the error reaches the
        // queue and the waiter outside the lock.
        val waiting: PendingOperation?
        synchronized(lock) {
            if (closed) return
            closed = true
            failureReason = reason
            waiting = pending
            pending = null
        }
        notifications.close(error)
        waiting?.callback?.completeExceptionally(error)
        if (disconnect) {
            gatt?.disconnect()
            gatt?.close()
        }
        statusListener(ConnectionStatus.FAILED)
    }

    /**
     * An orderly close is a failure with reason "closed", so the listener still gets FAILED.
     */
    override fun close() = fail("closed", BleException("BLE connection closed", null), true)

    /**
     * CLIENT_CONFIG is the descriptor enableNotifications writes; GENERIC_ACCESS and DEVICE_NAME
     * locate what readDeviceName reads.
     */
    companion object {
        private val CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb")
        private val DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb")
    }
}
