/*
 * Prepares the last stage of HTTP routing. A graceful-shutdown handler is created and stored in
 * the startup context under "proxykey115". The routers stored under "proxykey103" and
 * "proxykey104" are joined under the "/q" prefix. Three handlers from the context are wrapped as
 * filters with priorities 300, 200 and 100. Everything is then passed to finalizeRouter along with
 * the live-reload, HTTP and shutdown configuration. The step reads "proxykey103" and
 * "proxykey104", so the initializeRouter step, which stores them, has to run first.
 */
package io.quarkus.deployment.steps;

import io.quarkus.arc.runtime.BeanContainer;
import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.LiveReloadConfig;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.generated.Config;
import io.quarkus.runtime.shutdown.ShutdownConfig;
import io.quarkus.vertx.http.runtime.HttpConfiguration;
import io.quarkus.vertx.http.runtime.VertxHttpRecorder;
import io.quarkus.vertx.http.runtime.filters.Filters;
import io.quarkus.vertx.http.runtime.filters.GracefulShutdownFilter;
import io.vertx.core.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class VertxHttpProcessor$finalizeRouter400769275 implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("VertxHttpProcessor.finalizeRouter");
        // Twelve slots cover indices 0 to 11 in deploy_0: 0 holds the recorder, 1 to 6 the
        // filters, 7 and 8 the list, and 9 to 11 the config objects.
        Object[] o = new Object[12];
        deploy_0(startupContext, o);
    }

    public void deploy_0(StartupContext startupContext, Object[] o) {
        o[0] = new VertxHttpRecorder();
        // The handler is stored under "proxykey115" before finalizeRouter reads that key back at
        // the end of this method, so this line must stay ahead of that call. The next call passes
        // both routers and the "/q" prefix to mountFrameworkRouter.
        startupContext.putValue("proxykey115", ((VertxHttpRecorder) o[0]).createGracefulShutdownHandler());
        ((VertxHttpRecorder) o[0]).mountFrameworkRouter((RuntimeValue) startupContext.getValue("proxykey103"),
            (RuntimeValue) startupContext.getValue("proxykey104"), "/q");
        // Filters are added in the order 300, 200, 100, and finalizeRouter receives them in that
        // order.
        o[7] = (ArrayList) new ArrayList<>();
        o[1] = (Filters.SimpleFilter) new Filters.SimpleFilter();
        ((Filters.SimpleFilter) o[1]).setHandler((Handler) startupContext.getValue("proxykey32"));
        ((Filters.SimpleFilter) o[1]).setPriority(300);
        // Each pair of slots (1/2, 3/4, 5/6) refers to one filter object, so the list holds the
        // instances configured just above.
        o[2] = (Filters.SimpleFilter) o[1];
        o[3] = (Filters.SimpleFilter) new Filters.SimpleFilter();
        ((Filters.SimpleFilter) o[3]).setHandler((Handler) startupContext.getValue("proxykey60"));
        ((Filters.SimpleFilter) o[3]).setPriority(200);
        o[4] = (Filters.SimpleFilter) o[3];
        o[5] = (Filters.SimpleFilter) new Filters.SimpleFilter();
        ((Filters.SimpleFilter) o[5]).setHandler((Handler) startupContext.getValue("proxykey61"));
        ((Filters.SimpleFilter) o[5]).setPriority(100);
        o[6] = (Filters.SimpleFilter) o[5];
        ((ArrayList) o[7]).add((Filters.SimpleFilter) o[2]);
        ((ArrayList) o[7]).add((Filters.SimpleFilter) o[4]);
        ((ArrayList) o[7]).add((Filters.SimpleFilter) o[6]);
        o[8] = (List) o[7];
        // The three configuration objects come from static fields on the generated Config class,
        // not from the startup context.
        o[9] = (LiveReloadConfig) Config.LiveReloadConfig;
        o[10] = (HttpConfiguration) Config.HttpConfiguration;
        // finalizeRouter takes the root path "/", LaunchMode.NORMAL, false, null, the stored
        // graceful-shutdown handler and the Executor from "proxykey23".
        o[11] = (ShutdownConfig) Config.ShutdownConfig;
        ((VertxHttpRecorder) o[0]).finalizeRouter((BeanContainer) startupContext.getValue("proxykey91"),
            (Consumer) startupContext.getValue("proxykey95"), (List) o[8],
            (Supplier) startupContext.getValue("proxykey42"), (LiveReloadConfig) o[9],
            (RuntimeValue) startupContext.getValue("proxykey103"), "/",
            LaunchMode.NORMAL, false, null,
            (HttpConfiguration) o[10], (GracefulShutdownFilter) startupContext.getValue("proxykey115"),
            (ShutdownConfig) o[11], (Executor) startupContext.getValue("proxykey23"));
    }
}
