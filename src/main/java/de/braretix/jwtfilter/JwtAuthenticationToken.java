/*
 * Carries verified claims into Spring Security; the subject is read once at construction and the
 * getters return the narrowed types.
 */
package de.braretix.jwtfilter;

import com.google.common.collect.ImmutableList;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jspecify.annotations.Nullable;
import org.springframework.security.authentication.AbstractAuthenticationToken;

/**
 * Authenticated {@link org.springframework.security.core.Authentication} made from verified {@link JwtClaims}. The
 * principal is the subject claim, the claims themselves are the credentials. No authorities are granted.
 */
public class JwtAuthenticationToken extends AbstractAuthenticationToken {
    private final JwtClaims _claims;
    private final @Nullable String _subject;

    public JwtAuthenticationToken(JwtClaims claims) throws MalformedClaimException {
        super(ImmutableList.of());
        _claims = claims;
        // A subject claim that is not a string makes the constructor throw, and a token with no
        // subject gives a null principal.
        _subject = claims.getSubject();
        // No check happens here, so only claims that have already passed verification may be
        // passed in.
        setAuthenticated(true);
    }

    @Override
    public JwtClaims getCredentials() {
        return _claims;
    }

    @Override
    public @Nullable String getPrincipal() {
        return _subject;
    }
}
