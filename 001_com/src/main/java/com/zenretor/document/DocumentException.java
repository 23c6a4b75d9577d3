package com.zenretor.document;

/**
 * This exception will be thrown, if
 * anything goes wrong inside all {@link DocumentTransformer}
 * implementations.
 */
public class DocumentException extends Exception {

    /**
     * Carries a translated message together with the underlying failure, so callers get a readable
     * reason and can still inspect the original error.
     */
    public DocumentException(String message, Throwable cause) {
        super(message, cause);
    }

}
