package io.quarkus.runner;

import io.quarkus.arc.processor.BeanArchives;
import io.quarkus.arc.processor.BeanProcessor;
import io.quarkus.arc.processor.ResourceOutput.Resource;
import org.jboss.jandex.Indexer;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Build step, run by the Maven build after compiling: generates the ArC (CDI) classes of the beans
 * that the runtime looks up, into the directory given as the first argument.
 */
public class BeanGenerator {

    static final String[] INDEXED = {
        // finalizeRouter and the application handler
        "io.quarkus.vertx.http.runtime.RouterProducer",
        "io.quarkus.vertx.http.runtime.CurrentVertxRequest",
        // the health handlers, with the @ConfigProperty values the reporter injects
        "io.smallrye.health.SmallRyeHealthReporter",
        "io.smallrye.health.registry.LivenessHealthRegistry",
        "io.smallrye.health.registry.ReadinessHealthRegistry",
        "io.smallrye.health.AsyncHealthCheckFactory",
        "io.smallrye.config.inject.ConfigProducer",
        "org.eclipse.microprofile.config.inject.ConfigProperty",
        // the OpenAPI handler
        "io.quarkus.smallrye.openapi.runtime.OpenApiDocumentService",
        // the authentication and authorization filters
        "io.quarkus.vertx.http.runtime.security.HttpAuthenticator",
        "io.quarkus.vertx.http.runtime.security.HttpAuthorizer",
        "io.quarkus.vertx.http.runtime.security.PathMatchingHttpSecurityPolicy",
        "io.quarkus.security.runtime.IdentityProviderManagerCreator",
        "io.quarkus.security.runtime.AnonymousIdentityProvider",
        "io.quarkus.security.runtime.SecurityIdentityAssociation",
        "io.quarkus.security.spi.runtime.AuthorizationController",
    };

    public static void main(String[] args) throws Exception {
        File output = new File(args[0]);
        ClassLoader classLoader = BeanGenerator.class.getClassLoader();
        Indexer indexer = new Indexer();
        for (String name : INDEXED) {
            try (InputStream in = classLoader.getResourceAsStream(name.replace('.', '/') + ".class")) {
                indexer.index(in);
            }
        }
        BeanProcessor.builder()
            .setBeanArchiveIndex(
                BeanArchives.buildBeanArchiveIndex(classLoader, new ConcurrentHashMap<>(), indexer.complete()))
            .setOutput(resource -> resource.writeTo(resource.getType() == Resource.Type.SERVICE_PROVIDER
                ? new File(output, "META-INF/services") : output))
            .build()
            .process();
    }
}
