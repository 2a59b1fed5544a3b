/*
 * Lists block registry entries (class_7923.field_41175) as a scrollable, searchable column of rows
 * and applies the clicked block's id to the entity. getFilteredBlocks rebuilds and sorts the list
 * on every wheel event, click and draw, so a row index from getRowAt plus scroll always points
 * into the same filtered order that was drawn. The search field's listener resets scroll to 0.
 * choose stores the id on the entity, sends a BlockStatePayload keyed by the entity's method_5628
 * value, and then runs method_25419, which passes parent to method_1507.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.entity.PoseableEntity;
import com.zenridor.mannequin.network.packet.BlockStatePayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_11909;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;

@Environment(EnvType.CLIENT)
public class BlockPickerScreen extends class_437 {
    /**
     * Row pitch in pixels; each row's background is filled 2 pixels shorter (20), which leaves a
     * gap between rows.
     */
    private static final int ROW_HEIGHT = 22;

    /**
     * Passed to method_1507 in method_25419, both after Done and after a choice.
     */
    private final class_437 parent;
    private final PoseableEntity entity;
    private class_342 searchField;
    /**
     * Index of the first filtered entry shown; the wheel handler keeps it within 0 to size minus
     * visible rows, and a search change sets it to 0.
     */
    private int scroll;

    public BlockPickerScreen(class_437 parent, PoseableEntity entity) {
        super(class_2561.method_30163("Choose Block"));
        this.parent = parent;
        this.entity = entity;
    }

    @Override
    protected void method_25426() {
        // Centres the 300-pixel panel: with width 854, panelX = 427 - 150 = 277. method_25394 and
        // getRowAt repeat this expression, so all three must change together.
        int panelX = this.field_22789 / 2 - 150;
        this.searchField = new class_342(this.field_22793, panelX, 28, 300, 20, class_2561.method_30163("Search blocks"));
        this.searchField.method_47404(class_2561.method_30163("Search blocks..."));
        // Resetting scroll keeps a shorter result list from starting past its end.
        this.searchField.method_1863(ignored -> this.scroll = 0);
        this.method_37063(this.searchField);

        this.method_37063(class_4185.method_46430(class_2561.method_30163("Done"), button -> this.method_25419())
                .method_46434(this.field_22789 / 2 - 50, this.field_22790 - 30, 100, 20)
                .method_46431());

        this.method_48265(this.searchField);
    }

    @Override
    public void method_25419() {
        class_310.method_1551().method_1507(this.parent);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // max is the last offset that still fills the view: 40 matches and 10 visible rows give
        // 30, and fewer matches than rows give 0.
        int max = Math.max(0, this.getFilteredBlocks().size() - this.getVisibleRows());
        // Only the sign of the wheel amount is used, so each event moves one row, and a positive
        // amount moves toward the top.
        this.scroll = Math.max(0, Math.min(max, this.scroll - (int) Math.signum(verticalAmount)));
        return true;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Only button 0 picks a row; other buttons and clicks outside the rows go to the
        // superclass so the search field and Done button still get them.
        if (click.method_74245() == 0) {
            int index = this.getRowAt(click.comp_4798(), click.comp_4799());
            List<BlockEntry> blocks = this.getFilteredBlocks();
            // getRowAt can return scroll + row past the list end when the last page is short, so
            // this bound check is needed.
            if (index >= 0 && index < blocks.size()) {
                this.choose(blocks.get(index).id());
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The superclass draws first, so the label and rows are painted over it.
        super.method_25394(context, mouseX, mouseY, delta);
        int panelX = this.field_22789 / 2 - 150;
        int rowY = 56;
        context.method_51433(this.field_22793, "Block", panelX, 14, 0xFFFFFFFF, false);

        List<BlockEntry> blocks = this.getFilteredBlocks();
        int visible = this.getVisibleRows();
        // Stops at the visible row count or the list end, whichever comes first.
        for (int i = 0; i < visible && i + this.scroll < blocks.size(); i++) {
            BlockEntry entry = blocks.get(i + this.scroll);
            int y = rowY + i * ROW_HEIGHT;
            // Hover covers the full 22-pixel row, the same span getRowAt uses, even though the
            // fill stops 2 pixels short.
            boolean hovered = mouseX >= panelX && mouseX < panelX + 300 && mouseY >= y && mouseY < y + ROW_HEIGHT;
            context.method_25294(panelX, y, panelX + 300, y + ROW_HEIGHT - 2, hovered ? 0x80383838 : 0x60202020);
            context.method_51433(this.field_22793, entry.label(), panelX + 8, y + 7, 0xFFFFFFFF, false);
            context.method_51433(this.field_22793, entry.id().toString(), panelX + 160, y + 7, 0xFFAAAAAA, false);
        }
    }

    private int getRowAt(double mouseX, double mouseY) {
        int panelX = this.field_22789 / 2 - 150;
        int rowY = 56;
        // Points left or right of the panel, or above the first row at y 56, hit nothing.
        if (mouseX < panelX || mouseX >= panelX + 300 || mouseY < rowY) {
            return -1;
        }
        // Integer division maps y to a row: at y = 100, (100 - 56) / 22 = 2, giving entry scroll +
        // 2.
        int row = ((int) mouseY - rowY) / ROW_HEIGHT;
        return row >= 0 && row < this.getVisibleRows() ? this.scroll + row : -1;
    }

    private int getVisibleRows() {
        // Takes 96 pixels off the height: at height 480 this gives (480 - 96) / 22 = 17 rows, and
        // never fewer than 1.
        return Math.max(1, (this.field_22790 - 96) / ROW_HEIGHT);
    }

    private List<BlockEntry> getFilteredBlocks() {
        // Before method_25426 creates the field it is null, so the query is empty and every block
        // passes.
        String query = this.searchField == null || this.searchField.method_1882() == null
                ? ""
                : this.searchField.method_1882().trim().toLowerCase();
        List<BlockEntry> out = new ArrayList<>();
        for (class_2248 block : class_7923.field_41175) {
            class_2960 id = class_7923.field_41175.method_10221(block);
            String label = block.method_9518().getString();
            // Case-insensitive substring match on either the label or the full id, so
            // "minecraft:st" matches the block with id minecraft:stone.
            if (!query.isEmpty() && !label.toLowerCase().contains(query) && !id.toString().toLowerCase().contains(query)) {
                continue;
            }
            out.add(new BlockEntry(id, label));
        }
        // List.sort is stable, so entries with equal labels stay in registry order.
        out.sort(Comparator.comparing(BlockEntry::label, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    private void choose(class_2960 id) {
        // With no entity nothing is set or sent, but the screen still closes.
        if (this.entity != null) {
            this.entity.setBlockStateId(id.toString());
            ClientPlayNetworking.send(new BlockStatePayload(this.entity.method_5628(), id.toString()));
        }
        this.method_25419();
    }

    @Environment(EnvType.CLIENT)
    private record BlockEntry(class_2960 id, String label) {
    }
}
