/*
 * Runs JwtVerifier against key set files that TestTokens writes to a temporary directory: a token
 * from that key yields its claims, a token from another key fails verification, and a file that
 * does not exist surfaces as a key loading failure.
 */
package de.braretix.jwtfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.braretix.jwtfilter.keys.JwtKeyLoadingException;
import de.braretix.jwtfilter.verifier.JwtVerificationConstraintBuilder;
import de.braretix.jwtfilter.verifier.JwtVerifier;

import java.net.URI;
import java.nio.file.Path;

import org.jose4j.jwt.consumer.InvalidJwtException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JwtVerifierTest {
    @TempDir
    Path _directory;

    @Test
    void verifiesTokensSignedByAKeyOfTheKeySet() throws Exception {
        final TestTokens tokens = new TestTokens(_directory);
        final JwtVerifier verifier = new JwtVerifier(tokens.jwksLocation());

        assertEquals("alice", verifier.verify(new JwtVerificationConstraintBuilder(), tokens.token("alice")).getSubject());
        // A fresh TestTokens has its own key under the same key id, so a key is found but the
        // signature check fails.
        assertThrows(InvalidJwtException.class, () -> verifier.verify(new JwtVerificationConstraintBuilder(),
                                                                      new TestTokens(_directory).token("alice")));
    }

    @Test
    void keySetThatCannotBeLoadedFails() throws Exception {
        // Nothing is ever written to this path, so loading fails before the token is examined.
        final URI missing = _directory.resolve("missing.json").toUri();

        final JwtKeyLoadingException e = assertThrows(JwtKeyLoadingException.class, () ->
            new JwtVerifier(missing).verify(new JwtVerificationConstraintBuilder(), new TestTokens(_directory).token("alice")));
        assertTrue(e.getMessage().contains(missing.toString()));
    }
}
