/*
 * Runs a vehicle firmware flash or restore flow as a ViewModel that keeps all screen state in one
 * MutableStateFlow of FlashState and moves it through phases such as security check, home, scan,
 * catalog, risk notice, flashing, failure and blocked. Construction collects quota updates from
 * the repository, starts the security check and registers a process lifecycle observer, and
 * onCleared cancels and releases these. startScan, startRestore and startFlash, and the catalog
 * update in loadCatalog, go through canProceed. canProceed stays false until finishSecurityCheck
 * succeeds, and becomes false again after resetAfterBackground. Repository errors are classified
 * by recordServiceFailure and turned into user messages by describeError before they reach
 * setFailure or the blocked state.
 */
package unnamed

import android.os.SystemClock
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.ProviderException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FlashController(
    val repository: FlashRepository,
    val appConfig: AppConfig,
    val statusProvider: DeviceStatusProvider,
    val launchStatusProvider: LaunchStatusProvider,
    sessionStateDelegate: SessionStateDelegate,
    val deviceStatusProvider: DeviceStatusProvider
) : ViewModel() {

    /**
     * Handles to background work; onCleared and clearSensitiveSessionHeld cancel them, and a null
     * handle skips its cancel through the safe call.
     */
    var sessionScanJob: Job? = null
    var licenseVerifyJob: Job? = null
    var licenseJob: Job? = null
    var resetStatusJob: Job? = null
    var deviceFuncLoadJob: Job? = null
    var firmwareDetailJob: Job? = null
    var securityCheckJob: Job? = null

    /**
     * Cleared by navigateBack and startRestore; wasResetAfterBackground is set once
     * resetAfterBackground has wiped the state.
     */
    var startWallClockMs: Long? = null
    var wasResetAfterBackground: Boolean = false

    /**
     * The first quota is read while holding repository.lock, the same monitor resetAfterBackground
     * uses. This property must stay above the init block, because property initializers run in
     * textual order and init already updates stateFlow.
     */
    val stateFlow: MutableStateFlow<FlashState> =
        MutableStateFlow(FlashState(quota = synchronized(repository.lock) { repository.quota }))
    val sessionStateHandle: StateFlow<FlashState> = stateFlow.asStateFlow()
    val liveDataHandle: LiveDataHandle = LiveDataHandle()
    /**
     * Starts true, so canProceed refuses every gated action until finishSecurityCheck succeeds.
     */
    var isLicenseVerifying: Boolean = true
    var sessionRestorer: SessionRestorer = SessionRestorer(true, true, false)
    var scanTimeoutMs: Long = 10000L
    var connectTimeoutMs: Long = 10000L
    /**
     * elapsedRealtime is monotonic, so timeline offsets built from it do not shift when the wall
     * clock is changed; startRestore resets it.
     */
    var sessionStartElapsed: Long = SystemClock.elapsedRealtime()
    /**
     * Written only by the lifecycle callbacks below and read by resetAfterBackground.
     */
    var isInForeground: Boolean = true
    val feedbackHandle: AutoCloseable

    init {
        // Runs in viewModelScope, so the collection ends when the ViewModel is cleared.
        viewModelScope.launch {
            repository.quotaUpdates.collect { quota -> stateFlow.update { it.copy(quota = quota) } }
        }
        // Runs before the observer is registered, and feedbackHandle must be assigned in init
        // because it is a val without an initializer.
        startSecurityCheck()
        // Tracks whether the whole app process is in the foreground.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        val observer = ProcessForegroundObserver(::onProcessForegrounded, ::onProcessBackgrounded)
        lifecycle.addObserver(observer)
        // Closing this handle in onCleared removes the observer, so the process lifecycle no
        // longer holds callbacks into a cleared ViewModel.
        feedbackHandle = AutoCloseable { lifecycle.removeObserver(observer) }
    }

    private fun onProcessForegrounded() {
        isInForeground = true
    }

    private fun onProcessBackgrounded() {
        isInForeground = false
    }

    /**
     * resetSession is false here, so the repository licence session is not cancelled, while the
     * held live data and licenseJob are dropped before release() and the access code is blanked
     * last.
     */
    public override fun onCleared() {
        sessionScanJob?.cancel()
        deviceFuncLoadJob?.cancel()
        firmwareDetailJob?.cancel()
        clearSensitiveSessionHeld(resetSession = false)
        resetStatusJob?.cancel()
        securityCheckJob?.cancel()
        licenseVerifyJob?.cancel()
        launchStatusProvider.close()
        feedbackHandle.close()
        repository.release()
        stateFlow.update { it.copy(accessCode = "") }
    }

    /**
     * In restore mode the user goes back to scanning and the device, connection and catalog are
     * dropped. In flash mode only the chosen firmware and the risk consent are cleared, and the
     * catalog is kept.
     */
    fun navigateBack() {
        startWallClockMs = null
        firmwareDetailJob?.cancel()
        val restoring = stateFlow.value.mode == FlashMode.RESTORE
        if (restoring) {
            clearSensitiveSessionHeld(resetSession = true)
        }
        stateFlow.update { current ->
            if (restoring) {
                current.copy(
                    phase = FlashPhase.SCAN,
                    discoveredDevices = emptyList(),
                    selectedDevice = null,
                    connectionStatus = ConnectionStatus.IDLE,
                    isConnected = false,
                    firmwareCatalog = emptyList(),
                    selectedFirmware = null,
                    riskConsent = RiskConsent()
                )
            } else {
                current.copy(
                    phase = FlashPhase.CATALOG,
                    selectedFirmware = null,
                    riskConsent = RiskConsent()
                )
            }
        }
    }

    /**
     * Returns without any state change unless canProceed passes, restoreCount is above zero and
     * the selected firmware supports restore; for example, restoreCount 0 stops at the second
     * check.
     */
    fun startRestore() {
        if (!canProceed()) return
        val currentState = stateFlow.value
        if (currentState.quota.restoreCount <= 0) return
        val firmware = currentState.selectedFirmware
        if (firmware == null || !firmware.supportsRestore) return
        clearSensitiveSessionHeld(resetSession = true)
        startWallClockMs = null
        sessionStartElapsed = SystemClock.elapsedRealtime()
        // Both stages begin at offset 0 because sessionStartElapsed was reset on the line above.
        val timeline = StageTimeline()
            .begin(FlowStage.SECURITY_CHECK, 0L)
            .begin(FlowStage.LICENSE_AUTHORIZATION, 0L)
        stateFlow.update {
            it.copy(
                phase = FlashPhase.SCAN,
                mode = FlashMode.RESTORE,
                discoveredDevices = emptyList(),
                selectedDevice = null,
                connectionStatus = ConnectionStatus.IDLE,
                isConnected = false,
                firmwareCatalog = emptyList(),
                selectedFirmware = null,
                riskConsent = RiskConsent(),
                timeline = timeline,
                message = null,
                restorePromptVisible = false
            )
        }
    }

    /**
     * Builds a fresh FlashState from a copy of the reasons, so every other field, quota and
     * accessCode included, takes FlashState's defaults rather than the current values.
     */
    fun buildBlockedState(reasons: List<String>): FlashState {
        val blockReasons = reasons.toList()
        return FlashState(phase = FlashPhase.BLOCKED, blockReasons = blockReasons)
    }

    /**
     * resetSession also cancels the repository licence session; callers that start a new flow pass
     * true, and onCleared passes false.
     */
    fun clearSensitiveSessionHeld(resetSession: Boolean) {
        liveDataHandle.current = null
        licenseJob?.cancel()
        licenseJob = null
        if (resetSession) repository.cancelLicenseSession()
    }

    /**
     * Passes the current session flag and the repository cleanup as a function reference to
     * SessionCleanup.execute.
     */
    suspend fun clearSensitiveSession() =
        SessionCleanup.execute(stateFlow.value.session, repository::clearSensitiveSession)

    /**
     * Flash needs flashCount above zero. Restore also needs a non-blank backupId: restoreCount 3
     * with a backupId of only spaces is refused, and the state is left unchanged.
     */
    fun startScan(mode: FlashMode) {
        if (!canProceed()) return
        val currentState = stateFlow.value
        val quota = currentState.quota
        val backupId = currentState.backupId
        val canFlash = quota.flashCount > 0
        val canRestore = quota.restoreCount > 0 && backupId != null && !backupId.isBlank()
        val allowed = when (mode) {
            FlashMode.FLASH -> canFlash
            FlashMode.RESTORE -> canRestore
        }
        if (!allowed) return
        clearSensitiveSessionHeld(resetSession = true)
        stateFlow.update {
            it.copy(
                phase = FlashPhase.SCAN,
                mode = mode,
                discoveredDevices = emptyList(),
                selectedDevice = null,
                connectionStatus = ConnectionStatus.IDLE,
                isConnected = false,
                firmwareCatalog = emptyList(),
                selectedFirmware = null,
                message = null
            )
        }
    }

    fun clearServiceFailure() {
        stateFlow.update { it.copy(serviceFailure = null) }
    }

    /**
     * elapsed is taken before the update so the timeline ends at that moment. recordError decides
     * whether connectionStatus becomes FAILED or keeps its current value.
     */
    fun setFailure(message: String, recordError: Boolean) {
        val elapsed = elapsedSinceStart()
        stateFlow.update {
            it.copy(
                phase = FlashPhase.FAILURE,
                connectionStatus = if (recordError) ConnectionStatus.FAILED else it.connectionStatus,
                isConnected = false,
                timeline = it.timeline.finish(elapsed),
                message = message
            )
        }
    }

    /**
     * If canProceed turns false while the catalog loads, for example after a background reset, the
     * result is dropped.
     */
    suspend fun loadCatalog(mode: FlashMode) {
        try {
            val catalog = repository.loadFirmwareCatalog(mode)
            if (canProceed()) {
                stateFlow.update {
                    it.copy(
                        phase = FlashPhase.CATALOG,
                        firmwareCatalog = catalog,
                        selectedFirmware = null,
                        message = null
                    )
                }
            }
        } catch (e: CancellationException) {
            // On the JVM the coroutine cancellation type is this class, so rethrowing lets
            // cancellation propagate instead of showing it as a failure.
            throw e
        } catch (e: Throwable) {
            recordServiceFailure(e)
            setFailure("固件目录加载失败，请重新连接车辆", recordError = false)
        }
    }

    fun elapsedSinceStart(): Long {
        val elapsed = SystemClock.elapsedRealtime() - sessionStartElapsed
        // Clamps to zero so that timeline offsets are never negative.
        if (elapsed < 0L) return 0L
        return elapsed
    }

    fun showNotificationWarning(status: FlashProgressStatus) {
        // Warnings appear only on the risk notice screen. READY maps to null, which clears any
        // earlier message.
        if (stateFlow.value.phase != FlashPhase.RISK_NOTICE) return
        val message = when (status) {
            FlashProgressStatus.READY -> null
            FlashProgressStatus.PERMISSION_REQUIRED -> "必须允许通知权限，才能创建受保护的固件刷写任务"
            FlashProgressStatus.NOTIFICATIONS_DISABLED -> "系统已关闭本应用通知，请在设置中开启后再开始刷写"
            FlashProgressStatus.CHANNEL_DISABLED -> "“固件刷写”通知通道已关闭，请在设置中开启后再继续"
        }
        stateFlow.update { it.copy(message = message) }
    }

    // Returns true when the session was wiped and the flow restarted at the security check.
    suspend fun resetAfterBackground(): Boolean {
        // While the process is in the foreground nothing is changed.
        if (isInForeground) return false
        // NonCancellable lets the cleanup finish even when the calling coroutine is cancelled
        // partway through.
        withContext(NonCancellable) { clearSensitiveSession() }
        isLicenseVerifying = true
        wasResetAfterBackground = true
        val quota = synchronized(repository.lock) { repository.quota }
        // The whole state is replaced, so only the freshly read quota survives and the flow must
        // pass the security check again.
        stateFlow.value = FlashState(phase = FlashPhase.SECURITY_CHECK, securityResult = null, quota = quota)
        return true
    }

    fun startSecurityCheck() {
        // Cancelling the previous check keeps at most one check job running from here.
        securityCheckJob?.cancel()
        isLicenseVerifying = true
        stateFlow.update { it.copy(phase = FlashPhase.SECURITY_CHECK, blockReasons = emptyList()) }
        securityCheckJob = viewModelScope.launch { finishSecurityCheck() }
    }

    // A refused check blocks the flow with the reason; a passed one opens the licence gate.
    private suspend fun finishSecurityCheck() {
        stateFlow.update { it.copy(busy = true, securityResult = null) }
        try {
            // The access code is passed as a CharArray.
            repository.runSecurityCheck(stateFlow.value.accessCode.toCharArray())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // On failure the state becomes the blocked state and isLicenseVerifying stays true, so
            // canProceed refuses on both counts.
            stateFlow.value = buildBlockedState(listOf(describeError(e))).copy(securityResult = false)
            recordServiceFailure(e)
            return
        }
        isLicenseVerifying = false
        stateFlow.update { it.copy(phase = FlashPhase.HOME, busy = false, securityResult = true, session = true) }
    }

    fun canProceed(): Boolean {
        // Both conditions are needed: a passed check that later leads to the blocked phase still
        // stops all gated actions.
        return !isLicenseVerifying && stateFlow.value.phase != FlashPhase.BLOCKED
    }

    fun recordServiceFailure(error: Throwable) {
        // Only errors that the classifier recognises set serviceFailure; an unclassified error
        // leaves the previous value in place.
        val kind = ServiceFailures.classify(error)
        if (kind != null) {
            stateFlow.update { it.copy(serviceFailure = kind) }
        }
    }

    /**
     * Checks run in order: the gate, the notification status, the selected firmware, the remaining
     * count, the consent, and finally that no flash job is active. An incomplete consent or an
     * active job returns silently.
     */
    fun startFlash() {
        if (!canProceed()) return
        ensureNotificationChannel(deviceStatusProvider.context)
        val status = deviceStatusProvider.currentStatus()
        if (status != FlashProgressStatus.READY) {
            showNotificationWarning(status)
            return
        }
        val currentState = stateFlow.value
        val firmware = currentState.selectedFirmware
        val consent = currentState.riskConsent
        val quota = currentState.quota
        val mode = currentState.mode
        if (firmware == null) return
        // For example, in RESTORE mode with restoreCount 0 the user gets the restore variant of
        // the no-count message, and the phase becomes FAILURE.
        val currentCount = when (mode) {
            FlashMode.FLASH -> quota.flashCount
            FlashMode.RESTORE -> quota.restoreCount
        }
        if (currentCount <= 0) {
            setFailure(
                "当前授权密钥没有可用的" + (if (mode == FlashMode.FLASH) "刷入" else "还原") + "次数",
                recordError = false
            )
            return
        }
        if (consent.isComplete()) {
            val currentJob = licenseVerifyJob
            if (currentJob == null || !currentJob.isActive) {
                // The request is built from the snapshot read above, before the phase becomes
                // FLASHING.
                val request = FlashRequest(currentState.mode, firmware, consent.riskAccepted, consent.termsAccepted)
                stateFlow.update {
                    it.copy(
                        phase = FlashPhase.FLASHING,
                        progress = FlashProgress(firmware.size),
                        timeline = it.timeline.complete(FlowStage.LICENSE_AUTHORIZATION, elapsedSinceStart()),
                        message = null
                    )
                }
                // Any repository error ends the flash in the FAILURE phase with connectionStatus
                // FAILED, while cancellation propagates unchanged.
                licenseVerifyJob = viewModelScope.launch {
                    try {
                        repository.flash(request)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        recordServiceFailure(e)
                        setFailure(describeError(e), recordError = true)
                    }
                }
            }
        }
    }

    companion object {
        val HALTING_STATUSES = setOf(FlashPhaseStatus.WRITING, FlashPhaseStatus.CRC, FlashPhaseStatus.RESETTING)

        // Maps a failure to a user-facing message, checking the service classification first,
        // then BLE profile errors, then keystore problems, then server error codes.
        fun describeError(error: Throwable): String {
            val typeMessage = when (ServiceFailures.classify(error)) {
                null -> null
                ServiceFailureKind.NETWORK_UNAVAILABLE -> "网络连接失败，请根据弹窗诊断信息处理"
                ServiceFailureKind.SERVICE_UNAVAILABLE -> "服务器暂时不可用，请根据弹窗诊断信息处理"
                ServiceFailureKind.SECURE_TRANSPORT_UNAVAILABLE -> "安全连接未建立，请根据弹窗诊断信息处理"
                ServiceFailureKind.APP_UPDATE_REQUIRED -> "当前版本需要更新，请根据弹窗提示处理"
            }
            if (typeMessage != null) return typeMessage
            if (error is BleAuthorizationException) {
                // A BLE authorization error whose chain holds a ServerErrorException with the code
                // ACCESS_SESSION_INVALID yields the session-expired message; if no such error is
                // found, the generic BLE message is returned.
                val code = findServerError(error)?.code ?: return "蓝牙资源获取失败，请稍后重试"
                return when (code) {
                    "SERVICE_UNAVAILABLE", "REQUEST_INTERRUPTED" -> "服务暂时不可用，请稍后重试"
                    "SECURE_TRANSPORT_REJECTED" -> "安全连接失败，请检查网络后重试"
                    "INVALID_SERVER_RESPONSE", "BLE_PROFILE_INVALID", "INVALID_PROTECTED_ERROR" -> "蓝牙资源校验失败，请联系服务方"
                    "ACCESS_SESSION_INVALID" -> "授权会话已过期，请重新验证密钥"
                    "BLE_PROFILE_UNAVAILABLE" -> "蓝牙资源暂未开放，请稍后重试"
                    else -> "蓝牙资源获取失败，请稍后重试"
                }
            }
            // Checks the error itself and up to seven causes, so a cause chain that loops back on
            // itself cannot spin forever.
            var cause: Throwable? = error
            repeat(8) {
                if (cause is ProviderException || cause is InvalidAlgorithmParameterException || cause is KeyStoreException) {
                    return "设备安全密钥初始化失败，请更新系统或更换设备后重试"
                }
                cause = cause?.cause
            }
            // Errors that match none of the earlier checks and carry no server code get the
            // generic security-check message.
            val code = findServerError(error)?.code ?: return "设备安全校验未通过，请稍后重试"
            return when (code) {
                "SERVICE_UNAVAILABLE", "REQUEST_INTERRUPTED" -> "服务暂时不可用，请稍后重试"
                "INSTALLATION_MISMATCH", "DEVICE_CERTIFICATE_INVALID" -> "设备安全凭据无效，请重新安装应用"
                "SECURE_TRANSPORT_REJECTED" -> "安全连接失败，请检查网络后重试"
                "ACCESS_KEY_INACTIVE" -> "授权密钥已停用"
                "QUOTA_UNAVAILABLE" -> "授权密钥没有可用的刷入或还原次数"
                "ACCESS_KEY_EXPIRED" -> "授权密钥已过期"
                "RATE_LIMITED" -> "验证过于频繁，请稍后重试"
                "ACCESS_CODE_INVALID" -> "授权密钥无效，请核对后重试"
                else -> "设备安全校验未通过，请稍后重试"
            }
        }

        // Looks at most eight levels down the cause chain.
        private fun findServerError(error: Throwable?): ServerErrorException? {
            var current = error
            // Once a cause is null, the remaining iterations do nothing and the method returns
            // null.
            for (depth in 0 until 8) {
                if (current is ServerErrorException) return current
                current = current?.cause
            }
            return null
        }
    }
}
