/*
 * Starts the HTTP server. The build-time and runtime HTTP configuration, the ShutdownContext,
 * LaunchMode.NORMAL, the flags false and true, the Supplier from "proxykey38" and an empty string
 * are passed to startServer. Any Throwable from the call is rethrown unchanged through
 * sneakyThrow, so deploy declares no checked exceptions.
 */
package io.quarkus.deployment.steps;

import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.generated.Config;
import io.quarkus.vertx.http.runtime.HttpBuildTimeConfig;
import io.quarkus.vertx.http.runtime.HttpConfiguration;
import io.quarkus.vertx.http.runtime.VertxHttpRecorder;

import java.util.function.Supplier;

public class VertxHttpProcessor$openSocket_2064782366 implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("VertxHttpProcessor.openSocket");
        Object[] o = new Object[3];
        deploy_0(startupContext, o);
    }

    public void deploy_0(StartupContext startupContext, Object[] o) {
        try {
            // The two configuration objects are read from static fields on Config before the
            // recorder is created; the order of these three assignments has no effect.
            o[1] = (HttpBuildTimeConfig) Config.HttpBuildTimeConfig;
            o[2] = (HttpConfiguration) Config.HttpConfiguration;
            o[0] = new VertxHttpRecorder();
            ((VertxHttpRecorder) o[0]).startServer((Supplier) startupContext.getValue("proxykey42"),
                (ShutdownContext) startupContext.getValue("io.quarkus.runtime.ShutdownContext"),
                (HttpBuildTimeConfig) o[1], (HttpConfiguration) o[2],
                LaunchMode.NORMAL, false, true,
                (Supplier) startupContext.getValue("proxykey38"), "");
        } catch (Throwable t) {
            // sneakyThrow never returns, and the outer throw only satisfies Java's rule that this
            // branch must end abruptly.
            throw sneakyThrow(t);
        }
    }

    // rethrows any throwable unchecked
    static private <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        // The cast to T is erased at runtime, so no ClassCastException occurs, and the original
        // exception, checked or not, propagates with its own type.
        throw (T) ex;
    }
}
