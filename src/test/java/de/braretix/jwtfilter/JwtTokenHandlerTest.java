/*
 * Checks how JwtTokenHandler merges two optional tokens: one present token decides, two tokens
 * must name the same subject, and no token at all fails.
 */
package de.braretix.jwtfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.braretix.jwtfilter.verifier.JwtVerifier;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JwtTokenHandlerTest {
    @TempDir
    Path _directory;

    @Test
    void eitherTokenUsesWhatIsPresent() throws Exception {
        final TestTokens tokens = new TestTokens(_directory);
        final JwtTokenHandler handler = new JwtTokenHandler(new JwtVerifier(tokens.jwksLocation()));

        assertEquals("alice", handler.handleEitherToken(tokens.token("alice"), null).getPrincipal());
        // An empty string counts as absent, so the second token alone decides.
        assertEquals("bob", handler.handleEitherToken("", tokens.token("bob")).getPrincipal());
        assertEquals("alice", handler.handleEitherToken(tokens.token("alice"), tokens.token("alice")).getPrincipal());
        // Two valid tokens with different subjects fail instead of either one winning.
        assertThrows(JwtAuthenticationException.class,
                     () -> handler.handleEitherToken(tokens.token("alice"), tokens.token("bob")));
        // Null plus empty leaves no token, which is an error, not an anonymous result.
        assertThrows(JwtAuthenticationException.class, () -> handler.handleEitherToken(null, ""));
    }
}
