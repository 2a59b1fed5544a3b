/*
 * Supports drawing an outline of selected model parts. applyOutlineVisibility walks a class_630
 * tree, saves each part's field_38456 and field_3665, then sets field_3665 on every part and
 * leaves field_38456 false only on selected parts; restoreVisibility writes the saved values back.
 * ColorOverrideConsumer wraps a vertex consumer so it always receives one fixed color.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.mixin.client.ModelPartAccessor;

import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4588;
import net.minecraft.class_630;

@Environment(EnvType.CLIENT)
public class SelectionOutlineRenderer {

    /**
     * Passes everything to the delegate except color. Both color setters send one fixed color
     * (the outline's light blue unless given) regardless of their arguments.
     */
    @Environment(EnvType.CLIENT)
    public static class ColorOverrideConsumer implements class_4588 {
        private final class_4588 delegate;
        private final int color;

        public ColorOverrideConsumer(class_4588 vertexConsumer) {
            // With no color given, the fixed int -11214593 is used as the override.
            this(vertexConsumer, -11214593);
        }

        public ColorOverrideConsumer(class_4588 vertexConsumer, int color) {
            this.delegate = vertexConsumer;
            this.color = color;
        }

        public class_4588 method_22912(float x, float y, float z) {
            this.delegate.method_22912(x, y, z);
            return this;
        }

        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            // The four channel arguments are ignored; the stored color goes to the delegate
            // through method_39415.
            this.delegate.method_39415(this.color);
            return this;
        }

        public class_4588 method_39415(int argb) {
            this.delegate.method_39415(this.color);
            return this;
        }

        public class_4588 method_22913(float u, float v) {
            this.delegate.method_22913(u, v);
            return this;
        }

        public class_4588 method_60796(int u, int v) {
            this.delegate.method_60796(u, v);
            return this;
        }

        public class_4588 method_22921(int u, int v) {
            this.delegate.method_22921(u, v);
            return this;
        }

        public class_4588 method_22914(float x, float y, float z) {
            this.delegate.method_22914(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_75298(float width) {
            this.delegate.method_75298(width);
            return this;
        }
    }

    /**
     * Saved values are written with put, so call restoreVisibility before running this again on
     * the same tree, or the already changed values replace the ones saved first.
     */
    public static void applyOutlineVisibility(
            class_630 part,
            Set<class_630> selectedParts,
            Map<class_630, Boolean> hiddenState,
            Map<class_630, Boolean> visibleState
    ) {
        if (part == null) {
            return;
        }
        hiddenState.put(part, part.field_38456);
        visibleState.put(part, part.field_3665);

        // A part in selectedParts gets false and every other part gets true, whatever it held
        // before.
        part.field_38456 = !selectedParts.contains(part);

        part.field_3665 = true;

        // Children come from the ModelPartAccessor mixin; a null map ends the recursion at that
        // part.
        Map<String, class_630> children = ((ModelPartAccessor) part).posely_getChildren();
        if (children != null) {
            for (class_630 child : children.values()) {
                applyOutlineVisibility(child, selectedParts, hiddenState, visibleState);
            }
        }
    }

    /**
     * Each map is replayed over its own field, so the order of the two loops does not matter;
     * parts absent from the maps keep their current values.
     */
    public static void restoreVisibility(Map<class_630, Boolean> hiddenState, Map<class_630, Boolean> visibleState) {
        for (Map.Entry<class_630, Boolean> entry : hiddenState.entrySet()) {
            entry.getKey().field_38456 = entry.getValue();
        }
        for (Map.Entry<class_630, Boolean> entry : visibleState.entrySet()) {
            entry.getKey().field_3665 = entry.getValue();
        }
    }

}
