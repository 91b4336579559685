package io.quarkus.deployment.steps;

import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.smallrye.health.runtime.SmallRyeHealthGroupHandler;
import io.quarkus.smallrye.health.runtime.SmallRyeHealthHandler;
import io.quarkus.smallrye.health.runtime.SmallRyeLivenessHandler;
import io.quarkus.smallrye.health.runtime.SmallRyeReadinessHandler;
import io.quarkus.smallrye.health.runtime.SmallRyeWellnessHandler;
import io.quarkus.vertx.http.runtime.BasicRoute;
import io.quarkus.vertx.http.runtime.HandlerType;
import io.quarkus.vertx.http.runtime.VertxHttpRecorder;
import io.vertx.core.Handler;

import java.util.function.Function;
import java.util.function.Supplier;

public class VertxHttpProcessor$initializeRouter_94272330 implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("VertxHttpProcessor.initializeRouter");
        // Twenty-seven slots cover indices 0 to 26: slot 0 holds the shared recorder, and each
        // later pair or quadruple holds one route and its handler.
        Object[] o = new Object[27];
        deploy_0(startupContext, o);
    }

    public void deploy_0(StartupContext startupContext, Object[] o) {
        o[0] = new VertxHttpRecorder();
        // The same recorder and the same Supplier are used for both routers. The one stored under
        // "proxykey103" receives the redirect and catch-all routes, and the one under
        // "proxykey104" receives the real endpoint handlers.
        startupContext
            .putValue("proxykey103", ((VertxHttpRecorder) o[0]).initializeRouter(
                (Supplier) startupContext.getValue("proxykey42")));
        // The call after this store passes "/q" and "/" to setNonApplicationRedirectHandler, and
        // it has to come before any getNonApplicationRedirectHandler call below.
        startupContext
            .putValue("proxykey104", ((VertxHttpRecorder) o[0]).initializeRouter(
                (Supplier) startupContext.getValue("proxykey42")));
        ((VertxHttpRecorder) o[0]).setNonApplicationRedirectHandler("/q", "/");
        o[1] = (BasicRoute) new BasicRoute();
        ((BasicRoute) o[1]).setPath("/openapi");
        // One BasicRoute object is passed to both addRoute calls, so both routers get the path
        // "/openapi". The handler on the "proxykey104" router comes from "proxykey36".
        o[2] = (BasicRoute) o[1];
        ((VertxHttpRecorder) o[0]).addRoute((RuntimeValue) startupContext.getValue("proxykey104"),
            (Function) o[2], (Handler) startupContext.getValue("proxykey36"),
            HandlerType.BLOCKING);
        // Each redirect handler is stored under its own key ("proxykey106" to "proxykey111") and
        // read straight back for the matching addRoute call on the "proxykey103" router.
        startupContext
            .putValue("proxykey106", ((VertxHttpRecorder) o[0]).getNonApplicationRedirectHandler());
        ((VertxHttpRecorder) o[0]).addRoute((RuntimeValue) startupContext.getValue("proxykey103"),
            (Function) o[2], (Handler) startupContext.getValue("proxykey106"),
            HandlerType.BLOCKING);
        o[3] = (BasicRoute) new BasicRoute();
        ((BasicRoute) o[3]).setPath("/health");
        o[4] = (BasicRoute) o[3];
        // A new SmallRye handler instance is created for each health path; the handlers are not
        // shared between routes.
        o[5] = (SmallRyeHealthHandler) new SmallRyeHealthHandler();
        o[6] = (Handler) o[5];
        ((VertxHttpRecorder) o[0]).addRoute((RuntimeValue) startupContext.getValue("proxykey104"),
            (Function) o[4], (Handler) o[6], HandlerType.BLOCKING);
        // The pattern repeats for "/health": the real handler goes on the "proxykey104" router and
        // the redirect handler on the "proxykey103" router, with both routes BLOCKING.
        startupContext.putValue("proxykey107",
            ((VertxHttpRecorder) o[0]).getNonApplicationRedirectHandler());
        ((VertxHttpRecorder) o[0]).addRoute((RuntimeValue) startupContext.getValue("proxykey103"),
            (Function) o[4], (Handler) startupContext.getValue("proxykey107"),
            HandlerType.BLOCKING);
        o[7] = (BasicRoute) new BasicRoute();
        ((BasicRoute) o[7]).setPath("/health/live");
        o[8] = (BasicRoute) o[7];
        o[9] = (SmallRyeLivenessHandler) new SmallRyeLivenessHandler();
        o[10] = (Handler) o[9];
        ((VertxHttpRecorder) o[0]).addRoute((RuntimeValue) startupContext.getValue("proxykey104"),
            (Function) o[8], (Handler) o[10], HandlerType.BLOCKING);
        startupContext.putValue("proxykey108",
            ((VertxHttpRecorder) o[0]).getNonApplicationRedirectHandler());
        ((VertxHttpRecorder) o[0]).addRoute((RuntimeValue) startupContext.getValue("proxykey103"),
            (Function) o[8], (Handler) startupContext.getValue("proxykey108"),
            HandlerType.BLOCKING);
        o[11] = (BasicRoute) new BasicRoute();
        ((BasicRoute) o[11]).setPath("/health/ready");
        o[12] = (BasicRoute) o[11];
        o[13] = (SmallRyeReadinessHandler) new SmallRyeReadinessHandler();
        o[14] = (Handler) o[13];
        ((VertxHttpRecorder) o[0]).addRoute((RuntimeValue) startupContext.getValue("proxykey104"),
            (Function) o[12], (Handler) o[14], HandlerType.BLOCKING);
        startupContext.putValue("proxykey109",
            ((VertxHttpRecorder) o[0]).getNonApplicationRedirectHandler());
        ((VertxHttpRecorder) o[0]).addRoute((RuntimeValue) startupContext.getValue("proxykey103"),
            (Function) o[12], (Handler) startupContext.getValue("proxykey109"),
            HandlerType.BLOCKING);
        o[15] = (BasicRoute) new BasicRoute();
        ((BasicRoute) o[15]).setPath("/health/group");
        o[16] = (BasicRoute) o[15];
        o[17] = (SmallRyeHealthGroupHandler) new SmallRyeHealthGroupHandler();
        o[18] = (Handler) o[17];
        ((VertxHttpRecorder) o[0]).addRoute((RuntimeValue) startupContext.getValue("proxykey104"),
            (Function) o[16], (Handler) o[18], HandlerType.BLOCKING);
        startupContext.putValue("proxykey110",
            ((VertxHttpRecorder) o[0]).getNonApplicationRedirectHandler());
        ((VertxHttpRecorder) o[0]).addRoute((RuntimeValue) startupContext.getValue("proxykey103"),
            (Function) o[16], (Handler) startupContext.getValue("proxykey110"),
            HandlerType.BLOCKING);
        o[19] = (BasicRoute) new BasicRoute();
        ((BasicRoute) o[19]).setPath("/health/well");
        o[20] = (BasicRoute) o[19];
        o[21] = (SmallRyeWellnessHandler) new SmallRyeWellnessHandler();
        o[22] = (Handler) o[21];
        ((VertxHttpRecorder) o[0]).addRoute((RuntimeValue) startupContext.getValue("proxykey104"),
            (Function) o[20], (Handler) o[22], HandlerType.BLOCKING);
        startupContext.putValue("proxykey111",
            ((VertxHttpRecorder) o[0]).getNonApplicationRedirectHandler());
        ((VertxHttpRecorder) o[0]).addRoute((RuntimeValue) startupContext.getValue("proxykey103"),
            (Function) o[20], (Handler) startupContext.getValue("proxykey111"),
            HandlerType.BLOCKING);
        o[23] = (BasicRoute) new BasicRoute();
        ((BasicRoute) o[23]).setPath("/");
        ((BasicRoute) o[23]).setOrder(10001);
        o[24] = (BasicRoute) o[23];
        ((VertxHttpRecorder) o[0]).addRoute((RuntimeValue) startupContext.getValue("proxykey103"),
            (Function) o[24], (Handler) startupContext.getValue("proxykey101"),
            HandlerType.NORMAL);
        o[25] = (BasicRoute) new BasicRoute();
        ((BasicRoute) o[25]).setPath("/*");
        ((BasicRoute) o[25]).setOrder(10001);
        o[26] = (BasicRoute) o[25];
        ((VertxHttpRecorder) o[0]).addRoute((RuntimeValue) startupContext.getValue("proxykey103"),
            (Function) o[26], (Handler) startupContext.getValue("proxykey101"),
            HandlerType.NORMAL);
    }
}
