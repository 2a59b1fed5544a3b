// Stand-in for the game's entity renderer factory and its context (model parts, equipment, block
// and skin helpers handed to each renderer); the game can't be had here.
package net.minecraft;

@FunctionalInterface
public interface class_5617<T extends class_1297> {
    class_897<T, ?> method_32166(class_5618 ctx);

    class class_5618 {
        private final class_5599 entityModels;
        private final class_10197 equipmentRenderer;
        private final class_776 blockRenderManager;
        private final class_11786 playerSkinCache;

        public class_5618(class_5599 entityModels, class_10197 equipmentRenderer, class_776 blockRenderManager,
                          class_11786 playerSkinCache) {
            this.entityModels = entityModels;
            this.equipmentRenderer = equipmentRenderer;
            this.blockRenderManager = blockRenderManager;
            this.playerSkinCache = playerSkinCache;
        }

        public class_5599 method_32170() {
            return entityModels;
        }

        public class_630 method_32167(class_5601 layer) {
            return entityModels.method_32072(layer);
        }

        public class_10197 method_64072() {
            return equipmentRenderer;
        }

        public class_776 method_43337() {
            return blockRenderManager;
        }

        public class_11786 method_72958() {
            return playerSkinCache;
        }
    }
}
