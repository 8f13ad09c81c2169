/*
 * A source of KeyStore instances, as implemented by KeyStoreLoader.
 */
package unnamed;

import java.security.KeyStore;

public interface KeyStoreProvider {
    KeyStore get();
}
