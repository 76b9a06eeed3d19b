/*
 * Checked exception thrown by the encryption code for cryptographic failures and malformed
 * records, often wrapping the underlying JCA exception.
 */
package com.valnelio.encryption;

public class PamEncryptionException extends Exception {

    private static final long serialVersionUID = -4691873975936047951L;

    public PamEncryptionException() {

    }

    public PamEncryptionException(String s, Throwable t) {
        super(s, t);
    }

    public PamEncryptionException(String s) {
        super(s);
    }

    public PamEncryptionException(Throwable t) {
        super(t);
    }

}
