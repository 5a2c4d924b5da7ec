/*
 * Reads and parses the key set on every call, then builds a consumer from the caller's constraints
 * with those keys, so a changed key set applies to the next token without a restart.
 */
package de.braretix.jwtfilter.verifier;

import com.google.common.io.Resources;

import de.braretix.jwtfilter.keys.JwtKeyLoadingException;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.keys.resolvers.JwksVerificationKeyResolver;
import org.jose4j.lang.JoseException;

/**
 * Verifies JWTs with the keys of a JSON Web Key Set, read from its location ({@code file:} or {@code http(s):}) for
 * each verification.
 */
public class JwtVerifier {
    private final URI _jwksLocation;

    public JwtVerifier(URI jwksLocation) {
        _jwksLocation = jwksLocation;
    }

    /**
     * Returns the claims of a token that is signed by a key of the key set and meets the given constraints.
     */
    public JwtClaims verify(JwtVerificationConstraintBuilder constraintBuilder, String token)
        throws InvalidJwtException, JwtKeyLoadingException {
        final JsonWebKeySet keySet;
        try {
            keySet = new JsonWebKeySet(Resources.toString(_jwksLocation.toURL(), StandardCharsets.UTF_8));
        } catch (IOException | JoseException e) {
            // Read and parse failures become one checked exception that names the location.
            throw new JwtKeyLoadingException("Could not load JSON Web Key Set from " + _jwksLocation, e);
        }

        // The resolver picks a key by the token's key id; processToClaims throws
        // InvalidJwtException when the signature, the expiry or a required claim fails.
        return constraintBuilder.build(new JwksVerificationKeyResolver(keySet.getJsonWebKeys())).processToClaims(token);
    }
}
