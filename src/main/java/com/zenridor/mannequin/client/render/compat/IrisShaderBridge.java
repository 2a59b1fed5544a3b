/*
 * Wraps the Iris shader API through reflection so that this client code runs whether or not Iris
 * is installed. initialize runs once, called lazily from every public method except endCapture,
 * and caches Method handles. Each query then calls the API, falling back to IrisCompat when a
 * handle is missing or a call throws. beginCapture and endCapture open and close IrisCompat's
 * bypass pair around a capture whose context asks for a shader bypass.
 */
package com.zenridor.mannequin.client.render.compat;

import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.client.compat.IrisCompat;

import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public final class IrisShaderBridge {
    /**
     * Set before any lookup, so a failed lookup is never retried; handles left null route later
     * calls to the fallback.
     */
    private boolean initialized;
    private boolean irisLoaded;
    private Method getInstanceMethod;
    private Method isShaderPackInUseMethod;
    private Method isRenderingShadowPassMethod;
    private Method getConfigMethod;
    private Method getMinorApiRevisionMethod;
    /**
     * Limits the API-failure warning to one per bridge instance.
     */
    private boolean loggedApiFallback;

    public void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;

        irisLoaded = FabricLoader.getInstance().isModLoaded("iris");
        if (!irisLoaded) {
            return;
        }

        // getInstance and the two query methods are required, and any missing one lands in the
        // outer catch; handles resolved before the failure stay set. getConfig and
        // getMinorApiRevision are optional and are left null when absent.
        try {
            Class<?> irisApiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            getInstanceMethod = irisApiClass.getMethod("getInstance");
            Object irisApi = getInstanceMethod.invoke(null);
            isShaderPackInUseMethod = irisApi.getClass().getMethod("isShaderPackInUse");
            isRenderingShadowPassMethod = irisApi.getClass().getMethod("isRenderingShadowPass");
            try {
                getConfigMethod = irisApi.getClass().getMethod("getConfig");
            } catch (NoSuchMethodException ignored) {
                getConfigMethod = null;
            }
            try {
                getMinorApiRevisionMethod = irisApi.getClass().getMethod("getMinorApiRevision");
            } catch (NoSuchMethodException ignored) {
                getMinorApiRevisionMethod = null;
            }
            Mannequin.LOGGER.info("[Mannequin] Iris API detected{}", getApiRevisionSuffix(irisApi));
        } catch (Exception e) {
            Mannequin.LOGGER.warn("[Mannequin] Iris API unavailable; using legacy reflection shim: {}", e.getMessage());
        }
    }

    public boolean isLoaded() {
        initialize();
        return irisLoaded;
    }

    public boolean isShaderPackActive() {
        initialize();
        if (!irisLoaded) {
            return false;
        }

        Object irisApi = getApiInstance();
        // A null instance, a missing handle or a throwing call all end in the IrisCompat result.
        if (irisApi != null && isShaderPackInUseMethod != null) {
            try {
                // Boolean.TRUE.equals treats a null or non-Boolean return as false.
                return Boolean.TRUE.equals(isShaderPackInUseMethod.invoke(irisApi));
            } catch (Exception e) {
                logApiFallback(e);
            }
        }

        return IrisCompat.isShaderPackActive();
    }

    public boolean isRenderingShadowPass() {
        initialize();
        if (!irisLoaded) {
            return false;
        }

        Object irisApi = getApiInstance();
        if (irisApi != null && isRenderingShadowPassMethod != null) {
            try {
                return Boolean.TRUE.equals(isRenderingShadowPassMethod.invoke(irisApi));
            } catch (Exception e) {
                logApiFallback(e);
            }
        }

        return IrisCompat.isRenderingShadowPass();
    }

    /**
     * Unlike the other queries, this has no irisLoaded check or legacy fallback. Without Iris,
     * getInstanceMethod stays null and the result is null.
     */
    public Object getConfigOrNull() {
        initialize();
        Object irisApi = getApiInstance();
        if (irisApi != null && getConfigMethod != null) {
            try {
                return getConfigMethod.invoke(irisApi);
            } catch (Exception e) {
                logApiFallback(e);
                return null;
            }
        }
        return null;
    }

    public void beginCapture(CaptureRenderContext context) {
        initialize();
        // Both bypasses begin in this order, and endCapture ends them in reverse. Each side
        // re-evaluates shouldBypassShaders, so passing the same context to both keeps the calls
        // paired.
        if (context != null && context.shouldBypassShaders()) {
            IrisCompat.beginBypass();
            IrisCompat.beginImmediateBypass();
        }
    }

    public void endCapture(CaptureRenderContext context) {
        if (context != null && context.shouldBypassShaders()) {
            IrisCompat.endImmediateBypass();
            IrisCompat.endBypass();
        }
    }

    /**
     * Fetches the instance on every call instead of caching it. A failure logs once and returns
     * null.
     */
    private Object getApiInstance() {
        if (getInstanceMethod == null) {
            return null;
        }
        try {
            return getInstanceMethod.invoke(null);
        } catch (Exception e) {
            logApiFallback(e);
            return null;
        }
    }

    /**
     * Builds the optional log suffix, " revision " followed by the returned value. Any missing
     * handle or failure yields an empty suffix.
     */
    private String getApiRevisionSuffix(Object irisApi) {
        if (irisApi == null || getMinorApiRevisionMethod == null) {
            return "";
        }
        try {
            return " revision " + getMinorApiRevisionMethod.invoke(irisApi);
        } catch (Exception ignored) {
            return "";
        }
    }

    private void logApiFallback(Exception e) {
        if (loggedApiFallback) {
            return;
        }
        loggedApiFallback = true;
        Mannequin.LOGGER.warn("[Mannequin] Iris API call failed; falling back to legacy shim: {}", e.getMessage());
    }
}
