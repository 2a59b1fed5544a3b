// Stand-in for Fabric Loader's API (can't be had here): the side a class is meant for.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
