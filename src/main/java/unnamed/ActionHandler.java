package unnamed;

import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import kotlin.Unit;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.MutableStateFlow;

public final class ActionHandler extends ContinuationBase implements StateSource {
    public final int caseIndex;

    public ActionHandler(HandshakeSession session, int caseIndex) {
        super(1, 0, HandshakeSession.class, session, caseIndex == 2 ? "activatePasswordAndEncryptAuth" : "acceptCurrentHandshakeCandidate",
                caseIndex == 2 ? "activatePasswordAndEncryptAuth([B)[B" : "acceptCurrentHandshakeCandidate([B)Lcom/emotorflash/android/core/ble/BleHandshakeStatus;");
        this.caseIndex = caseIndex;
    }


    private Object handleEvent(Object obj) {
        BleEvent event = (BleEvent) obj;
        event.getClass();
        BleConnection connection = (BleConnection) this.receiver;
        connection.getClass();
        if (event instanceof NotificationEvent) {
            if (connection.dataReceived.compareAndSet(false, true)) {
                try {
                    connection.statusListener.invoke(ConnectionStatus.RECEIVED_VEHICLE_DATA);
                } catch (Throwable th) {
                    // listener failures must not interrupt notification handling
                }
            }
            NotificationEvent notification = (NotificationEvent) event;
            byte[] copyOf = Arrays.copyOf(notification.data, notification.data.length);
            SecureUtils.wipe(notification.data);
            boolean queued = false;
            synchronized (connection.lock) {
                if (!connection.closed && !(connection.notifications.trySend(copyOf) instanceof SendFailed)) {
                    queued = true;
                }
            }
            if (!queued) {
                Arrays.fill(copyOf, 0, copyOf.length, (byte) 0);
                if (!connection.closed) {
                    connection.fail(
                            "notification_overflow",
                            new BleException("BLE notification queue overflowed", (Throwable) null), true);
                }
            }
        } else if (event instanceof DisconnectedEvent) {
            connection.fail("disconnected", new BleException(2), true);
        } else {
            BleOperation operation = event instanceof ConnectedEvent ? BleOperation.CONNECT : event instanceof MtuEvent ? BleOperation.MTU : event instanceof ServicesEvent ? BleOperation.SERVICES : event instanceof NotificationsEnabledEvent ? BleOperation.NOTIFICATIONS : event instanceof DeviceNameEvent ? BleOperation.DEVICE_NAME : event instanceof WriteEvent ? BleOperation.WRITE : null;
            if (operation == null) {
                if ((event instanceof NotificationEvent) || (event instanceof DisconnectedEvent)) {
                    Log.illegalState("Non-operation event");
                } else {
                    Log.noWhenBranchMatched();
                }
                return null;
            } else {
                CompletableDeferred callback = null;
                boolean outOfOrder = false;
                synchronized (connection.lock) {
                    if (!connection.closed) {
                        PendingOperation pending = connection.pending;
                        if (pending != null && pending.operation == operation) {
                            connection.pending = null;
                            callback = pending.callback;
                        } else {
                            outOfOrder = true;
                        }
                    }
                }
                if (outOfOrder) {
                    connection.fail("callback_order", new BleException("callback_order", 6), true);
                } else if (callback != null) {
                    callback.complete(event);
                }
            }
        }
        return Unit.INSTANCE;
    }

    @Override // unnamed.StateSource
    public final Object invoke(Object obj) {
        switch (this.caseIndex) {
                            case 0: {
                    boolean tracking = ((Boolean) obj).booleanValue();
                    TrackingNode node = (TrackingNode) this.receiver;
                    ItemSet items = node.trackedItems;
                    if (tracking) {
                        node.startTracking();
                    } else {
                        if (node.owner != null) {
                            Object[] elements = items.elements;
                            long[] metadata = items.metadata;
                            int length = metadata.length - 2;
                            // walk the occupied slots of the set's open-addressing table
                            if (length >= 0) {
                                int i = 0;
                                while (true) {
                                    long j = metadata[i];
                                    if ((((~j) << 7) & j & (-9187201950435737472L)) != -9187201950435737472L) {
                                        int slotCount = 8 - ((~(i - length)) >>> 31);
                                        for (int slot = 0; slot < slotCount; slot++) {
                                            if ((j & 255) < 128) {
                                                TrackedItem item = (TrackedItem) elements[(i << 3) + slot];
                                                Utils.launch(node.coroutineScope(), null, new ItemJobBlock(node, item, null, 0), 3);
                                            }
                                            j >>= 8;
                                        }
                                        if (slotCount != 8) {
                                            break;
                                        }
                                    }
                                    if (i == length) {
                                        break;
                                    }
                                    i++;
                                }
                            }
                            TrackedItem currentItem = node.currentItem;
                            if (currentItem != null) {
                                Utils.launch(node.coroutineScope(), null, new ItemJobBlock(node, currentItem, null, 1), 3);
                            }
                        }
                        items.clear();
                        node.currentItem = null;
                    }
                    return Unit.INSTANCE;
                }
            case 1: {
                    byte[] candidate = (byte[]) obj;
                    candidate.getClass();
                    HandshakeSession session = (HandshakeSession) this.receiver;
                    session.getClass();
                    return session.acceptResponse(candidate, false);
                }
            case 2: {
                    byte[] password = (byte[]) obj;
                    password.getClass();
                    HandshakeSession session = (HandshakeSession) this.receiver;
                    session.getClass();
                    session.ensureOpen();
                    PreCommResult preComm = session.preComm;
                    if (preComm != null) {
                        if (!session.passwordAccepted) {
                            Log.illegalState("SET_PWD must be accepted before AUTH");
                        } else {
                            Encryption2Session channel = session.channel;
                            synchronized (channel) {
                                channel.checkNotCleared();
                                if (channel.state != SessionState.SECURE) {
                                    throw new IllegalStateException("Password key is only valid in an active SN session");
                                }
                                if (password.length != 32) {
                                    throw new IllegalArgumentException("SET_PWD password must be 32 bytes");
                                }
                                byte[] passwordKey = SecureUtils.copyOfRange(0, 16, password);
                                try {
                                    SecureUtils.wipe(channel.key);
                                    channel.key = Arrays.copyOf(passwordKey, passwordKey.length);
                                } finally {
                                    Arrays.fill(passwordKey, 0, passwordKey.length, (byte) 0);
                                }
                            }
                            int boardType = preComm.boardId;
                            String sn = preComm.serialNumber;
                            if (CommBoards.isValidSerial(sn)) {
                                Iterable<CommBoard> boards = CommBoards.ALL;
                                ArrayList boardCodes = new ArrayList(CollectionUtils.sizeOrDefault(boards));
                                for (CommBoard board : boards) {
                                    boardCodes.add(Integer.valueOf(board.code & 255));
                                }
                                if (boardCodes.contains(Integer.valueOf(boardType))) {
                                    byte[] bytes = sn.getBytes(TextCharsets.DEFAULT);
                                    bytes.getClass();
                                    byte[] frame = FrameCodec.encodeFrame(boardType, 93, 4, bytes);
                                    try {
                                        byte[] encrypted = session.channel.encrypt(frame);
                                        Arrays.fill(frame, 0, frame.length, (byte) 0);
                                        session.lastCommand = 93;
                                        return encrypted;
                                    } catch (Throwable th) {
                                        Arrays.fill(frame, 0, frame.length, (byte) 0);
                                        throw th;
                                    }
                                }
                                Log.illegalArgument("Unsupported communication board");
                            } else {
                                Log.illegalArgument("AUTH requires the validated 14-byte SN");
                            }
                        }
                    } else {
                        Log.illegalState("PRE_COMM must complete before AUTH");
                    }
                    return null;
                }
            case 3: {
                    byte[] password = (byte[]) obj;
                    password.getClass();
                    HandshakeSession session = (HandshakeSession) this.receiver;
                    session.getClass();
                    session.ensureOpen();
                    PreCommResult preComm = session.preComm;
                    if (preComm != null) {
                        int boardType = preComm.boardId;
                        if (password.length != 32) {
                            Log.illegalArgument("SET_PWD requires all 32 password bytes");
                        } else {
                            Iterable<CommBoard> boards = CommBoards.ALL;
                            ArrayList boardCodes = new ArrayList(CollectionUtils.sizeOrDefault(boards));
                            for (CommBoard board : boards) {
                                boardCodes.add(Integer.valueOf(board.code & 255));
                            }
                            if (boardCodes.contains(Integer.valueOf(boardType))) {
                                byte[] frame = FrameCodec.encodeFrame(boardType, 92, 4, password);
                                try {
                                    byte[] encrypted = session.channel.encrypt(frame);
                                    Arrays.fill(frame, 0, frame.length, (byte) 0);
                                    session.lastCommand = 92;
                                    return encrypted;
                                } catch (Throwable th2) {
                                    Arrays.fill(frame, 0, frame.length, (byte) 0);
                                    throw th2;
                                }
                            }
                            Log.illegalArgument("Unsupported communication board");
                        }
                    } else {
                        Log.illegalState("PRE_COMM must complete before SET_PWD");
                    }
                    return null;
                }
            case 4: {
                    byte[] response = (byte[]) obj;
                    response.getClass();
                    HandshakeSession session = (HandshakeSession) this.receiver;
                    session.getClass();
                    Integer lastCommand = session.lastCommand;
                    if (lastCommand == null || lastCommand.intValue() != 92) {
                        Log.illegalState("SET_PWD poll response is not expected");
                        return null;
                    }
                    return session.acceptResponse(response, true);
                }
            case 5: {
                    byte[] response = (byte[]) obj;
                    response.getClass();
                    HandshakeSession session = (HandshakeSession) this.receiver;
                    session.getClass();
                    session.ensureOpen();
                    if (session.preComm != null) {
                        Log.illegalState("PRE_COMM already completed on this connection");
                    } else {
                        byte[] received = session.channel.decrypt(response);
                        try {
                            Integer probeId = session.probeId;
                            if (probeId != null) {
                                int expectedProbe = probeId.intValue();
                                if (received.length >= 6 ? ((received[3] & 255) != expectedProbe || (received[5] & 255) != 91) ? false : true : false) {
                                    PreCommResult result;
                                    try {
                                        result = CoreExtensions.parsePreComm(received);
                                    } catch (FrameFormatException e) {
                                        throw new HandshakeException("Malformed PRE_COMM response", e);
                                    }
                                    if (result.serialNumber.equals(session.advertisedName)) {
                                        return result;
                                    }
                                    result.close();
                                    throw new HandshakeException("PRE_COMM SN does not match the advertised name", null);
                                }
                            } else {
                                throw new IllegalStateException("No PRE_COMM probe is active");
                            }
                        } finally {
                            Arrays.fill(received, 0, received.length, (byte) 0);
                        }
                    }
                    return null;
                }
            case 6: {
                    byte[] auth = (byte[]) obj;
                    auth.getClass();
                    Encryption2Session channel = (Encryption2Session) this.receiver;
                    synchronized (channel) {
                        channel.checkNotCleared();
                        if (channel.state != SessionState.PRE_COMM) {
                            throw new IllegalStateException("SN mode can only start after PRE_COMM");
                        }
                        if (auth.length != 16) {
                            throw new IllegalArgumentException("PRE_COMM auth must be 16 bytes");
                        }
                        byte[] scratch = channel.scratch;
                        Arrays.fill(scratch, 0, scratch.length, (byte) 0);
                        SecureUtils.copyInto(auth, channel.scratch, 0, 0, 0, 14);
                        SecureUtils.wipe(channel.nonce);
                        channel.nonce = Arrays.copyOf(auth, auth.length);
                        channel.counter = 0L;
                        channel.lastSentCounter = null;
                        channel.state = SessionState.SECURE;
                    }
                    return Unit.INSTANCE;
                }
            case 7: {
                    byte[] response = (byte[]) obj;
                    response.getClass();
                    DisIapClient client = (DisIapClient) this.receiver;
                    client.getClass();
                    byte[] received;
                    try {
                        received = client.channel.decrypt(response);
                    } catch (CounterException | FrameFormatException unused) {
                        return null;
                    }
                    try {
                        CandidateFrame candidateFrame;
                        try {
                            candidateFrame = FrameCodec.decodeCandidate(received);
                        } catch (FrameFormatException unused) {
                            throw new DisIapException("DIS IAP received a non-candidate response");
                        }
                        try {
                            if (candidateFrame.status == 1) {
                                int code = candidateFrame.code;
                                if ((7 <= code && code < 12) || (118 <= code && code < 121)) {
                                    return new IapCandidate(candidateFrame.payload);
                                }
                            }
                            return null;
                        } finally {
                            candidateFrame.close();
                        }
                    } finally {
                        Arrays.fill(received, 0, received.length, (byte) 0);
                    }
                }
            case 8: {
                    CatalogItem item = (CatalogItem) obj;
                    item.getClass();
                    FlashController viewModel = (FlashController) this.receiver;
                    MutableStateFlow stateFlow = viewModel.getStateFlow();
                    if (viewModel.canProceed()) {
                        Job job = viewModel.getFirmwareDetailJob();
                        if (job == null || !job.isActive()) {
                            FlashState state = (FlashState) stateFlow.getValue();
                            if (state.getPhase() == FlashPhase.CATALOG && state.getFirmwareCatalog().contains(item)) {
                                Object value = stateFlow.getValue();
                                FlashState updated = FlashState.copy((FlashState) value, null, null, null, null, null, false, null, null, null, false, null, null, 0L, null, false, null, item, new RiskConsent(), null, null, null, null, false, 15532031);
                                while (!stateFlow.compareAndSet(value, updated)) {
                                    value = stateFlow.getValue();
                                    updated = FlashState.copy((FlashState) value, null, null, null, null, null, false, null, null, null, false, null, null, 0L, null, false, null, item, new RiskConsent(), null, null, null, null, false, 15532031);
                                }
                                viewModel.setFirmwareDetailJob(Utils.launch(CoreExtensions.viewModelScope(viewModel), null, new CatalogJobBlock(viewModel, item), 3));
                            }
                        }
                    }
                    return Unit.INSTANCE;
                }
            case 9: {
                    int index = ((Number) obj).intValue();
                    FlashController viewModel = (FlashController) this.receiver;
                    MutableStateFlow stateFlow = viewModel.getStateFlow();
                    while (true) {
                        Object value = stateFlow.getValue();
                        FlashState state = (FlashState) value;
                        RiskConsent notice = state.getRiskConsent();
                        notice.getClass();
                        if (index < 0 || index >= 6) {
                            Log.illegalArgument("Failed requirement.");
                            return null;
                        }
                        if (stateFlow.compareAndSet(value, FlashState.copy(state, null, null, null, null, null, false, null, null, null, false, null, null, 0L, null, false, null, null, RiskConsent.copy(notice, notice.getAcknowledged() ^ (1 << index), 0L, false, 6), null, null, null, null, false, 16646143))) {
                            return Unit.INSTANCE;
                        }
                    }
                }
            case 10: {
                    long delta = ((Number) obj).longValue();
                    FlashController viewModel = (FlashController) this.receiver;
                    MutableStateFlow stateFlow = viewModel.getStateFlow();
                    if (delta > 0) {
                        if (((FlashState) stateFlow.getValue()).getPhase() == FlashPhase.RISK_NOTICE) {
                            Number number = viewModel.getStartWallClockMs();
                            boolean minimumElapsed = number != null && SystemClock.elapsedRealtime() - number.longValue() >= viewModel.getScanTimeoutMs();
                            while (true) {
                                Object value = stateFlow.getValue();
                                FlashState state = (FlashState) value;
                                RiskConsent notice = state.getRiskConsent();
                                long total = notice.getElapsedMillis() + delta;
                                if (stateFlow.compareAndSet(value, FlashState.copy(state, null, null, null, null, null, false, null, null, null, false, null, null, 0L, null, false, null, null, RiskConsent.copy(notice, 0, total, minimumElapsed && total >= viewModel.getConnectTimeoutMs(), 1), null, null, null, null, false, 16646143))) {
                                    return Unit.INSTANCE;
                                }
                            }
                        }
                    }
                    return Unit.INSTANCE;
                }
            case 11: {
                    String accessCode = (String) obj;
                    accessCode.getClass();
                    FlashController viewModel = (FlashController) this.receiver;
                    viewModel.getClass();
                    MutableStateFlow stateFlow = viewModel.getStateFlow();
                    if (!((FlashState) stateFlow.getValue()).getBusy()) {
                        while (true) {
                            Object value = stateFlow.getValue();
                            if (stateFlow.compareAndSet(value, FlashState.copy((FlashState) value, null, null, null, TextInput.of(accessCode), null, false, null, null, null, false, null, null, 0L, null, false, null, null, null, null, null, null, null, false, 16777191))) {
                                break;
                            }
                        }
                    }
                    return Unit.INSTANCE;
                }
            case 12: {
                    PairingTarget target = (PairingTarget) obj;
                    target.getClass();
                    FlashController viewModel = (FlashController) this.receiver;
                    viewModel.getClass();
                    if (viewModel.canProceed()) {
                        Job previousJob = viewModel.getSessionScanJob();
                        if (previousJob != null) {
                            previousJob.cancel(null);
                        }
                        LiveDataHandle counter = viewModel.getLiveDataHandle();
                        long previous = counter.lastIssued;
                        long generation = previous != Long.MAX_VALUE ? 1 + previous : 1L;
                        counter.lastIssued = generation;
                        counter.current = generation;
                        long elapsedSinceStart = viewModel.elapsedSinceStart();
                        MutableStateFlow stateFlow = viewModel.getStateFlow();
                        while (true) {
                            Object value = stateFlow.getValue();
                            FlashState state = (FlashState) value;
                            if (stateFlow.compareAndSet(value, FlashState.copy(state, FlashPhase.P_KEY, null, null, null, null, false, null, null, null, false, null, target, generation, PairingStep.WAITING_FOR_P_KEY, false, null, null, null, null, state.getTimeline().begin(FlowStage.BLE_CONNECTION, elapsedSinceStart), null, null, false, 15173630))) {
                                break;
                            }
                        }
                        viewModel.setSessionScanJob(Utils.launch(CoreExtensions.viewModelScope(viewModel), null, new LaunchedJobBlock(viewModel, target, generation, null, 1), 3));
                    }
                    return Unit.INSTANCE;
                }
            case 13: {
                    ((ErrorHandler) this.receiver).handle((Throwable) obj);
                    return Unit.INSTANCE;
                }
            case 14: {
                    char[] session = (char[]) obj;
                    session.getClass();
                    FirmwareServiceClient firmwareServiceClient = (FirmwareServiceClient) this.receiver;
                    synchronized (firmwareServiceClient.sessionLock) {
                        char[] current = firmwareServiceClient.accessSession;
                        if (current != null && Arrays.equals(current, session)) {
                            char[] toClear = firmwareServiceClient.accessSession;
                            Arrays.fill(toClear, 0, toClear.length, '\u0000');
                            firmwareServiceClient.accessSession = null;
                        }
                    }
                    return Unit.INSTANCE;
                }
            case 15:
                return handleEvent(obj);
            case 16: {
                    long position = ((PointerPosition) obj).packed;
                    TapNode tapNode = (TapNode) this.receiver;
                    tapNode.getClass();
                    TapHandler handler = (TapHandler) NodeLocals.currentValueOf(tapNode, TapLocals.HANDLER);
                    if (handler != null) {
                        TapAction action = new TapAction(tapNode, position);
                        Utils.launch(tapNode.coroutineScope(), null, new LaunchedJobBlock(tapNode, position, handler, action, null), 3);
                    }
                    return Unit.INSTANCE;
                }
            case 17: {
                    StateSource listener = (StateSource) obj;
                    ((ListenerHolder) this.receiver).listeners.add(listener);
                    return Unit.INSTANCE;
                }
            default: {
                    KeyEvent keyEvent = ((KeyInput) obj).event;
                    TextInputSession session = (TextInputSession) this.receiver;
                    InputState inputState = session.inputState;
                    boolean editable = session.editable;
                    boolean handled = true;
                    CommitText commitText = null;
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && !Character.isISOControl(keyEvent.getUnicodeChar())) {
                        DeadKeyState deadKeys = session.deadKeys;
                        deadKeys.getClass();
                        int unicodeChar = keyEvent.getUnicodeChar();
                        Integer codePoint = null;
                        if ((Integer.MIN_VALUE & unicodeChar) != 0) {
                            deadKeys.pendingDeadChar = Integer.valueOf(unicodeChar & Integer.MAX_VALUE);
                        } else {
                            Integer pending = deadKeys.pendingDeadChar;
                            if (pending != null) {
                                deadKeys.pendingDeadChar = null;
                                int deadChar = KeyCharacterMap.getDeadChar(pending.intValue(), unicodeChar);
                                Integer combined = Integer.valueOf(deadChar);
                                if (deadChar == 0) {
                                    combined = null;
                                }
                                codePoint = combined == null ? Integer.valueOf(unicodeChar) : combined;
                            } else {
                                codePoint = Integer.valueOf(unicodeChar);
                            }
                        }
                        if (codePoint != null) {
                            String string = new StringBuilder().appendCodePoint(codePoint.intValue()).toString();
                            commitText = new CommitText(string, 1);
                        }
                    }
                    if (commitText != null) {
                        if (editable) {
                            session.applyCommands(KotlinUtils.listOf(commitText));
                            inputState.lastEdit = null;
                        } else {
                            handled = false;
                        }
                    } else if (KeyEvents.type(keyEvent) == 2) {
                        KeyCommand command = KeyMappings.DEFAULT.map(keyEvent);
                        if (command != null && (!command.editsText || editable)) {
                            BooleanHolder result = new BooleanHolder();
                            result.value = true;
                            KeyCommandLambda action = new KeyCommandLambda(command, session, result, 11);
                            EditorValue value;
                            EditorBuffer buffer = new EditorBuffer(value = session.value, session.offsetMapping, session.layout.layoutResult(), inputState);
                            action.invoke(buffer);
                            if (!TextRanges.equal(buffer.selection, value.selection) || !KotlinUtils.areEqual(buffer.text, value.text)) {
                                session.onValueChange.invoke(EditorValue.copy(value, buffer.text, buffer.selection, 4));
                            }
                            session.editState.modified = true;
                            handled = result.value;
                        } else {
                            handled = false;
                        }
                    } else {
                        handled = false;
                    }
                    return handled;
                }
        }
    }

    public ActionHandler(int arity, Object receiver, Class owner, String name, String signature, int flags, int caseIndex) {
        super(arity, flags, owner, receiver, name, signature);
        this.caseIndex = caseIndex;
    }
}
