// Stand-in for Blaze3D's render system (device, render thread, model-view stack, shader fog); the game can't be had here.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static GpuDevice device;
    private static Thread renderThread;
    private static GpuBufferSlice shaderFog;

    private RenderSystem() {
    }

    /** Called by the host on the thread that owns the window's GL context. */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static GpuDevice getDevice() {
        if (device == null) device = new GpuDevice();
        return device;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    public static GpuBufferSlice getShaderFog() {
        return shaderFog;
    }

    public static void setShaderFog(GpuBufferSlice fog) {
        shaderFog = fog;
    }
}
