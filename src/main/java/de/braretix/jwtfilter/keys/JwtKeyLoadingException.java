/*
 * Checked exception that keeps the read or parse failure of the key set as its cause.
 */
package de.braretix.jwtfilter.keys;

/**
 * Thrown when the keys to verify JWTs with could not be loaded.
 */
public class JwtKeyLoadingException extends Exception {
    public JwtKeyLoadingException(String message, Throwable cause) {
        super(message, cause);
    }
}
