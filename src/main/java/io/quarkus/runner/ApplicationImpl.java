/*
 * Starts the web service. It reads the configuration and builds Vert.x, the worker executor, the
 * bean container, and the HTTP security, CORS, static-file, OpenAPI and RESTEasy handlers through
 * their recorders, storing each in one StartupContext. It then deploys four start-up tasks that
 * read that context and registers the shutdown listener read back from it. doStart and doStop
 * share the context field, so doStop closes what the last doStart opened. A failed start closes
 * the context and surfaces as a RuntimeException whose cause chain holds the original error.
 */
package io.quarkus.runner;

import io.quarkus.arc.runtime.ArcRecorder;
import io.quarkus.arc.runtime.BeanContainer;
import io.quarkus.deployment.steps.VertxHttpProcessor$finalizeRouter400769275;
import io.quarkus.deployment.steps.VertxHttpProcessor$initializeRouter_94272330;
import io.quarkus.deployment.steps.VertxHttpProcessor$openSocket_2064782366;
import io.quarkus.deployment.steps.VertxProcessor$build609260703;
import io.quarkus.resteasy.runtime.standalone.ResteasyStandaloneRecorder;
import io.quarkus.runtime.Application;
import io.quarkus.runtime.BlockingOperationRecorder;
import io.quarkus.runtime.ExecutorRecorder;
import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.Quarkus;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.generated.Config;
import io.quarkus.runtime.logging.LoggingSetupRecorder;
import io.quarkus.runtime.shutdown.ShutdownListener;
import io.quarkus.runtime.shutdown.ShutdownRecorder;
import io.quarkus.runtime.util.ClassPathUtils;
import io.quarkus.smallrye.openapi.runtime.OpenApiRecorder;
import io.quarkus.vertx.core.runtime.VertxCoreRecorder;
import io.quarkus.vertx.http.runtime.StaticResourcesRecorder;
import io.quarkus.vertx.http.runtime.cors.CORSRecorder;
import io.quarkus.vertx.http.runtime.security.AuthenticatedHttpSecurityPolicy;
import io.quarkus.vertx.http.runtime.security.DenySecurityPolicy;
import io.quarkus.vertx.http.runtime.security.HttpSecurityPolicy;
import io.quarkus.vertx.http.runtime.security.HttpSecurityRecorder;
import io.quarkus.vertx.http.runtime.security.PermitSecurityPolicy;
import io.quarkus.vertx.http.runtime.security.RolesAllowedHttpSecurityPolicy;
import io.quarkus.vertx.http.runtime.security.SupplierImpl;
import io.vertx.core.Vertx;
import org.jboss.resteasy.core.ResteasyDeploymentImpl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * The application that {@link Quarkus#run(String...)} loads by this name: puts the values the
 * start-up tasks read into the {@link StartupContext}, then runs the four tasks in order.
 */
public class ApplicationImpl extends Application {

    static {
        // Runs when the class is initialized, before main; the JDK LogManager reads this property
        // once, when it is first loaded, so setting it later would leave java.util.logging on its
        // default manager.
        System.setProperty("java.util.logging.manager", "org.jboss.logmanager.LogManager");
    }

    /**
     * Created anew by each doStart and closed by doStop or by a failed start; doStop assumes
     * doStart has run, since the field is null before that.
     */
    private StartupContext startupContext;

    public static void main(String[] args) {
        Quarkus.run(args);
    }

    @Override
    protected void doStart(String[] args) {
        // Must come first, because every Config field used below stays null until readConfig fills
        // it.
        Config.readConfig();
        // console logging from quarkus.log.*, as the start of a Quarkus build sets it up
        LoggingSetupRecorder.handleFailedStart();
        startupContext = new StartupContext();
        // This one ShutdownContext is passed to every recorder below that takes one.
        ShutdownContext shutdown = (ShutdownContext) startupContext.getValue(ShutdownContext.class.getName());
        // Any Throwable from here on, including the IOException of staticResourcePaths or the
        // BindException the tests expect when the port is taken, closes the context and is
        // rethrown wrapped.
        try {
            VertxCoreRecorder vertxRecorder = new VertxCoreRecorder();
            // The same supplier is stored for the tasks and is later handed to the RESTEasy
            // handler.
            Supplier<Vertx> vertx =
                vertxRecorder.configureVertx(Config.VertxConfiguration, LaunchMode.NORMAL, shutdown, List.of());
            startupContext.putValue("proxykey42", vertx);
            startupContext.putValue("proxykey38", vertxRecorder.calculateEventLoopThreads(Config.VertxConfiguration));
            // Shared the same way: stored in the context and passed again to the RESTEasy request
            // handler below.
            Executor executor =
                new ExecutorRecorder().setupRunTime(shutdown, Config.ThreadPoolConfig, LaunchMode.NORMAL);
            startupContext.putValue("proxykey23", executor);
            new BlockingOperationRecorder().control(List.of(vertxRecorder.detector()));
            ArcRecorder arc = new ArcRecorder();
            HttpSecurityRecorder security = new HttpSecurityRecorder();
            // The bean container must exist before the RESTEasy handler, which takes it as an
            // argument; the permission initializer built from policies() is the one extra step
            // given to it.
            BeanContainer beans = arc.initBeanContainer(arc.getContainer(shutdown),
                List.of(security.initPermissions(Config.HttpBuildTimeConfig, policies())));
            startupContext.putValue("proxykey91", beans);
            startupContext.putValue("proxykey32", new CORSRecorder().corsHandler(Config.HttpConfiguration));
            startupContext.putValue("proxykey60",
                security.authenticationMechanismHandler(Config.HttpBuildTimeConfig.auth.proactive));
            startupContext.putValue("proxykey61", security.permissionCheckHandler());
            StaticResourcesRecorder staticResources = new StaticResourcesRecorder();
            // staticInit receives the full path set before start() builds the handler that is
            // stored.
            staticResources.staticInit(staticResourcePaths());
            startupContext.putValue("proxykey95", staticResources.start());
            startupContext.putValue("proxykey36", new OpenApiRecorder().handler(Config.OpenApiRuntimeConfig));
            ResteasyStandaloneRecorder resteasy = new ResteasyStandaloneRecorder();
            // Mounts an empty deployment at the root path; start runs before vertxRequestHandler
            // asks for the handler.
            resteasy.staticInit(new ResteasyDeploymentImpl(), "/");
            resteasy.start(shutdown, false);
            startupContext.putValue("proxykey101",
                resteasy.vertxRequestHandler(vertx, beans, executor, Config.HttpConfiguration));
            // The array order is the run order, and every task sees the one shared context, so
            // each value stored above is in place before the first task deploys.
            for (StartupTask task : new StartupTask[] { new VertxProcessor$build609260703(),
                new VertxHttpProcessor$initializeRouter_94272330(), new VertxHttpProcessor$finalizeRouter400769275(),
                new VertxHttpProcessor$openSocket_2064782366() }) {
                task.deploy(startupContext);
            }
            // This method stores nothing under this key, so the listener can come back from the
            // context only after the tasks have run.
            new ShutdownRecorder().setListeners(List.of((ShutdownListener) startupContext.getValue("proxykey115")),
                Config.ShutdownConfig);
        } catch (Throwable t) {
            // Releases whatever was registered before the failure; the field keeps pointing at the
            // closed context.
            startupContext.close();
            throw new RuntimeException("Failed to start the application", t);
        }
    }

    @Override
    protected void doStop() {
        startupContext.close();
    }

    @Override
    public String getName() {
        return "web-service";
    }

    /** The policies a quarkus.http.auth.permission can name: the built-in ones and each quarkus.http.auth.policy. */
    private static Map<String, Supplier<HttpSecurityPolicy>> policies() {
        // Built-in names go in first, so a quarkus.http.auth.policy named deny, permit or
        // authenticated replaces that entry with a roles-allowed policy.
        Map<String, Supplier<HttpSecurityPolicy>> policies = new HashMap<>();
        policies.put("deny", new SupplierImpl<>(new DenySecurityPolicy()));
        policies.put("permit", new SupplierImpl<>(new PermitSecurityPolicy()));
        policies.put("authenticated", new SupplierImpl<>(new AuthenticatedHttpSecurityPolicy()));
        Config.HttpBuildTimeConfig.auth.rolePolicy.forEach((name, policy) -> policies.put(name,
            new SupplierImpl<>(new RolesAllowedHttpSecurityPolicy(policy.rolesAllowed))));
        return policies;
    }

    /** The paths of the files under META-INF/resources on the classpath, and "dir/" for each dir/index.html. */
    private static Set<String> staticResourcePaths() throws IOException {
        // A set, so a path found under two classpath roots is kept once. For example,
        // root/docs/index.html adds /docs/index.html and /docs/, and root/index.html adds
        // /index.html and /.
        Set<String> paths = new HashSet<>();
        ClassPathUtils.consumeAsPaths(StaticResourcesRecorder.META_INF_RESOURCES, root -> {
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(Files::isRegularFile).forEach(file -> {
                    String path = "/" + root.relativize(file).toString();
                    paths.add(path);
                    if (path.endsWith("/index.html")) {
                        // For /docs/index.html the last slash is at index 5, so substring(0, 6)
                        // gives /docs/.
                        paths.add(path.substring(0, path.lastIndexOf('/') + 1));
                    }
                });
            } catch (IOException e) {
                // The consumer cannot throw the checked IOException, so it leaves wrapped as
                // unchecked and still aborts the start.
                throw new UncheckedIOException(e);
            }
        });
        return paths;
    }
}
