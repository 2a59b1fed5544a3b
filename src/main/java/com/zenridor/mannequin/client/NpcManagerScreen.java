/*
 * Shows the poseable NPCs that the server reports, as a scrollable, searchable list with live
 * previews, and lets the user act on a selection through sidebar buttons or key bindings. Init
 * switches the screen's width and height to a virtual size and sends a list request; the reply
 * comes back through handleNpcListResponse, which fills allNpcs sorted by distance. Rendering
 * scales the matrix by renderScale, and every mouse handler divides incoming coordinates by the
 * same factor, so layout and hit tests share one coordinate space. Selection is kept as entity
 * ids, while focusedIndex and scrollOffset index the filtered list that getFilteredNpcs rebuilds
 * on each call. Actions send payloads, then either patch the local list at once or request a fresh
 * list.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.client.config.PoselyConfig;
import com.zenridor.mannequin.client.rig.PoseTransforms;
import com.zenridor.mannequin.client.ui.FixedScaleHelper;
import com.zenridor.mannequin.client.ui.interfaces.pose.EditorScreen;
import com.zenridor.mannequin.entity.NpcModelType;
import com.zenridor.mannequin.entity.NpcRigType;
import com.zenridor.mannequin.entity.PoseableEntity;
import com.zenridor.mannequin.network.packet.BulkDeletePayload;
import com.zenridor.mannequin.network.packet.DuplicateEntityPayload;
import com.zenridor.mannequin.network.packet.NpcLabelPayload;
import com.zenridor.mannequin.network.packet.NpcListRequestPayload;
import com.zenridor.mannequin.network.packet.NpcListResponsePayload;
import com.zenridor.mannequin.network.packet.NpcPropertyPayload;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_897;
import net.minecraft.class_898;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class NpcManagerScreen extends class_437 {
    /**
     * Layout constants are in virtual pixels. Each row takes ROW_HEIGHT + ROW_GAP = 55 pixels
     * vertically, and rendering, hit testing and rename placement all use that step.
     */
    private static final int PANEL_MARGIN = 12;
    private static final int ROW_HEIGHT = 52;
    private static final int ROW_GAP = 3;
    private static final int SCROLLBAR_WIDTH = 8;
    private static final int SIDEBAR_WIDTH = 180;
    private static final int HEADER_HEIGHT = 56;
    private static final int PREVIEW_WIDTH = 40;
    /**
     * Pause between attempts to find the target entity after Go To & Edit closes this screen.
     */
    private static final long LOOKUP_RETRY_DELAY_MS = 500L;

    /**
     * One list row, decoded from one line of the server's packed reply. The coordinates are the
     * reported position, used for sorting, the distance column and teleporting.
     */
    @Environment(EnvType.CLIENT)
    public record NpcSummary(
            int entityId, String label, String skinUsername,
            int modelType, int rigType,
            double x, double y, double z,
            float scale, boolean locked
    ) {
        /**
         * A null label and an empty label both fall back to the cleaned skin name.
         */
        public String displayName() {
            if (label != null && !label.isEmpty()) {
                return label;
            }
            return cleanSkinName();
        }

        public String cleanSkinName() {
            return SkinReferenceUtil.toDisplayName(skinUsername);
        }
    }

    /**
     * Kept in ascending distance from the player as of the last reply; deletes and renames edit it
     * in place between replies.
     */
    private final List<NpcSummary> allNpcs = new ArrayList<>();
    /**
     * Ids rather than row indices, so a selection survives re-sorting and changes to the search
     * text; LinkedHashSet keeps the order of insertion.
     */
    private final Set<Integer> selectedIds = new LinkedHashSet<>();
    /**
     * Index into the filtered list, -1 for none. It is not adjusted when the search text changes,
     * so readers check it against the filtered size.
     */
    private int focusedIndex = -1;
    /**
     * Filtered-list index of the top visible row, kept in 0..getMaxScrollOffset by clampScroll.
     */
    private int scrollOffset = 0;
    /**
     * True until the first reply arrives, so the list shows a loading message instead of "No NPCs
     * found".
     */
    private boolean awaitingResponse = true;

    private class_342 searchField;
    private class_342 renameField;
    /**
     * -1 when no rename is in progress; renameField is non-null only while this is set, and
     * cancelRename clears both together.
     */
    private int renamingEntityId = -1;

    private class_4185 selectAllButton;
    private class_4185 goToEditButton;
    private class_4185 renameButton;
    private class_4185 duplicateButton;
    private class_4185 deleteButton;
    private class_4185 lockButton;

    /**
     * One preview renderer per visible row slot, created on demand and closed when the screen is
     * removed.
     */
    private final List<PoseableEntityGuiElementRenderer> rowRenderers = new ArrayList<>();
    /**
     * Real-to-virtual factor: with a value of 2, a real mouse x of 300 maps to virtual 150.
     */
    private double renderScale = 1.0;

    public NpcManagerScreen() {
        super(class_2561.method_30163("NPC Manager"));
    }

    /**
     * Replaces width and height with the virtual size before any layout, so every position below
     * is in virtual pixels. Each run builds fresh widgets and sends a new list request.
     */
    @Override
    protected void method_25426() {
        if (this.field_22787 != null) {
            this.renderScale = FixedScaleHelper.renderScale(this.field_22787);
            this.field_22789 = FixedScaleHelper.virtualWidth(this.field_22787);
            this.field_22790 = FixedScaleHelper.virtualHeight(this.field_22787);
        }

        // The search field sits 26 pixels above the list top and is at least 100 wide; Select All
        // is placed 4 pixels to its right using the same clamped width.
        int searchX = PANEL_MARGIN + 8;
        int searchW = getListWidth() - 30;
        this.searchField = new class_342(
                this.field_22793, searchX, HEADER_HEIGHT - 26, Math.max(100, searchW), 18,
                class_2561.method_30163("Search")
        );
        this.searchField.method_1880(64);
        this.searchField.method_47404(class_2561.method_30163("Search NPCs..."));
        this.method_37063(this.searchField);

        this.selectAllButton = class_4185.method_46430(
                class_2561.method_30163("Select All"), btn -> selectAll()
        ).method_46434(searchX + Math.max(100, searchW) + 4, HEADER_HEIGHT - 26, 60, 18).method_46431();
        this.method_37063(this.selectAllButton);

        // Sidebar buttons stack in 24-pixel steps from 14 pixels below the header; the step before
        // Delete is 28, which sets it slightly apart.
        int sideX = this.field_22789 - SIDEBAR_WIDTH - PANEL_MARGIN + 8;
        int sideW = SIDEBAR_WIDTH - 16;
        int btnY = HEADER_HEIGHT + 14;

        this.goToEditButton = class_4185.method_46430(
                class_2561.method_30163("Go To & Edit"), btn -> goToAndEdit()
        ).method_46434(sideX, btnY, sideW, 20).method_46431();
        this.method_37063(this.goToEditButton);
        btnY += 24;

        this.renameButton = class_4185.method_46430(
                class_2561.method_30163("Rename"), btn -> startRename()
        ).method_46434(sideX, btnY, sideW, 20).method_46431();
        this.method_37063(this.renameButton);
        btnY += 24;

        this.duplicateButton = class_4185.method_46430(
                class_2561.method_30163("Duplicate"), btn -> duplicateSelected()
        ).method_46434(sideX, btnY, sideW, 20).method_46431();
        this.method_37063(this.duplicateButton);
        btnY += 24;

        this.lockButton = class_4185.method_46430(
                class_2561.method_30163("Lock / Unlock"), btn -> toggleLockSelected()
        ).method_46434(sideX, btnY, sideW, 20).method_46431();
        this.method_37063(this.lockButton);
        btnY += 28;

        this.deleteButton = class_4185.method_46430(
                class_2561.method_30163("§cDelete"), btn -> deleteSelected()
        ).method_46434(sideX, btnY, sideW, 20).method_46431();
        this.method_37063(this.deleteButton);

        // Syncs each button's enabled state with whatever is selected at this point.
        updateActionButtons();
        // The reply is delivered through handleNpcListResponse.
        ClientPlayNetworking.send(new NpcListRequestPayload());
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Called for each list reply. It is applied only while this screen is the current one;
     * otherwise the reply is dropped.
     */
    public static void handleNpcListResponse(NpcListResponsePayload payload) {
        class_310 client = class_310.method_1551();
        if (client.field_1755 instanceof NpcManagerScreen screen) {
            screen.onNpcListReceived(payload.packedEntries());
        }
    }

    /**
     * Rebuilds allNpcs from a newline-separated reply with pipe-separated fields: id, label, skin,
     * model, rig, x, y, z, scale, locked. For example, "7||Steve|0|1|10.5|64|-3|1.0|1" gives id 7,
     * an empty label, position (10.5, 64, -3), scale 1 and locked true. Lines with fewer than ten
     * fields, or with an unparsable number, are skipped without error.
     */
    private void onNpcListReceived(String packed) {
        this.allNpcs.clear();
        this.awaitingResponse = false;
        // An empty or null reply leaves the list empty and drops the whole selection.
        if (packed == null || packed.isEmpty()) {
            this.selectedIds.clear();
            clampScroll();
            updateActionButtons();
            return;
        }

        String[] lines = packed.split("\n");
        for (String line : lines) {
            // A limit of -1 keeps empty trailing fields, so a line with an empty label still
            // splits into ten parts.
            String[] parts = line.split("\\|", -1);
            if (parts.length >= 10) {
                try {
                    int entityId = Integer.parseInt(parts[0]);
                    String label = parts[1];
                    String skin = parts[2];
                    int modelType = Integer.parseInt(parts[3]);
                    int rigType = Integer.parseInt(parts[4]);
                    double x = Double.parseDouble(parts[5]);
                    double y = Double.parseDouble(parts[6]);
                    double z = Double.parseDouble(parts[7]);
                    float scale = Float.parseFloat(parts[8]);
                    // Only the exact text "1" counts as locked; any other value is unlocked.
                    boolean locked = "1".equals(parts[9]);
                    this.allNpcs.add(new NpcSummary(
                            entityId, label, skin, modelType, rigType,
                            x, y, z, scale, locked
                    ));
                } catch (NumberFormatException ignored) {
                }
            }
        }

        // Sorts by squared distance to the player. Ordering matches true distance, and the
        // distance column square-roots the same value for display. Without a player, server order
        // is kept.
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) {
            class_243 playerPos = client.field_1724.method_73189();
            this.allNpcs.sort((a, b) -> {
                double da = playerPos.method_1028(a.x, a.y, a.z);
                double db = playerPos.method_1028(b.x, b.y, b.z);
                return Double.compare(da, db);
            });
        }

        // Drops selected ids that the new reply no longer contains, so actions never target
        // vanished entities.
        Set<Integer> validIds = new LinkedHashSet<>();
        for (NpcSummary npc : this.allNpcs) {
            validIds.add(npc.entityId);
        }
        this.selectedIds.retainAll(validIds);
        clampScroll();
        updateActionButtons();
    }

    /**
     * Divides by renderScale to map real screen coordinates into the virtual space the layout
     * uses.
     */
    private double toVirtualX(double x) {
        return x / renderScale;
    }

    private double toVirtualY(double y) {
        return y / renderScale;
    }

    /**
     * Mouse coordinates are converted first, and the matrix is then scaled by renderScale, so all
     * drawing below uses virtual units. The try/finally pops the matrix even if drawing throws,
     * which keeps push and pop balanced.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        int vmx = (int) toVirtualX(mouseX);
        int vmy = (int) toVirtualY(mouseY);

        context.method_51448().pushMatrix();
        context.method_51448().scale((float) renderScale, (float) renderScale);

        try {
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xC0101010);

        int listX = getListX();
        int listW = getListWidth();
        int listY = HEADER_HEIGHT;
        int listH = getListHeight();

        // A darker border 2 pixels wide, then the list fill inside it.
        context.method_25294(listX - 2, listY - 2, listX + listW + 2, listY + listH + 2, 0x90000000);
        context.method_25294(listX, listY, listX + listW, listY + listH, 0xA0141414);

        int sideX = this.field_22789 - SIDEBAR_WIDTH - PANEL_MARGIN;
        context.method_25294(sideX, listY - 2, this.field_22789 - PANEL_MARGIN, listY + listH + 2, 0xAA202020);

        context.method_51439(this.field_22793, this.field_22785, PANEL_MARGIN + 8, 10, 0xFFFFFFFF, true);

        int selCount = this.selectedIds.size();
        String selText = selCount == 0 ? "No selection" : selCount + " selected";
        context.method_51433(this.field_22793, selText, sideX + 8, HEADER_HEIGHT + 2, 0xFFDA6025, true);

        // Exactly one of three states is shown: loading before the first reply, an empty message,
        // or the rows.
        if (awaitingResponse) {
            String loading = "Loading NPCs...";
            // The message is centered over the content width, which excludes the scrollbar.
            int lx = listX + (getListContentWidth() - this.field_22793.method_1727(loading)) / 2;
            int ly = listY + listH / 2 - 4;
            context.method_51433(this.field_22793, loading, lx, ly, 0xFF909090, false);
        } else if (getFilteredNpcs().isEmpty()) {
            // The message tells an empty world apart from a search that matched nothing.
            String empty = allNpcs.isEmpty() ? "No NPCs found" : "No matches";
            int lx = listX + (getListContentWidth() - this.field_22793.method_1727(empty)) / 2;
            int ly = listY + listH / 2 - 4;
            context.method_51433(this.field_22793, empty, lx, ly, 0xFFFF6666, false);
        } else {
            renderNpcList(context, vmx, vmy);
        }

        String footer = "Showing NPCs in loaded chunks only";
        context.method_51433(this.field_22793, footer, PANEL_MARGIN + 8, this.field_22790 - PANEL_MARGIN - 2, 0xFF606060, false);

        List<NpcSummary> filtered = getFilteredNpcs();
        // Shows the filtered count against the total, e.g. "3 / 12 NPCs".
        String resultText = filtered.size() + " / " + allNpcs.size() + " NPCs";
        context.method_51433(this.field_22793, resultText, listX + 2, listY - 12, 0xFFB0B0B0, false);

        // Widgets receive virtual mouse coordinates so their hover state matches the scaled
        // drawing.
        super.method_25394(context, vmx, vmy, delta);
        } finally {
            context.method_51448().popMatrix();
        }
    }

    /**
     * Draws up to getRowsVisible rows starting at scrollOffset. Row r sits at HEADER_HEIGHT + r *
     * 55, the same geometry getRowIndexAt uses for hovering and clicks.
     */
    private void renderNpcList(class_332 context, int mouseX, int mouseY) {
        int panelX = getListX();
        int panelY = HEADER_HEIGHT;
        int contentW = getListContentWidth();
        List<NpcSummary> filtered = getFilteredNpcs();
        int hoveredIdx = getRowIndexAt(mouseX, mouseY);
        int rowsVisible = getRowsVisible();

        for (int row = 0; row < rowsVisible; row++) {
            int filteredPos = scrollOffset + row;
            if (filteredPos >= filtered.size()) break;
            NpcSummary npc = filtered.get(filteredPos);
            int rowY = panelY + row * (ROW_HEIGHT + ROW_GAP);

            boolean selected = selectedIds.contains(npc.entityId);
            boolean focused = filteredPos == focusedIndex;
            boolean hovered = filteredPos == hoveredIdx;

            int bgColor;
            // Colour priority: selected and focused, then selected, then hovered, then the
            // default.
            if (selected && focused) bgColor = 0xCC6A3C1E;
            else if (selected) bgColor = 0xCC5A2C0E;
            else if (hovered) bgColor = 0xAA353535;
            else bgColor = 0x88303030;

            context.method_25294(panelX + 2, rowY, panelX + contentW - 2, rowY + ROW_HEIGHT, bgColor);

            // A 3-pixel accent bar on the left edge marks the focused row.
            if (focused) {
                context.method_25294(panelX + 2, rowY, panelX + 5, rowY + ROW_HEIGHT, 0xFFDA6025);
            }

            // Live NPC preview
            int previewX = panelX + 6;
            int previewY = rowY;
            class_310 client = class_310.method_1551();
            // The preview uses the live client entity found by id. When it is not a poseable
            // entity, for example not loaded on the client, a faint placeholder box is drawn
            // instead.
            if (client.field_1687 != null) {
                class_1297 rawEntity = client.field_1687.method_8469(npc.entityId);
                if (rawEntity instanceof PoseableEntity poseableEntity) {
                    try {
                        // The clip rectangle spans all visible rows. Exceptions are swallowed so
                        // that one failing preview does not stop the rest of the list from
                        // drawing.
                        renderPoseablePreview(
                                context, poseableEntity, npc, row,
                                previewX, previewY + 2, previewX + PREVIEW_WIDTH, previewY + ROW_HEIGHT - 2,
                                panelX + 2, panelY, panelX + contentW - 2, panelY + rowsVisible * (ROW_HEIGHT + ROW_GAP)
                        );
                    } catch (Exception ignored) {
                    }
                } else {
                    context.method_25294(previewX + 10, previewY + 12, previewX + PREVIEW_WIDTH - 10, previewY + ROW_HEIGHT - 12, 0x44FFFFFF);
                }
            }

            // Row text
            int textX = panelX + PREVIEW_WIDTH + 10;
            // Width available for the three text lines, never below 24; each line is trimmed to
            // it.
            int textWidth = Math.max(24, contentW - PREVIEW_WIDTH - 20);

            // The rename field takes the place of the name while renaming
            if (renamingEntityId != npc.entityId || renameField == null) {
                String displayName = npc.displayName();
                context.method_51433(this.field_22793,
                        this.field_22793.method_27523(displayName, textWidth),
                        textX, rowY + 5, 0xFFFFFFFF, false);
            }

            String skinDisplay = npc.cleanSkinName();
            String modelName = NpcModelType.fromId(npc.modelType).displayName();
            String rigName = NpcRigType.fromId(npc.rigType).displayName();
            // The section-sign codes switch text colour inside the one string.
            String meta = skinDisplay + "  §7|§r  " + modelName + " §8(" + rigName + ")";
            context.method_51433(this.field_22793,
                    this.field_22793.method_27523(meta, textWidth),
                    textX, rowY + 18, 0xFFB8B8B8, false);

            String pos = String.format("%.0f, %.0f, %.0f", npc.x, npc.y, npc.z);
            // Scale appears only when it differs from exactly 1.0, with one decimal place.
            if (npc.scale != 1.0f) {
                pos += "  Scale " + String.format("%.1f", npc.scale);
            }
            if (npc.locked) {
                pos += "  §c• Locked";
            }
            context.method_51433(this.field_22793,
                    this.field_22793.method_27523(pos, textWidth),
                    textX, rowY + 31, 0xFF9A9A9A, false);

            // The square root turns the squared distance into blocks, rounded to whole metres in
            // the top-right corner of the row.
            if (client.field_1724 != null) {
                double dist = Math.sqrt(client.field_1724.method_73189().method_1028(npc.x, npc.y, npc.z));
                String distStr = String.format("%.0fm", dist);
                int distW = this.field_22793.method_1727(distStr);
                context.method_51433(this.field_22793, distStr, panelX + contentW - distW - 8, rowY + 5, 0xFF707070, false);
            }
        }

        renderScrollbar(context, filtered.size(), rowsVisible);
    }

    /**
     * The thumb height is proportional to rowsVisible / total, with a minimum of 18. Its position
     * is proportional to scrollOffset / maxOffset across the remaining travel. For example, with a
     * track of 200, 4 visible rows and 20 items, the thumb is 40 high with 160 of travel; an
     * offset of 8 out of 16 places it 80 below the track top.
     */
    private void renderScrollbar(class_332 context, int totalItems, int rowsVisible) {
        int trackX = getListX() + getListContentWidth() + 4;
        int trackY = HEADER_HEIGHT + 2;
        int trackH = getListHeight() - 4;

        context.method_25294(trackX, trackY, trackX + SCROLLBAR_WIDTH, trackY + trackH, 0x44505050);

        int maxOffset = getMaxScrollOffset(totalItems);
        // With nothing to scroll, the track is shaded and no thumb is drawn.
        if (maxOffset <= 0) {
            context.method_25294(trackX, trackY, trackX + SCROLLBAR_WIDTH, trackY + trackH, 0x22585858);
            return;
        }

        int thumbH = Math.max(18, (int) ((double) trackH * rowsVisible / Math.max(1, totalItems)));
        int thumbTravel = Math.max(1, trackH - thumbH);
        int thumbY = trackY + (int) (thumbTravel * ((double) scrollOffset / maxOffset));

        context.method_25294(trackX + 1, thumbY, trackX + SCROLLBAR_WIDTH - 1, thumbY + thumbH, 0xCCB0B0B0);
    }

    /**
     * Fills a fresh render state from the entity with a tick progress of 1.0, then sizes the model
     * to fill about 70% of the frame height. For example, a frame of 48, entity height 1.8 and
     * base scale 1 give 33.6 / 1.8 = 18.67, rounded to 19; the result is clamped to 2..60 and then
     * divided by the entity's method_55693 value. Renderers that are not PoseableEntityRenderer
     * draw nothing.
     */
    private void renderPoseablePreview(class_332 context, PoseableEntity entity, NpcSummary npc, int slotIndex,
                                       int x1, int y1, int x2, int y2, int clipLeft, int clipTop, int clipRight, int clipBottom) {
        class_310 client = class_310.method_1551();
        class_898 dispatcher = client.method_1561();
        class_897<? super PoseableEntity, ?> rawRenderer = dispatcher.method_3953(entity);

        if (!(rawRenderer instanceof PoseableEntityRenderer)) {
            return;
        }

        PoseableEntityRenderer poseableRenderer = (PoseableEntityRenderer) rawRenderer;
        PoseableEntityRenderState renderState = poseableRenderer.method_55269();
        poseableRenderer.method_62355(entity, renderState, 1.0F);

        float frameH = Math.max(1.0f, y2 - y1);
        // The height floor of 0.35 keeps very short or zero-height entities from producing an
        // oversized fit.
        float entityH = Math.max(0.35f, entity.method_17682());
        float baseScale = PoseTransforms.getModelBaseScale(npc.modelType);
        float fit = (frameH * 0.7f) / (entityH * baseScale);
        int size = class_3532.method_15340(Math.round(fit), 2, 60);
        // The model is lifted by half its height plus 1/16, flipped about Z, tilted 12 degrees and
        // turned -30 degrees, so it shows at a slight three-quarter angle.
        Vector3f translation = new Vector3f(0.0F, entityH / 2.0F + 0.0625F, 0.0F);
        Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI).rotateX((float) Math.toRadians(12.0)).rotateY((float) Math.toRadians(-30.0));

        PoseableEntityGuiElementRenderer guiRenderer = getRowRenderer(slotIndex);
        guiRenderer.method_70913(
                PoseableEntityGuiElementRenderState.fromVirtualBounds(client, poseableRenderer, renderState, translation, rotation, x1, y1, x2, y2, (float) size / entity.method_55693(), clipLeft, clipTop, clipRight, clipBottom),
                context.field_59826,
                FixedScaleHelper.targetScale(client)
        );
    }

    /**
     * Grows the pool up to slotIndex and reuses renderers by row slot, not by entity, so the pool
     * never exceeds the largest number of visible rows drawn.
     */
    private PoseableEntityGuiElementRenderer getRowRenderer(int slotIndex) {
        while (rowRenderers.size() <= slotIndex) {
            rowRenderers.add(new PoseableEntityGuiElementRenderer(class_310.method_1551().method_22940().method_23000()));
        }
        return rowRenderers.get(slotIndex);
    }

    /**
     * Closes every pooled renderer after the base removal and empties the pool, so nothing is left
     * open once the screen is gone.
     */
    @Override
    public void method_25432() {
        super.method_25432();
        for (PoseableEntityGuiElementRenderer renderer : rowRenderers) {
            renderer.close();
        }
        rowRenderers.clear();
    }

    /**
     * Left clicks are first tested against the scrollbar track, then against the rows. Any other
     * button, and clicks that hit neither, reach the widgets with virtual coordinates.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mouseX = toVirtualX(click.comp_4798());
        double mouseY = toVirtualY(click.comp_4799());
        int button = click.method_74245();

        if (button == 0) {
            List<NpcSummary> filtered = getFilteredNpcs();
            int maxOffset = getMaxScrollOffset(filtered.size());

            int trackX = getListX() + getListContentWidth() + 4;
            int trackY = HEADER_HEIGHT + 2;
            int trackH = getListHeight() - 4;
            // A click on the track jumps so the thumb's centre lands under the mouse: rel =
            // (mouseY - trackY - thumbH / 2) / travel, clamped to 0..1 and multiplied by
            // maxOffset. With a thumb of 40, travel of 160 and a click 100 below the top, rel is
            // 0.5, which gives offset 8 of 16.
            if (mouseX >= trackX && mouseX < trackX + SCROLLBAR_WIDTH
                    && mouseY >= trackY && mouseY < trackY + trackH
                    && maxOffset > 0) {
                int rowsVisible = getRowsVisible();
                int thumbH = Math.max(18, (int) ((double) trackH * rowsVisible / Math.max(1, filtered.size())));
                int thumbTravel = Math.max(1, trackH - thumbH);
                double rel = (mouseY - trackY - thumbH * 0.5) / thumbTravel;
                int previousOffset = scrollOffset;
                scrollOffset = Math.round(class_3532.method_15363((float) rel, 0.0F, 1.0F) * maxOffset);
                clampScroll();
                // The rename field is fixed to one row's position, so any real scroll change
                // cancels the rename.
                if (scrollOffset != previousOffset) {
                    cancelRename();
                }
                return true;
            }

            int idx = getRowIndexAt(mouseX, mouseY);
            // Clicks on the rename field are not treated as row clicks, so they fall through and
            // reach the field itself.
            if (idx >= 0 && idx < filtered.size()
                    && !(renameField != null && renameField.method_25405(mouseX, mouseY))) {
                NpcSummary npc = filtered.get(idx);
                boolean ctrl = InputHelper.hasControlDown();
                boolean shift = InputHelper.hasShiftDown();

                // Shift selects the inclusive range between the focused row and the clicked one,
                // replacing the selection unless Ctrl is also held. Ctrl alone toggles one row,
                // and a plain click selects only that row. For example, focus 2 and a shift-click
                // on 5 selects rows 2 to 5.
                if (shift && focusedIndex >= 0 && focusedIndex < filtered.size()) {
                    int from = Math.min(focusedIndex, idx);
                    int to = Math.max(focusedIndex, idx);
                    if (!ctrl) {
                        selectedIds.clear();
                    }
                    for (int i = from; i <= to; i++) {
                        selectedIds.add(filtered.get(i).entityId);
                    }
                } else if (ctrl) {
                    if (selectedIds.contains(npc.entityId)) {
                        selectedIds.remove(npc.entityId);
                    } else {
                        selectedIds.add(npc.entityId);
                    }
                } else {
                    selectedIds.clear();
                    selectedIds.add(npc.entityId);
                }

                // The clicked row becomes the anchor for the next shift-click.
                focusedIndex = idx;
                cancelRename();
                updateActionButtons();
                return true;
            }
        }

        return super.method_25402(new class_11909(toVirtualX(click.comp_4798()), toVirtualY(click.comp_4799()), click.comp_4800()), doubled);
    }

    /**
     * Scrolling inside the list, including over the scrollbar, moves exactly one row per event
     * whatever the amount; a negative amount scrolls down. Events outside the list go to the base
     * screen with virtual coordinates.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        mouseX = toVirtualX(mouseX);
        mouseY = toVirtualY(mouseY);

        int listX = getListX();
        int listY = HEADER_HEIGHT;
        int listW = getListWidth();
        int listH = getListHeight();

        if (mouseX >= listX && mouseX < listX + listW && mouseY >= listY && mouseY < listY + listH) {
            int previousOffset = scrollOffset;
            if (verticalAmount < 0) {
                scrollOffset++;
            } else if (verticalAmount > 0) {
                scrollOffset--;
            }
            clampScroll();
            if (scrollOffset != previousOffset) {
                cancelRename();
            }
            return true;
        }

        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Release events are forwarded in virtual coordinates so widgets match the scaled layout.
     */
    @Override
    public boolean method_25406(class_11909 click) {
        return super.method_25406(new class_11909(toVirtualX(click.comp_4798()), toVirtualY(click.comp_4799()), click.comp_4800()));
    }

    /**
     * Drag deltas are divided by renderScale as well as the position, so drags inside widgets
     * track the scaled layout.
     */
    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        return super.method_25403(new class_11909(toVirtualX(click.comp_4798()), toVirtualY(click.comp_4799()), click.comp_4800()), deltaX / renderScale, deltaY / renderScale);
    }

    /**
     * Enter and Escape are checked first while renaming, so they commit or cancel the rename and
     * go no further. Key bindings apply only when no text field has focus, so letters typed into
     * the search or rename field are not taken as commands.
     */
    @Override
    public boolean method_25404(class_11908 input) {
        int keyCode = input.comp_4795();
        int modifiers = input.comp_4797();

        if (renamingEntityId != -1 && renameField != null) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                finishRename();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                cancelRename();
                return true;
            }
        }

        if (!isTypingIntoField()) {
            if (PoselyConfig.NPC_PREV.matchesKeyPressed(keyCode, modifiers)) {
                moveFocus(-1);
                return true;
            }
            if (PoselyConfig.NPC_NEXT.matchesKeyPressed(keyCode, modifiers)) {
                moveFocus(1);
                return true;
            }

            if (PoselyConfig.NPC_DELETE.matchesKeyPressed(keyCode, modifiers)) {
                deleteSelected();
                return true;
            }

            if (PoselyConfig.NPC_RENAME.matchesKeyPressed(keyCode, modifiers) && !selectedIds.isEmpty()) {
                startRename();
                return true;
            }

            // Keypad Enter also triggers Go To when that binding is the single key Enter.
            if (PoselyConfig.NPC_GO_TO.matchesKeyPressed(keyCode, modifiers)
                    || (PoselyConfig.NPC_GO_TO.getSequenceLength() == 1
                    && keyCode == GLFW.GLFW_KEY_KP_ENTER
                    && PoselyConfig.NPC_GO_TO.getKeyCode() == GLFW.GLFW_KEY_ENTER)) {
                goToAndEdit();
                return true;
            }

            if (PoselyConfig.NPC_SELECT_ALL.matchesKeyPressed(keyCode, modifiers)) {
                selectAll();
                return true;
            }
        }

        return super.method_25404(input);
    }

    /**
     * Acts on the focused row if it is selected, otherwise on the first selected row in filtered
     * order. When the target is more than 64 blocks away, the player is teleported 3 blocks along
     * +z from it and freecam is switched on and placed 1.2 above that spot, facing yaw 180 and
     * pitch -15. The screen then closes and the entity lookup begins, with 5 attempts when far
     * away and 1 when near.
     */
    private void goToAndEdit() {
        if (selectedIds.isEmpty()) return;

        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) return;

        NpcSummary target = getFocusedOrFirstSelected();
        if (target == null) return;

        class_243 targetPos = new class_243(target.x, target.y, target.z);
        double distSq = client.field_1724.method_73189().method_1025(targetPos);
        // Comparing squared values skips a square root: 64 * 64 = 4096.
        boolean farAway = distSq > 64.0 * 64.0;

        if (farAway) {
            class_243 tpPos = targetPos.method_1031(0.0, 0.0, 3.0);
            if (client.field_1724.field_3944 != null) {
                // Locale.ROOT keeps a '.' decimal separator in the command whatever the default
                // locale is.
                String tpCommand = String.format(Locale.ROOT, "tp @s %.3f %.3f %.3f",
                        tpPos.field_1352, tpPos.field_1351, tpPos.field_1350);
                client.field_1724.field_3944.method_45730(tpCommand);
            }

            if (!FreecamController.isActive()) {
                FreecamController.toggle(client);
            }

            class_243 camPos = targetPos.method_1031(0.0, 1.2, 3.0);
            FreecamController.setPosition(camPos, 180.0f, -15.0f);
        }

        // Closed before the lookup, which is why the lookup code below is static and does not rely
        // on this screen.
        method_25419();

        final int entityId = target.entityId;

        scheduleEntityLookup(client, entityId, targetPos, farAway ? 5 : 1, 0);
    }

    /**
     * Runs on the client thread. It finds the entity by id, and failing that takes the first
     * poseable entity within 2 blocks on each axis of the target position. On success it places
     * the player, selects part 0 and opens the editor. On failure it retries after 500 ms while
     * attempt < maxAttempts - 1, so 5 attempts allow about 2 seconds of waiting. The delayed task
     * only re-enters client.execute, so the world is read on the client thread. With no world
     * loaded it stops without retrying.
     */
    private static void scheduleEntityLookup(class_310 client, int entityId, class_243 targetPos, int maxAttempts, int attempt) {
        client.execute(() -> {
            if (client.field_1687 == null) {
                return;
            }

            class_1297 entity = client.field_1687.method_8469(entityId);
            if (!(entity instanceof PoseableEntity)) {
                class_238 searchBox = new class_238(targetPos.field_1352 - 2, targetPos.field_1351 - 2, targetPos.field_1350 - 2,
                        targetPos.field_1352 + 2, targetPos.field_1351 + 2, targetPos.field_1350 + 2);
                for (class_1297 e : client.field_1687.method_8333(null, searchBox, e -> true)) {
                    if (e instanceof PoseableEntity) {
                        entity = e;
                        break;
                    }
                }
            }

            if (entity instanceof PoseableEntity poseEntity) {
                placePlayerInFrontOfNpc(client, poseEntity);
                ClientPoseState.setSingleSelectedPart(poseEntity, 0);
                client.method_1507(new EditorScreen(poseEntity, 0));
            } else if (attempt < maxAttempts - 1) {
                CompletableFuture.delayedExecutor(LOOKUP_RETRY_DELAY_MS, TimeUnit.MILLISECONDS)
                        .execute(() -> scheduleEntityLookup(client, entityId, targetPos, maxAttempts, attempt + 1));
            }
        });
    }

    /**
     * Puts the player 2.25 blocks in front of the NPC along its yaw, with forward = (-sin, 0,
     * cos), and turned 180 degrees to face it. For example, yaw 0 gives forward (0, 0, 1), so the
     * player stands at z + 2.25 with yaw 180. When freecam is active, the camera is moved to 1.2
     * above that spot with a pitch of -10.
     */
    private static void placePlayerInFrontOfNpc(class_310 client, PoseableEntity poseEntity) {
        if (client.field_1724 == null || poseEntity == null) {
            return;
        }

        float npcYaw = poseEntity.method_73188();
        double yawRadians = Math.toRadians(npcYaw);
        class_243 forward = new class_243(-Math.sin(yawRadians), 0.0, Math.cos(yawRadians));
        class_243 targetPos = poseEntity.method_73189().method_1019(forward.method_1021(2.25));
        float playerYaw = npcYaw + 180.0f;

        if (client.field_1724.field_3944 != null) {
            String tpCommand = String.format(Locale.ROOT, "tp @s %.3f %.3f %.3f %.1f %.1f",
                    targetPos.field_1352, targetPos.field_1351, targetPos.field_1350, playerYaw, 0.0f);
            client.field_1724.field_3944.method_45730(tpCommand);
        }

        if (FreecamController.isActive()) {
            FreecamController.setPosition(targetPos.method_1031(0.0, 1.2, 0.0), playerYaw, -10.0f);
        }
    }

    /**
     * Any earlier rename is dropped first. If the target is not in the filtered list, no rename
     * starts. An off-screen target is scrolled to roughly the middle of the view: with 5 visible
     * rows and row 20, the offset becomes 18 and the field goes in visible row 2. The visible row
     * is recomputed after clamping, because clamping can shift it. The field covers the name line,
     * starts with the label rather than the skin name, and takes focus.
     */
    private void startRename() {
        NpcSummary target = getFocusedOrFirstSelected();
        if (target == null) return;

        cancelRename();
        renamingEntityId = target.entityId;

        List<NpcSummary> filtered = getFilteredNpcs();
        int rowIdx = -1;
        for (int i = 0; i < filtered.size(); i++) {
            if (filtered.get(i).entityId == renamingEntityId) {
                rowIdx = i;
                break;
            }
        }
        if (rowIdx < 0) {
            renamingEntityId = -1;
            return;
        }

        int visibleRow = rowIdx - scrollOffset;
        if (visibleRow < 0 || visibleRow >= getRowsVisible()) {
            scrollOffset = Math.max(0, rowIdx - getRowsVisible() / 2);
            clampScroll();
            visibleRow = rowIdx - scrollOffset;
        }

        int panelX = getListX();
        int rowY = HEADER_HEIGHT + visibleRow * (ROW_HEIGHT + ROW_GAP);
        int textX = panelX + PREVIEW_WIDTH + 10;
        int textW = getListContentWidth() - PREVIEW_WIDTH - 20;

        this.renameField = new class_342(this.field_22793, textX, rowY + 3, textW, 14, class_2561.method_30163("Rename"));
        this.renameField.method_1880(64);
        this.renameField.method_1852(target.label != null ? target.label : "");
        this.method_37063(this.renameField);
        this.method_25395(this.renameField);
    }

    /**
     * Trims the text and sends it, then replaces the record in allNpcs, since records cannot
     * change, so the new name shows before any refresh. An empty result is sent as is, and the row
     * then shows the skin name.
     */
    private void finishRename() {
        if (renamingEntityId == -1 || renameField == null) return;

        String newLabel = renameField.method_1882().trim();
        ClientPlayNetworking.send(new NpcLabelPayload(renamingEntityId, newLabel));

        for (int i = 0; i < allNpcs.size(); i++) {
            NpcSummary npc = allNpcs.get(i);
            if (npc.entityId == renamingEntityId) {
                allNpcs.set(i, new NpcSummary(npc.entityId, newLabel, npc.skinUsername, npc.modelType, npc.rigType,
                        npc.x, npc.y, npc.z, npc.scale, npc.locked));
                break;
            }
        }

        cancelRename();
    }

    /**
     * Removes the field from the screen's widgets as well as clearing the reference, so it stops
     * drawing and receiving input.
     */
    private void cancelRename() {
        if (renameField != null) {
            this.method_37066(renameField);
            renameField = null;
        }
        renamingEntityId = -1;
    }

    /**
     * Sends one duplicate request per selected id, then asks for a fresh list.
     */
    private void duplicateSelected() {
        for (int id : selectedIds) {
            ClientPlayNetworking.send(new DuplicateEntityPayload(id));
        }
        scheduleRefresh();
    }

    /**
     * Each NPC is flipped from its own last known state, so a mixed selection swaps each lock
     * rather than setting all to one value. Ids missing from allNpcs are skipped.
     */
    private void toggleLockSelected() {
        for (int id : selectedIds) {
            NpcSummary npc = findNpcById(id);
            if (npc != null) {
                int newVal = npc.locked ? 0 : 1;
                ClientPlayNetworking.send(new NpcPropertyPayload(id, NpcPropertyPayload.PROPERTY_LOCKED, newVal));
            }
        }
        scheduleRefresh();
    }

    /**
     * Sends a single bulk request, then prunes the local list and selection at once without
     * requesting a refresh. The focus is reset because the indices shift.
     */
    private void deleteSelected() {
        if (selectedIds.isEmpty()) return;

        ClientPlayNetworking.send(new BulkDeletePayload(new ArrayList<>(selectedIds)));
        allNpcs.removeIf(npc -> selectedIds.contains(npc.entityId));
        selectedIds.clear();
        focusedIndex = -1;
        clampScroll();
        updateActionButtons();
    }

    /**
     * Clears the selection when the number of selected ids equals the number of filtered rows;
     * otherwise adds every filtered row to it.
     */
    private void selectAll() {
        List<NpcSummary> filtered = getFilteredNpcs();
        if (selectedIds.size() == filtered.size()) {
            selectedIds.clear();
        } else {
            for (NpcSummary npc : filtered) {
                selectedIds.add(npc.entityId);
            }
        }
        updateActionButtons();
    }

    /**
     * The new focus is clamped to the filtered range, so from -1 either direction lands on row 0.
     * Without Ctrl the selection follows the focus; with Ctrl only the focus moves. The view
     * scrolls by the least amount that keeps the focused row visible.
     */
    private void moveFocus(int delta) {
        List<NpcSummary> filtered = getFilteredNpcs();
        if (filtered.isEmpty()) return;

        focusedIndex = class_3532.method_15340(focusedIndex + delta, 0, filtered.size() - 1);
        if (!InputHelper.hasControlDown()) {
            selectedIds.clear();
            selectedIds.add(filtered.get(focusedIndex).entityId);
        }

        if (focusedIndex < scrollOffset) {
            scrollOffset = focusedIndex;
        } else if (focusedIndex >= scrollOffset + getRowsVisible()) {
            scrollOffset = focusedIndex - getRowsVisible() + 1;
        }
        clampScroll();
        updateActionButtons();
    }

    /**
     * Sends the list request two rounds later on the client task queue instead of at once; the
     * reply then replaces allNpcs.
     */
    private void scheduleRefresh() {
        class_310 client = class_310.method_1551();
        client.execute(() -> client.execute(() -> ClientPlayNetworking.send(new NpcListRequestPayload())));
    }

    /**
     * Matches the trimmed, lowercased query against the display name or the raw skin name and
     * keeps list order. An empty query returns allNpcs itself rather than a copy.
     */
    private List<NpcSummary> getFilteredNpcs() {
        String query = (this.searchField != null && this.searchField.method_1882() != null)
                ? this.searchField.method_1882().trim().toLowerCase()
                : "";

        if (query.isEmpty()) {
            return this.allNpcs;
        }

        List<NpcSummary> filtered = new ArrayList<>();
        for (NpcSummary npc : this.allNpcs) {
            String name = npc.displayName().toLowerCase();
            String skin = npc.skinUsername.toLowerCase();
            if (name.contains(query) || skin.contains(query)) {
                filtered.add(npc);
            }
        }
        return filtered;
    }

    /**
     * Returns null when no selected NPC passes the current search filter, so Go To and Rename
     * ignore selections that are hidden by it.
     */
    private NpcSummary getFocusedOrFirstSelected() {
        List<NpcSummary> filtered = getFilteredNpcs();
        if (focusedIndex >= 0 && focusedIndex < filtered.size()) {
            NpcSummary focused = filtered.get(focusedIndex);
            if (selectedIds.contains(focused.entityId)) {
                return focused;
            }
        }
        for (NpcSummary npc : filtered) {
            if (selectedIds.contains(npc.entityId)) {
                return npc;
            }
        }
        return null;
    }

    private NpcSummary findNpcById(int entityId) {
        for (NpcSummary npc : allNpcs) {
            if (npc.entityId == entityId) return npc;
        }
        return null;
    }

    /**
     * Tests only the content width, not the scrollbar. The 3-pixel gaps between rows, and visible
     * slots past the end of the list, return -1.
     */
    private int getRowIndexAt(double mouseX, double mouseY) {
        int panelX = getListX();
        int panelY = HEADER_HEIGHT;
        int contentW = getListContentWidth();
        int listH = getListHeight();

        if (mouseX < panelX || mouseX >= panelX + contentW) return -1;
        if (mouseY < panelY || mouseY >= panelY + listH) return -1;

        List<NpcSummary> filtered = getFilteredNpcs();
        int rowsVisible = getRowsVisible();
        for (int row = 0; row < rowsVisible; row++) {
            int rowY = panelY + row * (ROW_HEIGHT + ROW_GAP);
            if (mouseY >= rowY && mouseY < rowY + ROW_HEIGHT) {
                int filteredPos = scrollOffset + row;
                return (filteredPos >= 0 && filteredPos < filtered.size()) ? filteredPos : -1;
            }
        }
        return -1;
    }

    private boolean isSearchFocused() {
        return this.searchField != null && this.searchField.method_25370();
    }

    /**
     * True while the search or rename field has focus; key handling uses it to leave typed keys to
     * the field.
     */
    boolean isTypingIntoField() {
        if (this.searchField != null && this.searchField.method_25370()) return true;
        if (this.renameField != null && this.renameField.method_25370()) return true;
        return false;
    }

    /**
     * All five sidebar actions are enabled exactly when something is selected; Select All stays
     * enabled. The null checks cover calls made before init creates the buttons.
     */
    private void updateActionButtons() {
        boolean hasSelection = !selectedIds.isEmpty();
        if (goToEditButton != null) goToEditButton.field_22763 = hasSelection;
        if (renameButton != null) renameButton.field_22763 = hasSelection;
        if (duplicateButton != null) duplicateButton.field_22763 = hasSelection;
        if (lockButton != null) lockButton.field_22763 = hasSelection;
        if (deleteButton != null) deleteButton.field_22763 = hasSelection;
    }

    /**
     * Keeps scrollOffset within 0..max for the current filtered size; it is called after anything
     * that changes the list, the filter result or the offset.
     */
    private void clampScroll() {
        int maxOffset = getMaxScrollOffset(getFilteredNpcs().size());
        scrollOffset = class_3532.method_15340(scrollOffset, 0, Math.max(0, maxOffset));
    }

    private int getListX() {
        return PANEL_MARGIN;
    }

    /**
     * Screen width minus the sidebar and three margins, never below 200; a virtual width of 640
     * gives 640 - 180 - 36 = 424.
     */
    private int getListWidth() {
        return Math.max(200, this.field_22789 - SIDEBAR_WIDTH - PANEL_MARGIN * 3);
    }

    /**
     * Excludes the scrollbar and a 6-pixel gap next to it, never below 120.
     */
    private int getListContentWidth() {
        return Math.max(120, getListWidth() - SCROLLBAR_WIDTH - 6);
    }

    /**
     * Virtual height below the header, less a margin and 16 pixels for the footer, never below 60.
     */
    private int getListHeight() {
        return Math.max(60, this.field_22790 - HEADER_HEIGHT - PANEL_MARGIN - 16);
    }

    /**
     * One gap is added back because the last row needs no gap after it: a list height of 217 gives
     * (217 + 3) / 55 = 4 rows.
     */
    private int getRowsVisible() {
        return Math.max(1, (getListHeight() + ROW_GAP) / (ROW_HEIGHT + ROW_GAP));
    }

    /**
     * Zero when every item fits, so clampScroll pins the offset to 0.
     */
    private int getMaxScrollOffset(int totalItems) {
        return Math.max(0, totalItems - getRowsVisible());
    }
}
