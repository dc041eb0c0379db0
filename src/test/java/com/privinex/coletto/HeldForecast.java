package com.privinex.coletto;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.server.StubServer;

/**
 * Holds the stub server's forecast for one city until release(), so that a screen meets weather
 * that is still on its way. The server runs in the system class loader, so the route is added
 * there. Each test holds a city that no other test asks for.
 */
public final class HeldForecast {
    private final CountDownLatch released = new CountDownLatch(1);

    public HeldForecast(String cityCode) throws Exception {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        Class<?> server = Class.forName(StubServer.class.getName(), true, system);
        Class<?> endpoint = Class.forName(StubServer.Endpoint.class.getName(), true, system);
        final Method forecast = server.getDeclaredMethod("weather",
                Class.forName(StubServer.Request.class.getName(), true, system));
        forecast.setAccessible(true);
        Object held = Proxy.newProxyInstance(system, new Class<?>[] {endpoint}, (proxy, method, args) -> {
            released.await(30, TimeUnit.SECONDS);
            return forecast.invoke(null, args[0]);
        });
        server.getMethod("route", String.class, endpoint).invoke(null, "/weather/coletto/" + cityCode, held);
    }

    public void release() {
        released.countDown();
    }
}
