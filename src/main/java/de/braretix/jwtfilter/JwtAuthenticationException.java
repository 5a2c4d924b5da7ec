/*
 * Checked exception with only a message, so code turning tokens into an authentication must catch
 * or declare it.
 */
package de.braretix.jwtfilter;

/**
 * Thrown when a request cannot be authenticated by its JWTs: a token is missing or empty, does not verify, or does
 * not name the same subject as its counterpart.
 */
public class JwtAuthenticationException extends Exception {
    public JwtAuthenticationException(String message) {
        super(message);
    }
}
