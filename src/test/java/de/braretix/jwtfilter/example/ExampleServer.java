/*
 * Puts the filter in front of one handler and serves it with Reactor Netty so the four matcher
 * kinds can be tried by hand. The filter leaves any authentication in the reactive security
 * context, the handler reads it back, and main blocks until the server is disposed.
 */
package de.braretix.jwtfilter.example;

import static org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers.pathMatchers;

import de.braretix.jwtfilter.ReactiveJwtAuthenticationProcessingFilter;
import de.braretix.jwtfilter.verifier.JwtVerifier;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.HttpHandler;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.web.server.WebHandler;
import org.springframework.web.server.adapter.WebHttpHandlerBuilder;

import reactor.core.publisher.Mono;
import reactor.netty.http.server.HttpServer;

/**
 * Serves every path with the name of the authenticated principal, or "anonymous", behind a
 * {@link ReactiveJwtAuthenticationProcessingFilter}. Arguments: the URI of a JSON Web Key Set and the port.
 */
public final class ExampleServer {
    private ExampleServer() {
    }

    public static void main(String[] args) {
        // args[0] only has to parse as a URI here; the key set is first read when a request needs
        // verifying. Paths under none of these prefixes keep the filter's default handling.
        final ReactiveJwtAuthenticationProcessingFilter filter =
            new ReactiveJwtAuthenticationProcessingFilter(new JwtVerifier(URI.create(args[0])))
                .applyIgnoreFilterMatcher(pathMatchers("/public/**"))
                .applyRequireCookieAndHeaderVerificationMatcher(pathMatchers("/both/**"))
                .applyRequireCookieVerificationMatcher(pathMatchers("/cookie/**"))
                .applyAllowCookieOnlyVerificationMatcher(pathMatchers("/cookie-only/**"));
        // An empty context means nothing was authenticated, and defaultIfEmpty then answers with
        // anonymous.
        final WebHandler principalHandler = exchange -> ReactiveSecurityContextHolder.getContext()
            .map(context -> context.getAuthentication().getName())
            .defaultIfEmpty("anonymous")
            .flatMap(name -> {
                final ServerHttpResponse response = exchange.getResponse();
                response.getHeaders().setContentType(MediaType.TEXT_PLAIN);
                return response.writeWith(Mono.just(response.bufferFactory().wrap((name + "\n").getBytes(StandardCharsets.UTF_8))));
            });
        // The builder runs the filter before the handler, which is why the handler sees the
        // context the filter set.
        final HttpHandler httpHandler = WebHttpHandlerBuilder.webHandler(principalHandler).filter(filter).build();

        // args[1] must be a decimal port or parseInt throws; bindNow binds at once and the final
        // block keeps main alive until disposal.
        HttpServer.create()
            .port(Integer.parseInt(args[1]))
            .handle(new ReactorHttpHandlerAdapter(httpHandler))
            .bindNow()
            .onDispose()
            .block();
    }
}
