// Stand-in for Blaze3D's depth test function of a render pipeline (the game's render system, which can't be had here).
package com.mojang.blaze3d.platform;

public enum DepthTestFunction {
    NO_DEPTH_TEST,
    LEQUAL_DEPTH_TEST
}
