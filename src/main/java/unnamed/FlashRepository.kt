package unnamed

import android.bluetooth.BluetoothManager
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * The licence side of the flow: the secure session the SessionManager opens for the access code,
 * the flash and restore counts the key carries, and the firmware services behind that session.
 */
class FlashRepository(private val sessionManager: SessionManager) {
    val lock = Any()
    // Read and written under lock; every change is also sent to quotaUpdates.
    var quota = Quota(0, 0)
    private val quotaState = MutableStateFlow(quota)
    val quotaUpdates: StateFlow<Quota> = quotaState.asStateFlow()
    // The vehicle link of the newest pairing; closed on release.
    private var connection: BleConnection? = null
    // Raised by cancelLicenseSession; answers to calls begun under an older value are dropped.
    private var licenseGeneration = 0L

    // Enrolls or renews the installation as needed, opens the access session for the code and
    // reads the counts the key carries.
    suspend fun runSecurityCheck(accessCode: CharArray) {
        withContext(Dispatchers.IO) { sessionManager.open(accessCode) }
        publishQuota(underLicense { it.callWithSession("GET", "/v1/access/quota", null) })
    }

    suspend fun loadFirmwareCatalog(mode: FlashMode): List<CatalogItem> {
        val root = underLicense { it.callWithSession("GET", "/v1/firmware/catalog?mode=" + mode.name, null) }
        val items = root.entries["items"] as? List<*> ?: throw IllegalArgumentException("JSON field items is not an array")
        return items.map {
            val item = it as? JsonObject ?: throw IllegalArgumentException("Catalog item is not an object")
            CatalogItem(
                JsonFields.requireString(item, "id"),
                JsonFields.requireString(item, "version"),
                JsonFields.requireLong(item, "size"),
                JsonFields.requireBoolean(item, "supportsRestore")
            )
        }
    }

    // The server authorizes the flash or restore of the firmware for the consent given and
    // answers with the counts left.
    suspend fun flash(request: FlashRequest) {
        val body = JsonSupport.objectOf(
            arrayOf(
                KeyValue("mode", JsonString(request.mode.name)),
                KeyValue("firmwareId", JsonString(request.firmware.id)),
                KeyValue("riskAccepted", request.riskAccepted),
                KeyValue("termsAccepted", request.termsAccepted)
            )
        )
        publishQuota(underLicense { it.callWithSession("POST", "/v1/firmware/authorization", body) })
    }

    // Opens the BLE link to the target with the profile the licence session handed out.
    suspend fun connect(target: PairingTarget, statusListener: (Any?) -> Unit): BleConnection {
        val profile = synchronized(sessionManager.lock) { sessionManager.certificate }
            ?: throw IllegalStateException("Licence session is not open")
        val context = sessionManager.context
        val device = context.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(target.address)
        val link = BleConnection(context, device, uuid(profile, "serviceUuid"), uuid(profile, "writeUuid"), uuid(profile, "notifyUuid"), statusListener, 64)
        synchronized(lock) { connection.also { connection = link } }?.close()
        link.connect()
        link.discoverServices()
        link.enableNotifications()
        return link
    }

    private fun uuid(profile: JsonObject, name: String): UUID = UUID.fromString(JsonFields.requireString(profile, name))

    fun cancelLicenseSession() {
        synchronized(lock) { licenseGeneration++ }
    }

    suspend fun clearSensitiveSession() {
        cancelLicenseSession()
        withContext(Dispatchers.IO) { sessionManager.close() }
    }

    fun release() {
        cancelLicenseSession()
        synchronized(lock) { connection }?.close()
        sessionManager.close()
    }

    private suspend fun underLicense(call: (FirmwareServiceClient) -> JsonObject): JsonObject {
        val generation = synchronized(lock) { licenseGeneration }
        val answer = withContext(Dispatchers.IO) {
            val client = synchronized(sessionManager.lock) { sessionManager.session }
                ?: throw IllegalStateException("Licence session is not open")
            call(client)
        }
        if (synchronized(lock) { licenseGeneration } != generation) throw CancellationException("Licence session changed")
        return answer
    }

    private fun publishQuota(answer: JsonObject) {
        val counts = Quota(
            JsonFields.requireLong(answer, "flashCount").toInt(),
            JsonFields.requireLong(answer, "restoreCount").toInt()
        )
        synchronized(lock) {
            quota = counts
            quotaState.value = counts
        }
    }
}
