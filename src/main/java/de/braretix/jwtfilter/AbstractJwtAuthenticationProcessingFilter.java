/*
 * Declares the chainable setup a JWT filter offers regardless of its web stack; the reactive
 * filter fills in exchange matchers, and each registered matcher selects requests for one of four
 * treatments.
 */
package de.braretix.jwtfilter;

/**
 * Ignore and verification constraints of a JWT authentication filter. Each method registers one more matcher of its
 * type and returns the filter, so calls can be chained.
 *
 * @param <M> the request matcher type of the web stack the filter runs in
 */
public interface AbstractJwtAuthenticationProcessingFilter<M> {
    AbstractJwtAuthenticationProcessingFilter<M> applyIgnoreFilterMatcher(M matcher);

    AbstractJwtAuthenticationProcessingFilter<M> applyRequireCookieAndHeaderVerificationMatcher(M matcher);

    AbstractJwtAuthenticationProcessingFilter<M> applyRequireCookieVerificationMatcher(M matcher);

    AbstractJwtAuthenticationProcessingFilter<M> applyAllowCookieOnlyVerificationMatcher(M matcher);
}
