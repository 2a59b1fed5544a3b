/*
 * Finds which poseable entity and which of its parts a client-side ray points at. pickBestHit
 * builds a unit-length ray, can shorten it at the first terrain hit, and then checks a one-entry
 * memo of the previous query. If the memo does not match, it ray-tests each cached candidate's
 * tight box, sorts the hits nearest-first, and resolves parts entity by entity, stopping once a
 * coarse distance passes the best exact hit. pickPart runs the same part resolution on one entity
 * and falls back to ClientEntityInteraction when needed. Every full search in pickBestHit
 * overwrites the shared static memo.
 */
package com.zenridor.mannequin.client.selection;

import com.zenridor.mannequin.client.ClientEntityInteraction;
import com.zenridor.mannequin.client.ClientPoseState;
import com.zenridor.mannequin.client.mob.GeneratedMobMaterial;
import com.zenridor.mannequin.entity.PoseableEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

/** Client ray picker that uses the cached pose volumes and exact-part raycasts. */
@Environment(EnvType.CLIENT)
public final class SelectionPicker {
	/**
	 * Floor for the ray length; the real length is the larger of this and the square root of the
	 * mannequin render distance squared, so a squared distance of 90000 gives 300.
	 */
	private static final double DEFAULT_MAX_DISTANCE = 256.0;

	/**
	 * Last query and its result, stored by entity id and part index, and shared by all pickBestHit
	 * calls; a miss is stored too, so repeating it returns null without searching.
	 */
	private static CachedBestHit cachedBestHit;

	private SelectionPicker() {
	}

	public static ClientEntityInteraction.PickResult pickBestHit(class_243 rayOrigin, class_243 rayDir, boolean respectBlockOcclusion) {
		return pickBestHit(rayOrigin, rayDir, respectBlockOcclusion, true);
	}

	public static ClientEntityInteraction.PickResult pickBestHit(
		class_243 rayOrigin,
		class_243 rayDir,
		boolean respectBlockOcclusion,
		boolean exactGeometry
	) {
		class_310 client = class_310.method_1551();
		if (client == null || client.field_1687 == null || client.field_1724 == null) {
			return null;
		}

		float tickDelta = client.method_61966().method_60637(false);
		// The inner Math.max keeps the square root argument at least 1, so a squared distance of 0
		// still yields 256.
		double maxDistance = Math.max(
			DEFAULT_MAX_DISTANCE,
			Math.sqrt(Math.max(
				1.0,
				ClientPoseState.getClientMannequinRenderDistanceSq()
			))
		);
		SelectionRay ray = SelectionRay.of(rayOrigin, rayDir, maxDistance);
		if (ray == null) {
			return null;
		}

		if (respectBlockOcclusion) {
			// Stop the ray at the first terrain hit.
			ray = capAtBlockingHit(client, ray);
		}

		// The memo below compares the ray after occlusion capping, so a new block in the way
		// changes maxDistance and forces a fresh search.
		SelectionPickCache cache = SelectionPickCache.get(client, tickDelta);
		if (cache == null) {
			return null;
		}

		CachedBestHit cached = cachedBestHit;
		if (cached != null && cached.matches(client, ray, respectBlockOcclusion, exactGeometry)) {
			return cached.toPickResult(cache);
		}

		List<EntityCandidate> entityCandidates = collectEntityCandidates(cache, ray);
		// Ascending order is what makes the early break below valid.
		entityCandidates.sort(Comparator.comparingDouble(EntityCandidate::distance));

		SelectionHit best = null;
		for (EntityCandidate entityCandidate : entityCandidates) {
			// The 1.0e-5 slack keeps entities tied with the best hit in play, so
			// shouldReplaceBestHit can settle the tie.
			if (best != null && entityCandidate.distance() > best.distance() + 1.0e-5) {
				break; // Once the coarse entity hit is farther than the best exact part, it cannot win.
			}

			SelectionHit hit = pickCandidatePart(entityCandidate.candidate(), ray, exactGeometry);
			if (hit == null || !ClientEntityInteraction.shouldReplaceBestHit(
				hit.entity(),
				hit.partIndex(),
				hit.distance(),
				best == null ? null : best.entity(),
				best == null ? -1 : best.partIndex(),
				best == null ? Double.POSITIVE_INFINITY : best.distance()
			)) {
				continue;
			}

			best = hit;
		}

		// Written on hit and miss alike; best null records entity id Integer.MIN_VALUE, which
		// toPickResult turns back into null.
		cachedBestHit = CachedBestHit.of(client, ray, respectBlockOcclusion, exactGeometry, best);
		return best == null ? null : new ClientEntityInteraction.PickResult(best.entity(), best.partIndex());
	}

	/** Picks the nearest part on one given entity. */
	public static int pickPart(
		PoseableEntity entity,
		class_243 rayOrigin,
		class_243 rayDir,
		boolean exactGeometry
	) {
		// Unlike pickBestHit, this ignores block occlusion and neither reads nor writes the memo.
		class_310 client = class_310.method_1551();
		if (client == null || client.field_1687 == null || client.field_1724 == null || entity == null) {
			return -1;
		}

		float tickDelta = client.method_61966().method_60637(false);
		double maxDistance = Math.max(
			DEFAULT_MAX_DISTANCE,
			Math.sqrt(Math.max(
				1.0,
				ClientPoseState.getClientMannequinRenderDistanceSq()
			))
		);
		SelectionRay ray = SelectionRay.of(rayOrigin, rayDir, maxDistance);
		if (ray == null) {
			return -1;
		}

		SelectionPickCache cache = SelectionPickCache.get(client, tickDelta);
		// A null cache or an entity absent from the snapshot leaves candidate null and goes
		// straight to the fallback.
		SelectionPickCache.Candidate candidate = cache == null ? null : cache.candidateFor(entity);
		SelectionHit hit = candidate == null ? null : pickCandidatePart(candidate, ray, exactGeometry);
		if (hit != null) {
			return hit.partIndex();
		}

		// Entity is not in the cache snapshot or gave no hit; fall back while keeping the caller's exact-geometry choice.
		return ClientEntityInteraction.selectClosestPartToRay(entity, ray.origin(), ray.direction(), tickDelta, exactGeometry);
	}

	/**
	 * Casts from the ray origin to its current end, passing the local player as the context
	 * entity, and shortens the ray to the hit point.
	 */
	private static SelectionRay capAtBlockingHit(class_310 client, SelectionRay ray) {
		class_3965 blockHit = client.field_1687.method_17742(new class_3959(
			ray.origin(),
			ray.end(),
			class_3959.class_3960.field_17559,
			class_3959.class_242.field_1348,
			client.field_1724
		));
		// Only a hit of type field_1332 shortens the ray; any other result leaves the full length.
		if (blockHit == null || blockHit.method_17783() != class_239.class_240.field_1332) {
			return ray;
		}
		// withMaxDistance clamps to the old length, so the cap can only shorten the ray.
		return ray.withMaxDistance(ray.origin().method_1022(blockHit.method_17784()));
	}

	/**
	 * Keeps entities whose position lies within render distance of the ray origin and whose tight
	 * box the ray enters within its length, recording that entry distance.
	 */
	private static List<EntityCandidate> collectEntityCandidates(SelectionPickCache cache, SelectionRay ray) {
		List<EntityCandidate> out = new ArrayList<>();
		double maxDistanceSq = ClientPoseState.getClientMannequinRenderDistanceSq();
		for (SelectionPickCache.Candidate candidate : cache.candidates()) {
			if (candidate.entity().method_73189().method_1025(ray.origin()) > maxDistanceSq) {
				continue;
			}
			double distance = rayAabbIntersection(ray.origin(), ray.direction(), candidate.tightBox(), ray.maxDistance());
			// Written as a negated >= so a NaN distance is dropped as well as the -1 miss value.
			if (!(distance >= 0.0)) {
				continue;
			}
			out.add(new EntityCandidate(candidate, distance));
		}
		return out;
	}

	/**
	 * Tests the ray against each part volume, then resolves exact distances nearest-first;
	 * shouldPreferPart chooses among parts that both hit.
	 */
	private static SelectionHit pickCandidatePart(
		SelectionPickCache.Candidate candidate,
		SelectionRay ray,
		boolean exactGeometry
	) {
		SelectionHit best = null;
		List<PartCandidate> partCandidates = new ArrayList<>();
		for (PartPickVolume volume : candidate.partVolumes()) {
			double coarseDistance = volume.intersect(ray);
			if (!(coarseDistance >= 0.0)) {
				continue;
			}
			partCandidates.add(new PartCandidate(volume, coarseDistance));
		}
		partCandidates.sort(Comparator.comparingDouble(PartCandidate::distance));

		for (PartCandidate partCandidate : partCandidates) {
			if (best != null && partCandidate.distance() > best.distance() + 1.0e-5) {
				// Same 1.0e-5 slack as the entity loop, so a part tied with the best still reaches
				// shouldPreferPart.
				break; // All remaining part boxes start even farther away.
			}

			double distance = resolvePartDistance(candidate, partCandidate.volume(), partCandidate.distance(), ray, exactGeometry);
			// Exact raycasts receive only origin and direction, so hits past the (possibly capped)
			// ray length must be cut here.
			if (distance < 0.0 || distance > ray.maxDistance()) {
				continue;
			}

			if (best == null
				|| ClientEntityInteraction.shouldPreferPart(
					candidate.rig(),
					partCandidate.volume().partIndex,
					distance,
					best.partIndex(),
					best.distance()
				)
			) {
				best = new SelectionHit(candidate.entity(), partCandidate.volume().partIndex, distance);
			}
		}

		return best;
	}

	/**
	 * A custom mesh model wins over a mapped model, and its result, even a miss, is returned
	 * unchanged. A mapped-model miss falls back to the coarse box only for held-item parts or
	 * entities allowed broadphase fallback; otherwise the part is rejected with -1.
	 */
	private static double resolvePartDistance(
		SelectionPickCache.Candidate candidate,
		PartPickVolume volume,
		double coarseDistance,
		SelectionRay ray,
		boolean exactGeometry
	) {
		if (!exactGeometry || !volume.exactGeometryAvailable) {
			// No eligible exact geometry exists for this part, so treat the
			// coarse pose-aware box as the best possible answer.
			return coarseDistance;
		}
		if (candidate.customMeshModel() != null) {
			return candidate.customMeshModel().raycastPart(
				candidate.entity(),
				volume.partIndex,
				ray.origin(),
				ray.direction()
			);
		}
		if (candidate.mappedModel() != null) {
			double modelDistance = candidate.mappedModel().raycastPart(
				candidate.entity(),
				volume.partIndex,
				ray.origin(),
				ray.direction()
			);
			if (candidate.generatedMobMaterial() != null) {
				modelDistance = nearestGeneratedLayerDistance(candidate.generatedMobMaterial(), candidate.entity(), volume.partIndex, ray, modelDistance);
			}
			if (modelDistance >= 0.0) {
				return modelDistance;
			}
			if (ClientEntityInteraction.isHeldItemPart(candidate.entity(), volume.partIndex)
				|| ClientEntityInteraction.shouldAllowBroadphaseSelectionFallback(candidate.entity())
			) {
				return coarseDistance;
			}
			return -1.0;
		}
		return coarseDistance;
	}

	/**
	 * Returns the smallest non-negative distance among current and each layer with a model,
	 * treating a negative value as no hit; current -1 with layers at 3.2 and 2.5 gives 2.5.
	 */
	private static double nearestGeneratedLayerDistance(
		GeneratedMobMaterial material,
		PoseableEntity entity,
		int partIndex,
		SelectionRay ray,
		double current
	) {
		double best = current;
		for (GeneratedMobMaterial.LayerModel layer : material.layerModels()) {
			if (layer.model() == null) {
				continue;
			}
			double distance = layer.model().raycastPart(
				entity,
				partIndex,
				ray.origin(),
				ray.direction(),
				layer.poseSpaceTransform()
			);
			if (distance >= 0.0 && (best < 0.0 || distance < best)) {
				best = distance;
			}
		}
		return best;
	}

	/**
	 * Slab test clipped to [0, maxDistance]: returns the entry distance, 0 if the origin is
	 * inside, or -1. For origin 0,0,0, direction 1,0,0 and a box with x from 2 to 4 containing y 0
	 * and z 0, the x slab gives 2 to 4 and the result is 2.
	 */
	public static double rayAabbIntersection(class_243 rayOrigin, class_243 rayDir, class_238 box, double maxDistance) {
		double tMin = 0.0;
		double tMax = maxDistance;
		double[] origin = {rayOrigin.field_1352, rayOrigin.field_1351, rayOrigin.field_1350};
		double[] dir = {rayDir.field_1352, rayDir.field_1351, rayDir.field_1350};
		double[] min = {box.field_1323, box.field_1322, box.field_1321};
		double[] max = {box.field_1320, box.field_1325, box.field_1324};

		for (int axis = 0; axis < 3; axis++) {
			// A direction component near zero cannot be divided by, so the origin must already lie
			// between that axis's bounds.
			if (Math.abs(dir[axis]) < 1.0e-8) {
				if (origin[axis] < min[axis] || origin[axis] > max[axis]) {
					return -1.0;
				}
			} else {
				double inv = 1.0 / dir[axis];
				double t1 = (min[axis] - origin[axis]) * inv;
				double t2 = (max[axis] - origin[axis]) * inv;
				// A negative direction component makes the max plane the entry side, hence the
				// swap.
				if (t1 > t2) {
					double swap = t1;
					t1 = t2;
					t2 = swap;
				}
				tMin = Math.max(tMin, t1);
				tMax = Math.min(tMax, t2);
				if (tMin > tMax) {
					return -1.0;
				}
			}
		}

		return tMax < 0.0 ? -1.0 : tMin;
	}

	@Environment(EnvType.CLIENT)
	private record EntityCandidate(SelectionPickCache.Candidate candidate, double distance) {
	}

	@Environment(EnvType.CLIENT)
	private record PartCandidate(PartPickVolume volume, double distance) {
	}

	@Environment(EnvType.CLIENT)
	private static final class CachedBestHit {
		private final Object world;
		private final long worldTime;
		private final int playerId;
		private final boolean respectBlockOcclusion;
		private final boolean exactGeometry;
		private final class_243 origin;
		private final class_243 direction;
		private final double maxDistance;
		private final int entityId;
		private final int partIndex;

		private CachedBestHit(
			Object world,
			long worldTime,
			int playerId,
			boolean respectBlockOcclusion,
			boolean exactGeometry,
			class_243 origin,
			class_243 direction,
			double maxDistance,
			int entityId,
			int partIndex
		) {
			this.world = world;
			this.worldTime = worldTime;
			this.playerId = playerId;
			this.respectBlockOcclusion = respectBlockOcclusion;
			this.exactGeometry = exactGeometry;
			this.origin = origin;
			this.direction = direction;
			this.maxDistance = maxDistance;
			this.entityId = entityId;
			this.partIndex = partIndex;
		}

		static CachedBestHit of(
			class_310 client,
			SelectionRay ray,
			boolean respectBlockOcclusion,
			boolean exactGeometry,
			SelectionHit hit
		) {
			return new CachedBestHit(
				client.field_1687,
				client.field_1687 == null ? Long.MIN_VALUE : client.field_1687.method_75260(),
				client.field_1724 == null ? Integer.MIN_VALUE : client.field_1724.method_5628(),
				respectBlockOcclusion,
				exactGeometry,
				ray.origin(),
				ray.direction(),
				ray.maxDistance(),
				hit == null ? Integer.MIN_VALUE : hit.entity().method_5628(),
				hit == null ? -1 : hit.partIndex()
			);
		}

		boolean matches(
			class_310 client,
			SelectionRay ray,
			boolean respectBlockOcclusion,
			boolean exactGeometry
		) {
			return client != null
				&& client.field_1687 == world
				&& client.field_1687 != null
				&& client.field_1687.method_75260() == worldTime
				&& client.field_1724 != null
				&& client.field_1724.method_5628() == playerId
				&& this.respectBlockOcclusion == respectBlockOcclusion
				&& this.exactGeometry == exactGeometry
				&& sameVec(origin, ray.origin())
				&& sameVec(direction, ray.direction())
				&& Double.compare(maxDistance, ray.maxDistance()) == 0;
		}

		ClientEntityInteraction.PickResult toPickResult(SelectionPickCache cache) {
			if (entityId == Integer.MIN_VALUE || partIndex < 0) {
				return null;
			}
			// The stored id is resolved against the current snapshot; if that entity is no longer
			// a candidate, the result is null with no new search.
			for (SelectionPickCache.Candidate candidate : cache.candidates()) {
				if (candidate.entity().method_5628() == entityId) {
					return new ClientEntityInteraction.PickResult(candidate.entity(), partIndex);
				}
			}
			return null;
		}

		private static boolean sameVec(class_243 a, class_243 b) {
			return a != null
				&& b != null
				&& Double.compare(a.field_1352, b.field_1352) == 0
				&& Double.compare(a.field_1351, b.field_1351) == 0
				&& Double.compare(a.field_1350, b.field_1350) == 0;
		}
	}
}
