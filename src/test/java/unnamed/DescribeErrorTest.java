/*
 * Pins the messages FlashController.Companion.describeError picks for network, update, BLE,
 * keystore and server-code failures, and how deep in a cause chain each is still found. wrapped(e,
 * n) places e n causes below the top.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.ProviderException;
import javax.net.ssl.SSLHandshakeException;
import org.junit.Test;

public class DescribeErrorTest {
    private static String describe(final Throwable error) {
        return FlashController.Companion.describeError(error);
    }

    private static Throwable wrapped(final Throwable error, final int times) {
        Throwable outer = error;
        for (int i = 0; i < times; i++) {
            outer = new RuntimeException("wrapped", outer);
        }
        return outer;
    }

    @Test
    public void serviceFailuresComeFirst() {
        // The network classifier finds an UnknownHostException two wraps down but returns null for
        // it at eight.
        assertEquals("网络连接失败，请根据弹窗诊断信息处理", describe(wrapped(new UnknownHostException("api.example"), 2)));
        assertEquals("安全连接未建立，请根据弹窗诊断信息处理", describe(new SSLHandshakeException("pin")));
        assertEquals("服务器暂时不可用，请根据弹窗诊断信息处理", describe(new SocketException("reset")));
        assertEquals("当前版本需要更新，请根据弹窗提示处理", describe(new ServerErrorException("old", "APP_UPDATE_REQUIRED")));
        assertEquals(null, ServiceFailures.classify(wrapped(new UnknownHostException("api.example"), 8)));
    }

    @Test
    public void bleAuthorizationErrorsReadTheServerCodeInTheirChain() {
        // A BLE error whose cause carries no server code gets the generic BLE retry message; a
        // server code one wrap down still selects its specific message.
        assertEquals("蓝牙资源获取失败，请稍后重试", describe(new BleAuthorizationException("ble", new IllegalStateException())));
        assertEquals("授权会话已过期，请重新验证密钥",
                describe(new BleAuthorizationException("ble", wrapped(new ServerErrorException("e", "ACCESS_SESSION_INVALID"), 1))));
        assertEquals("安全连接失败，请检查网络后重试",
                describe(new BleAuthorizationException("ble", new ServerErrorException("e", "SECURE_TRANSPORT_REJECTED"))));
    }

    @Test
    public void keystoreFailuresAreFoundAtMostSevenCausesDown() {
        // A ProviderException seven wraps down gets the keystore message; at eight it is missed
        // and the default message is returned.
        assertEquals("设备安全密钥初始化失败，请更新系统或更换设备后重试", describe(wrapped(new ProviderException("strongbox"), 7)));
        assertEquals("设备安全校验未通过，请稍后重试", describe(wrapped(new ProviderException("strongbox"), 8)));
    }

    @Test
    public void serverCodesMapToTheirMessagesAndUnknownOnesToTheDefault() {
        assertEquals("授权密钥已过期", describe(wrapped(new ServerErrorException("e", "ACCESS_KEY_EXPIRED"), 3)));
        assertEquals("设备安全凭据无效，请重新安装应用", describe(new ServerErrorException("e", "INSTALLATION_MISMATCH")));
        // An unknown code, or a known one buried eight wraps deep, falls back to the default
        // message.
        assertEquals("设备安全校验未通过，请稍后重试", describe(new ServerErrorException("e", "SOMETHING_ELSE")));
        assertEquals("设备安全校验未通过，请稍后重试", describe(wrapped(new ServerErrorException("e", "ACCESS_KEY_EXPIRED"), 8)));
    }
}
