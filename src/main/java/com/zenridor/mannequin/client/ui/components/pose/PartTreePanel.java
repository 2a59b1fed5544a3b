/*
 * Builds a collapsible, searchable tree of a rig's parts for a posing screen, and keeps per-part
 * visibility controls (hide, solo, isolate, show all) for one entity. rebuild turns the rig's
 * slash-separated part ids into PartTreeNode objects, and rebuildVisibleRows flattens them into
 * PartTreeRow entries using the expanded keys and the search field's text. Hit-testing and drawing
 * both read that flat list, the shared scroll offset and the panel position that updateLayout
 * stores, so layout must run before either. Visibility lives in hiddenPartIds, soloPartId and
 * isolatePartId; each change is written to ClientPoseState, sent as a HidePartsPayload, and turned
 * into a visible-id set. setRig and setWidgets should be called before rebuild, since many methods
 * return early while the rig or widgets are null.
 */
package com.zenridor.mannequin.client.ui.components.pose;

import com.zenridor.mannequin.client.ClientPoseState;
import com.zenridor.mannequin.client.PoseScreen;
import com.zenridor.mannequin.client.rig.PoseRig;
import com.zenridor.mannequin.entity.PoseableEntity;
import com.zenridor.mannequin.network.packet.HidePartsPayload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;

/**
 * Holds no widgets of its own: the part button, toggle button and search field come from the
 * owning screen through setWidgets, and this class only moves, labels, focuses and draws around
 * them.
 */
@Environment(EnvType.CLIENT)
public class PartTreePanel {
    /**
     * Vertical layout, top to bottom: margin 6, search field 16, gap 6, then rows of 18 each, a
     * gap of 4 and an action strip 18 high, so the first row starts 28 pixels below partListY.
     */
    private static final int PART_TREE_ROW_HEIGHT = 18;
    private static final int PART_TREE_INDENT = 12;
    private static final int PART_TREE_MARGIN = 6;
    private static final int PART_TREE_ACTION_HEIGHT = 18;
    private static final int PART_TREE_ACTION_GAP = 4;
    private static final int PART_TREE_SEARCH_HEIGHT = 16;
    private static final int PART_TREE_SEARCH_GAP = 6;

    private final PoseScreen poseScreen;
    private final PoseableEntity entity;

    private PoseRig rig;
    private String[] partNames;
    /**
     * Index 0 is the rig root; getPartId returns null for it, so the hide, solo and isolate
     * actions only work for indices from 1 up.
     */
    private int currentPartIndex;

    @Environment(EnvType.CLIENT)
    public enum PartTreeAction {
        TOGGLE_HIDE,
        TOGGLE_SOLO,
        TOGGLE_ISOLATE,
        SHOW_ALL
    }

    @Environment(EnvType.CLIENT)
    public static final class PartTreeNode {
        public final String key;
        public String label;
        public Integer partIndex;
        public final Map<String, PartTreeNode> children = new LinkedHashMap<>();

        public PartTreeNode(String key, String label, Integer partIndex) {
            this.key = key;
            this.label = label;
            this.partIndex = partIndex;
        }

        public boolean hasChildren() {
            return !this.children.isEmpty();
        }
    }

    @Environment(EnvType.CLIENT)
    public record PartTreeRow(PartTreeNode node, int depth) {
    }

    private boolean showPartList = false;
    private int partListX;
    private int partListY;
    private int partListWidth;
    private int partListItemHeight;
    /**
     * Holds an index into visiblePartTreeRows, not a screen row; -1 means no row is under the
     * mouse.
     */
    private int hoveredPartTreeRow = -1;
    /**
     * Index of the first flat row drawn; clampScroll keeps it between 0 and the row count minus
     * the rows that fit.
     */
    private int partTreeScrollOffset = 0;

    private PartTreeNode partTreeRoot;
    private final List<PartTreeRow> visiblePartTreeRows = new ArrayList<>();
    /**
     * The two hand item parts are kept out of the tree and added at depth 0 after it, and only
     * while the entity holds something in that hand.
     */
    private final List<PartTreeNode> itemPartNodes = new ArrayList<>();
    /**
     * Keys of nodes whose children are shown when no search is active; a search ignores this set.
     */
    private final Set<String> expandedPartTreeKeys = new LinkedHashSet<>();
    /**
     * Hiding an id also hides every id below it in the path, because isPartHiddenByRootToggle
     * matches descendants too.
     */
    private final Set<String> hiddenPartIds = new LinkedHashSet<>();
    /**
     * The solo and isolate toggles each clear the other when they set a value, so from the buttons
     * only one of them is set at a time.
     */
    private String soloPartId = null;
    private String isolatePartId = null;

    private class_4185 partButton;
    private class_4185 partTreeToggleButton;
    private class_342 partTreeSearchField;

    public PartTreePanel(PoseScreen poseScreen, PoseableEntity entity) {
        this.poseScreen = poseScreen;
        this.entity = entity;
    }

    /**
     * Only stores the values; rebuild must run afterwards for the tree to follow the new rig.
     */
    public void setRig(PoseRig rig, String[] partNames) {
        this.rig = rig;
        this.partNames = partNames;
    }

    public void setCurrentPartIndex(int index) {
        this.currentPartIndex = index;
    }

    public void setWidgets(class_4185 partButton, class_4185 toggleButton, class_342 searchField) {
        this.partButton = partButton;
        this.partTreeToggleButton = toggleButton;
        this.partTreeSearchField = searchField;
    }

    public boolean isTreeVisible() {
        return showPartList;
    }

    public void setTreeVisible(boolean visible) {
        this.showPartList = visible;
    }

    /**
     * Index 0 always becomes the root node; every other part with a non-blank id is placed under
     * it by its path segments.
     */
    public void rebuild() {
        // The root key falls back to "root" when there is no rig, no parts, or a blank id for part
        // 0.
        String rootKey = this.rig != null && this.rig.getPartCount() > 0 ? this.rig.getPartId(0) : "root";
        if (rootKey == null || rootKey.isBlank()) {
            rootKey = "root";
        }

        String rootLabel = this.rig != null && this.rig.getPartCount() > 0
                ? this.rig.getPartDisplayName(0)
                : "Root";

        this.partTreeRoot = new PartTreeNode(rootKey, rootLabel, 0);
        // Expansion is reset, so after a rebuild only the root and the ancestors of the current
        // part are open.
        this.expandedPartTreeKeys.clear();
        this.expandedPartTreeKeys.add(rootKey);
        this.itemPartNodes.clear();

        if (this.rig != null) {
            // Starts at 1 because part 0 is already the root node.
            for (int i = 1; i < this.rig.getPartCount(); i++) {
                String id = this.rig.getPartId(i);
                if (id == null || id.isBlank()) {
                    continue;
                }

                // Hand item parts get an empty label here; updateItemPartLabel fills it in each
                // time rows are rebuilt.
                if ("right_hand_item".equals(id) || "left_hand_item".equals(id)) {
                    this.itemPartNodes.add(new PartTreeNode(id, "", i));
                    continue;
                }

                // Example: "body/left_arm/hand" creates or reuses keys "body", "body/left_arm" and
                // "body/left_arm/hand", labelled "Body", "Left Arm" and "Hand"; blank segments
                // from a doubled slash are skipped.
                String[] segments = id.split("/");
                String currentKey = "";
                PartTreeNode node = this.partTreeRoot;

                for (String segment : segments) {
                    if (segment == null || segment.isBlank()) {
                        continue;
                    }

                    currentKey = currentKey.isEmpty() ? segment : currentKey + "/" + segment;
                    PartTreeNode child = node.children.get(segment);
                    if (child == null) {
                        // A node made here gets a null index; if a part with exactly this path
                        // comes later, its index is filled in at the end of the walk, so parent
                        // ids may come before or after child ids.
                        child = new PartTreeNode(currentKey, prettifyPartTreeLabel(segment), null);
                        node.children.put(segment, child);
                    }
                    node = child;
                }

                node.partIndex = i;
            }
        }

        // Ancestors are expanded before the rows are flattened, so the current part's row exists
        // when clampScroll sizes the scroll range.
        ensureAncestorsExpanded();
        rebuildVisibleRows();
        clampScroll();
    }

    /**
     * Decides by key alone; a node with any other key counts as not held.
     */
    private boolean isItemPartHeld(PartTreeNode node) {
        if (this.entity == null) {
            return false;
        }
        if ("right_hand_item".equals(node.key)) {
            return !this.entity.method_6047().method_7960();
        }
        if ("left_hand_item".equals(node.key)) {
            return !this.entity.method_6079().method_7960();
        }
        return false;
    }

    /**
     * Any key other than "right_hand_item" is treated as the off-hand here, e.g. the label becomes
     * "Off-Hand" followed by the stack's name, or just "Off-Hand" when the stack is empty.
     */
    private void updateItemPartLabel(PartTreeNode node) {
        if (this.entity == null) {
            return;
        }
        boolean isMain = "right_hand_item".equals(node.key);
        String prefix = isMain ? "Main Hand" : "Off-Hand";
        class_1799 stack = isMain
                ? this.entity.method_6047()
                : this.entity.method_6079();
        if (!stack.method_7960()) {
            node.label = prefix + " " + stack.method_7964().getString();
        } else {
            node.label = prefix;
        }
    }

    /**
     * Underscores and hyphens become spaces and only the first letter of each word is upper-cased,
     * e.g. "left_upper-arm" gives "Left Upper Arm" and "HEAD_x" gives "HEAD X"; a segment of only
     * separators, such as "__", gives "Part".
     */
    private String prettifyPartTreeLabel(String segment) {
        String cleaned = segment.replace('_', ' ').replace('-', ' ').trim();
        if (cleaned.isEmpty()) {
            return "Part";
        }

        String[] words = cleaned.split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) {
                out.append(word.substring(1));
            }
        }
        return out.toString();
    }

    /**
     * Joins every prettified segment with spaces, e.g. "body/left_arm" gives "Body Left Arm";
     * out-of-range indices and index 0 give "Root", and ids with nothing usable fall back to the
     * partNames entry, then "Part".
     */
    public String getPartTreePathLabel(int partIndex) {
        if (this.rig == null || partIndex < 0 || partIndex >= this.rig.getPartCount()) {
            return "Root";
        }

        if (partIndex == 0) {
            return "Root";
        }

        String id = this.rig.getPartId(partIndex);
        if (id == null || id.isBlank()) {
            return this.partNames != null && partIndex < this.partNames.length
                    ? this.partNames[partIndex]
                    : "Part";
        }

        List<String> labels = new ArrayList<>();
        for (String segment : id.split("/")) {
            if (segment == null || segment.isBlank()) {
                continue;
            }
            labels.add(prettifyPartTreeLabel(segment));
        }

        if (labels.isEmpty()) {
            return this.partNames != null && partIndex < this.partNames.length
                    ? this.partNames[partIndex]
                    : "Part";
        }

        return String.join(" ", labels);
    }

    /**
     * Finds the shortest run of trailing segments that no other non-root part produces for the
     * same segment count, compared ignoring case. Example: with "left_arm/hand" and
     * "right_arm/hand", one segment gives "Hand" for both, so two segments are tried and "Left Arm
     * Hand" is returned.
     */
    public String getShortUniquePartLabel(int partIndex) {
        if (this.rig == null || partIndex <= 0 || partIndex >= this.rig.getPartCount()) {
            return "Root";
        }

        String id = this.rig.getPartId(partIndex);
        if (id == null || id.isBlank()) {
            return this.partNames != null && partIndex < this.partNames.length
                    ? this.partNames[partIndex]
                    : "Part";
        }

        List<String> target = new ArrayList<>();
        for (String segment : id.split("/")) {
            if (segment == null || segment.isBlank()) {
                continue;
            }
            target.add(prettifyPartTreeLabel(segment));
        }

        if (target.isEmpty()) {
            return this.partNames != null && partIndex < this.partNames.length
                    ? this.partNames[partIndex]
                    : "Part";
        }

        // suffixLength counts path segments, not words, so a single segment such as "Left Arm"
        // already holds two words.
        for (int suffixLength = 1; suffixLength <= target.size(); suffixLength++) {
            String candidate = String.join(" ", target.subList(target.size() - suffixLength, target.size()));
            boolean unique = true;

            for (int i = 1; i < this.rig.getPartCount(); i++) {
                if (i == partIndex) {
                    continue;
                }
                if (candidate.equalsIgnoreCase(getSuffixLabel(i, suffixLength))) {
                    unique = false;
                    break;
                }
            }

            if (unique) {
                return candidate;
            }
        }

        // Reached only when even the full path matches another part's label, e.g. two parts with
        // the same id; the full path is then returned.
        return String.join(" ", target);
    }

    /**
     * start is clamped at 0, so an id shorter than suffixLength yields its whole label; blank ids
     * yield "", which never equals a candidate because prettified segments are never empty.
     */
    private String getSuffixLabel(int partIndex, int suffixLength) {
        String id = this.rig.getPartId(partIndex);
        if (id == null || id.isBlank()) {
            return "";
        }

        List<String> labels = new ArrayList<>();
        for (String segment : id.split("/")) {
            if (segment == null || segment.isBlank()) {
                continue;
            }
            labels.add(prettifyPartTreeLabel(segment));
        }

        if (labels.isEmpty()) {
            return "";
        }

        int start = Math.max(0, labels.size() - suffixLength);
        return String.join(" ", labels.subList(start, labels.size()));
    }

    /**
     * Builds "Part: Head" for one selection or "Parts (3): Head" for several, then shortens it to
     * the space the toggle button leaves free.
     */
    public void updateButtonLabel() {
        if (this.partButton == null) {
            return;
        }

        class_327 textRenderer = this.poseScreen.method_64506();
        int selectedCount = ClientPoseState.getSelectedPartIndices(this.entity).size();
        String selectedLabel = getButtonPartLabel(this.currentPartIndex);
        String base = selectedCount > 1
                ? "Parts (" + selectedCount + "): " + selectedLabel
                : "Part: " + selectedLabel;

        // Example: a 150-wide part button with a 20-wide toggle leaves 150 - (20 + 10) = 120
        // pixels; without a toggle only 8 are held back, and the result never drops below 24.
        int reservedWidth = this.partTreeToggleButton == null
                ? 8
                : this.partTreeToggleButton.method_25368() + 10;
        int maxWidth = Math.max(24, this.partButton.method_25368() - reservedWidth);
        this.partButton.method_25355(
                class_2561.method_30163(ellipsizeText(base, maxWidth, textRenderer))
        );
    }

    /**
     * Prefers the rig's display name and uses the shortest unique path label only when that name
     * is missing or blank.
     */
    private String getButtonPartLabel(int partIndex) {
        if (this.rig == null || partIndex < 0 || partIndex >= this.rig.getPartCount()) {
            return getShortUniquePartLabel(partIndex);
        }

        String displayName = this.rig.getPartDisplayName(partIndex);
        if (displayName != null && !displayName.isBlank()) {
            return displayName;
        }

        return getShortUniquePartLabel(partIndex);
    }

    /**
     * Null text gives "", and a missing renderer returns the text unchanged; when even "..." is
     * wider than maxWidth, "..." alone is returned.
     */
    private String ellipsizeText(String text, int maxWidth, class_327 textRenderer) {
        if (text == null || text.isEmpty() || textRenderer == null) {
            return text == null ? "" : text;
        }
        if (textRenderer.method_1727(text) <= maxWidth) {
            return text;
        }

        String ellipsis = "...";
        int ellipsisWidth = textRenderer.method_1727(ellipsis);
        if (ellipsisWidth >= maxWidth) {
            return ellipsis;
        }

        // Takes a first cut from method_27523 using the width left after the ellipsis, then
        // removes one character at a time until the text plus "..." fits.
        String trimmed = textRenderer.method_27523(text, Math.max(0, maxWidth - ellipsisWidth));
        while (!trimmed.isEmpty() && textRenderer.method_1727(trimmed + ellipsis) > maxWidth) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed + ellipsis;
    }

    /**
     * Backs the Show All action: clears every filter, then stores, sends and applies the empty
     * state like any other change.
     */
    public void resetVisibilityState() {
        this.hiddenPartIds.clear();
        this.soloPartId = null;
        this.isolatePartId = null;
        persistAndApplyVisibilityState();
    }

    /**
     * Loads state without sending anything; a null entity leaves all filters cleared.
     */
    public void syncVisibilityFromClient() {
        this.hiddenPartIds.clear();
        this.soloPartId = null;
        this.isolatePartId = null;

        if (this.entity == null) {
            return;
        }

        // The stored client state, when present, wins and also restores solo and isolate;
        // otherwise only hidden ids are read from the entity.
        ClientPoseState.PartVisibilityState state = ClientPoseState.getPartVisibilityState(this.entity.method_5628());
        if (state != null) {
            this.hiddenPartIds.addAll(state.hiddenPartIds);
            this.soloPartId = state.soloPartId;
            this.isolatePartId = state.isolatePartId;
            return;
        }

        String raw = this.entity.getHiddenPartsRaw();
        if (raw == null || raw.isEmpty()) {
            return;
        }
        // The entity keeps hidden ids as a comma list; e.g. "head, body ,," gives {"head",
        // "body"}.
        for (String part : raw.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                this.hiddenPartIds.add(trimmed);
            }
        }
    }

    /**
     * Drops filter ids the current rig no longer has, so hidden, solo or isolate state from an
     * earlier rig does not carry over; it stores and sends nothing itself.
     */
    public void pruneVisibilityToRig() {
        if (this.rig == null) {
            this.hiddenPartIds.clear();
            this.soloPartId = null;
            this.isolatePartId = null;
            return;
        }

        Set<String> validPartIds = new LinkedHashSet<>();
        for (int i = 1; i < this.rig.getPartCount(); i++) {
            String id = this.rig.getPartId(i);
            if (id != null && !id.isBlank()) {
                validPartIds.add(id);
            }
        }

        this.hiddenPartIds.retainAll(validPartIds);
        if (this.soloPartId != null && !validPartIds.contains(this.soloPartId)) {
            this.soloPartId = null;
        }
        if (this.isolatePartId != null && !validPartIds.contains(this.isolatePartId)) {
            this.isolatePartId = null;
        }
    }

    /**
     * ClientPoseState keeps all three filters, but the payload carries only the hidden ids, joined
     * in insertion order, e.g. {"head", "body/arm"} becomes "head,body/arm".
     */
    private void persistVisibilityState() {
        if (this.entity == null) {
            return;
        }
        ClientPoseState.setPartVisibilityState(this.entity.method_5628(), this.hiddenPartIds, this.soloPartId, this.isolatePartId);

        String raw = String.join(",", this.hiddenPartIds);
        ClientPlayNetworking.send(
                new HidePartsPayload(this.entity.method_5628(), raw)
        );
    }

    /**
     * A null result means nothing is filtered, so the visible-id override for the entity is
     * cleared instead of storing a full list.
     */
    private void applyVisibilityState() {
        if (this.entity == null) {
            return;
        }

        Set<String> visiblePartIds = computeVisiblePartIds();
        if (visiblePartIds == null) {
            ClientPoseState.clearVisiblePartIds(this.entity.method_5628());
        } else {
            ClientPoseState.setVisiblePartIds(this.entity.method_5628(), visiblePartIds);
        }
    }

    /**
     * Storing runs before applying, so the stored filters and the applied visible set come from
     * the same state.
     */
    private void persistAndApplyVisibilityState() {
        persistVisibilityState();
        applyVisibilityState();
    }

    /**
     * Solo takes precedence over isolate, and isolate over showing all; hidden roots are then
     * removed from what is left. Example: parts "head", "body" and "body/arm" with isolate "body"
     * give {"body", "body/arm"}, and hiding "body/arm" leaves {"body"}.
     */
    private Set<String> computeVisiblePartIds() {
        // A rig with no parts past the root has nothing to filter.
        if (this.rig == null || this.rig.getPartCount() <= 1) {
            return null;
        }

        // Counts non-blank ids from index 1 up so the final check can tell whether every part
        // ended up visible.
        int totalPartCount = 0;
        for (int i = 1; i < this.rig.getPartCount(); i++) {
            String id = this.rig.getPartId(i);
            if (id != null && !id.isBlank()) {
                totalPartCount++;
            }
        }

        Set<String> visible = new LinkedHashSet<>();
        if (this.soloPartId != null) {
            // The solo id is used only if the current rig still has it; otherwise the set stays
            // empty.
            if (isValidRigPartId(this.soloPartId)) {
                visible.add(this.soloPartId);
            }
        } else if (this.isolatePartId != null) {
            for (int i = 1; i < this.rig.getPartCount(); i++) {
                String id = this.rig.getPartId(i);
                // Matches the isolated part and anything whose id starts with it plus "/", e.g.
                // "body" matches "body/arm".
                if (id != null && isSameOrDescendantPart(id, this.isolatePartId)) {
                    visible.add(id);
                }
            }
        } else {
            for (int i = 1; i < this.rig.getPartCount(); i++) {
                String id = this.rig.getPartId(i);
                if (id != null && !id.isBlank()) {
                    visible.add(id);
                }
            }
        }

        if (!this.hiddenPartIds.isEmpty()) {
            visible.removeIf(this::isPartHiddenByRootToggle);
        }

        // Returns null only when no filter is set and every counted part is in the set.
        boolean allVisible = visible.size() == totalPartCount
                && this.soloPartId == null
                && this.isolatePartId == null
                && this.hiddenPartIds.isEmpty();
        return allVisible ? null : visible;
    }

    private boolean isValidRigPartId(String partId) {
        if (this.rig == null || partId == null || partId.isBlank()) {
            return false;
        }
        for (int i = 1; i < this.rig.getPartCount(); i++) {
            if (partId.equals(this.rig.getPartId(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for the root, out-of-range indices and blank ids; callers treat null as "no
     * action possible".
     */
    public String getPartId(int partIndex) {
        if (this.rig == null || partIndex <= 0 || partIndex >= this.rig.getPartCount()) {
            return null;
        }
        String id = this.rig.getPartId(partIndex);
        return id == null || id.isBlank() ? null : id;
    }

    /**
     * Appending "/" before the prefix test keeps "arm" from matching "armor" while still matching
     * "arm/hand".
     */
    private boolean isSameOrDescendantPart(String partId, String rootId) {
        return rootId != null
                && partId != null
                && (partId.equals(rootId) || partId.startsWith(rootId + "/"));
    }

    private boolean isPartHiddenByRootToggle(String partId) {
        if (partId == null) {
            return false;
        }
        for (String hiddenRoot : this.hiddenPartIds) {
            if (isSameOrDescendantPart(partId, hiddenRoot)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the visibility that ClientPoseState holds for the entity rather than the local filter
     * sets; index 0 gives false because getPartId returns null for it.
     */
    public boolean isPartCurrentlyVisible(int partIndex) {
        String partId = getPartId(partIndex);
        return partId != null && ClientPoseState.isPartVisible(this.entity.method_5628(), partId);
    }

    public boolean isCurrentPartActionable() {
        return getPartId(this.currentPartIndex) != null;
    }

    /**
     * Flips the current part's own id in the hidden set; parts below it follow because hidden ids
     * act on whole subtrees.
     */
    private void toggleHiddenForCurrentPart() {
        String partId = getPartId(this.currentPartIndex);
        if (partId == null) {
            return;
        }
        if (this.hiddenPartIds.contains(partId)) {
            this.hiddenPartIds.remove(partId);
        } else {
            this.hiddenPartIds.add(partId);
        }
        persistAndApplyVisibilityState();
    }

    private void toggleSoloForCurrentPart() {
        String partId = getPartId(this.currentPartIndex);
        if (partId == null) {
            return;
        }
        // Toggling the part that is already soloed clears solo; choosing a new part also clears
        // isolate, and the hidden set is left as is.
        this.soloPartId = partId.equals(this.soloPartId) ? null : partId;
        if (this.soloPartId != null) {
            this.isolatePartId = null;
        }
        persistAndApplyVisibilityState();
    }

    private void toggleIsolateForCurrentPart() {
        String partId = getPartId(this.currentPartIndex);
        if (partId == null) {
            return;
        }
        // Same rule as solo: clicking the isolated part again clears it, and setting one clears
        // solo.
        this.isolatePartId = partId.equals(this.isolatePartId) ? null : partId;
        if (this.isolatePartId != null) {
            this.soloPartId = null;
        }
        persistAndApplyVisibilityState();
    }

    /**
     * Adds the root key and every path prefix of the current part, including the part's own key,
     * so the part and its direct children are shown; it only adds keys and never collapses
     * anything.
     */
    public void ensureAncestorsExpanded() {
        if (this.partTreeRoot == null || this.currentPartIndex < 0 || this.rig == null || this.currentPartIndex >= this.rig.getPartCount()) {
            return;
        }

        this.expandedPartTreeKeys.add(this.partTreeRoot.key);
        String id = this.rig.getPartId(this.currentPartIndex);
        if (id == null || id.isBlank()) {
            return;
        }

        String currentKey = "";
        for (String segment : id.split("/")) {
            if (segment == null || segment.isBlank()) {
                continue;
            }
            currentKey = currentKey.isEmpty() ? segment : currentKey + "/" + segment;
            this.expandedPartTreeKeys.add(currentKey);
        }
    }

    /**
     * Without a query the tree follows the expanded keys; with one, appendFilteredRows decides.
     * Hand item rows always come last at depth 0, and their labels are refreshed first so they
     * match what is held and can be searched.
     */
    private void rebuildVisibleRows() {
        this.visiblePartTreeRows.clear();
        if (this.partTreeRoot == null) {
            return;
        }

        String query = getSearchQuery();
        if (query.isEmpty()) {
            appendRows(this.partTreeRoot, 0);
        } else {
            appendFilteredRows(this.partTreeRoot, 0, query);
        }

        for (PartTreeNode itemNode : this.itemPartNodes) {
            updateItemPartLabel(itemNode);
            if (!isItemPartHeld(itemNode)) {
                continue;
            }
            if (!query.isEmpty() && !nodeMatchesQuery(itemNode, query)) {
                continue;
            }
            this.visiblePartTreeRows.add(new PartTreeRow(itemNode, 0));
        }
    }

    /**
     * Adds the node, then recurses into its children only when it has some and its key is
     * expanded.
     */
    private void appendRows(PartTreeNode node, int depth) {
        this.visiblePartTreeRows.add(new PartTreeRow(node, depth));
        if (!node.hasChildren() || !this.expandedPartTreeKeys.contains(node.key)) {
            return;
        }
        for (PartTreeNode child : node.children.values()) {
            appendRows(child, depth + 1);
        }
    }

    /**
     * Adds a node if it or any descendant matches. A matching node brings its whole subtree,
     * expanded or not; a non-matching ancestor is shown only to lead to matches. Example: query
     * "hand" shows the root and "Left Arm" as ancestors, then "Hand" with all of its children.
     */
    private boolean appendFilteredRows(PartTreeNode node, int depth, String query) {
        boolean matchesSelf = nodeMatchesQuery(node, query);
        boolean anyChildMatches = false;
        for (PartTreeNode child : node.children.values()) {
            if (branchMatchesQuery(child, query)) {
                anyChildMatches = true;
                break;
            }
        }

        if (!matchesSelf && !anyChildMatches) {
            return false;
        }

        this.visiblePartTreeRows.add(new PartTreeRow(node, depth));
        if (matchesSelf) {
            for (PartTreeNode child : node.children.values()) {
                appendSubtreeRows(child, depth + 1);
            }
        } else {
            for (PartTreeNode child : node.children.values()) {
                appendFilteredRows(child, depth + 1, query);
            }
        }
        return true;
    }

    /**
     * Adds every descendant regardless of expansion state.
     */
    private void appendSubtreeRows(PartTreeNode node, int depth) {
        this.visiblePartTreeRows.add(new PartTreeRow(node, depth));
        for (PartTreeNode child : node.children.values()) {
            appendSubtreeRows(child, depth + 1);
        }
    }

    /**
     * True if this node or any node below it matches, checked depth first, stopping at the first
     * match.
     */
    private boolean branchMatchesQuery(PartTreeNode node, String query) {
        if (nodeMatchesQuery(node, query)) {
            return true;
        }
        for (PartTreeNode child : node.children.values()) {
            if (branchMatchesQuery(child, query)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive substring test on the label or the key, so "left arm" matches the label
     * "Left Arm" but not the key "left_arm"; a blank query matches everything.
     */
    private boolean nodeMatchesQuery(PartTreeNode node, String query) {
        if (node == null || query == null || query.isBlank()) {
            return true;
        }
        String normalized = query.toLowerCase();
        if (node.label != null && node.label.toLowerCase().contains(normalized)) {
            return true;
        }
        return node.key != null && node.key.toLowerCase().contains(normalized);
    }

    /**
     * The text is trimmed, so a query of only spaces counts as empty and shows the normal tree.
     */
    private String getSearchQuery() {
        if (this.partTreeSearchField == null) {
            return "";
        }
        String query = this.partTreeSearchField.method_1882();
        return query == null ? "" : query.trim();
    }

    /**
     * The passed value is not used; the query is read back from the field, and the list jumps to
     * the top because old offsets do not fit the new rows.
     */
    public void onSearchChanged(String value) {
        this.partTreeScrollOffset = 0;
        rebuildVisibleRows();
        clampScroll();
    }

    /**
     * Opening runs the search field's two setter calls with true and hands the field to the screen
     * through method_25395, then rebuilds, clamps, scrolls to the selected part and places the
     * panel; closing runs the same two calls with false.
     */
    public void toggleTree() {
        this.showPartList = !this.showPartList;
        if (this.showPartList) {
            ensureAncestorsExpanded();
            if (this.partTreeSearchField != null) {
                this.partTreeSearchField.method_1862(true);
                this.partTreeSearchField.method_25365(true);
                this.poseScreen.method_25395(this.partTreeSearchField);
            }
            rebuildVisibleRows();
            clampScroll();
            scrollToSelection();
            updateLayout();
        } else if (this.partTreeSearchField != null) {
            this.partTreeSearchField.method_1862(false);
            this.partTreeSearchField.method_25365(false);
        }
        updateToggleLabel();
    }

    /**
     * Also refreshes the part button's text, so either label can be updated with one call.
     */
    public void updateToggleLabel() {
        if (this.partTreeToggleButton != null) {
            this.partTreeToggleButton.method_25355(
                    class_2561.method_30163(this.showPartList ? "Part Tree: Hide" : "Part Tree: Show")
            );
        }
        updateButtonLabel();
    }

    /**
     * The panel starts 4 pixels below the part button and is at most 240 wide; e.g. on a 400-wide
     * screen with the button at x 200 it is min(240, 400 - 200 - 12) = 188 wide. The search field
     * is inset by the margin on each side.
     */
    public void updateLayout() {
        if (this.partButton == null) {
            return;
        }
        this.partListX = this.partButton.method_46426();
        this.partListY = this.partButton.method_46427() + this.partButton.method_25364() + 4;
        this.partListWidth = Math.min(240, this.poseScreen.getScreenWidth() - this.partListX - 12);
        this.partListItemHeight = PART_TREE_ROW_HEIGHT;

        if (this.partTreeSearchField != null) {
            this.partTreeSearchField.method_46421(this.partListX + PART_TREE_MARGIN);
            this.partTreeSearchField.method_46419(this.partListY + PART_TREE_MARGIN);
            this.partTreeSearchField.method_25358(this.partListWidth - (PART_TREE_MARGIN * 2));
        }
    }

    /**
     * Equals partListY + 28: the top margin, the search field and the gap below it.
     */
    private int getRowsY() {
        return this.partListY + PART_TREE_MARGIN + PART_TREE_SEARCH_HEIGHT + PART_TREE_SEARCH_GAP;
    }

    /**
     * Example: screen height 300 and partListY 60 leave 300 - 60 - 78 = 162 pixels, which fits 162
     * / 18 = 9 rows; a negative space is floored at 0, giving 0 rows.
     */
    private int getVisibleRowCount() {
        // vertical space kept free for the search field, action buttons and margins
        int reserved = 78;
        int availableHeight = Math.max(0, this.poseScreen.getScreenHeight() - this.partListY - reserved);
        return availableHeight / PART_TREE_ROW_HEIGHT;
    }

    /**
     * Rows are rebuilt first so the limit uses the current list; e.g. 20 rows with 9 fitting allow
     * offsets 0 to 11.
     */
    public void clampScroll() {
        rebuildVisibleRows();
        int maxOffset = Math.max(0, this.visiblePartTreeRows.size() - getVisibleRowCount());
        this.partTreeScrollOffset = class_3532.method_15340(this.partTreeScrollOffset, 0, maxOffset);
    }

    /**
     * Finds the first row whose node has the current part index and scrolls as little as needed to
     * show it. Example: offset 0, 9 rows fitting and the part in row 12 gives offset 12 - 9 + 1 =
     * 4; a part not in the list leaves the offset unchanged.
     */
    public void scrollToSelection() {
        rebuildVisibleRows();
        int selectedRow = -1;
        for (int i = 0; i < this.visiblePartTreeRows.size(); i++) {
            Integer index = this.visiblePartTreeRows.get(i).node().partIndex;
            if (index != null && index == this.currentPartIndex) {
                selectedRow = i;
                break;
            }
        }

        if (selectedRow < 0) {
            return;
        }

        int visibleRows = getVisibleRowCount();
        if (visibleRows <= 0) {
            return;
        }

        if (selectedRow < this.partTreeScrollOffset) {
            this.partTreeScrollOffset = selectedRow;
        } else if (selectedRow >= this.partTreeScrollOffset + visibleRows) {
            this.partTreeScrollOffset = selectedRow - visibleRows + 1;
        }

        clampScroll();
    }

    /**
     * Counts at least one row so "No matching parts" has room. Example with 9 rows: 6 + 16 + 6 + 6
     * + 162 + 4 + 18 = 218, which leaves a 6-pixel margin under the action strip that starts at
     * 194.
     */
    private int getPanelHeight() {
        int rowCount = Math.min(getVisibleRowCount(), Math.max(1, this.visiblePartTreeRows.size()));
        return PART_TREE_MARGIN + PART_TREE_SEARCH_HEIGHT + PART_TREE_SEARCH_GAP + PART_TREE_MARGIN
                + (rowCount * PART_TREE_ROW_HEIGHT) + PART_TREE_ACTION_GAP
                + PART_TREE_ACTION_HEIGHT;
    }

    /**
     * Sits one gap below the last row that fits, using the same row count as getPanelHeight.
     */
    private int getActionsY() {
        int rowCount = Math.min(getVisibleRowCount(), Math.max(1, this.visiblePartTreeRows.size()));
        return getRowsY() + (rowCount * PART_TREE_ROW_HEIGHT) + PART_TREE_ACTION_GAP;
    }

    /**
     * Uses the position from the last updateLayout call and the height from the current row list,
     * which is why the mouse handlers call updateLayout first.
     */
    public boolean isInsidePartTree(double mouseX, double mouseY) {
        return mouseX >= this.partListX && mouseX < this.partListX + this.partListWidth
                && mouseY >= this.partListY && mouseY < this.partListY + getPanelHeight();
    }

    public boolean isInsideToggleButton(double mouseX, double mouseY) {
        return this.partTreeToggleButton != null
                && mouseX >= this.partTreeToggleButton.method_46426()
                && mouseX < this.partTreeToggleButton.method_46426() + this.partTreeToggleButton.method_25368()
                && mouseY >= this.partTreeToggleButton.method_46427()
                && mouseY < this.partTreeToggleButton.method_46427() + this.partTreeToggleButton.method_25364();
    }

    /**
     * The hit box runs from 2 pixels left of the indent to 12 pixels past it over the row height
     * minus 1 pixel at each edge, covering the arrow that renderDropdown draws at that indent;
     * rows scrolled out of view never match.
     */
    private boolean isInsideExpandZone(PartTreeRow row, double mouseX, double mouseY) {
        if (row == null || !row.node().hasChildren()) {
            return false;
        }

        int flatIndex = this.visiblePartTreeRows.indexOf(row);
        if (flatIndex < 0) {
            return false;
        }

        int visibleRow = flatIndex - this.partTreeScrollOffset;
        if (visibleRow < 0 || visibleRow >= getVisibleRowCount()) {
            return false;
        }

        int entryY = getRowsY() + visibleRow * PART_TREE_ROW_HEIGHT;
        int indentX = this.partListX + PART_TREE_MARGIN + 4 + row.depth() * PART_TREE_INDENT;
        int expandX1 = indentX - 2;
        int expandX2 = indentX + 12;
        int expandY1 = entryY + 1;
        int expandY2 = entryY + PART_TREE_ROW_HEIGHT - 1;
        return mouseX >= expandX1
                && mouseX < expandX2
                && mouseY >= expandY1
                && mouseY < expandY2;
    }

    /**
     * Returns an index into the flat row list, not a screen row; e.g. with offset 5, a point 40
     * pixels below the first row falls in screen row 2 and gives flat row 7.
     */
    private int getRowAt(double mouseX, double mouseY) {
        if (!isInsidePartTree(mouseX, mouseY)) {
            return -1;
        }

        int localY = (int) mouseY - getRowsY();
        if (localY < 0) {
            return -1;
        }

        int visibleRow = localY / PART_TREE_ROW_HEIGHT;
        int rowsVisible = Math.min(getVisibleRowCount(), this.visiblePartTreeRows.size());
        if (visibleRow < 0 || visibleRow >= rowsVisible) {
            return -1;
        }

        int row = partTreeScrollOffset + visibleRow;
        return row >= 0 && row < this.visiblePartTreeRows.size() ? row : -1;
    }

    /**
     * Splits the strip into four equal buttons with 4-pixel gaps; e.g. a 240-wide panel has 228
     * usable pixels, and (228 - 12) / 4 = 54 per button, never less than 36.
     */
    private PartTreeAction getActionAt(double mouseX, double mouseY) {
        if (!isInsidePartTree(mouseX, mouseY)) {
            return null;
        }

        int actionY = getActionsY();
        if (mouseY < actionY || mouseY >= actionY + PART_TREE_ACTION_HEIGHT) {
            return null;
        }

        int buttonGap = PART_TREE_ACTION_GAP;
        int usableWidth = this.partListWidth - (PART_TREE_MARGIN * 2);
        int buttonWidth = Math.max(36, (usableWidth - (buttonGap * 3)) / 4);
        PartTreeAction[] actions = PartTreeAction.values();
        for (int i = 0; i < actions.length; i++) {
            int x = this.partListX + PART_TREE_MARGIN + i * (buttonWidth + buttonGap);
            if (mouseX >= x && mouseX < x + buttonWidth) {
                return actions[i];
            }
        }
        return null;
    }

    /**
     * Each toggle's label names what the next click will do, e.g. "Show" when the current part is
     * already hidden.
     */
    private String getActionLabel(PartTreeAction action) {
        String currentPartId = getPartId(this.currentPartIndex);
        return switch (action) {
            case TOGGLE_HIDE -> currentPartId != null && this.hiddenPartIds.contains(currentPartId) ? "Show" : "Hide";
            case TOGGLE_SOLO -> currentPartId != null && currentPartId.equals(this.soloPartId) ? "Unsolo" : "Solo";
            case TOGGLE_ISOLATE -> currentPartId != null && currentPartId.equals(this.isolatePartId) ? "Unisolate" : "Isolate";
            case SHOW_ALL -> "Show All";
        };
    }

    /**
     * Show All is highlighted whenever any filter is set, since clicking it would then change
     * something.
     */
    private boolean isActionActive(PartTreeAction action) {
        String currentPartId = getPartId(this.currentPartIndex);
        return switch (action) {
            case TOGGLE_HIDE -> currentPartId != null && this.hiddenPartIds.contains(currentPartId);
            case TOGGLE_SOLO -> currentPartId != null && currentPartId.equals(this.soloPartId);
            case TOGGLE_ISOLATE -> currentPartId != null && currentPartId.equals(this.isolatePartId);
            case SHOW_ALL -> this.soloPartId != null || this.isolatePartId != null || !this.hiddenPartIds.isEmpty();
        };
    }

    /**
     * Show All works even with the root selected; the other actions need a non-root part with an
     * id.
     */
    private boolean isActionEnabled(PartTreeAction action) {
        return action == PartTreeAction.SHOW_ALL || isCurrentPartActionable();
    }

    private void handleAction(PartTreeAction action) {
        switch (action) {
            case TOGGLE_HIDE -> toggleHiddenForCurrentPart();
            case TOGGLE_SOLO -> toggleSoloForCurrentPart();
            case TOGGLE_ISOLATE -> toggleIsolateForCurrentPart();
            case SHOW_ALL -> resetVisibilityState();
        }
    }

    /**
     * A left click on the toggle button always toggles, even while the panel is closed. The checks
     * then run in order: a click outside the panel closes it, then the search field, the action
     * strip and the rows. Any click inside the open panel is consumed, even one that hits nothing.
     */
    public boolean handleMouseClicked(double mouseX, double mouseY, int button, boolean hasShiftDown) {
        if (button == 0 && isInsideToggleButton(mouseX, mouseY)) {
            toggleTree();
            return true;
        }

        if (!this.showPartList) {
            return false;
        }

        updateLayout();
        if (!isInsidePartTree(mouseX, mouseY)) {
            this.showPartList = false;
            if (this.partTreeSearchField != null) {
                this.partTreeSearchField.method_1862(false);
                this.partTreeSearchField.method_25365(false);
            }
            updateToggleLabel();
            // A click outside closes the panel and passes through to the screen, except a non-left
            // click on the toggle button, which is consumed.
            return isInsideToggleButton(mouseX, mouseY);
        }

        if (this.partTreeSearchField != null
                && this.partTreeSearchField.method_1885()
                && mouseX >= this.partTreeSearchField.method_46426()
                && mouseX < this.partTreeSearchField.method_46426() + this.partTreeSearchField.method_25368()
                && mouseY >= this.partTreeSearchField.method_46427()
                && mouseY < this.partTreeSearchField.method_46427() + this.partTreeSearchField.method_25364()) {
            // The field gets the click only while method_1885 is true; the coordinates and button
            // are wrapped into the event objects that its handler expects.
            return this.partTreeSearchField.method_25402(new class_11909(mouseX, mouseY, new class_11910(button, 0)), false);
        }

        if (button == 0) {
            PartTreeAction action = getActionAt(mouseX, mouseY);
            if (action != null) {
                if (isActionEnabled(action)) {
                    handleAction(action);
                }
                return true;
            }

            int rowIndex = getRowAt(mouseX, mouseY);
            if (rowIndex >= 0 && rowIndex < this.visiblePartTreeRows.size()) {
                PartTreeRow row = this.visiblePartTreeRows.get(rowIndex);
                PartTreeNode node = row.node();

                // The arrow only toggles expansion; a click elsewhere on a row selects its part
                // through the screen, passing the shift state, and a pure path node with children
                // is only expanded, never collapsed.
                boolean clickedArrow = isInsideExpandZone(row, mouseX, mouseY);
                if (clickedArrow) {
                    if (this.expandedPartTreeKeys.contains(node.key)) {
                        this.expandedPartTreeKeys.remove(node.key);
                    } else {
                        this.expandedPartTreeKeys.add(node.key);
                    }
                    clampScroll();
                } else if (node.partIndex != null) {
                    this.poseScreen.selectPartFromTree(node.partIndex, hasShiftDown);
                } else if (node.hasChildren()) {
                    this.expandedPartTreeKeys.add(node.key);
                    clampScroll();
                }
                return true;
            }
            return true;
        }
        return true;
    }

    /**
     * Moves one row per scroll event whatever the amount; a negative amount moves further down the
     * list.
     */
    public boolean handleMouseScrolled(double mouseX, double mouseY, double verticalAmount) {
        if (!this.showPartList) {
            return false;
        }

        updateLayout();
        if (!isInsidePartTree(mouseX, mouseY)) {
            return false;
        }

        if (verticalAmount < 0) {
            this.partTreeScrollOffset++;
        } else if (verticalAmount > 0) {
            this.partTreeScrollOffset--;
        }
        clampScroll();
        return true;
    }

    /**
     * Draws a one-pixel separator on the toggle button's left edge, a hover fill, and a centered
     * glyph matching the open state. When more than one part is selected, a count badge such as
     * "×3" is drawn just above the part button's right edge, its width being the text width plus
     * 6.
     */
    public void renderToggleOverlay(class_332 context, int mouseX, int mouseY) {
        if (this.partButton == null || this.partTreeToggleButton == null) {
            return;
        }

        class_327 textRenderer = this.poseScreen.method_64506();
        int x = this.partTreeToggleButton.method_46426();
        int y = this.partTreeToggleButton.method_46427();
        int w = this.partTreeToggleButton.method_25368();
        int h = this.partTreeToggleButton.method_25364();

        boolean hovered = isInsideToggleButton(mouseX, mouseY);
        context.method_25294(x, y, x + 1, y + h, hovered ? 0xFFB8B8B8 : 0xFF6A6A6A);
        if (hovered) {
            context.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, 0x223A3A3A);
        }

        String glyph = this.showPartList ? "v" : ">";
        int textColor = hovered ? 0xFFFFFFFF : 0xFFE0E0E0;
        int textX = x + (w - textRenderer.method_1727(glyph)) / 2;
        // 9 is the font line height
        int textY = y + (h - 9) / 2;
        context.method_51433(textRenderer, glyph, textX, textY, textColor, false);

        int selCount = ClientPoseState.getSelectedPartIndices(this.entity).size();
        if (selCount > 1) {
            String badge = "\u00d7" + selCount;
            int bw = textRenderer.method_1727(badge) + 6;
            int bh = 10;
            int bx = this.partButton.method_46426() + this.partButton.method_25368() - bw - 1;
            int by = this.partButton.method_46427() - bh - 1;
            context.method_25294(bx - 1, by - 1, bx + bw + 1, by + bh + 1, 0xFF181818);
            context.method_25294(bx, by, bx + bw, by + bh, 0xFFDA6025);
            context.method_51433(textRenderer, badge, bx + 3, by + 1, 0xFFFFFFFF, false);
        }
    }

    /**
     * Layout, rows and scroll are recomputed each frame, so the panel follows search edits,
     * expansion changes and the held items. Drawing order is shadow, border, body, search field,
     * rows, scrollbar, then action buttons.
     */
    public void renderDropdown(class_332 context, int mouseX, int mouseY, float delta) {
        updateLayout();
        rebuildVisibleRows();
        clampScroll();

        class_327 textRenderer = this.poseScreen.method_64506();
        int panelHeight = getPanelHeight();
        int rowsVisible = Math.min(getVisibleRowCount(), this.visiblePartTreeRows.size());

        context.method_25294(this.partListX + 3, this.partListY + 3,
                this.partListX + this.partListWidth + 3, this.partListY + panelHeight + 3, 0x60000000);
        context.method_25294(this.partListX - 1, this.partListY - 1,
                this.partListX + this.partListWidth + 1, this.partListY + panelHeight + 1, 0xFF0F0F0F);
        context.method_25294(this.partListX, this.partListY,
                this.partListX + this.partListWidth, this.partListY + panelHeight, 0xF0181818);

        if (this.partTreeSearchField != null) {
            this.partTreeSearchField.method_25394(context, mouseX, mouseY, delta);
        }

        // Stored so the row loop below can compare flat indices with the hovered row.
        this.hoveredPartTreeRow = getRowAt(mouseX, mouseY);

        if (this.visiblePartTreeRows.isEmpty()) {
            context.method_51433(textRenderer, "No matching parts", this.partListX + 10, getRowsY() + 5, 0xFF9B9B9B, false);
        } else {
            for (int row = 0; row < rowsVisible; row++) {
                int flatIndex = this.partTreeScrollOffset + row;
                if (flatIndex < 0 || flatIndex >= this.visiblePartTreeRows.size()) {
                    break;
                }

                PartTreeRow entry = this.visiblePartTreeRows.get(flatIndex);
                PartTreeNode node = entry.node();
                int entryY = getRowsY() + row * PART_TREE_ROW_HEIGHT;

                boolean isHovered = flatIndex == this.hoveredPartTreeRow;
                // The primary selection's highlight wins over the multi-selection's, which wins
                // over the hover fill.
                boolean isPrimarySelected = node.partIndex != null && node.partIndex == this.currentPartIndex;
                boolean isMultiSelected = node.partIndex != null
                        && ClientPoseState.getSelectedPartIndices(this.entity).contains(node.partIndex);
                boolean isSelected = isPrimarySelected || isMultiSelected;
                // Path nodes without a part index are always drawn as visible.
                boolean isVisible = node.partIndex == null || isPartCurrentlyVisible(node.partIndex);

                if (isPrimarySelected) {
                    context.method_25294(this.partListX + 1, entryY, this.partListX + this.partListWidth - 1, entryY + PART_TREE_ROW_HEIGHT, 0xCC274364);
                } else if (isMultiSelected) {
                    context.method_25294(this.partListX + 1, entryY, this.partListX + this.partListWidth - 1, entryY + PART_TREE_ROW_HEIGHT, 0xCC224A34);
                } else if (isHovered) {
                    context.method_25294(this.partListX + 1, entryY, this.partListX + this.partListWidth - 1, entryY + PART_TREE_ROW_HEIGHT, 0xCC303030);
                }

                // Path nodes take the color of index 0; hidden parts get a fixed grey marker
                // instead.
                int markerColor = this.poseScreen.getPartColor(node.partIndex == null ? 0 : node.partIndex);
                if (!isVisible) {
                    markerColor = 0xFF5E5E5E;
                }
                context.method_25294(this.partListX + 2, entryY + 3, this.partListX + 5, entryY + PART_TREE_ROW_HEIGHT - 3, markerColor);

                int indentX = this.partListX + PART_TREE_MARGIN + 4 + (entry.depth() * PART_TREE_INDENT);
                // The arrow takes 10 pixels before the label; leaves get a 6-pixel step instead.
                if (node.hasChildren()) {
                    String arrow = this.expandedPartTreeKeys.contains(node.key) ? "v" : ">";
                    context.method_51433(textRenderer, arrow, indentX, entryY + 5, 0xFFB8B8B8, false);
                    indentX += 10;
                } else {
                    indentX += 6;
                }

                int textColor = isSelected ? 0xFFFFFFFF : (isVisible ? 0xFFE2E2E2 : 0xFF8F8F8F);
                context.method_51433(textRenderer, node.label, indentX, entryY + 5, textColor, false);
            }
        }

        // Drawn only when rows overflow. Example: 20 rows with 9 shown give a 162-pixel track, a
        // thumb of 162 * 9 / 20 = 72, 90 pixels of travel, and at offset 11 of 11 the thumb sits
        // 90 pixels down.
        if (this.visiblePartTreeRows.size() > rowsVisible) {
            int trackX = this.partListX + this.partListWidth - 7;
            int trackY = getRowsY();
            int trackH = rowsVisible * PART_TREE_ROW_HEIGHT;
            context.method_25294(trackX, trackY, trackX + 4, trackY + trackH, 0xAA111111);

            int maxOffset = Math.max(1, this.visiblePartTreeRows.size() - rowsVisible);
            int thumbH = Math.max(18, (int) (trackH * ((double) rowsVisible / this.visiblePartTreeRows.size())));
            int thumbTravel = Math.max(1, trackH - thumbH);
            int thumbY = trackY + (int) Math.round((double) this.partTreeScrollOffset / maxOffset * thumbTravel);
            context.method_25294(trackX, thumbY, trackX + 4, thumbY + thumbH, 0xFF7A7A7A);
        }

        renderActions(context, mouseX, mouseY);
    }

    /**
     * Uses the same button width and x positions as getActionAt so drawn buttons match the click
     * areas; for colors, disabled wins over active, and active over hovered.
     */
    private void renderActions(class_332 context, int mouseX, int mouseY) {
        class_327 textRenderer = this.poseScreen.method_64506();
        int buttonGap = PART_TREE_ACTION_GAP;
        int buttonWidth = Math.max(36, (this.partListWidth - (PART_TREE_MARGIN * 2) - (buttonGap * 3)) / 4);
        int actionY = getActionsY();

        PartTreeAction[] actions = PartTreeAction.values();
        for (int i = 0; i < actions.length; i++) {
            PartTreeAction action = actions[i];
            int x = this.partListX + PART_TREE_MARGIN + i * (buttonWidth + buttonGap);
            boolean hovered = mouseX >= x && mouseX < x + buttonWidth
                    && mouseY >= actionY && mouseY < actionY + PART_TREE_ACTION_HEIGHT;
            boolean enabled = isActionEnabled(action);
            boolean active = isActionActive(action);

            int border = !enabled ? 0xFF353535 : active ? 0xFFDA6025 : hovered ? 0xFF909090 : 0xFF454545;
            int bg = !enabled ? 0xCC151515 : active ? 0xCC203955 : 0xCC222222;
            int textColor = !enabled ? 0xFF6F6F6F : active ? 0xFFFFFFFF : 0xFFD8D8D8;

            context.method_25294(x - 1, actionY - 1, x + buttonWidth + 1, actionY + PART_TREE_ACTION_HEIGHT + 1, border);
            context.method_25294(x, actionY, x + buttonWidth, actionY + PART_TREE_ACTION_HEIGHT, bg);

            String label = getActionLabel(action);
            int textX = x + (buttonWidth - textRenderer.method_1727(label)) / 2;
            // 9 is the font line height
            int textY = actionY + (PART_TREE_ACTION_HEIGHT - 9) / 2;
            context.method_51433(textRenderer, label, textX, textY, textColor, false);
        }
    }
}
