package unnamed;

import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;

public final class ActionHandler extends ContinuationBase implements StateSource {
    public final int caseIndex;

    public ActionHandler(HandshakeSession session, int i1) {
        super(1, 0, HandshakeSession.class, session, i1 == 2 ? "activatePasswordAndEncryptAuth" : "acceptCurrentHandshakeCandidate",
                i1 == 2 ? "activatePasswordAndEncryptAuth([B)[B" : "acceptCurrentHandshakeCandidate([B)Lcom/emotorflash/android/core/ble/BleHandshakeStatus;");
        this.caseIndex = i1;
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
                ServiceConnectData callback = null;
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
        return UnitObject.INSTANCE;
    }

    @Override // unnamed.StateSource
    public final Object invoke(Object obj) {
        switch (this.caseIndex) {
                            case 0: {
                    boolean booleanValue = ((Boolean) obj).booleanValue();
                    TrackingNode node = (TrackingNode) this.receiver;
                    ItemSet items = node.trackedItems;
                    if (booleanValue) {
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
                                        int i2 = 8 - ((~(i - length)) >>> 31);
                                        for (int i3 = 0; i3 < i2; i3++) {
                                            if ((j & 255) < 128) {
                                                TrackedItem item = (TrackedItem) elements[(i << 3) + i3];
                                                CoroutineUtils.launch(node.coroutineScope(), null, new ItemJobBlock(node, item, null, 0), 3);
                                            }
                                            j >>= 8;
                                        }
                                        if (i2 != 8) {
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
                                CoroutineUtils.launch(node.coroutineScope(), null, new ItemJobBlock(node, currentItem, null, 1), 3);
                            }
                        }
                        items.clear();
                        node.currentItem = null;
                    }
                    return UnitObject.INSTANCE;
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
                            SecureChannel f = session.channel;
                            synchronized (f) {
                                f.checkNotCleared();
                                if (f.state != ChannelState.SECURE) {
                                    throw new IllegalStateException("Password key is only valid in an active SN session");
                                }
                                if (password.length != 32) {
                                    throw new IllegalArgumentException("SET_PWD password must be 32 bytes");
                                }
                                byte[] passwordKey = SecureUtils.copyOfRange(0, 16, password);
                                try {
                                    SecureUtils.wipe(f.key);
                                    f.key = Arrays.copyOf(passwordKey, passwordKey.length);
                                } finally {
                                    Arrays.fill(passwordKey, 0, passwordKey.length, (byte) 0);
                                }
                            }
                            int boardType = preComm.boardId;
                            String sn = preComm.serialNumber;
                            if (CommBoards.isValidSerial(sn)) {
                                Iterable<CommBoard> iterable = CommBoards.ALL;
                                ArrayList arrayList = new ArrayList(CollectionUtils.sizeOrDefault(iterable));
                                for (CommBoard board : iterable) {
                                    arrayList.add(Integer.valueOf(board.code & 255));
                                }
                                if (arrayList.contains(Integer.valueOf(boardType))) {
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
                            Iterable<CommBoard> iterable = CommBoards.ALL;
                            ArrayList arrayList = new ArrayList(CollectionUtils.sizeOrDefault(iterable));
                            for (CommBoard board : iterable) {
                                arrayList.add(Integer.valueOf(board.code & 255));
                            }
                            if (arrayList.contains(Integer.valueOf(boardType))) {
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
                        byte[] received = session.channel.receive(response);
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
                    SecureChannel f2 = (SecureChannel) this.receiver;
                    synchronized (f2) {
                        f2.checkNotCleared();
                        if (f2.state != ChannelState.PRE_COMM) {
                            throw new IllegalStateException("SN mode can only start after PRE_COMM");
                        }
                        if (auth.length != 16) {
                            throw new IllegalArgumentException("PRE_COMM auth must be 16 bytes");
                        }
                        byte[] scratch = f2.scratch;
                        Arrays.fill(scratch, 0, scratch.length, (byte) 0);
                        SecureUtils.copyInto(auth, f2.scratch, 0, 0, 0, 14);
                        SecureUtils.wipe(f2.nonce);
                        f2.nonce = Arrays.copyOf(auth, auth.length);
                        f2.counter = 0L;
                        f2.lastSentCounter = null;
                        f2.state = ChannelState.SECURE;
                    }
                    return UnitObject.INSTANCE;
                }
            case 7: {
                    byte[] response = (byte[]) obj;
                    response.getClass();
                    DisIapClient client = (DisIapClient) this.receiver;
                    client.getClass();
                    byte[] received;
                    try {
                        received = client.channel.receive(response);
                    } catch (ChannelException | FrameFormatException unused) {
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
                    FlashViewModel viewModel = (FlashViewModel) this.receiver;
                    StateFlowCell stateFlow = viewModel.stateFlow;
                    if (viewModel.canProceed()) {
                        ServiceConnectData job = viewModel.retryJob;
                        if (job == null || !job.isActive()) {
                            FlashUiState state = (FlashUiState) stateFlow.getValue();
                            if (state.screen == Screen.CATALOG && state.catalogItems.contains(item)) {
                                Object value = stateFlow.getValue();
                                FlashUiState updated = FlashUiState.copy((FlashUiState) value, null, null, null, null, null, false, null, null, null, false, null, null, 0L, null, false, null, item, new RiskNoticeState(), null, null, null, null, false, 15532031);
                                while (!stateFlow.compareAndSet(value, updated)) {
                                    value = stateFlow.getValue();
                                    updated = FlashUiState.copy((FlashUiState) value, null, null, null, null, null, false, null, null, null, false, null, null, 0L, null, false, null, item, new RiskNoticeState(), null, null, null, null, false, 15532031);
                                }
                                viewModel.retryJob = CoroutineUtils.launch(CoreExtensions.viewModelScope(viewModel), null, new CatalogJobBlock(viewModel, item, null, 8), 3);
                            }
                        }
                    }
                    return UnitObject.INSTANCE;
                }
            case 9: {
                    int index = ((Number) obj).intValue();
                    FlashViewModel viewModel = (FlashViewModel) this.receiver;
                    StateFlowCell stateFlow = viewModel.stateFlow;
                    while (true) {
                        Object value = stateFlow.getValue();
                        FlashUiState state = (FlashUiState) value;
                        RiskNoticeState notice = state.riskNotice;
                        notice.getClass();
                        if (index < 0 || index >= 6) {
                            Log.illegalArgument("Failed requirement.");
                            return null;
                        }
                        if (stateFlow.compareAndSet(value, FlashUiState.copy(state, null, null, null, null, null, false, null, null, null, false, null, null, 0L, null, false, null, null, RiskNoticeState.copy(notice, notice.acknowledged ^ (1 << index), 0L, false, 6), null, null, null, null, false, 16646143))) {
                            return UnitObject.INSTANCE;
                        }
                    }
                }
            case 10: {
                    long delta = ((Number) obj).longValue();
                    FlashViewModel viewModel = (FlashViewModel) this.receiver;
                    StateFlowCell stateFlow = viewModel.stateFlow;
                    if (delta > 0) {
                        if (((FlashUiState) stateFlow.getValue()).screen == Screen.RISK_NOTICE) {
                            Number number = viewModel.cachedTimestamp;
                            boolean minimumElapsed = number != null && SystemClock.elapsedRealtime() - number.longValue() >= viewModel.retryDelayMillis;
                            while (true) {
                                Object value = stateFlow.getValue();
                                FlashUiState state = (FlashUiState) value;
                                RiskNoticeState notice = state.riskNotice;
                                long total = notice.elapsedMillis + delta;
                                if (stateFlow.compareAndSet(value, FlashUiState.copy(state, null, null, null, null, null, false, null, null, null, false, null, null, 0L, null, false, null, null, RiskNoticeState.copy(notice, 0, total, minimumElapsed && total >= viewModel.timeoutMillis, 1), null, null, null, null, false, 16646143))) {
                                    return UnitObject.INSTANCE;
                                }
                            }
                        }
                    }
                    return UnitObject.INSTANCE;
                }
            case 11: {
                    String str = (String) obj;
                    str.getClass();
                    FlashViewModel viewModel = (FlashViewModel) this.receiver;
                    viewModel.getClass();
                    StateFlowCell stateFlow = viewModel.stateFlow;
                    if (!((FlashUiState) stateFlow.getValue()).busy) {
                        while (true) {
                            Object value = stateFlow.getValue();
                            if (stateFlow.compareAndSet(value, FlashUiState.copy((FlashUiState) value, null, null, null, TextInput.of(str), null, false, null, null, null, false, null, null, 0L, null, false, null, null, null, null, null, null, null, false, 16777191))) {
                                break;
                            }
                        }
                    }
                    return UnitObject.INSTANCE;
                }
            case 12: {
                    PairingTarget target = (PairingTarget) obj;
                    target.getClass();
                    FlashViewModel viewModel = (FlashViewModel) this.receiver;
                    viewModel.getClass();
                    if (viewModel.canProceed()) {
                        ServiceConnectData previousJob = viewModel.sessionJob;
                        if (previousJob != null) {
                            previousJob.cancel(null);
                        }
                        SessionCounter counter = viewModel.handle;
                        long previous = counter.lastIssued;
                        long generation = previous != Long.MAX_VALUE ? 1 + previous : 1L;
                        counter.lastIssued = generation;
                        counter.active = generation;
                        long elapsedSinceStart = viewModel.elapsedSinceStart();
                        StateFlowCell stateFlow = viewModel.stateFlow;
                        while (true) {
                            Object value = stateFlow.getValue();
                            FlashUiState state = (FlashUiState) value;
                            if (stateFlow.compareAndSet(value, FlashUiState.copy(state, Screen.P_KEY, null, null, null, null, false, null, null, null, false, null, target, generation, PairingStep.WAITING_FOR_P_KEY, false, null, null, null, null, state.timeline.record(Stage.BLE_CONNECTION, elapsedSinceStart), null, null, false, 15173630))) {
                                break;
                            }
                        }
                        viewModel.sessionJob = CoroutineUtils.launch(CoreExtensions.viewModelScope(viewModel), null, new LaunchedJobBlock(viewModel, target, generation, null, 1), 3);
                    }
                    return UnitObject.INSTANCE;
                }
            case 13: {
                    ((ErrorHandler) this.receiver).handle((Throwable) obj);
                    return UnitObject.INSTANCE;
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
                    return UnitObject.INSTANCE;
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
                        CoroutineUtils.launch(tapNode.coroutineScope(), null, new LaunchedJobBlock(tapNode, position, handler, action, null), 3);
                    }
                    return UnitObject.INSTANCE;
                }
            case 17: {
                    StateSource listener = (StateSource) obj;
                    ((ListenerHolder) this.receiver).listeners.add(listener);
                    return UnitObject.INSTANCE;
                }
            default: {
                    KeyEvent keyEvent = ((KeyInput) obj).event;
                    TextInputSession session = (TextInputSession) this.receiver;
                    InputState inputState = session.inputState;
                    boolean editable = session.editable;
                    boolean handled = true;
                    CommitText commitText = null;
                    if (keyEvent.getAction() == 0 && !Character.isISOControl(keyEvent.getUnicodeChar())) {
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
