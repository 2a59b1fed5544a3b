/*
 * Adds outline geometry to quad-based vertex data by re-emitting each quad pushed outward by
 * thickness. Input is a flat float array of four-vertex quads, stride floats per vertex: position
 * at offsets 0-2, a fallback normal at 8-10, and the rest passed through unchanged. Positions and
 * normals are bucketed by hashVertex so that coincident vertices share one averaged offset
 * direction. With cullItemFaces, the largest flat face pair is found first and skipped; the
 * remaining side quads are offset sideways and toward their nearer face. Edge bridges then join
 * the offset copy to the original quad.
 */
package com.zenridor.mannequin.client.outline;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4588;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

@Environment(EnvType.CLIENT)
public final class UniversalOutlineGenerator {
	/**
	 * Quantizes each axis to 1/256 unit and keeps 21 bits per axis, so x=0.5 maps to 128 and x=-1
	 * to 0x1FFF00. Values closer than about 1/512 merge, and coordinates 8192 units apart share a
	 * key.
	 */
	private static long hashVertex(float x, float y, float z) {
		int ix = Math.round(x * 256f);
		int iy = Math.round(y * 256f);
		int iz = Math.round(z * 256f);
		return ((long) (iz & 0x1FFFFF) << 42) | ((long) (iy & 0x1FFFFF) << 21) | ((long) (ix & 0x1FFFFF));
	}

	/**
	 * Sums a normal per quantized position; callers normalize the sum later, so larger
	 * contributions are not weighted down.
	 */
	private static Map<Long, Vector3f> buildSmoothNormals(float[] data, int size, int stride, boolean useGeometric) {
		Map<Long, Vector3f> smoothNormals = new HashMap<>();
		int quadStride = stride * 4;
		if (useGeometric) {
			for (int i = 0; i + quadStride <= size; i += quadStride) {
				float qx0 = data[i], qy0 = data[i + 1], qz0 = data[i + 2];
				float qx1 = data[i + stride], qy1 = data[i + stride + 1], qz1 = data[i + stride + 2];
				float qx2 = data[i + 2 * stride], qy2 = data[i + 2 * stride + 1], qz2 = data[i + 2 * stride + 2];
				float cx = (qy1 - qy0) * (qz2 - qz0) - (qz1 - qz0) * (qy2 - qy0);
				float cy = (qz1 - qz0) * (qx2 - qx0) - (qx1 - qx0) * (qz2 - qz0);
				float cz = (qx1 - qx0) * (qy2 - qy0) - (qy1 - qy0) * (qx2 - qx0);
				float len = (float) Math.sqrt((double) (cx * cx + cy * cy + cz * cz));
				if (len > 0.0f) {
					cx /= len;
					cy /= len;
					cz /= len;
				} else {
					// A zero-length cross product (collinear first three vertices) falls back to
					// the first vertex's stored normal for the whole quad.
					cx = data[i + 8];
					cy = data[i + 9];
					cz = data[i + 10];
				}
				for (int vIdx = 0; vIdx < 4; vIdx++) {
					int vStart = i + vIdx * stride;
					long key = hashVertex(data[vStart], data[vStart + 1], data[vStart + 2]);
					smoothNormals.computeIfAbsent(key, k -> new Vector3f()).add(cx, cy, cz);
				}
			}
		} else {
			// Per-vertex mode reads every stride-sized record, including any trailing partial
			// quad, and adds each stored normal to its position bucket.
			for (int i = 0; i < size; i += stride) {
				long key = hashVertex(data[i], data[i + 1], data[i + 2]);
				smoothNormals.computeIfAbsent(key, k -> new Vector3f()).add(data[i + 8], data[i + 9], data[i + 10]);
			}
		}
		return smoothNormals;
	}

	/**
	 * Uses the cross product of v0→v1 and v0→v2, so the winding of the first three vertices sets
	 * the direction. If that is degenerate, it uses the first vertex's stored normal, normalized
	 * when it is non-zero.
	 */
	private static void computeQuadNormal(float[] data, int stride, int quadStart, Vector3f out) {
		float qx0 = data[quadStart], qy0 = data[quadStart + 1], qz0 = data[quadStart + 2];
		float qx1 = data[quadStart + stride], qy1 = data[quadStart + stride + 1], qz1 = data[quadStart + stride + 2];
		float qx2 = data[quadStart + 2 * stride], qy2 = data[quadStart + 2 * stride + 1], qz2 = data[quadStart + 2 * stride + 2];
		float cx = (qy1 - qy0) * (qz2 - qz0) - (qz1 - qz0) * (qy2 - qy0);
		float cy = (qz1 - qz0) * (qx2 - qx0) - (qx1 - qx0) * (qz2 - qz0);
		float cz = (qx1 - qx0) * (qy2 - qy0) - (qy1 - qy0) * (qx2 - qx0);
		float len = (float) Math.sqrt((double) (cx * cx + cy * cy + cz * cz));
		if (len > 0.00001f) {
			out.set(cx / len, cy / len, cz / len);
		} else {
			out.set(data[quadStart + 8], data[quadStart + 9], data[quadStart + 10]);
			float fallbackLen = out.length();
			if (fallbackLen > 0.00001f) {
				out.div(fallbackLen);
			}
		}
	}

	private static void emitVertex(
		class_4588 consumer,
		float x,
		float y,
		float z,
		int vStart,
		float[] data,
		Matrix4f transform
	) {
		// A new Vector4f with w=1 is made per call, so translation in transform applies; positions
		// stay untransformed until this point.
		if (transform != null) {
			Vector4f vTemp = new Vector4f(x, y, z, 1.0f);
			transform.transform(vTemp);
			x = vTemp.x();
			y = vTemp.y();
			z = vTemp.z();
		}
		consumer.method_23919(
			x,
			y,
			z,
			Float.floatToRawIntBits(data[vStart + 3]),
			data[vStart + 4],
			data[vStart + 5],
			Float.floatToRawIntBits(data[vStart + 6]),
			Float.floatToRawIntBits(data[vStart + 7]),
			data[vStart + 8],
			data[vStart + 9],
			data[vStart + 10]
		);
	}

	/**
	 * Emits four offset vertices per complete quad to consumer; with cullItemFaces it also emits
	 * bridge quads. Trailing floats that do not fill a whole quad are ignored. An empty array
	 * emits nothing.
	 */
	public static void generateAndReplay(
		class_4588 consumer,
		float[] data,
		int size,
		int stride,
		float thickness,
		Matrix4f transform,
		boolean cullItemFaces
	) {
		if (size == 0) {
			return;
		}
		int quadStride = stride * 4;
		long maxAreaP = 0;
		long maxAreaN = 0;
		float pNx = 0f;
		float pNy = 0f;
		float pNz = 0f;
		float midDot = 0f;

		// Finds the dominant plane: the area per quantized quad normal is summed, and the heaviest
		// bucket becomes the front face direction pN.
		if (cullItemFaces && size > 0) {
			Map<Long, Float> areas = new HashMap<>();
			Vector3f quadNormal = new Vector3f();
			for (int i = 0; i + quadStride <= size; i += quadStride) {
				float x0 = data[i], y0 = data[i + 1], z0 = data[i + 2];
				float x1 = data[i + stride], y1 = data[i + stride + 1], z1 = data[i + stride + 2];
				float x2 = data[i + 2 * stride], y2 = data[i + 2 * stride + 1], z2 = data[i + 2 * stride + 2];
				float cx = (y1 - y0) * (z2 - z0) - (z1 - z0) * (y2 - y0);
				float cy = (z1 - z0) * (x2 - x0) - (x1 - x0) * (z2 - z0);
				float cz = (x1 - x0) * (y2 - y0) - (y1 - y0) * (x2 - x0);
				// The cross-product length equals the area when v0,v1,v2 are consecutive rectangle
				// corners; a 2 by 3 face gives 6.
				float area = (float) Math.sqrt((double) (cx * cx + cy * cy + cz * cz));
				computeQuadNormal(data, stride, i, quadNormal);
				long nk = hashVertex(quadNormal.x, quadNormal.y, quadNormal.z);
				areas.put(nk, areas.getOrDefault(nk, 0f) + area);
			}
			float maxA = -1f;
			for (Map.Entry<Long, Float> e : areas.entrySet()) {
				// Strict comparison keeps the first maximum in HashMap order, which is unspecified
				// on ties.
				if (!(e.getValue() > maxA)) {
					continue;
				}
				maxA = e.getValue();
				maxAreaP = e.getKey();
			}
			// The bucket key is a quantized normal, so the first quad in that bucket supplies the
			// actual pN vector.
			for (int i = 0; i + quadStride <= size; i += quadStride) {
				computeQuadNormal(data, stride, i, quadNormal);
				if (hashVertex(quadNormal.x, quadNormal.y, quadNormal.z) != maxAreaP) {
					continue;
				}
				pNx = quadNormal.x;
				pNy = quadNormal.y;
				pNz = quadNormal.z;
				break;
			}
			float pLen = (float) Math.sqrt((double) (pNx * pNx + pNy * pNy + pNz * pNz));
			if (pLen > 0f) {
				pNx /= pLen;
				pNy /= pLen;
				pNz /= pLen;
			}
			for (int i = 0; i + quadStride <= size; i += quadStride) {
				computeQuadNormal(data, stride, i, quadNormal);
				float nx = quadNormal.x;
				float ny = quadNormal.y;
				float nz = quadNormal.z;
				// The back face is the first quad whose normal is more than about 154 degrees from
				// pN; if none exists, maxAreaN stays 0.
				if (nx * pNx + ny * pNy + nz * pNz < -0.9f) {
					maxAreaN = hashVertex(nx, ny, nz);
					break;
				}
			}
			float minDot = 100000f;
			float maxDot = -100000f;
			for (int i = 0; i + quadStride <= size; i += quadStride) {
				for (int vIdx = 0; vIdx < 4; ++vIdx) {
					int vStart = i + vIdx * stride;
					float d = data[vStart] * pNx + data[vStart + 1] * pNy + data[vStart + 2] * pNz;
					if (d < minDot) {
						minDot = d;
					}
					if (d > maxDot) {
						maxDot = d;
					}
				}
			}
			// midDot splits the item's depth along pN in half: vertex depths from 0 to 0.0625 give
			// 0.03125.
			midDot = (minDot + maxDot) / 2f;
		}

		Map<Long, Vector3f> smoothNormals;
		// Side normals are projected onto the plane perpendicular to pN and normalized before
		// summing, so corners average only the in-plane directions. Quads parallel to pN project
		// to near zero and are skipped.
		if (cullItemFaces) {
			smoothNormals = new HashMap<>();
			Vector3f sideNormal = new Vector3f();
			for (int i = 0; i + quadStride <= size; i += quadStride) {
				computeQuadNormal(data, stride, i, sideNormal);
				long sideHash = hashVertex(sideNormal.x, sideNormal.y, sideNormal.z);
				if (sideHash == maxAreaP || sideHash == maxAreaN) {
					continue;
				}
				float sideDepth = sideNormal.x * pNx + sideNormal.y * pNy + sideNormal.z * pNz;
				float px = sideNormal.x - pNx * sideDepth;
				float py = sideNormal.y - pNy * sideDepth;
				float pz = sideNormal.z - pNz * sideDepth;
				float pLen = (float) Math.sqrt((double) (px * px + py * py + pz * pz));
				if (pLen <= 0.00001f) {
					continue;
				}
				px /= pLen;
				py /= pLen;
				pz /= pLen;
				for (int vIdx = 0; vIdx < 4; ++vIdx) {
					int vStart = i + vIdx * stride;
					long key = hashVertex(data[vStart], data[vStart + 1], data[vStart + 2]);
					smoothNormals.computeIfAbsent(key, k -> new Vector3f()).add(px, py, pz);
				}
			}
		} else {
			smoothNormals = buildSmoothNormals(data, size, stride, false);
		}

		Vector3f quadNormal = new Vector3f();
		for (int i = 0; i + quadStride <= size; i += quadStride) {
			computeQuadNormal(data, stride, i, quadNormal);
			long quadNormalHash = hashVertex(quadNormal.x, quadNormal.y, quadNormal.z);
			// Faces in the front or back normal bucket get no outline of their own; only side
			// quads are thickened.
			if (cullItemFaces && (quadNormalHash == maxAreaP || quadNormalHash == maxAreaN)) {
				continue;
			}

			boolean quadFront = false;
			float planeEpsilon = 0f;
			if (cullItemFaces) {
				float dotSum = 0f;
				for (int vIdx = 0; vIdx < 4; ++vIdx) {
					int vStart = i + vIdx * stride;
					dotSum += data[vStart] * pNx + data[vStart + 1] * pNy + data[vStart + 2] * pNz;
				}
				// The quad's mean depth decides the side for vertices too close to midDot to
				// classify alone.
				quadFront = (dotSum * 0.25f) >= midDot;
				// Thickness 0.02 gives a band of ±0.002 around midDot; the floor keeps the band
				// non-zero when thickness is 0.
				planeEpsilon = Math.max(0.00001f, thickness * 0.1f);
			}

			float qpx = quadNormal.x;
			float qpy = quadNormal.y;
			float qpz = quadNormal.z;
			if (cullItemFaces) {
				// Removes the pN component from the quad normal; a near-zero remainder marks a
				// quad facing along pN and is stored as zero.
				float qDepth = qpx * pNx + qpy * pNy + qpz * pNz;
				qpx -= pNx * qDepth;
				qpy -= pNy * qDepth;
				qpz -= pNz * qDepth;
				float qPlanarLen = (float) Math.sqrt((double) (qpx * qpx + qpy * qpy + qpz * qpz));
				if (qPlanarLen > 0.00001f) {
					qpx /= qPlanarLen;
					qpy /= qPlanarLen;
					qpz /= qPlanarLen;
				} else {
					qpx = 0f;
					qpy = 0f;
					qpz = 0f;
				}
			}

			float[][] outPts = new float[4][3];
			float[][] orgPts = new float[4][3];
			boolean[] isFront = new boolean[4];

			for (int vIdx = 0; vIdx < 4; ++vIdx) {
				int vStart = i + vIdx * stride;
				long key = hashVertex(data[vStart], data[vStart + 1], data[vStart + 2]);
				Vector3f sNorm = smoothNormals.get(key);
				float snx = 0f;
				float sny = 0f;
				float snz = 0f;
				if (sNorm != null) {
					snx = sNorm.x;
					sny = sNorm.y;
					snz = sNorm.z;
				}
				// A missing bucket or a zero sum uses the vertex's own stored normal instead.
				if (snx == 0f && sny == 0f && snz == 0f) {
					snx = data[vStart + 8];
					sny = data[vStart + 9];
					snz = data[vStart + 10];
				}

				float miterScale = 1f;
				if (cullItemFaces) {
					float snLen = (float) Math.sqrt((double) (snx * snx + sny * sny + snz * snz));
					if (snLen > 0.00001f) {
						snx /= snLen;
						sny /= snLen;
						snz /= snLen;
					}
					float align = snx * qpx + sny * qpy + snz * qpz;
					// A smoothed normal more than about 69.5 degrees off the quad's planar normal,
					// or a quad with no planar normal, is replaced by that planar normal without
					// scaling.
					if (align < 0.35f || (qpx == 0f && qpy == 0f && qpz == 0f)) {
						snx = qpx;
						sny = qpy;
						snz = qpz;
						miterScale = 1f;
					} else {
						// Miter scaling keeps the edge offset at thickness: at a right-angle
						// corner the averaged normal is (0.707,0.707,0), so align 0.707 gives a
						// scale of about 1.414. The cap of 2 stops spikes at sharp corners.
						miterScale = Math.min(2f, 1f / align);
					}
				} else {
					float nLen = (float) Math.sqrt((double) (snx * snx + sny * sny + snz * snz));
					if (nLen > 0.00001f) {
						snx /= nLen;
						sny /= nLen;
						snz /= nLen;
					}
				}

				orgPts[vIdx][0] = data[vStart];
				orgPts[vIdx][1] = data[vStart + 1];
				orgPts[vIdx][2] = data[vStart + 2];

				// The non-cull path keeps miterScale 1 and offsets along the normalized smoothed
				// normal.
				float xOut = data[vStart] + snx * thickness * miterScale;
				float yOut = data[vStart + 1] + sny * thickness * miterScale;
				float zOut = data[vStart + 2] + snz * thickness * miterScale;

				if (cullItemFaces) {
					float dot = data[vStart] * pNx + data[vStart + 1] * pNy + data[vStart + 2] * pNz;
					if (dot > midDot + planeEpsilon) {
						isFront[vIdx] = true;
					} else if (dot < midDot - planeEpsilon) {
						isFront[vIdx] = false;
					} else {
						isFront[vIdx] = quadFront;
					}

					// Each vertex is also pushed thickness further along pN or -pN, toward the
					// face it sits nearer, so the outline wraps past both flat faces.
					if (isFront[vIdx]) {
						xOut += pNx * thickness;
						yOut += pNy * thickness;
						zOut += pNz * thickness;
					} else {
						xOut -= pNx * thickness;
						yOut -= pNy * thickness;
						zOut -= pNz * thickness;
					}
				}

				outPts[vIdx][0] = xOut;
				outPts[vIdx][1] = yOut;
				outPts[vIdx][2] = zOut;

				emitVertex(consumer, xOut, yOut, zOut, vStart, data, transform);
			}

			// For each edge whose two endpoints fall on the same side, a bridge from the offset
			// edge back to the original edge is emitted in both windings, so it shows from either
			// side. Edges crossing midDot get no bridge.
			if (cullItemFaces) {
				for (int vIdx = 0; vIdx < 4; ++vIdx) {
					int nIdx = (vIdx + 1) % 4;
					if (isFront[vIdx] && isFront[nIdx]) {
						// outPts and orgPts hold untransformed positions, so emitVertex applies
						// transform exactly once here too.
						emitVertex(consumer, outPts[vIdx][0], outPts[vIdx][1], outPts[vIdx][2], i + vIdx * stride, data, transform);
						emitVertex(consumer, outPts[nIdx][0], outPts[nIdx][1], outPts[nIdx][2], i + nIdx * stride, data, transform);
						emitVertex(consumer, orgPts[nIdx][0], orgPts[nIdx][1], orgPts[nIdx][2], i + nIdx * stride, data, transform);
						emitVertex(consumer, orgPts[vIdx][0], orgPts[vIdx][1], orgPts[vIdx][2], i + vIdx * stride, data, transform);
						emitVertex(consumer, orgPts[vIdx][0], orgPts[vIdx][1], orgPts[vIdx][2], i + vIdx * stride, data, transform);
						emitVertex(consumer, orgPts[nIdx][0], orgPts[nIdx][1], orgPts[nIdx][2], i + nIdx * stride, data, transform);
						emitVertex(consumer, outPts[nIdx][0], outPts[nIdx][1], outPts[nIdx][2], i + nIdx * stride, data, transform);
						emitVertex(consumer, outPts[vIdx][0], outPts[vIdx][1], outPts[vIdx][2], i + vIdx * stride, data, transform);
					} else if (!isFront[vIdx] && !isFront[nIdx]) {
						// Back-side edges start from the reversed vertex order, flipping the first
						// winding relative to the front case.
						emitVertex(consumer, outPts[nIdx][0], outPts[nIdx][1], outPts[nIdx][2], i + nIdx * stride, data, transform);
						emitVertex(consumer, outPts[vIdx][0], outPts[vIdx][1], outPts[vIdx][2], i + vIdx * stride, data, transform);
						emitVertex(consumer, orgPts[vIdx][0], orgPts[vIdx][1], orgPts[vIdx][2], i + vIdx * stride, data, transform);
						emitVertex(consumer, orgPts[nIdx][0], orgPts[nIdx][1], orgPts[nIdx][2], i + nIdx * stride, data, transform);
						emitVertex(consumer, orgPts[nIdx][0], orgPts[nIdx][1], orgPts[nIdx][2], i + nIdx * stride, data, transform);
						emitVertex(consumer, orgPts[vIdx][0], orgPts[vIdx][1], orgPts[vIdx][2], i + vIdx * stride, data, transform);
						emitVertex(consumer, outPts[vIdx][0], outPts[vIdx][1], outPts[vIdx][2], i + vIdx * stride, data, transform);
						emitVertex(consumer, outPts[nIdx][0], outPts[nIdx][1], outPts[nIdx][2], i + nIdx * stride, data, transform);
					}
				}
			}
		}
	}
}
