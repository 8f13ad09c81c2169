package unnamed

data class FlashState(
    val phase: FlashPhase = FlashPhase.SECURITY_CHECK,
    val mode: FlashMode = FlashMode.FLASH,
    val quota: Quota = Quota(0, 0),
    val accessCode: String = "",
    val securityResult: Boolean? = null,
    val busy: Boolean = false,
    val blockReasons: List<String> = emptyList(),
    val serviceFailure: ServiceFailureKind? = null,
    val discoveredDevices: List<PairingTarget> = emptyList(),
    val session: Boolean = false,
    val connectionStatus: ConnectionStatus = ConnectionStatus.IDLE,
    val selectedDevice: PairingTarget? = null,
    val pairingGeneration: Long = 0L,
    val pairingStep: PairingStep? = null,
    val isConnected: Boolean = false,
    val firmwareCatalog: List<CatalogItem> = emptyList(),
    val selectedFirmware: CatalogItem? = null,
    val riskConsent: RiskConsent = RiskConsent(),
    val progress: FlashProgress? = null,
    val timeline: StageTimeline = StageTimeline(),
    val message: String? = null,
    val backupId: String? = null,
    val restorePromptVisible: Boolean = false
)
