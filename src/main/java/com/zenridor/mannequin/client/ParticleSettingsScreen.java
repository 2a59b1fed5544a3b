/*
 * Provides an editor for one emitter's Settings: a registry particle list filtered by search text,
 * count, spread and velocity fields, and loop and freeze toggles. Every edit funnels into save,
 * which rebuilds the settings from the current field text and toggle state. save writes the
 * encoded string to the entity and sends it with the entity id in a ParticleSettingsPayload.
 * Hovering a list row triggers preview bursts at the emitter. The layout comes from screen size: a
 * right-aligned panel, a list starting at y 62, and controls anchored near the bottom.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.entity.PoseableEntity;
import com.zenridor.mannequin.network.packet.ParticleSettingsPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_11909;
import net.minecraft.class_2394;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;

@Environment(EnvType.CLIENT)
public class ParticleSettingsScreen extends class_437 {
    /**
     * Shared by list rows and text fields; getRowAt and getVisibleRows both divide by it.
     */
    private static final int ROW_HEIGHT = 20;
    private static final int PANEL_WIDTH = 340;
    private static final int PANEL_MARGIN = 10;

    private final class_437 parent;
    private final PoseableEntity entity;

    private class_342 searchField;
    private class_342 countField;
    private class_342 spreadField;
    private class_342 velocityField;
    /**
     * Working copy; because the record is immutable, each change swaps in a new instance.
     */
    private ParticleEmitterController.Settings settings;

    /**
     * Index into the filtered list of the first visible row.
     */
    private int scroll;

    public ParticleSettingsScreen(class_437 parent, PoseableEntity entity) {
        super(class_2561.method_30163("Particle Emitter"));
        this.parent = parent;
        this.entity = entity;
        // A null entity parses null and gets all defaults.
        this.settings = ParticleEmitterController.Settings.parse(entity == null ? null : entity.getParticleSettings());
    }

    @Override
    protected void method_25426() {
        int panelX = getPanelX();
        this.searchField = new class_342(this.field_22793, panelX + PANEL_MARGIN, 34, PANEL_WIDTH - PANEL_MARGIN * 2, ROW_HEIGHT, class_2561.method_30163("Search particles"));
        this.searchField.method_47404(class_2561.method_30163("Search particles..."));
        // Resetting on every search edit keeps scroll from pointing past a shorter result list.
        this.searchField.method_1863(value -> scroll = 0);
        this.method_37063(this.searchField);

        int controlsY = this.getControlsY();
        // Field x offsets of 0, 78 and 156 match the labels drawn in render.
        this.countField = addNumericField(panelX + PANEL_MARGIN, controlsY, 64, String.valueOf(settings.count()));
        // String.valueOf shows raw doubles such as "0.35", unlike the three-decimal form encode
        // writes.
        this.spreadField = addNumericField(panelX + PANEL_MARGIN + 78, controlsY, 64, String.valueOf(settings.spread()));
        this.velocityField = addNumericField(panelX + PANEL_MARGIN + 156, controlsY, 64, String.valueOf(settings.velocity()));

        this.method_37063(class_4185.method_46430(class_2561.method_30163("Loop: " + onOff(settings.looping())), button -> {
            // Each toggle builds new settings and then saves, and save also re-reads the numeric
            // fields.
            settings = new ParticleEmitterController.Settings(settings.particleId(), settings.count(), settings.spread(), settings.velocity(), !settings.looping(), settings.frozen());
            button.method_25355(class_2561.method_30163("Loop: " + onOff(settings.looping())));
            save();
        }).method_46434(panelX + PANEL_WIDTH - 96, controlsY, 86, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_30163("Freeze: " + onOff(settings.frozen())), button -> {
            settings = new ParticleEmitterController.Settings(settings.particleId(), settings.count(), settings.spread(), settings.velocity(), settings.looping(), !settings.frozen());
            button.method_25355(class_2561.method_30163("Freeze: " + onOff(settings.frozen())));
            save();
        }).method_46434(panelX + PANEL_WIDTH - 96, controlsY + 24, 86, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_30163("Done"), button -> {
            save();
            // Saves first because method_25419 only shows the parent screen.
            method_25419();
        }).method_46434(panelX + PANEL_WIDTH - 110, this.field_22790 - 28, 100, 20).method_46431());

        this.method_48265(this.searchField);
    }

    private class_342 addNumericField(int x, int y, int w, String value) {
        class_342 field = new class_342(this.field_22793, x, y, w, ROW_HEIGHT, class_2561.method_43473());
        field.method_1852(value);
        // Limits input to 8 characters.
        field.method_1880(8);
        // Saves on each keystroke, so typing "12" sends count 1 and then 12; text that cannot
        // parse yet, such as an empty field, keeps the previous value.
        field.method_1863(next -> save());
        this.method_37063(field);
        return field;
    }

    @Override
    public void method_25419() {
        class_310.method_1551().method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float deltaTicks) {
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Returning false outside the panel lets other handlers take the scroll.
        if (!isInsidePanel(mouseX, mouseY)) return false;
        int max = Math.max(0, getFilteredParticles().size() - getVisibleRows());
        // signum moves exactly one row per wheel event whatever the amount, clamped to [0, max];
        // 30 matches with 10 visible rows give max 20.
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(verticalAmount)));
        return true;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Only button 0 selects; the index from getRowAt already includes the scroll offset.
        if (click.method_74245() == 0) {
            int index = getRowAt(click.comp_4798(), click.comp_4799());
            List<ParticleEntry> particles = getFilteredParticles();
            // The bounds check is needed because the visible rows can exceed the entries left
            // after scroll.
            if (index >= 0 && index < particles.size()) {
                settings = new ParticleEmitterController.Settings(particles.get(index).id().toString(), settings.count(), settings.spread(), settings.velocity(), settings.looping(), settings.frozen());
                save();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        int panelX = getPanelX();
        context.method_25294(panelX - 4, 8, panelX + PANEL_WIDTH + 4, this.field_22790 - 6, 0xD0101010);
        context.method_25294(panelX - 5, 7, panelX + PANEL_WIDTH + 5, this.field_22790 - 5, 0x80000000);
        // The widgets go over the panel.
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_51433(this.field_22793, "Particle: " + settings.particleId(), panelX + PANEL_MARGIN, 18, 0xFFFFFFFF, false);

        // Rebuilt from the registry each frame, so search edits show immediately with no cache to
        // keep in sync.
        List<ParticleEntry> particles = getFilteredParticles();
        int listY = getListY();
        for (int i = 0; i < getVisibleRows() && i + scroll < particles.size(); i++) {
            ParticleEntry entry = particles.get(i + scroll);
            int y = listY + i * ROW_HEIGHT;
            boolean hovered = mouseX >= panelX + PANEL_MARGIN && mouseX < panelX + PANEL_WIDTH - PANEL_MARGIN && mouseY >= y && mouseY < y + ROW_HEIGHT;
            // Compares against the stored id string, so an id missing from the filtered list
            // highlights no row.
            boolean selected = entry.id().toString().equals(settings.particleId());
            context.method_25294(panelX + PANEL_MARGIN, y, panelX + PANEL_WIDTH - PANEL_MARGIN, y + ROW_HEIGHT - 2, selected ? 0x80406030 : hovered ? 0x80383838 : 0x60202020);
            context.method_25294(panelX + PANEL_MARGIN + 6, y + 5, panelX + PANEL_MARGIN + 14, y + 13, selected ? 0xFFFFC857 : hovered ? 0xFF80BFFF : 0xFF777777);
            context.method_51433(this.field_22793, entry.id().toString(), panelX + PANEL_MARGIN + 22, y + 6, 0xFFFFFFFF, false);

            if (hovered) {
                // Runs every frame while hovered; the throttle in previewAtEmitter limits this to
                // one burst per 300 ms.
                ParticleEmitterController.previewAtEmitter(entity, entry.id().toString());
            }
        }

        int controlsY = this.getControlsY() - 12;
        context.method_51433(this.field_22793, "Count", panelX + PANEL_MARGIN, controlsY, 0xFFAAAAAA, false);
        context.method_51433(this.field_22793, "Spread", panelX + PANEL_MARGIN + 78, controlsY, 0xFFAAAAAA, false);
        context.method_51433(this.field_22793, "Velocity", panelX + PANEL_MARGIN + 156, controlsY, 0xFFAAAAAA, false);
    }

    private void save() {
        // Invalid text keeps the current value, and the clamps match the ranges Settings.parse
        // uses.
        settings = new ParticleEmitterController.Settings(
                settings.particleId(),
                parseInt(countField, settings.count(), 0, 128),
                parseDouble(spreadField, settings.spread(), 0.0D, 8.0D),
                parseDouble(velocityField, settings.velocity(), 0.0D, 2.0D),
                settings.looping(),
                settings.frozen()
        );
        // Writing locally first lets the client's emitter pick up the change before the server
        // echoes it; with no entity, only the working copy changes.
        if (entity != null) {
            entity.setParticleSettings(settings.encode());
            ClientPlayNetworking.send(new ParticleSettingsPayload(entity.method_5628(), settings.encode()));
        }
    }

    private int getRowAt(double mouseX, double mouseY) {
        int panelX = getPanelX();
        int listY = getListY();
        // Hits count only inside the list's horizontal margins and between the list top and
        // bottom.
        if (mouseX < panelX + PANEL_MARGIN || mouseX >= panelX + PANEL_WIDTH - PANEL_MARGIN || mouseY < listY || mouseY >= getListBottom()) return -1;
        // With listY 62, mouseY 105 gives 43 / 20 = row 2, which maps to entry scroll + 2.
        int row = ((int) mouseY - listY) / ROW_HEIGHT;
        if (row < 0 || row >= getVisibleRows()) return -1;
        return scroll + row;
    }

    private int getVisibleRows() {
        // Never below one row, even on very short screens.
        return Math.max(1, (getListBottom() - getListY()) / ROW_HEIGHT);
    }

    private int getPanelX() {
        // Right-aligned 10 px from the edge; on a screen narrower than 360 it pins to x 10.
        return Math.max(PANEL_MARGIN, this.field_22789 - PANEL_WIDTH - PANEL_MARGIN);
    }

    private int getListY() {
        return 62;
    }

    private int getListBottom() {
        // Ends 18 above the controls, but always leaves at least one row.
        return Math.max(getListY() + ROW_HEIGHT, this.getControlsY() - 18);
    }

    private int getControlsY() {
        // Controls sit 70 above the bottom but never above 120; a height of 240 puts them at 170,
        // the list bottom at 152, and gives 4 visible rows.
        return Math.max(120, this.field_22790 - 70);
    }

    private boolean isInsidePanel(double mouseX, double mouseY) {
        int panelX = getPanelX();
        // Allows a 6 px band around the panel, slightly larger than the filled area.
        return mouseX >= panelX - 6 && mouseX < panelX + PANEL_WIDTH + 6 && mouseY >= 6 && mouseY < this.field_22790;
    }

    private List<ParticleEntry> getFilteredParticles() {
        // searchField is null until method_25426 runs, so an empty query then lists everything.
        String query = searchField == null || searchField.method_1882() == null ? "" : searchField.method_1882().trim().toLowerCase();
        List<ParticleEntry> out = new ArrayList<>();
        for (var type : class_7923.field_41180) {
            // Lists only entries that pass the same class_2394 test effect() uses, so a picked id
            // resolves to itself.
            if (!(type instanceof class_2394)) continue;
            class_2960 id = class_7923.field_41180.method_10221(type);
            if (!query.isEmpty() && !id.toString().toLowerCase().contains(query)) continue;
            out.add(new ParticleEntry(id));
        }
        // Sorting by id string keeps row indexes stable between frames, which scroll and getRowAt
        // rely on.
        out.sort(Comparator.comparing(entry -> entry.id().toString()));
        return out;
    }

    private static int parseInt(class_342 field, int fallback, int min, int max) {
        try {
            // The broad catch also covers null text, returning the fallback.
            return Math.max(min, Math.min(max, Integer.parseInt(field.method_1882().trim())));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static double parseDouble(class_342 field, double fallback, double min, double max) {
        try {
            return Math.max(min, Math.min(max, Double.parseDouble(field.method_1882().trim())));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static String onOff(boolean value) {
        return value ? "ON" : "OFF";
    }

    @Environment(EnvType.CLIENT)
    private record ParticleEntry(class_2960 id) {
    }
}
