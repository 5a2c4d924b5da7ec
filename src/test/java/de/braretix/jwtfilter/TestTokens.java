/*
 * Each instance is an independent key pair with its own file, so a test creates two to get tokens
 * the first key set rejects; the files go away with the caller's temporary directory.
 */
package de.braretix.jwtfilter;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;
import org.jspecify.annotations.Nullable;

/**
 * An RSA key whose public part is written as a JSON Web Key Set file, and tokens signed with it. Every key has the
 * same key id, so a token of another instance only fails on its signature.
 */
final class TestTokens {
    private final RsaJsonWebKey _key;
    private final Path _jwksFile;

    TestTokens(Path directory) throws JoseException, IOException {
        _key = RsaJwkGenerator.generateJwk(2048);
        _key.setKeyId("test-key");
        // createTempFile picks a new name each time, so several instances can share one directory.
        _jwksFile = Files.createTempFile(directory, "jwks", ".json");
        // Only the public parameters are written, so the file can verify tokens but not sign them.
        Files.writeString(_jwksFile, new JsonWebKeySet(_key).toJson(), StandardCharsets.UTF_8);
    }

    URI jwksLocation() {
        return _jwksFile.toUri();
    }

    /**
     * A token for the subject, valid for ten minutes, or expired ten minutes ago when minutes is negative.
     */
    String token(@Nullable String subject, int minutes) throws JoseException {
        final JwtClaims claims = new JwtClaims();
        claims.setSubject(subject);
        // token("alice", -10) sets the expiry to ten minutes before now.
        claims.setExpirationTimeMinutesInTheFuture(minutes);
        // A random jti lets two tokens with equal subjects be told apart.
        claims.setGeneratedJwtId();
        final JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(_key.getPrivateKey());
        // The kid header is what the verifier's key resolver matches against the set.
        jws.setKeyIdHeaderValue(_key.getKeyId());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        return jws.getCompactSerialization();
    }

    String token(String subject) throws JoseException {
        return token(subject, 10);
    }
}
