package de.braretix.jwtfilter;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import de.braretix.jwtfilter.verifier.JwtVerifier;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpCookie;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.server.authentication.AuthenticationWebFilter;
import org.springframework.security.web.server.authentication.ServerAuthenticationConverter;
import org.springframework.security.web.server.authentication.ServerAuthenticationFailureHandler;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.Exceptions;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Spring {@link WebFilter} that extracts JWT tokens from either a cookie or header or both. <br/>
 * Cookie and header tokens can be verified individually, both or either. Filters can be configured to ignore requests.
 * Different {@link ServerWebExchangeMatcher ServerWebExchangeMatchers} can be registered with
 * this filter to build complex constraints about which tokens should be handled and how.
 * <p>
 * Ignore and verification constraints need to be set up through
 * <ul>
 * <li>{@link #applyIgnoreFilterMatcher(ServerWebExchangeMatcher)}
 * <li>{@link #applyRequireCookieAndHeaderVerificationMatcher(ServerWebExchangeMatcher)}
 * <li>{@link #applyRequireCookieVerificationMatcher(ServerWebExchangeMatcher)}
 * <li>{@link #applyAllowCookieOnlyVerificationMatcher(ServerWebExchangeMatcher)}
 * </ul>
 * <p>
 * The filter features a fail-fast priority based on the specificity of the matcher types. Any number of matchers of
 * the same type can be registered with this filter. The priority works as follows:
 * <ol>
 * <li>Ignore Filter Matchers
 * <li>CookieAndHeaderVerification
 * <li>CookieVerification
 * <li>CookieOnlyVerification
 * </ol>
 * <p>
 * The following order of matcher prevents unnecessary auth failures because of missing tokens: Check at first the
 * priority of matchers through their types. If there are no registered matchers of one type check all the other
 * matchers in priority. If any of them returns match after evaluation the authentication will be applied with the
 * corresponding verifications.
 */

public class ReactiveJwtAuthenticationProcessingFilter implements WebFilter, AbstractJwtAuthenticationProcessingFilter<ServerWebExchangeMatcher> {
    /**
     * This is the default ignore matcher: a request with neither a just-token header nor a just-id
     * cookie skips authentication entirely. A present but empty value is not null, so it does not
     * match here and is rejected later by assertNonEmpty.
     */
    private static final ServerWebExchangeMatcher REQUEST_WITHOUT_TOKEN_MATCHER = exchange -> {
        String headerToken = getHeaderToken(exchange);
        String cookieToken = getCookieToken(exchange);
        if (headerToken == null && cookieToken == null) {
            return ServerWebExchangeMatcher.MatchResult.match();
        } else {
            return ServerWebExchangeMatcher.MatchResult.notMatch();
        }
    };
    private static final Logger LOGGER = LoggerFactory.getLogger(ReactiveJwtAuthenticationProcessingFilter.class);

    /**
     * Default {@link ServerWebExchangeMatcher ServerWebExchangeMatchers} that will be evaluated upon {@link #filter(ServerWebExchange, WebFilterChain ) filter()}.
     */
    private ImmutableList<ServerWebExchangeMatcher> _ignoreFilterMatchers = ImmutableList.of(REQUEST_WITHOUT_TOKEN_MATCHER);
    private ImmutableList<ServerWebExchangeMatcher> _requireCookieAndHeaderVerificationMatchers = ImmutableList.of();
    private ImmutableList<ServerWebExchangeMatcher> _requireCookieVerificationMatchers = ImmutableList.of();
    private ImmutableList<ServerWebExchangeMatcher> _allowCookieOnlyVerificationMatchers = ImmutableList.of();

    private final JwtTokenHandler _jwtTokenHandler;
    private final AuthenticationWebFilter _authenticationWebFilter;

    @SuppressFBWarnings(
        value = "CT_CONSTRUCTOR_THROW",
        justification = "We want the exception to be thrown")
    public ReactiveJwtAuthenticationProcessingFilter(JwtVerifier verifier) {
        _jwtTokenHandler = new JwtTokenHandler(verifier);
        // The converter already returns verified Authentication objects, so this manager passes
        // them through unchanged.
        _authenticationWebFilter = new AuthenticationWebFilter(identityAuthenticationManager());
        _authenticationWebFilter.setRequiresAuthenticationMatcher(getRequiresAuthenticationMatcher());
        _authenticationWebFilter.setServerAuthenticationConverter(getAuthenticationConverter());
        // By default the failure is surfaced on the error signal. setAuthenticationErrorHandler
        // replaces this handler.
        _authenticationWebFilter.setAuthenticationFailureHandler((webFilterExchange, exception) -> Mono.error(exception));
    }

    private ReactiveAuthenticationManager identityAuthenticationManager() {
        return authentication -> Mono.just(authentication);
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        // All work, including the ignore check, runs inside the wrapped AuthenticationWebFilter.
        return _authenticationWebFilter.filter(exchange, chain);
    }

    /*
        Handler logic that applies the CookieAndHeader, Cookie and HeaderOnly constraints to a request and provides the
        Authentication before passing down the filter chain.
     */
    private ServerAuthenticationConverter getAuthenticationConverter() {
        return exchange -> {
            String headerToken = getHeaderToken(exchange);
            String cookieToken = getCookieToken(exchange);

            // With no token at all, no Authentication is produced for this request.
            if (headerToken == null && cookieToken == null) {
                return Mono.empty();
            } else {
                Mono<Authentication> bothTokens = authenticateByBothTokens(exchange, headerToken, cookieToken);
                Mono<Authentication> requiredCookie = authenticateByRequiredCookieToken(exchange, cookieToken);
                Mono<Authentication> cookieOnly = authenticateByCookieToken(exchange, cookieToken);
                Mono<Authentication> headerOnly = authenticateByHeaderToken(headerToken);
                // Categories are tried in the documented priority, and each later one is
                // subscribed only when all earlier ones are empty. A category that matches but
                // whose token fails emits an error, which skips the remaining fallbacks. Example:
                // a require-cookie match with only a header present ends without Authentication
                // instead of falling back to header verification.
                return bothTokens
                    .switchIfEmpty(requiredCookie)
                    .switchIfEmpty(cookieOnly)
                    .switchIfEmpty(headerOnly)
                    // Logs every error; JwtAuthenticationExceptions are then swallowed so no Authentication is provided.
                    .doOnError(error -> LOGGER.debug(exchange.getRequest().getURI().getPath(), error))
                    .onErrorResume(e -> e instanceof JwtAuthenticationException ? Mono.empty() : Mono.error(e));
            }
        };
    }

    /*
        RequiresAuthentication matcher that matches unless any of the ignore filter matchers matches the given request.
     */
    private ServerWebExchangeMatcher getRequiresAuthenticationMatcher() {
        // The result is inverted: a match by any ignore matcher means authentication is not
        // required.
        return exchange ->
            anyMatch(_ignoreFilterMatchers, exchange).flatMap(ignored -> ignored
                ? ServerWebExchangeMatcher.MatchResult.notMatch()
                : ServerWebExchangeMatcher.MatchResult.match()
            );
    }

    @Nullable
    private static String getCookieToken(ServerWebExchange exchange) {
        final HttpCookie jwtCookie = exchange.getRequest().getCookies().getFirst("just-id");
        // Only the first just-id cookie is used. An empty cookie value yields "" rather than null.
        return (null != jwtCookie) ? jwtCookie.getValue() : null;
    }

    @Nullable
    private static String getHeaderToken(ServerWebExchange exchange) {
        final List<String> jwtHeader = exchange.getRequest().getHeaders().get("just-token");
        // Only the first just-token header value is used. A header with no values counts as
        // absent.
        return (null != jwtHeader && !jwtHeader.isEmpty()) ? jwtHeader.get(0) : null;
    }

    private Mono<Authentication> authenticateByBothTokens(ServerWebExchange exchange, @Nullable String headerToken, @Nullable String cookieToken) {
        return anyMatch(_requireCookieAndHeaderVerificationMatchers, exchange)
            .filter(allow -> allow)
            .map(allow -> {
                try {
                    // assertNonEmpty turns a missing token into an error, so a request matched
                    // here never falls through to the weaker categories.
                    return _jwtTokenHandler.handleDualToken(JwtTokenHandler.assertNonEmpty(headerToken), JwtTokenHandler.assertNonEmpty(cookieToken));
                } catch (JwtAuthenticationException e) {
                    // The exception is rethrown unchecked so the map operator emits it as an error
                    // signal.
                    throw Exceptions.propagate(e);
                }
            });
    }

    private Mono<Authentication> authenticateByHeaderToken(@Nullable String headerToken) {
        // The header fallback has no matcher: any request that reaches it with a header is
        // verified by that header alone.
        if (headerToken == null) {
            return Mono.empty();
        }
        return Mono
            .fromCallable(() -> _jwtTokenHandler.handleHeaderToken(JwtTokenHandler.assertNonEmpty(headerToken)));
    }

    private Mono<Authentication> authenticateByRequiredCookieToken(ServerWebExchange exchange, @Nullable String cookieToken) {
        // Unlike the cookie-only path, these matchers run even without a cookie, so a matched
        // request lacking one fails.
        return anyMatch(_requireCookieVerificationMatchers, exchange)
            .filter(allow -> allow)
            .map(allow -> {
                try {
                    return _jwtTokenHandler.handleCookieToken(JwtTokenHandler.assertNonEmpty(cookieToken));
                } catch (JwtAuthenticationException e) {
                    throw Exceptions.propagate(e);
                }
            });
    }

    private Mono<Authentication> authenticateByCookieToken(ServerWebExchange exchange, @Nullable String cookieToken) {
        // Without a cookie this category is skipped before its matchers run, leaving the request
        // to the header fallback.
        if (cookieToken == null) {
            return Mono.empty();
        }
        return anyMatch(_allowCookieOnlyVerificationMatchers, exchange)
            .filter(allow -> allow)
            .map(allow -> {
                try {
                    return _jwtTokenHandler.handleCookieToken(JwtTokenHandler.assertNonEmpty(cookieToken));
                } catch (JwtAuthenticationException e) {
                    throw Exceptions.propagate(e);
                }
            });
    }

    @Override
    public ReactiveJwtAuthenticationProcessingFilter applyRequireCookieVerificationMatcher(ServerWebExchangeMatcher matcher) {
        // Each apply builds a new immutable list and reinstalls the converter. The fluent return
        // allows chaining.
        _requireCookieVerificationMatchers = joinMatchers(_requireCookieVerificationMatchers, matcher);
        _authenticationWebFilter.setServerAuthenticationConverter(getAuthenticationConverter());
        return this;
    }

    @Override
    public ReactiveJwtAuthenticationProcessingFilter applyRequireCookieAndHeaderVerificationMatcher(ServerWebExchangeMatcher matcher) {
        _requireCookieAndHeaderVerificationMatchers = joinMatchers(_requireCookieAndHeaderVerificationMatchers, matcher);
        _authenticationWebFilter.setServerAuthenticationConverter(getAuthenticationConverter());
        return this;
    }

    @Override
    public ReactiveJwtAuthenticationProcessingFilter applyAllowCookieOnlyVerificationMatcher(ServerWebExchangeMatcher matcher) {
        _allowCookieOnlyVerificationMatchers = joinMatchers(_allowCookieOnlyVerificationMatchers, matcher);
        _authenticationWebFilter.setServerAuthenticationConverter(getAuthenticationConverter());
        return this;
    }

    @Override
    public ReactiveJwtAuthenticationProcessingFilter applyIgnoreFilterMatcher(ServerWebExchangeMatcher matcher) {
        // This prepends, so the default tokenless matcher always stays in the list, at the end.
        _ignoreFilterMatchers = joinMatchers(matcher, _ignoreFilterMatchers);
        _authenticationWebFilter.setRequiresAuthenticationMatcher(getRequiresAuthenticationMatcher());
        return this;
    }

    /**
     * Setter for the {@link ServerAuthenticationFailureHandler} that will be called when the filter interrupts the incoming request because of thrown exceptions.
     *
     * @param failureHandler the {@link ServerAuthenticationFailureHandler} that will be called
     */
    public void setAuthenticationErrorHandler(ServerAuthenticationFailureHandler failureHandler) {
        _authenticationWebFilter.setAuthenticationFailureHandler(failureHandler);
    }

    /**
     * An empty list emits false, so a category with no registered matchers never matches. flatMap
     * may subscribe to several matchers at once; any completes on the first match and cancels the
     * rest.
     */
    private Mono<Boolean> anyMatch(ImmutableList<ServerWebExchangeMatcher> matchers, ServerWebExchange exchange) {
        return Flux.fromIterable(matchers)
            .flatMap(matcher -> matcher.matches(exchange))
            .any(ServerWebExchangeMatcher.MatchResult::isMatch);
    }

    private ImmutableList<ServerWebExchangeMatcher> joinMatchers(ImmutableList<ServerWebExchangeMatcher> matchers,
                                                                 ServerWebExchangeMatcher matcher) {
        return ImmutableList
            .<ServerWebExchangeMatcher>builder()
            .addAll(matchers)
            .add(matcher)
            .build();
    }

    private ImmutableList<ServerWebExchangeMatcher> joinMatchers(ServerWebExchangeMatcher matcher,
                                                                 ImmutableList<ServerWebExchangeMatcher> matchers) {
        return ImmutableList
            .<ServerWebExchangeMatcher>builder()
            .add(matcher)
            .addAll(matchers)
            .build();
    }

    @VisibleForTesting
    void setSecurityContextRepository(ServerSecurityContextRepository securityContextRepository) {
        _authenticationWebFilter.setSecurityContextRepository(securityContextRepository);
    }
}
