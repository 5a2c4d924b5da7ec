/*
 * Wraps a jose4j consumer builder so callers can only add claim requirements, while attaching the
 * key resolver and building stay package-private for the verifier.
 */
package de.braretix.jwtfilter.verifier;

import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.VerificationKeyResolver;

/**
 * Collects the constraints a JWT must meet besides its signature. {@link JwtVerifier} turns it into a
 * {@link JwtConsumer}; use a new builder for each token.
 */
public class JwtVerificationConstraintBuilder {
    private final JwtConsumerBuilder _consumerBuilder = new JwtConsumerBuilder();

    public JwtVerificationConstraintBuilder withRequireSubject() {
        _consumerBuilder.setRequireSubject();
        return this;
    }

    /**
     * Sets the resolver on the wrapped builder itself, so a second build reuses it.
     */
    JwtConsumer build(VerificationKeyResolver keyResolver) {
        return _consumerBuilder.setVerificationKeyResolver(keyResolver).build();
    }
}
