/*
 * Parses PRE_COMM answer frames and exposes a ViewModel's coroutine scope.
 */
package unnamed;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelKt;
import java.util.Arrays;
import kotlinx.coroutines.CoroutineScope;

public abstract class CoreExtensions {
    /** PRE_COMM answer: command 91, payload the board id, the 14-byte serial, the 16-byte auth. */
    public static PreCommResult parsePreComm(final byte[] frame) {
        final CandidateFrame decoded = FrameCodec.decodeCandidate(frame);
        try {
            // 31 bytes = 1 board byte + 14 serial + 16 auth; any other code or length throws.
            if (decoded.code != 91 || decoded.payload.length != 31) {
                throw new FrameFormatException("Not a PRE_COMM response");
            }
            // The mask gives a board id in 0..255; the auth bytes are copied so they survive the
            // zeroing in close.
            return new PreCommResult(decoded.payload[0] & 0xff, new String(decoded.payload, 1, 14, TextCharsets.DEFAULT),
                    Arrays.copyOfRange(decoded.payload, 15, 31));
        } finally {
            // Runs on success and failure alike, zeroing the decoded payload.
            decoded.close();
        }
    }

    public static CoroutineScope viewModelScope(final ViewModel viewModel) {
        return ViewModelKt.getViewModelScope(viewModel);
    }
}
