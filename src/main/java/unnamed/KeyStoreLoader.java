/*
 * Supplies a freshly loaded AndroidKeyStore instance on every get call. Any failure becomes a
 * KeyStorageException.
 */
package unnamed;

import java.security.KeyStore;

// Opens the device's Android Keystore
public final class KeyStoreLoader implements KeyStoreProvider {
    public final int id;

    public KeyStoreLoader(final int id) {
        this.id = id;
    }

    @Override
    public KeyStore get() {
        try {
            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore provider is loaded with a null parameter, as it takes no stream
            // or password.
            keyStore.load(null);
            return keyStore;
        } catch (Exception e) {
            throw new KeyStorageException("Android Keystore is unavailable", e);
        }
    }
}
