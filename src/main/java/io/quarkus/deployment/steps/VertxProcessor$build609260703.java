/*
 * Configures Vert.x and then starts it. configureVertx receives the Supplier from "proxykey42",
 * two separate empty HashMaps, LaunchMode.NORMAL and the ShutdownContext. forceStart is then
 * called with the same Supplier, and its result is stored under "proxykey87" for later steps.
 */
package io.quarkus.deployment.steps;

import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.vertx.runtime.VertxRecorder;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class VertxProcessor$build609260703 implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("VertxProcessor.build");
        Object[] o = new Object[5];
        deploy_0(startupContext, o);
    }

    public void deploy_0(StartupContext startupContext, Object[] o) {
        // Slots 1/2 and 3/4 each refer to one new map, so configureVertx receives two distinct
        // empty maps as its second and fifth arguments.
        o[1] = (Map) new HashMap<>();
        o[2] = (Map) o[1];
        o[3] = (Map) new HashMap<>();
        o[4] = (Map) o[3];
        o[0] = new VertxRecorder();
        ((VertxRecorder) o[0]).configureVertx((Supplier) startupContext.getValue("proxykey42"),
            (Map) o[2], LaunchMode.NORMAL,
            (ShutdownContext) startupContext.getValue("io.quarkus.runtime.ShutdownContext"),
            (Map) o[4]);
        // forceStart runs only after configureVertx has returned, using the same Supplier, and its
        // result becomes the context value under "proxykey87".
        startupContext.putValue("proxykey87", ((VertxRecorder) o[0])
            .forceStart((Supplier) startupContext.getValue("proxykey42")));
    }
}
