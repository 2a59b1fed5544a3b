// Stand-in for the game's chunk section builder and its built sections (meshes compiled off-thread,
// then uploaded); the game can't be had here, and this one builds and uploads no meshes.
package net.minecraft;

public class class_846 {
    /** Rebuilds a section's mesh at once from the given region: there is no terrain mesh to build here. */
    public void method_3627(class_851 chunk, class_6850 regionBuilder) {
    }

    /** Uploads the meshes built so far: nothing to upload here. */
    public void method_22761() {
    }

    /** A section of the world the builder keeps a mesh for, with its rebuild flag. */
    public static class class_851 {
        private final long sectionPos;
        private class_11516 mesh = class_11516.field_60935;
        private boolean needsRebuild;
        private boolean needsImportantRebuild;

        public class_851(long sectionPos) {
            this.sectionPos = sectionPos;
        }

        public long method_62975() { return sectionPos; }

        public class_11516 method_72052() { return mesh; }

        public boolean method_3673() { return needsRebuild; }

        public void method_3654(boolean important) {
            needsImportantRebuild = needsImportantRebuild || important;
            needsRebuild = true;
        }

        public void method_3662() {
            needsRebuild = false;
            needsImportantRebuild = false;
        }
    }
}
