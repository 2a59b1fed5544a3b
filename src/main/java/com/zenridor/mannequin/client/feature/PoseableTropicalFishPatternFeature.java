/*
 * Draws the pattern overlay of a tropical fish look on a posable NPC. A fixed table maps each
 * variant id to a body size, a pattern texture and two ARGB colors. The render method clamps the
 * state's variant into the table, picks the small or large pattern model from the row's size flag,
 * prepares that model with the state and submits one tinted texture pass. The static lookup uses
 * the same clamping, so other code reading a row gets the one this feature draws. Both models are
 * supplied by whoever constructs the feature.
 */
package com.zenridor.mannequin.client.feature;

import com.zenridor.mannequin.client.PoseableEntityRenderState;
import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.zenridor.mannequin.client.PoseableMappedModel;
import com.zenridor.mannequin.entity.NpcModelType;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_2960;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_572;

/**
 * Renders the pattern overlay for tropical fish. Each variant uses the small (A) or
 * large (B) body shape and tints its pattern texture with the variant's pattern color.
 */
@Environment(EnvType.CLIENT)
public final class PoseableTropicalFishPatternFeature
        extends class_3887<PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>> {

    // -- Pattern textures -------------------------------------------------------
    private static final class_2960 PAT_KOB       = id("textures/entity/fish/tropical_a_pattern_1.png");
    /**
     * Textures named tropical_a_ are paired only with small rows of the table and tropical_b_ only
     * with large rows, so changing a row's size flag without also changing its texture breaks this
     * pairing.
     */
    private static final class_2960 PAT_SUNSTREAK = id("textures/entity/fish/tropical_a_pattern_2.png");
    private static final class_2960 PAT_SNOOPER   = id("textures/entity/fish/tropical_a_pattern_3.png");
    private static final class_2960 PAT_DASHER    = id("textures/entity/fish/tropical_a_pattern_4.png");
    private static final class_2960 PAT_BRINELY   = id("textures/entity/fish/tropical_a_pattern_5.png");
    private static final class_2960 PAT_SPOTTY    = id("textures/entity/fish/tropical_a_pattern_6.png");
    private static final class_2960 PAT_FLOPPER   = id("textures/entity/fish/tropical_b_pattern_1.png");
    private static final class_2960 PAT_STRIPEY   = id("textures/entity/fish/tropical_b_pattern_2.png");
    private static final class_2960 PAT_GLITTER   = id("textures/entity/fish/tropical_b_pattern_3.png");
    private static final class_2960 PAT_BLOCKFISH = id("textures/entity/fish/tropical_b_pattern_4.png");
    private static final class_2960 PAT_BETTY     = id("textures/entity/fish/tropical_b_pattern_5.png");
    private static final class_2960 PAT_CLAYFISH  = id("textures/entity/fish/tropical_b_pattern_6.png");

    // -- Color constants (ARGB) -------------------------------------------------
    private static final int C_WHITE      = 0xFFF9FFFE;
    /**
     * Every color has alpha FF, fully opaque, so tinting with one keeps the texture's own alpha
     * unchanged.
     */
    private static final int C_ORANGE     = 0xFFF9801D;
    private static final int C_MAGENTA    = 0xFFC74EBD;
    private static final int C_LIGHT_BLUE = 0xFF3AB3DA;
    private static final int C_YELLOW     = 0xFFFED83D;
    private static final int C_LIME       = 0xFF80C71F;
    private static final int C_PINK       = 0xFFF38BAA;
    private static final int C_GRAY       = 0xFF474F52;
    private static final int C_LIGHT_GRAY = 0xFF9D9D97;
    private static final int C_CYAN       = 0xFF169C9C;
    private static final int C_PURPLE     = 0xFF8932B8;
    private static final int C_BLUE       = 0xFF3C44AA;
    private static final int C_BROWN      = 0xFF835432;
    private static final int C_GREEN      = 0xFF5E7C16;
    private static final int C_RED        = 0xFFB02E26;
    private static final int C_BLACK      = 0xFF1D1D21;

    /**
     * One table row: large chooses the large pattern model over the small one, patternTexture is
     * the overlay drawn on it, and patternColor is the tint passed to the draw call; baseColor is
     * available to callers of getVariant.
     */
    @Environment(EnvType.CLIENT)
    public record VariantData(boolean large,
                              class_2960 patternTexture,
                              int baseColor,
                              int patternColor) {}

    /** Variant table indexed by the NPC variant id. */
    public static final VariantData[] VARIANT_DATA = {
        new VariantData(true,  PAT_STRIPEY,   C_ORANGE,     C_GRAY),
        new VariantData(true,  PAT_FLOPPER,   C_GRAY,       C_GRAY),
        new VariantData(true,  PAT_FLOPPER,   C_GRAY,       C_BLUE),
        new VariantData(true,  PAT_CLAYFISH,  C_WHITE,      C_GRAY),
        new VariantData(false, PAT_SUNSTREAK, C_BLUE,       C_GRAY),
        new VariantData(false, PAT_KOB,       C_ORANGE,     C_WHITE),
        new VariantData(false, PAT_SPOTTY,    C_PINK,       C_LIGHT_BLUE),
        new VariantData(true,  PAT_BLOCKFISH, C_PURPLE,     C_YELLOW),
        new VariantData(true,  PAT_CLAYFISH,  C_WHITE,      C_RED),
        new VariantData(false, PAT_SPOTTY,    C_WHITE,      C_YELLOW),
        new VariantData(true,  PAT_GLITTER,   C_WHITE,      C_GRAY),
        new VariantData(true,  PAT_CLAYFISH,  C_WHITE,      C_ORANGE),
        new VariantData(false, PAT_DASHER,    C_CYAN,       C_PINK),
        new VariantData(false, PAT_BRINELY,   C_LIME,       C_LIGHT_BLUE),
        new VariantData(true,  PAT_BETTY,     C_RED,        C_WHITE),
        new VariantData(false, PAT_SNOOPER,   C_GRAY,       C_RED),
        new VariantData(true,  PAT_BLOCKFISH, C_RED,        C_WHITE),
        new VariantData(true,  PAT_FLOPPER,   C_WHITE,      C_YELLOW),
        new VariantData(false, PAT_KOB,       C_RED,        C_WHITE),
        new VariantData(false, PAT_SUNSTREAK, C_GRAY,       C_WHITE),
        new VariantData(false, PAT_DASHER,    C_CYAN,       C_YELLOW),
        new VariantData(true,  PAT_FLOPPER,   C_YELLOW,     C_YELLOW),
    };

    /**
     * Both models are kept for the feature's lifetime, and each render uses exactly one of them,
     * chosen by the row's size flag.
     */
    private final PoseableMappedModel smallPatternModel;
    private final PoseableMappedModel largePatternModel;

    public PoseableTropicalFishPatternFeature(PoseableEntityRenderer fr,
                                               PoseableMappedModel smallPatternModel,
                                               PoseableMappedModel largePatternModel) {
        super(fr);
        this.smallPatternModel = smallPatternModel;
        this.largePatternModel = largePatternModel;
    }

    @Override
    public void method_4199(class_4587 mat, class_11659 orderedRenderCommandQueue, int light, PoseableEntityRenderState state, float limbAngle, float limbDistance) {
        // Does nothing unless entity features are enabled, field_53333 is clear and the state's
        // feature model type is the tropical fish id.
        if (!state.entityFeaturesEnabled || state.field_53333 || state.featureModelType != NpcModelType.TROPICAL_FISH.id()) return;
        // Out-of-range variant ids are clamped instead of throwing: with 22 rows, a variant of 30
        // draws row 21 and a variant of -3 draws row 0.
        int idx = Math.clamp(state.npcVariant, 0, VARIANT_DATA.length - 1);
        VariantData data = VARIANT_DATA[idx];
        // Example: row 4 is a small row, so the small model is used with tropical_a_pattern_2
        // tinted gray (its pattern color, not its blue base color).
        PoseableMappedModel model = data.large ? largePatternModel : smallPatternModel;
        // Only the chosen model is prepared from the state, and this happens before the draw; the
        // other model is not touched this frame.
        model.method_17087(state);
        // Draws the pattern texture on that model tinted with the row's pattern color; the final 1
        // matches the value the villager features pass for their first layer.
        method_23199(model, data.patternTexture, mat, orderedRenderCommandQueue, light, state, data.patternColor, 1);
    }

    /** Returns the {@link VariantData} for the given variant id, clamped to the table range. */
    public static VariantData getVariant(int npcVariant) {
        // Same clamp as the render method, so any int maps to the same row here as in the drawn
        // overlay and never throws.
        return VARIANT_DATA[Math.clamp(npcVariant, 0, VARIANT_DATA.length - 1)];
    }

    /**
     * Builds an identifier in the minecraft namespace, so the pattern textures are taken from that
     * namespace's assets.
     */
    private static class_2960 id(String path) {
        return class_2960.method_60655("minecraft", path);
    }
}
