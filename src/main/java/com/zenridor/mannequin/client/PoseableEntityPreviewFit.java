/*
 * Computes the scale and centring translation that fit a 3D box, or a set of points, into a 2D
 * frame. project rotates every corner, keeps only x and y, and measures their extent.
 * projectStableRotationEnvelope instead measures an extent that does not depend on spin about the
 * vertical axis. stableRotationEnvelope takes its scale from that envelope and its centring from
 * the current rotation, so the size stays fixed while the model turns. projected uses the current
 * rotation for both. Bounds, Projection and Fit copy the vectors they are given in their
 * constructors, so later changes to a caller's vectors do not reach them.
 */
package com.zenridor.mannequin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import java.util.Arrays;
import java.util.Objects;

@Environment(EnvType.CLIENT)
public final class PoseableEntityPreviewFit {
    /**
     * Floor on projected width and height. A zero extent would otherwise divide by zero in the fit
     * formulas; a box with no width is treated as 0.35 wide.
     */
    private static final float MIN_PROJECTED_SIZE = 0.35f;
    /**
     * Floor on both padding and the final scale, so neither can reach zero or go negative.
     */
    private static final float MIN_SCALE = 0.01f;

    private PoseableEntityPreviewFit() {
    }

    /**
     * The rotation parameter only affects the returned translation; the scale depends solely on
     * the bounds, pitch margin, frame and padding.
     */
    public static Fit stableRotationEnvelope(Bounds bounds,
                                             Quaternionf rotation,
                                             float cameraMarginPitchDegrees,
                                             float frameWidth,
                                             float frameHeight,
                                             float padding) {
        Projection current = project(bounds, rotation);
        Projection stableCamera = projectStableRotationEnvelope(bounds, cameraMarginPitchDegrees);
        // Padding is clamped to [0.01, 1]: 1.5 becomes 1 and 0 becomes 0.01. Frame sizes below 1
        // are raised to 1.
        float framePadding = Math.max(MIN_SCALE, Math.min(1.0f, padding));
        float heightScale = Math.max(1.0f, frameHeight) * framePadding / stableCamera.height();
        float scaleX = Math.max(1.0f, frameWidth) * framePadding / stableCamera.width();
        // The smaller of the two ratios wins so both axes fit. For a 200x100 frame, padding 0.9
        // and an envelope of 0.8 by 2.0: height gives 100*0.9/2.0 = 45, width gives 200*0.9/0.8 =
        // 225, and the scale is 45.
        float scale = Math.min(heightScale, scaleX);
        return new Fit(Math.max(MIN_SCALE, scale), current.translation());
    }

    /**
     * Uses the current rotation's extent for the scale as well, so the scale changes as the
     * rotation changes.
     */
    public static Fit projected(Bounds bounds,
                                Quaternionf rotation,
                                float frameWidth,
                                float frameHeight,
                                float padding) {
        Projection projection = project(bounds, rotation);
        float framePadding = Math.max(MIN_SCALE, Math.min(1.0f, padding));
        float heightScale = Math.max(1.0f, frameHeight) * framePadding / projection.height();
        float scaleX = Math.max(1.0f, frameWidth) * framePadding / projection.width();
        float scale = Math.min(heightScale, scaleX);
        return new Fit(Math.max(MIN_SCALE, scale), projection.translation());
    }

    /**
     * Drops z after rotating, so depth never affects the fit. The translation is the negated
     * midpoint of the x and y extents.
     */
    public static Projection project(Bounds bounds, Quaternionf rotation) {
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        for (Vector3f corner : bounds.corners()) {
            Vector3f rotated = new Vector3f(corner);
            rotation.transform(rotated);
            minX = Math.min(minX, rotated.x);
            minY = Math.min(minY, rotated.y);
            maxX = Math.max(maxX, rotated.x);
            maxY = Math.max(maxY, rotated.y);
        }
        // This triggers when there are no corners, leaving the infinities in place, or when a
        // coordinate is NaN, because Math.min and Math.max then propagate NaN. The fallback is a
        // 0.35 square with no translation.
        if (!Float.isFinite(minX) || !Float.isFinite(minY) || !Float.isFinite(maxX) || !Float.isFinite(maxY)) {
            return new Projection(MIN_PROJECTED_SIZE, MIN_PROJECTED_SIZE, new Vector3f());
        }

        float projectedWidth = Math.max(MIN_PROJECTED_SIZE, maxX - minX);
        float projectedHeight = Math.max(MIN_PROJECTED_SIZE, maxY - minY);
        // Adding this translation moves the projected box's midpoint to the origin. Extents of 0
        // to 2 on y give -1.
        Vector3f centerTranslation = new Vector3f(
                -((minX + maxX) * 0.5f),
                -((minY + maxY) * 0.5f),
                0.0f);
        return new Projection(projectedWidth, projectedHeight, centerTranslation);
    }

    /**
     * Offsets are measured from bounds.center(), which can be a visual centre rather than the box
     * centre, so an off-centre centre widens the envelope. The returned translation is always
     * zero.
     */
    public static Projection projectStableRotationEnvelope(Bounds bounds, float pitchDegrees) {
        Vector3f center = bounds.center();
        float maxHorizontalRadius = 0.0f;
        float maxVerticalHalfExtent = 0.0f;
        float pitchRadians = (float) Math.toRadians(pitchDegrees);
        // Taking absolute values makes negative and positive pitch give the same height. At pitch
        // 0, cos is 1 and sin is 0, so the height is just twice the largest |y|.
        float cos = Math.abs((float) Math.cos(pitchRadians));
        float sin = Math.abs((float) Math.sin(pitchRadians));
        for (Vector3f corner : bounds.corners()) {
            float x = corner.x - center.x;
            float y = corner.y - center.y;
            float z = corner.z - center.z;
            // A corner's distance from the vertical axis in the x–z plane is the same for any spin
            // about that axis. Twice the largest such distance is the width.
            float horizontalRadius = (float) Math.hypot(x, z);
            maxHorizontalRadius = Math.max(maxHorizontalRadius, horizontalRadius);
            // Vertical offset shrunk by cos plus horizontal reach raised by sin. For y 1, radius
            // 0.3 and pitch 30 degrees: 1*0.866 + 0.3*0.5 = 1.016, so the height is about 2.03.
            float projectedVerticalExtent = Math.abs(y) * cos + horizontalRadius * sin;
            maxVerticalHalfExtent = Math.max(maxVerticalHalfExtent, projectedVerticalExtent);
        }

        float width = Math.max(MIN_PROJECTED_SIZE, maxHorizontalRadius * 2.0f);
        float height = Math.max(MIN_PROJECTED_SIZE, maxVerticalHalfExtent * 2.0f);
        return new Projection(width, height, new Vector3f());
    }

    @Environment(EnvType.CLIENT)
    public record Bounds(Vector3f center, Vector3f[] corners) {
        /**
         * A null corners array throws NullPointerException in copyCorners, because it reads
         * corners.length.
         */
        public Bounds {
            center = new Vector3f(center);
            corners = copyCorners(corners);
        }

        /**
         * The width is reused as the depth. The box runs from y 0 to baseHeight with its centre at
         * half height, and there is no separate visual centre.
         */
        public Bounds(float baseWidth, float baseHeight) {
            this(baseWidth, baseHeight, baseWidth, new Vector3f(0.0f, baseHeight / 2.0f, 0.0f), null);
        }

        /**
         * The centre is the visualCenter when given, otherwise the collision centre. The eight
         * corners always come from the collision box.
         */
        public Bounds(float collisionWidth,
                      float collisionHeight,
                      float collisionDepth,
                      Vector3f collisionCenter,
                      @Nullable Vector3f visualCenter) {
            this(
                    visualCenter == null ? new Vector3f(collisionCenter) : new Vector3f(visualCenter),
                    boxCorners(
                            new Vector3f(collisionCenter).sub(collisionWidth / 2.0f, collisionHeight / 2.0f, collisionDepth / 2.0f),
                            new Vector3f(collisionCenter).add(collisionWidth / 2.0f, collisionHeight / 2.0f, collisionDepth / 2.0f)));
        }

        /**
         * Same box as the two-argument constructor, but with an optional visual centre.
         */
        public static Bounds centered(float baseWidth, float baseHeight, @Nullable Vector3f visualCenter) {
            return new Bounds(baseWidth, baseHeight, baseWidth, new Vector3f(0.0f, baseHeight / 2.0f, 0.0f), visualCenter);
        }

        /**
         * Corners are boxCenter ± halfExtents; center is stored as given and need not match
         * boxCenter.
         */
        public static Bounds of(Vector3f center, Vector3f boxCenter, Vector3f halfExtents) {
            return new Bounds(new Vector3f(center),
                    boxCorners(new Vector3f(boxCenter).sub(halfExtents), new Vector3f(boxCenter).add(halfExtents)));
        }

        /**
         * Returns null for a null or empty array, or when every entry is null (the mins stay
         * infinite), or when any coordinate is non-finite. The centre is the midpoint of the
         * points' bounding box, but the corners are the non-null points themselves rather than
         * eight box corners.
         */
        @Nullable
        public static Bounds fromPoints(Vector3f[] points) {
            if (points == null || points.length == 0) {
                return null;
            }
            float minX = Float.POSITIVE_INFINITY;
            float minY = Float.POSITIVE_INFINITY;
            float minZ = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY;
            float maxY = Float.NEGATIVE_INFINITY;
            float maxZ = Float.NEGATIVE_INFINITY;
            for (Vector3f point : points) {
                if (point == null) {
                    continue;
                }
                minX = Math.min(minX, point.x);
                minY = Math.min(minY, point.y);
                minZ = Math.min(minZ, point.z);
                maxX = Math.max(maxX, point.x);
                maxY = Math.max(maxY, point.y);
                maxZ = Math.max(maxZ, point.z);
            }
            if (!Float.isFinite(minX) || !Float.isFinite(minY) || !Float.isFinite(minZ)
                    || !Float.isFinite(maxX) || !Float.isFinite(maxY) || !Float.isFinite(maxZ)) {
                return null;
            }
            return new Bounds(new Vector3f((minX + maxX) * 0.5f, (minY + maxY) * 0.5f, (minZ + maxZ) * 0.5f),
                    Arrays.stream(points).filter(Objects::nonNull).toArray(Vector3f[]::new));
        }

        /**
         * z changes fastest, then y, then x, so index = x*4 + y*2 + z. Index 5, for example, is
         * (max.x, min.y, max.z).
         */
        private static Vector3f[] boxCorners(Vector3f min, Vector3f max) {
            Vector3f[] result = new Vector3f[8];
            int index = 0;
            for (int x = 0; x <= 1; x++) {
                for (int y = 0; y <= 1; y++) {
                    for (int z = 0; z <= 1; z++) {
                        result[index++] = new Vector3f(
                                x == 0 ? min.x : max.x,
                                y == 0 ? min.y : max.y,
                                z == 0 ? min.z : max.z);
                    }
                }
            }
            return result;
        }

        private static Vector3f[] copyCorners(Vector3f[] corners) {
            Vector3f[] result = new Vector3f[corners.length];
            for (int i = 0; i < corners.length; i++) {
                result[i] = new Vector3f(corners[i]);
            }
            return result;
        }
    }

    @Environment(EnvType.CLIENT)
    public record Projection(float width, float height, Vector3f translation) {
        /**
         * The translation is copied on construction, so later changes to the caller's vector do
         * not reach the record.
         */
        public Projection {
            translation = new Vector3f(translation);
        }
    }

    @Environment(EnvType.CLIENT)
    public record Fit(float scale, Vector3f translation) {
        /**
         * Copied for the same reason as in Projection.
         */
        public Fit {
            translation = new Vector3f(translation);
        }
    }
}
