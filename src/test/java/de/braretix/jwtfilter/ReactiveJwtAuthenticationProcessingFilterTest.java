/*
 * Drives the reactive filter with mock exchanges and a chain that records the Authentication found
 * in the reactive security context, so every case reads as a principal or null. Tokens travel in
 * the just-token header or the just-id cookie, and matchers added per test decide which of them a
 * path needs. A rejected token never stops the request: the chain still runs, only without a
 * context, while exceptions thrown by the chain go to the error handler once one is set.
 */
package de.braretix.jwtfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.braretix.jwtfilter.verifier.JwtVerificationConstraintBuilder;
import de.braretix.jwtfilter.verifier.JwtVerifier;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.jose4j.jwt.JwtClaims;
import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.HttpCookie;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;

import reactor.core.publisher.Mono;

class ReactiveJwtAuthenticationProcessingFilterTest {
    @TempDir
    static Path _directory;

    private static TestTokens _tokens;
    private static TestTokens _otherTokens;

    @BeforeAll
    static void createKeys() throws Exception {
        _tokens = new TestTokens(_directory);
        // This key set is never handed to a filter, so its tokens are well-formed but wrongly
        // signed.
        _otherTokens = new TestTokens(_directory);
    }

    /**
     * A new filter per call keeps matchers added in one test out of the others.
     */
    private static ReactiveJwtAuthenticationProcessingFilter filter() {
        return new ReactiveJwtAuthenticationProcessingFilter(new JwtVerifier(_tokens.jwksLocation()));
    }

    /**
     * Runs the request through the filter and returns the Authentication the chain saw, failing when the chain did
     * not run.
     */
    private static @Nullable Authentication authenticate(ReactiveJwtAuthenticationProcessingFilter filter,
                                                         MockServerHttpRequest.BaseBuilder<?> request) {
        // The flag tells a chain that never ran apart from one that ran unauthenticated, since
        // both leave seen null.
        final AtomicBoolean chainRan = new AtomicBoolean();
        final AtomicReference<Authentication> seen = new AtomicReference<>();
        filter.filter(MockServerWebExchange.from(request), exchange -> {
            chainRan.set(true);
            // Without a context from the filter getContext is empty, doOnNext never fires and seen
            // stays null; block then waits for the whole pipeline.
            return ReactiveSecurityContextHolder.getContext().doOnNext(context -> seen.set(context.getAuthentication())).then();
        }).block();
        assertTrue(chainRan.get());
        return seen.get();
    }

    private static MockServerHttpRequest.BaseBuilder<?> header(String path, String token) {
        return MockServerHttpRequest.get(path).header("just-token", token);
    }

    private static MockServerHttpRequest.BaseBuilder<?> cookie(String path, String token) {
        return MockServerHttpRequest.get(path).cookie(new HttpCookie("just-id", token));
    }

    @Test
    void headerTokenAuthenticatesItsSubject() throws Exception {
        assertEquals("alice", authenticate(filter(), header("/any", _tokens.token("alice"))).getPrincipal());

        // Empty, expired, subjectless and foreign-signed tokens; the token itself serves as the
        // failure message.
        for (String bad : List.of("", _tokens.token("alice", -10), _tokens.token(null, 10),
                                  _otherTokens.token("alice"))) {
            assertNull(authenticate(filter(), header("/any", bad)), bad);
        }
    }

    @Test
    void cookieAloneAuthenticatesOnlyOnCookieOnlyPaths() throws Exception {
        final ReactiveJwtAuthenticationProcessingFilter filter = filter()
            .applyAllowCookieOnlyVerificationMatcher(ServerWebExchangeMatchers.pathMatchers("/web/**"));

        assertEquals("alice", authenticate(filter, cookie("/web/page", _tokens.token("alice"))).getPrincipal());
        // Outside the cookie-only paths the same cookie is not enough.
        assertNull(authenticate(filter, cookie("/api/data", _tokens.token("alice"))));
    }

    @Test
    void requiredCookieIgnoresTheHeader() throws Exception {
        final ReactiveJwtAuthenticationProcessingFilter filter = filter()
            .applyRequireCookieVerificationMatcher(ServerWebExchangeMatchers.pathMatchers("/web/**"));

        assertEquals("alice", authenticate(filter, cookie("/web/page", _tokens.token("alice"))).getPrincipal());
        // A valid header token does not replace the required cookie.
        assertNull(authenticate(filter, header("/web/page", _tokens.token("alice"))));
    }

    @Test
    void cookieAndHeaderMustNameTheSameSubject() throws Exception {
        final ReactiveJwtAuthenticationProcessingFilter filter = filter()
            .applyRequireCookieAndHeaderVerificationMatcher(ServerWebExchangeMatchers.pathMatchers("/both/**"));
        final String cookieToken = _tokens.token("alice");

        // Both tokens name alice but carry different random JWT ids, so comparing the ids shows
        // whose claims became the credentials.
        final Authentication authentication =
            authenticate(filter, cookie("/both", cookieToken).header("just-token", _tokens.token("alice")));
        // The cookie's claims are handed on, not the header's.
        assertEquals(new JwtVerifier(_tokens.jwksLocation()).verify(new JwtVerificationConstraintBuilder(), cookieToken).getJwtId(),
                     ((JwtClaims) authentication.getCredentials()).getJwtId());
        // Cookie and header signed by one key but for different subjects are rejected.
        assertNull(authenticate(filter, cookie("/both", cookieToken).header("just-token", _tokens.token("bob"))));
        // A lone cookie fails on these paths because the header is required too.
        assertNull(authenticate(filter, cookie("/both", cookieToken)));
    }

    @Test
    void ignoredRequestsRunTheChainWithoutLookingAtTokens() throws Exception {
        final ReactiveJwtAuthenticationProcessingFilter filter = filter()
            .applyIgnoreFilterMatcher(ServerWebExchangeMatchers.pathMatchers("/public/**"));

        // A valid token on an ignored path still leaves no authentication, so the filter never
        // read it.
        assertNull(authenticate(filter, header("/public/page", _tokens.token("alice"))));
        // A request without any token still reaches the chain.
        assertNull(authenticate(filter, MockServerHttpRequest.get("/any")));
    }

    @Test
    void keySetThatCannotBeLoadedFailsTheAuthentication() throws Exception {
        final ReactiveJwtAuthenticationProcessingFilter filter =
            new ReactiveJwtAuthenticationProcessingFilter(new JwtVerifier(_directory.resolve("missing.json").toUri()));

        // A key set that cannot be loaded leaves the request unauthenticated rather than failing
        // filter.
        assertNull(authenticate(filter, header("/any", _tokens.token("alice"))));
    }

    @Test
    void authenticationExceptionInTheChainReachesTheErrorHandler() throws Exception {
        final ReactiveJwtAuthenticationProcessingFilter filter = filter();
        final BadCredentialsException denied = new BadCredentialsException("denied");
        final MockServerWebExchange exchange = MockServerWebExchange.from(header("/any", _tokens.token("alice")));

        // Without an error handler the chain's exception comes out of filter as the same instance.
        assertSame(denied, assertThrows(BadCredentialsException.class,
                                        () -> filter.filter(exchange, chained -> Mono.error(denied)).block()));

        final AtomicReference<Exception> handled = new AtomicReference<>();
        // Once set, the handler receives that instance, and its empty Mono lets the request
        // complete without error.
        filter.setAuthenticationErrorHandler((webFilterExchange, exception) -> {
            handled.set(exception);
            return Mono.empty();
        });
        filter.filter(exchange, chained -> Mono.error(denied)).block();
        assertSame(denied, handled.get());
    }
}
