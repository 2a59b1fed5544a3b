/*
 * Runs a modal dialog for editing how one equipment item looks on a poseable entity, with a
 * preview beside the editor. The dialog keeps the incoming stack, rebuilds an edited copy from an
 * ItemVisualSettings value whenever a variant, control, checkbox or slider changes, and passes
 * copies to applyHandler. render works out the layout each frame, draws the rows and records their
 * click rectangles in rowActions. The mouse and key handlers reuse that layout, so setScreenBounds
 * and render must run before input is handled. Trim pattern and trim material rows are built from
 * the client's registries when the edited stack supports armor trims.
 */
package com.zenridor.mannequin.client.ui.item;

import com.zenridor.mannequin.client.PoseableEntityGuiElementRenderer;
import com.zenridor.mannequin.client.SkinTextureResolver;
import com.zenridor.mannequin.client.ui.components.shared.CategoryHeaderRenderer;
import com.zenridor.mannequin.client.ui.components.shared.DragNumericInputWidget;
import com.zenridor.mannequin.client.ui.components.shared.DropdownPopover;
import com.zenridor.mannequin.client.ui.components.shared.GuiTextures;
import com.zenridor.mannequin.client.ui.components.shared.TexturedCheckboxWidget;
import com.zenridor.mannequin.client.ui.components.shared.TexturedSliderWidget;
import com.zenridor.mannequin.entity.NpcModelType;
import com.zenridor.mannequin.entity.PoseableEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1304;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_6880;
import net.minecraft.class_7225;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8054;
import net.minecraft.class_8055;
import net.minecraft.class_8056;
import org.lwjgl.glfw.GLFW;

/**
 * Not thread-shared; every field is read and written from render and the input callbacks, which
 * the owning screen forwards in turn.
 */
@Environment(EnvType.CLIENT)
public final class ItemSettingsDialog {
    /**
     * Layout constants in pixels. Row heights here must match between estimatePropertiesHeight and
     * the render methods, or the dialog height and the scroll range will disagree with what is
     * drawn.
     */
    private static final int MIN_WIDTH = 304;
    private static final int MAX_HEIGHT = 336;
    private static final int PADDING = 10;
    private static final int ROW_HEIGHT = 21;
    private static final int SETTING_GAP = 6;
    private static final int PREVIEW_GAP = 6;
    private static final int BUTTON_HEIGHT = 18;
    private static final int CHECKBOX_SIZE = 20;
    private static final int CHECKBOX_LABEL_GAP = 6;
    private static final int CHECKBOX_LABEL_Y_OFFSET = 6;
    private static final int PREVIEW_SIZE = 96;
    private static final int INVENTORY_ICON_SIZE = 28;
    private static final int COLOR_TEXT = 0xFFE8E8E8;
    private static final int COLOR_TITLE = 0xFFFFFFFF;
    private static final int COLOR_MUTED = 0xFF8E8E8E;
    private static final int COLOR_META = 0xFFB8B8B8;
    /**
     * Dialog body and one-pixel outline colors used by drawBox.
     */
    private static final int POPOVER_BACKGROUND_COLOR = 0xBF000000;
    private static final int POPOVER_OUTLINE_COLOR = 0x26FFFFFF;
    /**
     * Texture pairs for buttons; drawButton chooses the highlighted one while the pointer is over
     * the button.
     */
    private static final class_2960 PRIMARY_BUTTON_TEXTURE = GuiTextures.texture("primary_btn.png");
    private static final class_2960 PRIMARY_BUTTON_HIGHLIGHTED_TEXTURE = GuiTextures.texture("primary_btn_highlighted.png");
    private static final class_2960 SECONDARY_BUTTON_TEXTURE = GuiTextures.texture("secondary_btn.png");
    private static final class_2960 SECONDARY_BUTTON_HIGHLIGHTED_TEXTURE = GuiTextures.texture("secondary_btn_highlighted.png");

    private static final class_2561 ARMOR_TRIM_LABEL = class_2561.method_43470("Armor Trim");
    private static final class_2561 ARMOR_TRIM_MATERIAL_LABEL = class_2561.method_43470("Material");

    private final class_310 client;
    private final class_327 textRenderer;
    private final class_2960 titleIcon;
    private final PoseableEntity entity;
    private final class_1304 slot;
    /**
     * Baseline that reset returns to and that setSettings rebuilds each edited stack from, so
     * edits never stack on top of earlier edits.
     */
    private final class_1799 originalStack;
    /**
     * Receives the result of method_7972 on editingStack each time changes are committed;
     * closeHandler runs only from close.
     */
    private final Consumer<class_1799> applyHandler;
    private final Runnable closeHandler;
    /**
     * One slider and numeric input pair serves every SLIDER_WITH_NUMERIC_INPUT row; renderControl
     * moves them to the row and keeps them in step with each other.
     */
    private final TexturedSliderWidget elytraSlider;
    private final DragNumericInputWidget elytraInput;
    private final PoseableEntityGuiElementRenderer previewRenderer;
    /**
     * Click rectangles rebuilt on every render; mouseClicked tests them in the order rows were
     * drawn and runs the first that contains the pointer.
     */
    private final List<RowAction> rowActions = new ArrayList<>();
    /**
     * Chevron angle per dropdown key, from -90 when closed to 90 when open, kept between frames so
     * drawDropdown can animate it.
     */
    private final Map<String, Float> dropdownChevronRotations = new HashMap<>();
    private final DropdownPopover dropdownPopover = new DropdownPopover();

    /**
     * The stack shown in the preview and the item info; it is derived from settings and replaced
     * whenever they change.
     */
    private class_1799 editingStack;
    private ItemVisualSettings settings;
    private ItemVisualCatalog.VisualItemFamily family;
    /**
     * Ranges from 0 to 1 and scales the trim material row's height and alpha, so the row grows in
     * when a trim pattern is picked and collapses when it is cleared.
     */
    private float armorTrimMaterialProgress;
    private int screenWidth;
    private int screenHeight;
    /**
     * Dialog rectangle from the last render; the input handlers use it for hit tests, so a click
     * before the first render misses everything.
     */
    private int x;
    private int y;
    private int dialogWidth;
    private int height;
    /**
     * Pixels the property list is shifted up; contentHeight is the list height measured on the
     * last render and limits scroll.
     */
    private int scroll;
    private int contentHeight;
    private boolean draggingScrollbar;

    /**
     * Reads the starting settings and item family from the stack and builds the first edited stack
     * from them. The slider and input both start at the elytra_spread control value, falling back
     * to 0 when it is missing or not a number.
     */
    public ItemSettingsDialog(
            class_310 client,
            class_327 textRenderer,
            class_2960 titleIcon,
            PoseableEntity entity,
            class_1304 slot,
            class_1799 stack,
            Consumer<class_1799> applyHandler,
            Runnable closeHandler
    ) {
        this.client = client;
        this.textRenderer = textRenderer;
        this.titleIcon = titleIcon;
        this.entity = entity;
        this.slot = slot;
        // Reset and every rebuild start from this value rather than from editingStack.
        this.originalStack = stack.method_7972();
        this.applyHandler = applyHandler;
        this.closeHandler = closeHandler;
        this.previewRenderer = new PoseableEntityGuiElementRenderer(client.method_22940().method_23000());
        this.settings = ItemVisualSettings.fromStack(stack);
        this.family = ItemVisualCatalog.familyForStack(stack).orElse(null);
        this.editingStack = ItemVisualSettingsApplier.apply(stack, this.settings);
        this.elytraSlider = new TexturedSliderWidget(
                0, 0, 120, 16,
                0.0f, 1.0f, parseFloat(this.settings.control("elytra_spread", "0"), 0.0f),
                1.0,
                this::onElytraSliderChanged
        );
        this.elytraInput = new DragNumericInputWidget(
                textRenderer, 0, 0, 50, 16,
                class_2561.method_43473(),
                0.0, 1.0,
                parseFloat(this.settings.control("elytra_spread", "0"), 0.0f),
                0.005,
                2,
                value -> {
                    // Typing or dragging the number updates settings without committing (false),
                    // and the slider follows; applyHandler runs later on mouse release or Enter.
                    updateControl("elytra_spread", Float.toString((float) value), false);
                    elytraSlider.setMappedValue((float) value);
                    return value;
                },
                null,
                null
        );
    }

    /**
     * Until this is called both are zero, which makes estimateDialogWidth fall back to MIN_WIDTH
     * and leaves the height formula in render without usable room.
     */
    public void setScreenBounds(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    /**
     * Draws the whole dialog and, as a side effect, recomputes x, y, dialogWidth, height,
     * rowActions and contentHeight for the input handlers. The dropdown popover is drawn last so
     * it sits above the rows and buttons.
     */
    public void render(class_332 context, int mouseX, int mouseY) {
        context.method_25294(0, 0, screenWidth, screenHeight, 0x88000000);
        updateAnimations();

        dialogWidth = estimateDialogWidth();
        // The estimated height is capped at MAX_HEIGHT and at 24 pixels less than the screen; e.g.
        // an estimate of 400 on a 300-pixel screen gives min(276, 336) = 276.
        height = Math.min(screenHeight - 24, Math.min(MAX_HEIGHT, estimateDialogHeight()));
        // Centres the box but never closer than 8 pixels to the top or left edge, even when the
        // box is wider than the screen.
        x = Math.max(8, (screenWidth - dialogWidth) / 2);
        y = Math.max(8, (screenHeight - height) / 2);
        drawBox(context, x, y, dialogWidth, height);
        rowActions.clear();
        // While the pointer is over an open popover, rows and buttons get Integer.MIN_VALUE
        // coordinates so none of them shows a hover state beneath it.
        boolean dropdownCapturesMouse = dropdownPopover.isMouseOver(mouseX, mouseY);
        int contentMouseX = dropdownCapturesMouse ? Integer.MIN_VALUE : mouseX;
        int contentMouseY = dropdownCapturesMouse ? Integer.MIN_VALUE : mouseY;

        int titleY = y + 8;
        int titleIconSize = 22;
        GuiTextures.draw(context, titleIcon, x + PADDING, titleY, titleIconSize, titleIconSize, 0xFFFFFFFF);
        drawScaledTextWithShadow(
                context,
                "Item Settings",
                x + PADDING + titleIconSize + 7,
                titleY + 5,
                1.5f,
                COLOR_TITLE
        );

        // The preview square sits at the right edge; the item icon, name and registry id sit to
        // its left, and the name and id are trimmed to the space before the preview.
        int contentTop = titleY + 34;
        int previewX = x + dialogWidth - PADDING - PREVIEW_SIZE;
        int previewY = contentTop;
        drawPreviewFrame(context, previewX, previewY, PREVIEW_SIZE);
        ItemSettingsPreview.render(context, previewRenderer, entity, slot, editingStack, previewX, previewY, PREVIEW_SIZE);

        int iconX = x + PADDING + 2;
        int iconY = contentTop + 1;
        drawInventoryIcon(context, editingStack, iconX, iconY, INVENTORY_ICON_SIZE);

        int infoX = iconX + INVENTORY_ICON_SIZE + 10;
        int infoRight = previewX - 12;
        context.method_51433(
                textRenderer,
                trim(editingStack.method_7964().getString(), infoRight - infoX),
                infoX,
                contentTop + 3,
                COLOR_TITLE,
                false
        );
        context.method_51433(
                textRenderer,
                trim(class_7923.field_41178.method_10221(editingStack.method_7909()).toString(), infoRight - infoX),
                infoX,
                contentTop + 16,
                COLOR_META,
                false
        );

        // The list spans from 76 pixels below the dialog top to 32 pixels above its bottom,
        // leaving room for the footer buttons.
        int listTop = y + topContentHeight();
        int listBottom = y + height - 32;
        // Hidden here and shown again by renderControl only when a slider row is drawn, so the
        // handlers below forward events only to widgets that are on screen this frame.
        elytraSlider.field_22764 = false;
        elytraInput.field_22764 = false;
        int listRight = previewX - 6;
        context.method_44379(x + PADDING, listTop, listRight, listBottom);
        // Rows start above listTop by the scroll amount; the list rectangle is passed to
        // method_44379 before they are drawn and method_44380 follows.
        int rowY = listTop - scroll;
        rowY = renderProperties(context, x + PADDING, listRight, rowY, contentMouseX, contentMouseY);
        context.method_44380();
        // Measured from where the rows started to where they ended, so it is the full list height
        // before scrolling; the scroll handlers use this value until the next render.
        contentHeight = Math.max(0, rowY - (listTop - scroll));
        renderScrollbar(context, listTop, listBottom);

        // These two button rectangles are repeated in mouseClicked; moving one requires moving the
        // other.
        int footerY = y + height - 24;
        drawButton(context, "Reset", x + dialogWidth - 116, footerY, 50, contentMouseX, contentMouseY, false);
        drawButton(context, "OK", x + dialogWidth - 60, footerY, 50, contentMouseX, contentMouseY, true);
        dropdownPopover.render(context, textRenderer, mouseX, mouseY, screenWidth, screenHeight);
    }

    /**
     * Every click is consumed. Order matters: the popover gets the click first, then the
     * scrollbar, the footer buttons, the slider pair, and finally the row rectangles recorded by
     * the last render.
     */
    public boolean mouseClicked(class_11909 click, boolean doubled) {
        int mouseX = (int) click.comp_4798();
        int mouseY = (int) click.comp_4799();
        // Only button 0 is acted on; other buttons are swallowed so nothing reaches the screen
        // behind the dialog.
        if (click.method_74245() != 0) {
            return true;
        }
        // A click the popover handled, or any click over it, must not also reach the row
        // underneath.
        if (dropdownPopover.mouseClicked(mouseX, mouseY)) {
            return true;
        }
        if (dropdownPopover.isMouseOver(mouseX, mouseY)) {
            return true;
        }
        // Clicks outside the dialog are absorbed rather than closing it.
        if (!isInside(mouseX, mouseY, x, y, dialogWidth, height)) {
            return true;
        }
        // Grabbing the track jumps the list to the pointer and starts a drag that mouseDragged
        // continues.
        if (isInsideScrollbar(mouseX, mouseY)) {
            draggingScrollbar = true;
            updateScrollbarDrag(mouseY);
            return true;
        }

        int footerY = y + height - 24;
        if (isInside(mouseX, mouseY, x + dialogWidth - 116, footerY, 50, BUTTON_HEIGHT)) {
            playClickSound();
            reset();
            return true;
        }
        if (isInside(mouseX, mouseY, x + dialogWidth - 60, footerY, 50, BUTTON_HEIGHT)) {
            playClickSound();
            close();
            return true;
        }

        // Clicks in the header or footer area outside the buttons close any open popover, as does
        // a click that hits no row at the end of this method.
        int listTop = y + topContentHeight();
        int listBottom = y + height - 32;
        if (mouseY < listTop || mouseY >= listBottom) {
            dropdownPopover.close();
            return true;
        }

        // Widgets are asked only while visible, which render decides afresh each frame.
        if (elytraSlider.field_22764 && elytraSlider.method_25402(click, doubled)) {
            return true;
        }
        if (elytraInput.field_22764 && elytraInput.method_25402(click, doubled)) {
            return true;
        }

        // Row rectangles come from the previous render, so they already include the current scroll
        // offset.
        for (RowAction action : rowActions) {
            if (isInside(mouseX, mouseY, action.x(), action.y(), action.width(), action.height())) {
                action.action().run();
                return true;
            }
        }

        dropdownPopover.close();
        return true;
    }

    /**
     * Drags go to the slider or numeric input first; the scrollbar only follows while a drag
     * started on it and the button is 0, the same check mouseClicked makes.
     */
    public boolean mouseDragged(class_11909 click, double deltaX, double deltaY) {
        if (elytraSlider.field_22764 && elytraSlider.method_25403(click, deltaX, deltaY)) {
            return true;
        }
        if (elytraInput.field_22764 && elytraInput.method_25403(click, deltaX, deltaY)) {
            return true;
        }
        if (draggingScrollbar && click.method_74245() == 0) {
            updateScrollbarDrag(click.comp_4799());
            return true;
        }
        return false;
    }

    /**
     * Releasing after using the slider or input is when their changes are committed, because their
     * change callbacks update settings without committing.
     */
    public boolean mouseReleased(class_11909 click) {
        boolean handled = false;
        if (elytraSlider.field_22764) {
            handled |= elytraSlider.method_25406(click);
        }
        if (elytraInput.field_22764) {
            handled |= elytraInput.method_25406(click);
        }
        if (handled) {
            commitVisualChanges();
        }
        // A scrollbar drag ends on any release, and the release then counts as handled.
        if (draggingScrollbar) {
            draggingScrollbar = false;
            handled = true;
        }
        return handled;
    }

    /**
     * Scrolls the list by one row height per unit of wheel movement; a positive amount lowers
     * scroll, moving the rows back down. Events outside the list area are still consumed.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double verticalAmount) {
        if (dropdownPopover.mouseScrolled(mouseX, mouseY, verticalAmount)) {
            return true;
        }

        int listTop = y + topContentHeight();
        int listBottom = y + height - 32;
        if (!isInside(mouseX, mouseY, x, listTop, dialogWidth, listBottom - listTop)) {
            return true;
        }

        // maxScroll is zero whenever the content fits, so scroll stays 0; e.g. content 300 in a
        // 200-pixel list gives 100, and one unit down (-1) adds 21 pixels; method_15340 is given 0
        // and maxScroll as bounds.
        int maxScroll = Math.max(0, contentHeight - Math.max(1, listBottom - listTop));
        scroll = class_3532.method_15340(scroll - (int) Math.round(verticalAmount * ROW_HEIGHT), 0, maxScroll);
        return true;
    }

    /**
     * The numeric input gets keys first while visible, and Enter there commits its value. Escape
     * closes an open popover before it closes the dialog, Enter closes the dialog, and every other
     * key is consumed too.
     */
    public boolean keyPressed(class_11908 input) {
        if (elytraInput.field_22764 && elytraInput.method_25404(input)) {
            if (input.comp_4795() == GLFW.GLFW_KEY_ENTER || input.comp_4795() == GLFW.GLFW_KEY_KP_ENTER) {
                commitVisualChanges();
            }
            return true;
        }
        if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            if (dropdownPopover.isOpen()) {
                dropdownPopover.close();
                return true;
            }
            close();
            return true;
        }
        if (input.comp_4795() == GLFW.GLFW_KEY_ENTER || input.comp_4795() == GLFW.GLFW_KEY_KP_ENTER) {
            close();
            return true;
        }
        return true;
    }

    /**
     * Typed characters reach only the numeric input, and only while a slider row is on screen.
     */
    public boolean charTyped(class_11905 input) {
        return elytraInput.field_22764 && elytraInput.method_25400(input);
    }

    /**
     * Runs once per render. The material popover is closed as soon as no trim pattern is selected,
     * so it cannot stay open over a row that is collapsing.
     */
    private void updateAnimations() {
        float t = 0.25f;
        boolean trimSelected = hasSelectedArmorTrim();
        if (!trimSelected && dropdownPopover.isOpen(dropdownKey("variant", "armor_trim_material"))) {
            dropdownPopover.close();
        }
        // Moves a quarter of the way per frame through animateToward, which snaps to 0 or 1 once
        // within 0.01.
        armorTrimMaterialProgress = animateToward(armorTrimMaterialProgress, trimSelected ? 1.0f : 0.0f, t);
    }

    /**
     * The width is the widest of the title, the left column plus preview, and the footer, limited
     * to MIN_WIDTH through screen width minus 16. The left column is at least 172, which with 10 +
     * 6 + 96 + 10 gives 294, so MIN_WIDTH 304 governs until the column needs more than 182 pixels.
     */
    private int estimateDialogWidth() {
        // With no screen size yet the upper limit falls back to MIN_WIDTH, so the box is exactly
        // 304 wide.
        int maxWidth = screenWidth <= 0 ? MIN_WIDTH : Math.max(MIN_WIDTH, screenWidth - 16);
        int titleWidth = PADDING + 22 + 7
                + class_3532.method_15386(textRenderer.method_1727("Item Settings") * 1.5f)
                + PADDING;
        int itemTextWidth = estimateItemInfoTextWidth();
        int itemInfoWidth = INVENTORY_ICON_SIZE + 10 + itemTextWidth;
        int leftContentWidth = Math.max(172, Math.max(itemInfoWidth, estimatePropertiesWidth()));
        int previewLayoutWidth = PADDING + leftContentWidth + PREVIEW_GAP + PREVIEW_SIZE + PADDING;
        int footerWidth = 126;
        return class_3532.method_15340(Math.max(Math.max(titleWidth, previewLayoutWidth), footerWidth), MIN_WIDTH, maxWidth);
    }

    /**
     * Takes the widest of the edited stack's name and registry id and, when a family is known, the
     * family's name and default item id, so the width does not jump when a variant changes the
     * name.
     */
    private int estimateItemInfoTextWidth() {
        int max = Math.max(
                textRenderer.method_1727(editingStack.method_7964().getString()),
                textRenderer.method_1727(class_7923.field_41178.method_10221(editingStack.method_7909()).toString())
        );
        if (family != null) {
            max = Math.max(max, textRenderer.method_1727(family.displayName().getString()));
            max = Math.max(max, textRenderer.method_1727(class_7923.field_41178.method_10221(family.defaultStack().method_7909()).toString()));
        }
        return max;
    }

    /**
     * The height is the property rows below the 76-pixel header, but at least 147 so the 96-pixel
     * preview fits, plus 34 for the footer; with no rows this gives 147 + 34 = 181.
     */
    private int estimateDialogHeight() {
        int propertyBottom = topContentHeight() + estimatePropertiesHeight();
        int previewBottom = 147;
        return Math.max(propertyBottom, previewBottom) + 34;
    }

    private int topContentHeight() {
        return 76;
    }

    /**
     * Uses the same per-row heights as the render methods: variant rows 31 times their progress,
     * checkboxes 21, sliders 32, dropdowns 31, plus 6 between rows. Variant rows at progress 0.01
     * or less are skipped, as renderProperties skips them.
     */
    private int estimatePropertiesHeight() {
        int total = 0;
        int rows = 0;
        List<ItemVisualCatalog.VariantAxis> axes = visibleVariantAxes();
        for (ItemVisualCatalog.VariantAxis axis : axes) {
            float progress = axisProgress(axis);
            if (progress <= 0.01f) {
                continue;
            }
            total += Math.round((ROW_HEIGHT + 10) * progress);
            rows++;
        }
        for (ItemVisualCatalog.VisualControl control : visibleControls()) {
            total += switch (control.type()) {
                case CHECKBOX -> CHECKBOX_SIZE + 1;
                case SLIDER_WITH_NUMERIC_INPUT -> ROW_HEIGHT + 11;
                default -> ROW_HEIGHT + 10;
            };
            rows++;
        }
        return total + Math.max(0, rows - 1) * SETTING_GAP;
    }

    /**
     * Widest label or dropdown among the visible rows; variant dropdowns reserve 22 extra pixels
     * for their icon and slider rows need a fixed 176 (118 slider, 8 gap, 50 input).
     */
    private int estimatePropertiesWidth() {
        int max = 0;
        for (ItemVisualCatalog.VariantAxis axis : visibleVariantAxes()) {
            max = Math.max(max, textRenderer.method_1727(axis.label().getString()));
            for (ItemVisualCatalog.VariantOption option : axis.options()) {
                max = Math.max(max, dropdownContentWidth(variantOptionLabel(axis, option), 68, 22));
            }
        }
        for (ItemVisualCatalog.VisualControl control : visibleControls()) {
            max = Math.max(max, textRenderer.method_1727(control.label().getString()));
            if (control.type() == ItemVisualCatalog.ControlType.CHECKBOX) {
                // 24 approximates the checkbox plus its gap before the label.
                max = Math.max(max, 24 + textRenderer.method_1727(control.label().getString()));
            } else if (control.type() == ItemVisualCatalog.ControlType.SLIDER_WITH_NUMERIC_INPUT) {
                max = Math.max(max, 176);
            } else {
                List<ControlOption> options = controlOptions(control);
                for (ControlOption option : options) {
                    max = Math.max(max, dropdownContentWidth(option.label(), 68, 0));
                }
            }
        }
        return max;
    }

    private int estimateStateContentHeight() {
        List<ItemVisualCatalog.VisualControl> controls = visibleControls();
        if (controls.isEmpty()) {
            return 0;
        }
        int total = 0;
        for (ItemVisualCatalog.VisualControl control : controls) {
            total += switch (control.type()) {
                case CHECKBOX -> CHECKBOX_SIZE + 1;
                case SLIDER_WITH_NUMERIC_INPUT -> ROW_HEIGHT + 11;
                default -> ROW_HEIGHT + 10;
            };
        }
        return total;
    }

    /**
     * Draws variant rows first and then controls, with a gap before every row but the first. The
     * gap before a variant row shrinks with its progress, so a collapsing trim material row takes
     * its spacing with it.
     */
    private int renderProperties(class_332 context, int left, int right, int rowY, int mouseX, int mouseY) {
        List<ItemVisualCatalog.VariantAxis> axes = visibleVariantAxes();
        List<ItemVisualCatalog.VisualControl> controls = visibleControls();
        if (axes.isEmpty() && controls.isEmpty()) {
            return rowY;
        }
        boolean first = true;
        for (ItemVisualCatalog.VariantAxis axis : axes) {
            float progress = axisProgress(axis);
            if (progress <= 0.01f) {
                continue;
            }
            if (!first) {
                rowY += Math.round(SETTING_GAP * progress);
            }
            rowY = renderVariantRow(context, axis, left, right, rowY, mouseX, mouseY, progress);
            first = false;
        }
        for (ItemVisualCatalog.VisualControl control : controls) {
            if (!first) {
                rowY += SETTING_GAP;
            }
            rowY = renderControl(context, control, left, right, rowY, mouseX, mouseY);
            first = false;
        }
        return rowY;
    }

    /**
     * Draws a labelled dropdown whose height, text alpha and clickability follow progress. Returns
     * the y where the next row begins, 31 pixels lower at full progress.
     */
    private int renderVariantRow(
            class_332 context,
            ItemVisualCatalog.VariantAxis axis,
            int left,
            int right,
            int rowY,
            int mouseX,
            int mouseY,
            float progress
    ) {
        ItemVisualCatalog.VariantOption selected = selectedOption(axis);
        String selectedLabel = variantOptionLabel(axis, selected);
        int alphaText = GuiTextures.withAlpha(COLOR_MUTED, progress);
        context.method_51433(textRenderer, axis.label().getString(), left, rowY, alphaText, false);
        int previewX = left + 3;
        int buttonX = left;
        int buttonY = rowY + 12;
        // The button is as wide as the chosen label needs, between 68 and the space up to right;
        // 22 extra pixels leave room for the 16-pixel icon at left + 3.
        int buttonW = dropdownWidth(selectedLabel, right - buttonX, 68, 22);
        String key = dropdownKey("variant", axis.id());
        drawDropdown(context, key, selectedLabel, buttonX, buttonY, buttonW, mouseX, mouseY, true, progress);
        // The option icon only appears once the row is mostly open; "none" options show a cross
        // and others their stack's item icon.
        if (progress > 0.65f) {
            if (isNoneOption(selected)) {
                drawCrossIcon(context, previewX, buttonY + 1, 16);
            } else {
                drawInventoryIcon(context, selected.stack(), previewX, buttonY + 1, 16);
            }
        }
        List<DropdownPopover.Entry> entries = axis.options().stream()
                .map(option -> isNoneOption(option)
                        ? DropdownPopover.Entry.cross(option.id(), class_2561.method_43470(variantOptionLabel(axis, option)))
                        : DropdownPopover.Entry.icon(option.id(), class_2561.method_43470(variantOptionLabel(axis, option)), option.stack()))
                .toList();
        // The popover gets the current rectangle, entries and selection every frame; the row
        // action below opens or closes it with the same values.
        dropdownPopover.update(key, buttonX, buttonY, buttonW, entries, selected.id(), value -> selectVariant(axis, value));
        // A row that is still growing or collapsing cannot be clicked, which keeps a nearly hidden
        // material row from reacting.
        if (progress > 0.85f) {
            rowActions.add(new RowAction(buttonX, buttonY, buttonW, BUTTON_HEIGHT, () -> dropdownPopover.toggle(key, buttonX, buttonY, buttonW, entries, selected.id(), value -> selectVariant(axis, value))));
        }
        return rowY + Math.round((ROW_HEIGHT + 10) * progress);
    }

    private int renderStateSection(class_332 context, int left, int right, int rowY, int mouseX, int mouseY) {
        List<ItemVisualCatalog.VisualControl> controls = visibleControls();
        if (controls.isEmpty()) {
            return rowY;
        }
        for (ItemVisualCatalog.VisualControl control : controls) {
            rowY = renderControl(context, control, left, right, rowY, mouseX, mouseY);
        }
        return rowY;
    }

    /**
     * Controls are listed in a fixed order: the family's controls, then the cape checkbox, then
     * the enchanted checkbox. Any enchanted control the family declares is dropped and replaced by
     * the one added at the end, which appears only when the edited stack supports enchantment
     * settings.
     */
    private List<ItemVisualCatalog.VisualControl> visibleControls() {
        List<ItemVisualCatalog.VisualControl> controls = new ArrayList<>();
        if (family != null) {
            for (ItemVisualCatalog.VisualControl control : family.controls()) {
                if ("enchanted".equals(control.id())) {
                    continue;
                }
                controls.add(control);
            }
        }
        if (canUseCapeTexture()) {
            controls.add(new ItemVisualCatalog.VisualControl(
                    "elytra_use_cape_texture",
                    class_2561.method_43470("Use Cape Texture"),
                    ItemVisualCatalog.ControlType.CHECKBOX,
                    ItemVisualCatalog.VisualApplicability.EQUIPPED
            ));
        }
        if (ItemVisualCatalog.supportsEnchantmentSettings(editingStack)) {
            controls.add(new ItemVisualCatalog.VisualControl("enchanted", class_2561.method_43470("Enchanted"), ItemVisualCatalog.ControlType.CHECKBOX, ItemVisualCatalog.VisualApplicability.ALWAYS));
        }
        return controls;
    }

    /**
     * Draws one control row and records its click target, returning the y for the next row.
     * Checkboxes take 21 pixels, slider rows 32 and dropdowns 31, matching
     * estimatePropertiesHeight.
     */
    private int renderControl(class_332 context, ItemVisualCatalog.VisualControl control, int left, int right, int rowY, int mouseX, int mouseY) {
        int controlX = left + 96;
        int controlW = right - controlX;
        if (control.type() == ItemVisualCatalog.ControlType.CHECKBOX) {
            boolean checked = checkboxControlValue(control);
            // A new checkbox widget is made each frame only to draw the current state; its own
            // callback does nothing because clicks go through the row action below.
            TexturedCheckboxWidget checkbox = new TexturedCheckboxWidget(left, rowY, CHECKBOX_SIZE, CHECKBOX_SIZE, control.label(), () -> checked, () -> {});
            checkbox.method_25394(context, mouseX, mouseY, 0.0f);
            context.method_51433(textRenderer, control.label().getString(), left + CHECKBOX_SIZE + CHECKBOX_LABEL_GAP, rowY + CHECKBOX_LABEL_Y_OFFSET, COLOR_TEXT, false);
            // The click area covers the 20-pixel box, the 6-pixel gap and the label, hence 26 plus
            // the label width.
            rowActions.add(new RowAction(left, rowY, 26 + textRenderer.method_1727(control.label().getString()), CHECKBOX_SIZE, () -> toggleCheckboxControl(control)));
            return rowY + CHECKBOX_SIZE + 1;
        }
        if (control.type() == ItemVisualCatalog.ControlType.SLIDER_WITH_NUMERIC_INPUT) {
            float value = parseFloat(settings.control(control.id(), "0"), 0.0f);
            context.method_51433(textRenderer, control.label().getString(), left, rowY, COLOR_MUTED, false);
            int sliderW = 118;
            // Showing the shared widgets here is what lets the input handlers reach them until the
            // next render hides them again.
            elytraSlider.field_22764 = true;
            elytraInput.field_22764 = true;
            elytraSlider.method_55444(sliderW, 16, left, rowY + 11);
            elytraInput.method_55444(50, 16, left + sliderW + 8, rowY + 11);
            elytraSlider.setMappedValue(value);
            elytraInput.setValue(value);
            elytraSlider.method_25394(context, mouseX, mouseY, 0.0f);
            elytraInput.method_25394(context, mouseX, mouseY, 0.0f);
            return rowY + ROW_HEIGHT + 11;
        }

        // Dropdown controls show the option whose value matches the stored setting, or the first
        // option when none matches.
        List<ControlOption> options = controlOptions(control);
        ControlOption selected = selectedControlOption(control.id(), options);
        String selectedLabel = controlOptionLabel(selected, options);
        context.method_51433(textRenderer, control.label().getString(), left, rowY, COLOR_MUTED, false);
        int buttonW = dropdownWidth(selectedLabel, right - left, 68, 0);
        String key = dropdownKey("control", control.id());
        drawDropdown(context, key, selectedLabel, left, rowY + 12, buttonW, mouseX, mouseY, false, 1.0f);
        List<DropdownPopover.Entry> entries = options.stream()
                .map(option -> DropdownPopover.Entry.text(option.value(), class_2561.method_43470(controlOptionLabel(option, options))))
                .toList();
        dropdownPopover.update(key, left, rowY + 12, buttonW, entries, selected.value(), selectedValue -> selectControl(control.id(), selectedValue));
        rowActions.add(new RowAction(left, rowY + 12, buttonW, BUTTON_HEIGHT, () -> dropdownPopover.toggle(key, left, rowY + 12, buttonW, entries, selected.value(), selectedValue -> selectControl(control.id(), selectedValue))));
        return rowY + ROW_HEIGHT + 10;
    }

    /**
     * Keeps the numeric input in step with the slider and updates settings without committing;
     * mouseReleased commits once the drag ends.
     */
    private void onElytraSliderChanged() {
        float value = elytraSlider.getMappedValue();
        elytraInput.setValue(value);
        updateControl("elytra_spread", Float.toString(value), false);
    }

    private void cycleVariant(ItemVisualCatalog.VariantAxis axis) {
        if (axis.options().isEmpty()) {
            return;
        }
        ItemVisualCatalog.VariantOption selected = selectedOption(axis);
        int index = Math.max(0, axis.options().indexOf(selected));
        ItemVisualCatalog.VariantOption next = axis.options().get((index + 1) % axis.options().size());
        setSettings(ItemVisualSettingsApplier.withVariant(settings, axis.id(), next.id()), true);
    }

    /**
     * Choosing a variant commits at once and closes the popover; selectControl does the same for
     * control dropdowns.
     */
    private void selectVariant(ItemVisualCatalog.VariantAxis axis, String value) {
        setSettings(ItemVisualSettingsApplier.withVariant(settings, axis.id(), value), true);
        dropdownPopover.close();
    }

    private void selectControl(String controlId, String value) {
        updateControl(controlId, value, true);
        dropdownPopover.close();
    }

    private void cycleControl(String controlId, List<ControlOption> options) {
        if (options.isEmpty()) {
            return;
        }
        String current = settings.control(controlId, options.get(0).value());
        int index = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).value().equals(current)) {
                index = i;
                break;
            }
        }
        updateControl(controlId, options.get((index + 1) % options.size()).value(), true);
    }

    /**
     * Every settings change goes through setSettings, which rebuilds editingStack; commit decides
     * whether applyHandler is told now.
     */
    private void updateControl(String id, String value, boolean commit) {
        setSettings(ItemVisualSettingsApplier.withControl(settings, id, value), commit);
    }

    /**
     * The enchanted checkbox reads its own field of the settings; other checkboxes read a "true"
     * or "false" control string, treating a missing value as false.
     */
    private boolean checkboxControlValue(ItemVisualCatalog.VisualControl control) {
        if ("enchanted".equals(control.id())) {
            return settings.enchanted();
        }
        return Boolean.parseBoolean(settings.control(control.id(), "false"));
    }

    /**
     * Flips the value shown by checkboxControlValue and commits it straight away.
     */
    private void toggleCheckboxControl(ItemVisualCatalog.VisualControl control) {
        if ("enchanted".equals(control.id())) {
            setSettings(ItemVisualSettingsApplier.withEnchanted(settings, !settings.enchanted()), true);
            return;
        }
        updateControl(control.id(), Boolean.toString(!checkboxControlValue(control)), true);
    }

    /**
     * The cape option needs all four to hold: the edited stack matches class_1802.field_8833, the
     * entity uses the PLAYER model type, it has NPC entity features, and its skin has a visible
     * cape.
     */
    private boolean canUseCapeTexture() {
        return editingStack.method_31574(class_1802.field_8833)
                && entity.getNpcModelType() == NpcModelType.PLAYER.id()
                && entity.hasNpcEntityFeatures()
                && SkinTextureResolver.hasVisibleCape(entity);
    }

    /**
     * Rebuilds the edited stack from originalStack each time so settings describe the whole
     * result.
     */
    private void setSettings(ItemVisualSettings settings, boolean commit) {
        this.settings = settings;
        this.editingStack = ItemVisualSettingsApplier.apply(originalStack, settings);
        // The previous family is kept when the new stack maps to none, so the rows do not vanish
        // mid-edit; reset, by contrast, allows null.
        this.family = ItemVisualCatalog.familyForStack(editingStack).orElse(family);
        if (commit) {
            commitVisualChanges();
        }
    }

    /**
     * applyHandler gets the result of method_7972 on editingStack rather than the field itself.
     */
    private void commitVisualChanges() {
        applyHandler.accept(editingStack.method_7972());
    }

    /**
     * The preview renderer is closed before the owner is told, so no further render should be
     * called afterwards.
     */
    private void close() {
        previewRenderer.close();
        closeHandler.run();
    }

    /**
     * Returns settings, family and stack to their starting values, scrolls to the top and commits
     * the restored stack.
     */
    private void reset() {
        settings = ItemVisualSettings.fromStack(originalStack);
        family = ItemVisualCatalog.familyForStack(originalStack).orElse(null);
        editingStack = originalStack.method_7972();
        scroll = 0;
        commitVisualChanges();
    }

    /**
     * The family's axes come first; trim pattern and trim material axes follow when the edited
     * stack supports trims and the client has registries. The material axis stays listed while its
     * progress is above 0.01 so it can animate closed after the trim is cleared.
     */
    private List<ItemVisualCatalog.VariantAxis> visibleVariantAxes() {
        List<ItemVisualCatalog.VariantAxis> axes = new ArrayList<>();
        if (family != null) {
            axes.addAll(family.variantAxes());
        }
        if (ItemVisualCatalog.supportsArmorTrimSettings(editingStack)) {
            trimPatternAxis().ifPresent(axes::add);
            if (hasSelectedArmorTrim() || armorTrimMaterialProgress > 0.01f) {
                trimMaterialAxis().ifPresent(axes::add);
            }
        }
        return axes;
    }

    /**
     * Only the trim material row animates; every other axis is always fully shown.
     */
    private float axisProgress(ItemVisualCatalog.VariantAxis axis) {
        return "armor_trim_material".equals(axis.id()) ? armorTrimMaterialProgress : 1.0f;
    }

    /**
     * The pattern axis is absent while there are no registries, so the trim rows disappear rather
     * than showing an empty list.
     */
    private Optional<ItemVisualCatalog.VariantAxis> trimPatternAxis() {
        class_7225.class_7874 registries = registryLookup();
        if (registries == null) {
            return Optional.empty();
        }
        List<ItemVisualCatalog.VariantOption> options = new ArrayList<>();
        // "None" is always the first option and uses id "none", the value hasSelectedArmorTrim and
        // isNoneOption test for.
        options.add(new ItemVisualCatalog.VariantOption("none", class_2561.method_43470("None"), class_1799.field_8037));
        registries.method_46762(class_7924.field_42082).method_42017()
                .sorted(Comparator.comparing(entry -> entry.comp_349().comp_1215().getString()))
                .forEach(pattern -> options.add(new ItemVisualCatalog.VariantOption(registryEntryId(pattern), class_2561.method_43470(compactTrimPatternLabel(pattern.comp_349().comp_1215().getString())), trimTemplatePreviewStack(pattern))));
        // Patterns follow the "None" entry sorted by display text, each id taken from its registry
        // key and each label shortened by removing " Armor Trim".
        return Optional.of(new ItemVisualCatalog.VariantAxis("armor_trim", ARMOR_TRIM_LABEL, List.copyOf(options)));
    }

    /**
     * Unlike patterns, materials have no "none" entry, and an empty registry yields no axis at
     * all. Options are sorted by display text and keep their full display text as label.
     */
    private Optional<ItemVisualCatalog.VariantAxis> trimMaterialAxis() {
        class_7225.class_7874 registries = registryLookup();
        if (registries == null) {
            return Optional.empty();
        }
        List<ItemVisualCatalog.VariantOption> options = registries.method_46762(class_7924.field_42083).method_42017()
                .sorted(Comparator.comparing(entry -> entry.comp_349().comp_1212().getString()))
                .map(material -> new ItemVisualCatalog.VariantOption(
                        registryEntryId(material),
                        material.comp_349().comp_1212(),
                        trimMaterialPreviewStack(registries, material)
                ))
                .toList();
        return options.isEmpty()
                ? Optional.empty()
                : Optional.of(new ItemVisualCatalog.VariantAxis(
                        "armor_trim_material",
                        ARMOR_TRIM_MATERIAL_LABEL,
                        options
                ));
    }

    /**
     * A missing, blank or "none" value under "armor_trim" all count as no trim.
     */
    private boolean hasSelectedArmorTrim() {
        String selected = settings.variants().getOrDefault("armor_trim", "none");
        return !selected.isBlank() && !"none".equals(selected);
    }

    /**
     * Falls back to the first option when the stored id matches none; an axis with no options
     * yields a placeholder with id "".
     */
    private ItemVisualCatalog.VariantOption selectedOption(ItemVisualCatalog.VariantAxis axis) {
        String selectedId = settings.variants().get(axis.id());
        for (ItemVisualCatalog.VariantOption option : axis.options()) {
            if (option.id().equals(selectedId)) {
                return option;
            }
        }
        return axis.options().isEmpty()
                ? new ItemVisualCatalog.VariantOption("", class_2561.method_43473(), class_1799.field_8037)
                : axis.options().get(0);
    }

    /**
     * Shortens every label on the axis the same way first, so the shared-word stripping compares
     * like with like.
     */
    private String variantOptionLabel(ItemVisualCatalog.VariantAxis axis, ItemVisualCatalog.VariantOption option) {
        String label = compactSpecificVariantLabel(axis, option, option.label().getString());
        List<String> axisLabels = axis.options().stream()
                .map(candidate -> compactSpecificVariantLabel(axis, candidate, candidate.label().getString()))
                .toList();
        return stripSharedAffixes(label, axisLabels);
    }

    /**
     * Trim patterns drop " Armor Trim", trim materials drop " Material", and on the "variant" axis
     * stacks that support trims drop their armor-piece word; other labels are left as they are.
     */
    private String compactSpecificVariantLabel(ItemVisualCatalog.VariantAxis axis, ItemVisualCatalog.VariantOption option, String label) {
        if ("armor_trim".equals(axis.id())) {
            return compactTrimPatternLabel(label);
        }
        if ("armor_trim_material".equals(axis.id())) {
            return compactMaterialLabel(label);
        }
        if (axis.id().equals("variant") && ItemVisualCatalog.supportsArmorTrimSettings(option.stack())) {
            return compactArmorVariantLabel(label);
        }
        return label;
    }

    private static String compactTrimPatternLabel(String label) {
        return stripSuffix(label, " Armor Trim");
    }

    private static String compactMaterialLabel(String label) {
        return stripSuffix(label, " Material");
    }

    /**
     * Suffixes are removed in list order, so "Iron Chestplate" becomes "Iron".
     */
    private static String compactArmorVariantLabel(String label) {
        String compact = label;
        for (String suffix : List.of(" Helmet", " Cap", " Chestplate", " Tunic", " Leggings", " Pants", " Boots")) {
            compact = stripSuffix(compact, suffix);
        }
        return compact;
    }

    /**
     * Removes suffix only when present; shorter labels come back unchanged.
     */
    private static String stripSuffix(String label, String suffix) {
        return label.endsWith(suffix) ? label.substring(0, label.length() - suffix.length()) : label;
    }

    /**
     * Removes words shared at the end by every label, then words shared at the start of the
     * shortened labels. For "On Head" and "On Eyes" no trailing word matches, and the shared "On"
     * is then removed, giving "Head" and "Eyes". A list of one label is returned as it is.
     */
    private static String stripSharedAffixes(String label, List<String> labels) {
        if (labels.size() <= 1) {
            return label;
        }
        String compact = stripSharedSuffix(label, labels);
        List<String> suffixStripped = labels.stream()
                .map(value -> stripSharedSuffix(value, labels))
                .toList();
        return stripSharedPrefix(compact, suffixStripped);
    }

    /**
     * The shared words are rejoined with a leading space, so "Red Wool" and "Blue Wool" have "
     * Wool" removed, leaving "Red" and "Blue".
     */
    private static String stripSharedSuffix(String label, List<String> labels) {
        List<String> suffix = sharedTrailingWords(labels);
        if (suffix.isEmpty()) {
            return label;
        }
        String suffixText = " " + String.join(" ", suffix);
        return stripSuffix(label, suffixText);
    }

    /**
     * The prefix is only removed when something follows it, so a label is never cut down to an
     * empty string.
     */
    private static String stripSharedPrefix(String label, List<String> labels) {
        List<String> prefix = sharedLeadingWords(labels);
        if (prefix.isEmpty()) {
            return label;
        }
        String prefixText = String.join(" ", prefix) + " ";
        // Both the startsWith and the length test are needed: a label equal to the prefix text
        // plus nothing must be returned whole.
        return label.startsWith(prefixText) && label.length() > prefixText.length()
                ? label.substring(prefixText.length())
                : label;
    }

    /**
     * Walks back from the last word while every label has a further word and all agree.
     * allHaveTrailingWord needs more words than offset, so one word always remains: "Relaxed"
     * against "Pulling Full" stops at once.
     */
    private static List<String> sharedTrailingWords(List<String> labels) {
        List<List<String>> words = wordLists(labels);
        if (words.isEmpty() || words.stream().anyMatch(List::isEmpty)) {
            return List.of();
        }
        List<String> suffix = new ArrayList<>();
        // offset counts from the end, 1 being the last word; candidates come from the first label
        // and must match in all others.
        for (int offset = 1; allHaveTrailingWord(words, offset); offset++) {
            String candidate = words.get(0).get(words.get(0).size() - offset);
            if (!allTrailingWordsMatch(words, offset, candidate)) {
                break;
            }
            suffix.add(0, candidate);
        }
        return suffix;
    }

    /**
     * Walks forward from the first word in the same way; allHaveLeadingWord needs offset + 2
     * words, so at least one word is always left after the prefix.
     */
    private static List<String> sharedLeadingWords(List<String> labels) {
        List<List<String>> words = wordLists(labels);
        if (words.isEmpty() || words.stream().anyMatch(List::isEmpty)) {
            return List.of();
        }
        List<String> prefix = new ArrayList<>();
        // With bow labels such as "Relaxed" and "Pulling Start", the one-word label stops the walk
        // before any word is compared.
        for (int offset = 0; allHaveLeadingWord(words, offset); offset++) {
            String candidate = words.get(0).get(offset);
            if (!allLeadingWordsMatch(words, offset, candidate)) {
                break;
            }
            prefix.add(candidate);
        }
        return prefix;
    }

    /**
     * A label with exactly offset words has no word left to give, so matching stops.
     */
    private static boolean allHaveTrailingWord(List<List<String>> words, int offset) {
        for (List<String> list : words) {
            if (list.size() <= offset) {
                return false;
            }
        }
        return true;
    }

    private static boolean allTrailingWordsMatch(List<List<String>> words, int offset, String candidate) {
        for (List<String> list : words) {
            if (!list.get(list.size() - offset).equals(candidate)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts one word more than the trailing check, so the word after the prefix must exist in
     * every label.
     */
    private static boolean allHaveLeadingWord(List<List<String>> words, int offset) {
        for (List<String> list : words) {
            if (list.size() <= offset + 1) {
                return false;
            }
        }
        return true;
    }

    private static boolean allLeadingWordsMatch(List<List<String>> words, int offset, String candidate) {
        for (List<String> list : words) {
            if (!list.get(offset).equals(candidate)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Labels are split on single spaces only, so double spaces create empty words that must also
     * match.
     */
    private static List<List<String>> wordLists(List<String> labels) {
        return labels.stream()
                .map(label -> List.of(label.split(" ")))
                .toList();
    }

    /**
     * Shared by the trim pattern "None" entry and any family option with id "none", which both
     * show a cross icon.
     */
    private boolean isNoneOption(ItemVisualCatalog.VariantOption option) {
        return "none".equals(option.id());
    }

    /**
     * When nothing is stored the first option's value is used as the current value; an empty list
     * yields an option with empty value and label.
     */
    private ControlOption selectedControlOption(String id, List<ControlOption> options) {
        String current = settings.control(id, options.isEmpty() ? "" : options.get(0).value());
        for (ControlOption option : options) {
            if (option.value().equals(current)) {
                return option;
            }
        }
        return options.isEmpty() ? new ControlOption("", "") : options.get(0);
    }

    private String controlOptionLabel(ControlOption option, List<ControlOption> options) {
        return stripSharedAffixes(option.label(), options.stream().map(ControlOption::label).toList());
    }

    /**
     * Three control ids have fixed option lists; color pickers get four color choices; any other
     * type gets one "default" option labelled from its enum name, so FOO_BAR becomes "foo bar".
     */
    private List<ControlOption> controlOptions(ItemVisualCatalog.VisualControl control) {
        return switch (control.id()) {
            case "goggle_position" -> List.of(new ControlOption("0", "On Head"), new ControlOption("1", "On Eyes"));
            case "bow_pull" -> List.of(new ControlOption("0", "Relaxed"), new ControlOption("1", "Pulling Start"), new ControlOption("2", "Pulling Half"), new ControlOption("3", "Pulling Full"));
            case "crossbow_state" -> List.of(new ControlOption("0", "Relaxed"), new ControlOption("1", "Charged Arrow"), new ControlOption("2", "Charged Firework"));
            default -> control.type() == ItemVisualCatalog.ControlType.COLOR_PICKER
                    ? List.of(new ControlOption("default", "Default"), new ControlOption("white", "White"), new ControlOption("red", "Red"), new ControlOption("blue", "Blue"))
                    : List.of(new ControlOption("default", control.type().name().toLowerCase(Locale.ROOT).replace('_', ' ')));
        };
    }

    private void drawLabel(class_332 context, String label, int x, int y) {
        context.method_51433(textRenderer, trim(label, 90), x, y, COLOR_TEXT, false);
    }

    /**
     * Draws text at a scale around (x, y) between pushMatrix and popMatrix, so later drawing is
     * not scaled.
     */
    private void drawScaledTextWithShadow(class_332 context, String text, int x, int y, float scale, int color) {
        context.method_51448().pushMatrix();
        context.method_51448().translate(x, y);
        context.method_51448().scale(scale, scale);
        context.method_51433(textRenderer, text, 0, 0, color, true);
        context.method_51448().popMatrix();
    }

    /**
     * Draws a button-shaped dropdown with a trimmed label and a rotating chevron. iconSpace moves
     * the text right to leave room for the variant icon.
     */
    private void drawDropdown(
            class_332 context,
            String key,
            String label,
            int x,
            int y,
            int width,
            int mouseX,
            int mouseY,
            boolean iconSpace,
            float alpha
    ) {
        boolean hovered = isInside(mouseX, mouseY, x, y, width, BUTTON_HEIGHT);
        drawButton(context, "", x, y, width, mouseX, mouseY, false, alpha);
        // The label starts 25 pixels in with an icon and 7 without; reserved keeps it clear of the
        // chevron, and at least 20 pixels stay for text.
        int textX = x + (iconSpace ? 25 : 7);
        int reserved = iconSpace ? 36 : 18;
        int textColor = GuiTextures.withAlpha(hovered ? COLOR_TITLE : COLOR_TEXT, alpha);
        context.method_51433(textRenderer, trim(label, Math.max(20, width - reserved)), textX, y + 5, textColor, false);
        // Each call moves the chevron a quarter of the way toward 90 when this key's popover is
        // open or -90 when it is closed, and stores the new angle.
        float current = dropdownChevronRotations.getOrDefault(key, -90.0f);
        float target = dropdownPopover.isOpen(key) ? 90.0f : -90.0f;
        float rotation = animateToward(current, target, 0.25f);
        dropdownChevronRotations.put(key, rotation);
        CategoryHeaderRenderer.drawRotatedText(
                context,
                textRenderer,
                "<",
                x + width - 9,
                y + 9.0f,
                rotation,
                GuiTextures.withAlpha(hovered ? COLOR_TITLE : COLOR_MUTED, alpha)
        );
    }

    /**
     * Keys are "variant:" or "control:" plus the id, so a variant and a control with the same id
     * never share popover or chevron state.
     */
    private String dropdownKey(String type, String id) {
        return type + ":" + id;
    }

    /**
     * Example: a 40-pixel label with 22 extra needs 86; with 200 available the width is 86, and
     * with only 50 available it still gets the 68 minimum.
     */
    private int dropdownWidth(String label, int maxWidth, int minWidth, int extraWidth) {
        return class_3532.method_15340(dropdownContentWidth(label, minWidth, extraWidth), minWidth, Math.max(minWidth, maxWidth));
    }

    /**
     * Label width plus 24 for padding and chevron, plus any icon allowance, never below minWidth.
     */
    private int dropdownContentWidth(String label, int minWidth, int extraWidth) {
        return Math.max(minWidth, textRenderer.method_1727(label) + 24 + extraWidth);
    }

    private void drawButton(
            class_332 context,
            String label,
            int x,
            int y,
            int width,
            int mouseX,
            int mouseY,
            boolean primary
    ) {
        drawButton(context, label, x, y, width, mouseX, mouseY, primary, 1.0f);
    }

    /**
     * Picks the primary or secondary texture and its highlighted form by hover, and scales every
     * color's alpha so animated rows fade as a whole.
     */
    private void drawButton(
            class_332 context,
            String label,
            int x,
            int y,
            int width,
            int mouseX,
            int mouseY,
            boolean primary,
            float alpha
    ) {
        boolean hovered = isInside(mouseX, mouseY, x, y, width, BUTTON_HEIGHT);
        class_2960 texture = primary
                ? hovered ? PRIMARY_BUTTON_HIGHLIGHTED_TEXTURE : PRIMARY_BUTTON_TEXTURE
                : hovered ? SECONDARY_BUTTON_HIGHLIGHTED_TEXTURE : SECONDARY_BUTTON_TEXTURE;
        GuiTextures.drawNineSliced(
                context,
                texture,
                x,
                y,
                width,
                BUTTON_HEIGHT,
                200,
                20,
                4,
                4,
                4,
                4,
                GuiTextures.withAlpha(0xFFFFFFFF, alpha)
        );
        // The label is anchored at the button's horizontal middle, 5 pixels down; dropdowns pass
        // "" and draw their own text.
        context.method_25300(textRenderer, label, x + width / 2, y + 5, GuiTextures.withAlpha(0xFFFFFFFF, alpha));
    }

    /**
     * A translucent square with four one-pixel edges drawn inside its bounds.
     */
    private void drawPreviewFrame(class_332 context, int x, int y, int size) {
        context.method_25294(x, y, x + size, y + size, 0x22000000);
        context.method_25294(x, y, x + size, y + 1, 0x26FFFFFF);
        context.method_25294(x, y + size - 1, x + size, y + size, 0x26FFFFFF);
        context.method_25294(x, y, x + 1, y + size, 0x26FFFFFF);
        context.method_25294(x + size - 1, y, x + size, y + size, 0x26FFFFFF);
    }

    /**
     * Null while client.field_1687 is null, in which case both trim axes are left out.
     */
    private class_7225.class_7874 registryLookup() {
        return client.field_1687 == null ? null : client.field_1687.method_30349();
    }

    /**
     * Uses the entry's key identifier as text, or "" when the entry has no key.
     */
    private static <T> String registryEntryId(class_6880<T> entry) {
        return entry.method_40230()
                .map(key -> key.method_29177().toString())
                .orElse("");
    }

    /**
     * Builds an item path from the pattern key's path plus "_armor_trim_smithing_template" and
     * uses that item when the lookup yields anything other than class_1802.field_8162; otherwise
     * it returns class_1799.field_8037, as the "None" option does.
     */
    private static class_1799 trimTemplatePreviewStack(class_6880<class_8056> pattern) {
        String itemPath = pattern.method_40230()
                .map(key -> key.method_29177().method_12832() + "_armor_trim_smithing_template")
                .orElse("");
        if (!itemPath.isBlank()) {
            class_1792 item = class_7923.field_41178.method_63535(class_2960.method_60656(itemPath));
            if (item != class_1802.field_8162) {
                return new class_1799(item);
            }
        }
        return class_1799.field_8037;
    }

    /**
     * Tries each item of class_7923.field_41178 in iteration order and returns the first stack
     * whose class_8055.method_48440 result equals material, or class_1799.field_8037 when none
     * does.
     */
    private static class_1799 trimMaterialPreviewStack(
            class_7225.class_7874 registries,
            class_6880<class_8054> material
    ) {
        for (class_1792 item : class_7923.field_41178) {
            class_1799 stack = new class_1799(item);
            if (class_8055.method_48440(registries, stack).filter(material::equals).isPresent()) {
                return stack;
            }
        }
        return class_1799.field_8037;
    }

    /**
     * Item icons are drawn at 16 pixels and scaled, so a size of 28 gives a scale of 1.75. A null
     * or empty stack, or a draw that throws, shows "?" instead.
     */
    private void drawInventoryIcon(class_332 context, class_1799 stack, int x, int y, int size) {
        if (stack == null || stack.method_7960()) {
            drawQuestionIcon(context, x, y, size);
            return;
        }
        // pushed records whether the matrix was pushed but not yet popped, so the catch pops it
        // exactly once and the stack stays balanced.
        boolean pushed = false;
        try {
            context.method_51448().pushMatrix();
            pushed = true;
            float scale = size / 16.0f;
            context.method_51448().translate(x, y);
            context.method_51448().scale(scale, scale);
            context.method_51427(stack, 0, 0);
            context.method_51448().popMatrix();
            pushed = false;
        } catch (RuntimeException ignored) {
            if (pushed) {
                context.method_51448().popMatrix();
            }
            drawQuestionIcon(context, x, y, size);
        }
    }

    /**
     * Centres a "?" in the square: x is the middle and the text is placed (size - 8) / 2 down,
     * e.g. 10 for a 28-pixel icon.
     */
    private void drawQuestionIcon(class_332 context, int x, int y, int size) {
        context.method_25300(
                textRenderer,
                "?",
                x + size / 2,
                y + (size - 8) / 2,
                COLOR_META
        );
    }

    /**
     * Draws two diagonals from 2-pixel squares. For size 16, min is 4 and max 11, so eight squares
     * run from (4, 4) to (11, 11) and eight from (11, 4) to (4, 11).
     */
    private void drawCrossIcon(class_332 context, int x, int y, int size) {
        int color = 0xFFE5E7EB;
        int min = Math.max(3, size / 4);
        int max = size - min - 1;
        for (int i = 0; i <= max - min; i++) {
            context.method_25294(x + min + i, y + min + i, x + min + i + 2, y + min + i + 2, color);
            context.method_25294(x + max - i, y + min + i, x + max - i + 2, y + min + i + 2, color);
        }
    }

    /**
     * Draws nothing and resets scroll to 0 when the content fits. Example: a 200-pixel list with
     * 400 of content gives maxScroll 200 and a thumb of 200 * 200 / 400 = 100; at scroll 100 the
     * thumb top is 100 * 100 / 200 = 50 below listTop.
     */
    private void renderScrollbar(class_332 context, int listTop, int listBottom) {
        int viewportHeight = Math.max(1, listBottom - listTop);
        int maxScroll = Math.max(0, contentHeight - viewportHeight);
        if (maxScroll <= 0) {
            scroll = 0;
            return;
        }
        // The 2-pixel track sits 15 pixels left of the preview; isInsideScrollbar uses the same
        // position.
        int sx = x + dialogWidth - PADDING - PREVIEW_SIZE - 15;
        context.method_25294(sx, listTop, sx + 2, listBottom, 0x66000000);
        int thumbHeight = Math.max(16, viewportHeight * viewportHeight / Math.max(1, contentHeight));
        int thumbY = listTop + (viewportHeight - thumbHeight) * scroll / maxScroll;
        context.method_25294(sx, thumbY, sx + 2, thumbY + thumbHeight, 0xFF9CA3AF);
    }

    /**
     * The hit area is 6 pixels wide, 2 pixels either side of the track, and exists only when the
     * content is taller than the list.
     */
    private boolean isInsideScrollbar(int mouseX, int mouseY) {
        int listTop = y + topContentHeight();
        int listBottom = y + height - 32;
        int viewportHeight = Math.max(1, listBottom - listTop);
        if (contentHeight <= viewportHeight) {
            return false;
        }
        int sx = x + dialogWidth - PADDING - PREVIEW_SIZE - 15;
        return isInside(mouseX, mouseY, sx - 2, listTop, 6, viewportHeight);
    }

    /**
     * Puts the thumb's middle under the pointer. With the 200-pixel list, 400 of content and a
     * 100-pixel thumb, travel is 100; a pointer 100 below listTop gives (100 - 50) / 100 = 0.5 and
     * scroll 100, matching renderScrollbar.
     */
    private void updateScrollbarDrag(double mouseY) {
        int listTop = y + topContentHeight();
        int listBottom = y + height - 32;
        int viewportHeight = Math.max(1, listBottom - listTop);
        int maxScroll = Math.max(0, contentHeight - viewportHeight);
        if (maxScroll <= 0) {
            scroll = 0;
            return;
        }
        int thumbHeight = Math.max(16, viewportHeight * viewportHeight / Math.max(1, contentHeight));
        int thumbTravel = Math.max(1, viewportHeight - thumbHeight);
        // rel is limited to 0..1 before scaling, so dragging past either end stops at the first or
        // last row.
        double rel = (mouseY - listTop - thumbHeight * 0.5) / thumbTravel;
        scroll = (int) Math.round(class_3532.method_15350(rel, 0.0, 1.0) * maxScroll);
    }

    /**
     * The outline strips lie one pixel outside the given rectangle, so the box appears one pixel
     * larger on every side.
     */
    private static void drawBox(class_332 context, int x, int y, int width, int height) {
        context.method_25294(x, y, x + width, y + height, POPOVER_BACKGROUND_COLOR);
        context.method_25294(x - 1, y - 1, x + width + 1, y, POPOVER_OUTLINE_COLOR);
        context.method_25294(x - 1, y + height, x + width + 1, y + height + 1, POPOVER_OUTLINE_COLOR);
        context.method_25294(x - 1, y, x, y + height, POPOVER_OUTLINE_COLOR);
        context.method_25294(x + width, y, x + width + 1, y + height, POPOVER_OUTLINE_COLOR);
    }

    /**
     * The left and top edges count as inside, the right and bottom edges do not.
     */
    private boolean isInside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /**
     * Skipped when client.method_1483 returns null.
     */
    private void playClickSound() {
        if (client.method_1483() != null) {
            client.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
        }
    }

    /**
     * Removes trailing characters until the text plus "..." fits, but keeps at least one
     * character, so very narrow widths can still overflow. Text that already fits comes back
     * unchanged.
     */
    private String trim(String value, int maxWidth) {
        if (textRenderer.method_1727(value) <= maxWidth) {
            return value;
        }
        String out = value;
        while (out.length() > 1 && textRenderer.method_1727(out + "...") > maxWidth) {
            out = out.substring(0, out.length() - 1);
        }
        return out + "...";
    }

    /**
     * Malformed numbers fall back, so an unparsable stored elytra_spread starts the slider and
     * input at 0.
     */
    private float parseFloat(String value, float fallback) {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * The snap to target within 0.01 lets animations end exactly on 0, 1, -90 or 90, which the
     * 0.01 and 0.85 thresholds elsewhere depend on.
     */
    private static float animateToward(float current, float target, float t) {
        float next = class_3532.method_16439(t, current, target);
        return Math.abs(next - target) < 0.01f ? target : next;
    }

    /**
     * value is what settings store; label is what the dropdown shows after shared words are
     * removed.
     */
    @Environment(EnvType.CLIENT)
    private record ControlOption(String value, String label) {
    }

    /**
     * A click rectangle from the last render and what to run when a left click lands in it.
     */
    @Environment(EnvType.CLIENT)
    private record RowAction(int x, int y, int width, int height, Runnable action) {
    }
}
