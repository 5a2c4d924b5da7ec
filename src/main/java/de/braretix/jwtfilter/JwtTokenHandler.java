/*
 * Verifies JWTs taken from a header, a cookie or both, and turns the verified claims into a Spring
 * Authentication. Every public entry point ends in handleToken. It requires a subject, asks the
 * JwtVerifier for the claims and wraps them in a JwtAuthenticationToken. Verification and
 * key-loading failures are logged and reach callers as JwtAuthenticationException.
 * handleEitherToken and handleDualToken decide how the two token sources combine.
 */
package de.braretix.jwtfilter;

import com.google.common.base.Strings;

import de.braretix.jwtfilter.keys.JwtKeyLoadingException;
import de.braretix.jwtfilter.verifier.JwtVerificationConstraintBuilder;
import de.braretix.jwtfilter.verifier.JwtVerifier;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;

/**
 * NOTE: Don't propagate JwtKeyLoadingException or MalformedClaimException, but JwtAuthenticationException. Caller
 * filters that want to ensure that authentication fails when something unexpected happened need a method that
 * guarantees to throw a JwtAuthenticationException.
 */
final class JwtTokenHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(JwtTokenHandler.class);

    private final JwtVerifier _jwtVerifier;

    public JwtTokenHandler(JwtVerifier jwtVerifier) {
        _jwtVerifier = jwtVerifier;
    }

    public static String assertNonEmpty(@Nullable String token) throws JwtAuthenticationException {
        if (Strings.isNullOrEmpty(token)) {
            throw new JwtAuthenticationException("Expected token was null or empty.");
        }

        return token;
    }

    public Authentication handleCookieToken(String cookieToken) throws JwtAuthenticationException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Authentication attempt with just-id cookie.");
        }
        return handleToken(cookieToken);
    }

    public Authentication handleHeaderToken(String headerToken) throws JwtAuthenticationException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Authentication attempt with just-token header.");
        }

        return handleToken(headerToken);
    }

    public Authentication handleEitherToken(@Nullable String headerToken, @Nullable String cookieToken) throws JwtAuthenticationException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Authentication attempt with either just-token header or just-id cookie.");
        }

        // When both tokens are present, both must pass handleDualToken rather than just one. An
        // empty string counts as absent, so a header "a" with an empty cookie takes the
        // header-only branch.
        if (!Strings.isNullOrEmpty(headerToken) && !Strings.isNullOrEmpty(cookieToken)) {
            return handleDualToken(headerToken, cookieToken);
        } else if (!Strings.isNullOrEmpty(headerToken)) {
            return handleToken(headerToken);
        } else if (!Strings.isNullOrEmpty(cookieToken)) {
            return handleToken(cookieToken);
        } else {
            throw new JwtAuthenticationException("Header and cookie tokens not set.");
        }
    }

    public Authentication handleDualToken(String headerToken, String cookieToken) throws JwtAuthenticationException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Authentication attempt with just-token header and just-id cookie.");
        }
        // Each token is verified on its own before the principals are compared, so a failure in
        // either one throws before the match check.
        var cookieAuth = handleToken(cookieToken);
        var headerAuth = handleToken(headerToken);
        // A pair whose principals differ is rejected; on a match the cookie's Authentication is
        // the one returned.
        if (!headerAuth.getPrincipal().equals(cookieAuth.getPrincipal())) {
            throw new JwtAuthenticationException("Tokens do not match.");
        } else {
            return cookieAuth;
        }
    }

    public Authentication handleToken(String token) throws JwtAuthenticationException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Verifying JWT.");
        }
        try {
            // A fresh builder is made on each call, with the subject claim required, so a token
            // without "sub" fails verification.
            final JwtVerificationConstraintBuilder constraintBuilder = new JwtVerificationConstraintBuilder().withRequireSubject();
            final JwtClaims claims = _jwtVerifier.verify(constraintBuilder, token);
            final Authentication authentication = new JwtAuthenticationToken(claims);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("JWT claims: " + claims.toJson());
            }

            return authentication;
        } catch (InvalidJwtException | MalformedClaimException e) {
            LOGGER.debug(e.getMessage());
        } catch (JwtKeyLoadingException e) {
            LOGGER.error(e.getMessage(), e);
        }

        // This is reached only after one of the catch blocks ran, because the try block returns on
        // success.
        throw new JwtAuthenticationException("Could not verify token.");
    }
}
