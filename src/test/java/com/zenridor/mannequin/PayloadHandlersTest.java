/*
 * Sends each client-to-server payload through ClientPlayNetworking, ticks the game once so the
 * server handles it, then checks the entity's state or the last reply recorded by
 * Connection.received(). Transforms covers pose slots, translation, move, rotate, absolute root
 * transforms, facing and the root transform revision they bump. Properties covers per-entity
 * settings with their trimming, length limits and refusals, where a refused value leaves the old
 * one in place. Lifecycle covers duplicate and delete with undo and redo, and the packed NPC list
 * reply; Guards covers permission level, distance and lock. Mannequins come from the /mannequin
 * create command followed by one tick, in a game from TestGame.fresh() for each test instance.
 */
package com.zenridor.mannequin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenridor.mannequin.entity.NpcModelType;
import com.zenridor.mannequin.entity.PoseableEntity;
import com.zenridor.mannequin.network.packet.BlockStatePayload;
import com.zenridor.mannequin.network.packet.BulkAbsoluteRootTransformPayload;
import com.zenridor.mannequin.network.packet.BulkAbsoluteRootTransformResultPayload;
import com.zenridor.mannequin.network.packet.BulkDeletePayload;
import com.zenridor.mannequin.network.packet.BulkDuplicatePayload;
import com.zenridor.mannequin.network.packet.BulkDuplicateResultPayload;
import com.zenridor.mannequin.network.packet.BulkMovePayload;
import com.zenridor.mannequin.network.packet.BulkNpcPropertyPayload;
import com.zenridor.mannequin.network.packet.BulkPosePayload;
import com.zenridor.mannequin.network.packet.BulkRotatePayload;
import com.zenridor.mannequin.network.packet.BulkTranslationPayload;
import com.zenridor.mannequin.network.packet.CapePayload;
import com.zenridor.mannequin.network.packet.DeleteEntityPayload;
import com.zenridor.mannequin.network.packet.DuplicateEntityPayload;
import com.zenridor.mannequin.network.packet.EquipmentPayload;
import com.zenridor.mannequin.network.packet.FacingPayload;
import com.zenridor.mannequin.network.packet.HidePartsPayload;
import com.zenridor.mannequin.network.packet.NpcLabelPayload;
import com.zenridor.mannequin.network.packet.NpcListRequestPayload;
import com.zenridor.mannequin.network.packet.NpcListResponsePayload;
import com.zenridor.mannequin.network.packet.NpcPropertyPayload;
import com.zenridor.mannequin.network.packet.ParticleSettingsPayload;
import com.zenridor.mannequin.network.packet.PosePayload;
import com.zenridor.mannequin.network.packet.RedoLifecyclePayload;
import com.zenridor.mannequin.network.packet.SkinPayload;
import com.zenridor.mannequin.network.packet.TranslationPayload;
import com.zenridor.mannequin.network.packet.UndoLifecyclePayload;
import java.util.List;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_8710;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import standin.Connection;
import standin.Game;

/** The client-to-server payload handlers, each reached through ClientPlayNetworking and one server tick. */
class PayloadHandlersTest {
    /**
     * Tolerance for positions computed in doubles; floats stored and read back unchanged are
     * compared exactly.
     */
    private static final double EPS = 1e-5;
    private final Game game = TestGame.fresh();

    /** Creates n mannequins with the mod's command and ticks once so each sets its anchor. */
    private List<PoseableEntity> create(int n) {
        game.command("/mannequin create " + n);
        game.tick();
        return TestGame.mannequins(game);
    }

    private PoseableEntity one() {
        return create(1).get(0);
    }

    /**
     * One tick per payload, so each send's effect shows by the next line and successive sends
     * apply in order.
     */
    private void send(class_8710 payload) {
        ClientPlayNetworking.send(payload);
        game.tick();
    }

    /**
     * Reads only the newest reply: an empty list fails the test, and a newer reply of another type
     * would throw ClassCastException.
     */
    private <T> T lastReceived(Class<T> type) {
        List<class_8710> got = Connection.received();
        assertFalse(got.isEmpty(), "nothing received");
        return type.cast(got.get(got.size() - 1));
    }

    /**
     * Compares by identity, so an entity counts as alive only while the world still maps its id to
     * this same object.
     */
    private boolean alive(PoseableEntity e) {
        return TestGame.world(game).method_8469(e.method_5628()) == e;
    }

    @Nested
    class Transforms {
        @Test
        void poseSetsSlotScaleAndExtraChannelAndBumpsRevisionForRootSlots() {
            PoseableEntity e = one();
            // Slot 5 is an ordinary pose slot; slot -1 sets the scale, and slot 37 goes to the
            // extra channel under the key "37".
            send(new PosePayload(e.method_5628(), 5, 0.5f));
            send(new PosePayload(e.method_5628(), -1, 2.0f));
            send(new PosePayload(e.method_5628(), 37, 1.25f));
            assertEquals(0.5f, e.getPoseData(5));
            assertEquals(2.0f, e.getPoseScale());
            assertEquals(1.25f, e.getPoseExtra().method_66563("37", 0f));
            // Slots 5, -1 and 37 leave the root revision at 0; slot 0 below moves it to 1.
            assertEquals(0, e.getRootTransformRevision());
            send(new PosePayload(e.method_5628(), 0, 0.3f));
            assertEquals(0.3f, e.getPoseData(0));
            assertEquals(1, e.getRootTransformRevision());
        }

        @Test
        void translationMovesTheEntityToAnchorPlusTranslation() {
            PoseableEntity e = one();
            class_243 anchor = e.getAnchorPosition();
            // Translation slot 1 is y: the entity moves to the anchor's y + 2 while x stays at the
            // anchor.
            send(new TranslationPayload(e.method_5628(), 1, 2.0f));
            assertEquals(2.0f, e.getTranslationData(1));
            assertEquals(anchor.field_1351 + 2.0, e.method_23318(), EPS);
            assertEquals(anchor.field_1352, e.method_23317(), EPS);
            // A translation counts as a root change.
            assertEquals(1, e.getRootTransformRevision());
        }

        @Test
        void bulkPoseAndBulkTranslationApplyEachEntry() {
            List<PoseableEntity> all = create(2);
            PoseableEntity a = all.get(0), b = all.get(1);
            send(new BulkPosePayload(List.of(
                new BulkPosePayload.Update(a.method_5628(), 3, 0.7f),
                new BulkPosePayload.Update(b.method_5628(), -1, 1.5f))));
            assertEquals(0.7f, a.getPoseData(3));
            assertEquals(1.5f, b.getPoseScale());
            // Slot 0 is x and slot 2 is z, so a ends 1 block along x and b 1 block back along z,
            // each from its own anchor.
            send(new BulkTranslationPayload(List.of(
                new BulkTranslationPayload.Update(a.method_5628(), 0, 1.0f),
                new BulkTranslationPayload.Update(b.method_5628(), 2, -1.0f))));
            assertEquals(a.getAnchorPosition().field_1352 + 1.0, a.method_23317(), EPS);
            assertEquals(b.getAnchorPosition().field_1350 - 1.0, b.method_23321(), EPS);
        }

        @Test
        void bulkMoveOffsetsEveryEntityThroughItsTranslation() {
            List<PoseableEntity> all = create(2);
            PoseableEntity a = all.get(0), b = all.get(1);
            double ax = a.method_23317(), bz = b.method_23321();
            // The offset (1, 0, -2) is written into each entity's translation data as well as
            // moving it, and it bumps the root revision.
            send(new BulkMovePayload(List.of(a.method_5628(), b.method_5628()), 1.0, 0.0, -2.0));
            assertEquals(ax + 1.0, a.method_23317(), EPS);
            assertEquals(bz - 2.0, b.method_23321(), EPS);
            assertEquals(1.0f, a.getTranslationData(0), 1e-5f);
            assertEquals(-2.0f, b.getTranslationData(2), 1e-5f);
            assertEquals(1, a.getRootTransformRevision());
        }

        @Test
        void bulkRotateOrbitsAroundThePivotAndTurnsTheRootPose() {
            PoseableEntity e = one(); // at (0.5, 65.01, 0.5)
            // After the id list come axis 1, angle pi/4 and the pivot (1.5, 65.01, 0.5), one block
            // along x from the entity. Worked: sqrt(0.5) ≈ 0.7071, so x ≈ 0.7929 and z ≈ 1.2071.
            send(new BulkRotatePayload(List.of(e.method_5628()), 1, (float) (Math.PI / 4), 1.5, 65.01, 0.5));
            // (-1, _, 0) from the pivot turned 45 degrees about Y is (-cos 45, _, sin 45).
            assertEquals(1.5 - Math.sqrt(0.5), e.method_23317(), 1e-4);
            assertEquals(0.5 + Math.sqrt(0.5), e.method_23321(), 1e-4);
            // Turning about Y keeps the feet at their height.
            assertEquals(65.01, e.method_23318(), 1e-4);
            // Axis 1 adds the angle to pose slot 1, and slot 0 stays 0.
            assertEquals((float) (Math.PI / 4), e.getPoseData(1), 1e-4f);
            assertEquals(0f, e.getPoseData(0), 1e-4f);
            assertEquals(1, e.getRootTransformRevision());
        }

        @Test
        void bulkAbsoluteRootTransformAcceptsMatchingRevisionAndRejectsStale() {
            PoseableEntity e = one();
            int id = e.method_5628();
            // Fields are id, position, three root angles, the revision 0 that matches the entity's
            // current one, then scale 1.5.
            send(new BulkAbsoluteRootTransformPayload(List.of(
                new BulkAbsoluteRootTransformPayload.Update(id, 2.5, 66.0, 3.5, 0.1f, 0.2f, 0.3f, 0, 1.5f))));
            // The reply holds one result per update, with whether it was accepted, the new
            // revision and the resulting state.
            var ok = lastReceived(BulkAbsoluteRootTransformResultPayload.class).results();
            assertEquals(1, ok.size());
            assertTrue(ok.get(0).accepted());
            assertEquals(1, ok.get(0).revision());
            assertEquals(2.5, ok.get(0).x());
            assertEquals(2.5, e.method_23317());
            assertEquals(66.0, e.method_23318());
            assertEquals(0.2f, e.getPoseData(1));
            assertEquals(1.5f, e.getPoseScale());

            // This update still carries revision 0 while the entity is now at 1.
            send(new BulkAbsoluteRootTransformPayload(List.of(
                new BulkAbsoluteRootTransformPayload.Update(id, 9.0, 66.0, 3.5, 0f, 0f, 0f, 0, 3.0f))));
            // A rejected result reports the server's current values, revision 1, x 2.5 and scale
            // 1.5, and the entity does not move to x 9.
            var stale = lastReceived(BulkAbsoluteRootTransformResultPayload.class).results().get(0);
            assertFalse(stale.accepted());
            assertEquals(1, stale.revision());
            assertEquals(2.5, stale.x());
            assertEquals(1.5f, stale.scale());
            assertEquals(2.5, e.method_23317());
        }

        @Test
        void facingSetsYawAndBumpsRevision() {
            PoseableEntity e = one();
            send(new FacingPayload(e.method_5628(), 90f));
            assertEquals(90f, e.method_36454());
            assertEquals(90f, e.method_73188());
            // A facing change counts as a root change.
            assertEquals(1, e.getRootTransformRevision());
        }
    }

    @Nested
    class Properties {
        @Test
        void npcPropertySetsSneaking() {
            PoseableEntity e = one();
            send(new NpcPropertyPayload(e.method_5628(), NpcPropertyPayload.PROPERTY_SNEAKING, 1));
            assertTrue(e.isNpcSneaking());
        }

        @Test
        void modelTypeChangeResetsPoseAndEquipsSnowGolemHead() {
            PoseableEntity e = one();
            // A pose slot and a hidden part are set first, so that the reset on a model change can
            // be seen.
            send(new PosePayload(e.method_5628(), 5, 0.5f));
            send(new HidePartsPayload(e.method_5628(), "head"));
            send(new NpcPropertyPayload(e.method_5628(), NpcPropertyPayload.PROPERTY_MODEL_TYPE, NpcModelType.SNOW_GOLEM.id()));
            assertEquals(NpcModelType.SNOW_GOLEM.id(), e.getNpcModelType());
            assertEquals(0f, e.getPoseData(5));
            assertEquals("", e.getHiddenPartsRaw());
            assertEquals(1, e.getRootTransformRevision());
            // Switching to SNOW_GOLEM puts class_1802.field_17519 in slot class_1304.field_6169.
            assertTrue(e.method_6118(class_1304.field_6169).method_31574(class_1802.field_17519));
        }

        @Test
        void bulkNpcPropertyLocksDirectlyAndSkipsLaterEditsOfTheLockedEntity() {
            List<PoseableEntity> all = create(2);
            PoseableEntity a = all.get(0), b = all.get(1);
            // Entries apply in order: b's lock takes effect at once, so the third entry, an edit
            // to the now-locked b, is skipped while a's edit goes through.
            send(new BulkNpcPropertyPayload(List.of(
                new BulkNpcPropertyPayload.Update(a.method_5628(), NpcPropertyPayload.PROPERTY_SNEAKING, 1),
                new BulkNpcPropertyPayload.Update(b.method_5628(), NpcPropertyPayload.PROPERTY_LOCKED, 1),
                new BulkNpcPropertyPayload.Update(b.method_5628(), NpcPropertyPayload.PROPERTY_SNEAKING, 1))));
            assertTrue(a.isNpcSneaking());
            assertTrue(b.isNpcLocked());
            assertFalse(b.isNpcSneaking());
        }

        @Test
        void blockStateStoresNormalizedKnownIdAndRefusesUnknown() {
            PoseableEntity e = one();
            // Surrounding spaces are trimmed and the minecraft namespace is added.
            send(new BlockStatePayload(e.method_5628(), "  oak_planks "));
            assertEquals("minecraft:oak_planks", e.getBlockStateId());
            // An id naming no known block is ignored, and the old one stays.
            send(new BlockStatePayload(e.method_5628(), "minecraft:not_a_block"));
            assertEquals("minecraft:oak_planks", e.getBlockStateId());
        }

        @Test
        void particleSettingsAreTrimmedAndTooLongRefused() {
            PoseableEntity e = one();
            // Only the surrounding spaces are removed; the pipe-separated content is stored as
            // sent.
            send(new ParticleSettingsPayload(e.method_5628(), " minecraft:heart|4|0.5|0.1|false|true "));
            assertEquals("minecraft:heart|4|0.5|0.1|false|true", e.getParticleSettings());
            // A 257-character value is refused, keeping the previous settings.
            send(new ParticleSettingsPayload(e.method_5628(), "x".repeat(257)));
            assertEquals("minecraft:heart|4|0.5|0.1|false|true", e.getParticleSettings());
        }

        @Test
        void skinAcceptsUserPrefixAndShortBareNameButRefusesLongBareName() {
            PoseableEntity e = one();
            // A user: prefix is kept after trimming.
            send(new SkinPayload(e.method_5628(), " user:Notch "));
            assertEquals("user:Notch", e.getSkinUsername());
            send(new SkinPayload(e.method_5628(), "Alex"));
            assertEquals("Alex", e.getSkinUsername());
            // A bare name of 4 characters passes, but this 17-character one is refused.
            send(new SkinPayload(e.method_5628(), "ABCDEFGHIJKLMNOPQ")); // 17 characters
            assertEquals("Alex", e.getSkinUsername());
        }

        @Test
        void capeAcceptsIdentifierAndNoneButRefusesUnparsable() {
            PoseableEntity e = one();
            send(new CapePayload(e.method_5628(), "mannequin:capes/red"));
            assertEquals("mannequin:capes/red", e.getCapeTextureOverride());
            // "Bad Cape" does not parse as an identifier and is ignored; the word none is taken as
            // is.
            send(new CapePayload(e.method_5628(), "Bad Cape"));
            assertEquals("mannequin:capes/red", e.getCapeTextureOverride());
            send(new CapePayload(e.method_5628(), "none"));
            assertEquals("none", e.getCapeTextureOverride());
        }

        @Test
        void equipmentGoesToTheNamedSlot() {
            PoseableEntity e = one();
            send(new EquipmentPayload(e.method_5628(), "head", new class_1799(class_1802.field_8805)));
            assertTrue(e.method_6118(class_1304.field_6169).method_31574(class_1802.field_8805));
            // Slot field_6173 stays empty, so the item went only to the slot named head.
            assertTrue(e.method_6118(class_1304.field_6173).method_7960());
        }

        @Test
        void villagerModelRefusesNonEmptyEquipment() {
            PoseableEntity e = one();
            send(new NpcPropertyPayload(e.method_5628(), NpcPropertyPayload.PROPERTY_MODEL_TYPE, NpcModelType.VILLAGER.id()));
            // Once the model is VILLAGER, a non-empty stack sent for mainhand is refused.
            send(new EquipmentPayload(e.method_5628(), "mainhand", new class_1799(class_1802.field_8802)));
            assertTrue(e.method_6118(class_1304.field_6173).method_7960());
        }

        @Test
        void hiddenPartsStoredAndOver512Refused() {
            PoseableEntity e = one();
            // Stored raw as the comma-separated text sent.
            send(new HidePartsPayload(e.method_5628(), "head,left_arm"));
            assertEquals("head,left_arm", e.getHiddenPartsRaw());
            // 513 characters is over the 512 limit, so the earlier value stays.
            send(new HidePartsPayload(e.method_5628(), "a".repeat(513)));
            assertEquals("head,left_arm", e.getHiddenPartsRaw());
        }

        @Test
        void labelIsCutTo64Characters() {
            PoseableEntity e = one();
            // An over-long label is cut, not refused: 70 characters become 64.
            send(new NpcLabelPayload(e.method_5628(), "L".repeat(70)));
            assertEquals("L".repeat(64), e.getNpcLabel());
        }
    }

    @Nested
    class Lifecycle {
        @Test
        void duplicateSpawnsCopyAtPlusOnePointFiveAndUndoRedoRemoveAndRestoreIt() throws InterruptedException {
            PoseableEntity src = one();
            send(new SkinPayload(src.method_5628(), "Alex"));
            Thread.sleep(550); // the per-player duplicate cooldown may still run from an earlier test
            // The copy appears 1.5 blocks along x from the source's anchor and carries its skin.
            send(new DuplicateEntityPayload(src.method_5628()));
            List<PoseableEntity> all = TestGame.mannequins(game);
            assertEquals(2, all.size());
            PoseableEntity copy = all.get(1);
            assertEquals(src.getAnchorPosition().field_1352 + 1.5, copy.method_23317(), EPS);
            assertEquals("Alex", copy.getSkinUsername());

            // Undo removes the copy, leaving only the source; redo brings a copy back at the same
            // spot with the same skin.
            send(new UndoLifecyclePayload());
            assertEquals(List.of(src), TestGame.mannequins(game));
            send(new RedoLifecyclePayload());
            all = TestGame.mannequins(game);
            assertEquals(2, all.size());
            assertEquals(src.getAnchorPosition().field_1352 + 1.5, all.get(1).method_23317(), EPS);
            assertEquals("Alex", all.get(1).getSkinUsername());
        }

        @Test
        void bulkDuplicateRepliesWithNewIdsAndUndoRemovesThem() {
            List<PoseableEntity> src = create(2);
            send(new BulkDuplicatePayload(List.of(src.get(0).method_5628(), src.get(1).method_5628()), true));
            // The reply lists the new entity ids, the first being the copy of the first source.
            List<Integer> ids = lastReceived(BulkDuplicateResultPayload.class).entityIds();
            assertEquals(2, ids.size());
            assertEquals(4, TestGame.mannequins(game).size());
            PoseableEntity firstCopy = (PoseableEntity) TestGame.world(game).method_8469(ids.get(0));
            assertEquals(src.get(0).getAnchorPosition().field_1352 + 1.5, firstCopy.method_23317(), EPS);

            // A single undo removes both copies of the bulk action.
            send(new UndoLifecyclePayload());
            assertEquals(src, TestGame.mannequins(game));
        }

        @Test
        void bulkDeleteSkipsLockedAndUndoRespawnsTheDeletedThenRedoDeletesAgain() {
            List<PoseableEntity> src = create(2);
            PoseableEntity a = src.get(0), b = src.get(1);
            // The label lets the respawned entity be told apart from b.
            send(new NpcLabelPayload(a.method_5628(), "gone"));
            send(new NpcPropertyPayload(b.method_5628(), NpcPropertyPayload.PROPERTY_LOCKED, 1));
            // Locked b is skipped, so only a is removed.
            send(new BulkDeletePayload(List.of(a.method_5628(), b.method_5628())));
            assertFalse(alive(a));
            assertEquals(List.of(b), TestGame.mannequins(game));

            // Undo respawns a as a new object, so it is matched by label and x rather than
            // identity; a still holds its last position.
            send(new UndoLifecyclePayload());
            List<PoseableEntity> all = TestGame.mannequins(game);
            assertEquals(2, all.size());
            PoseableEntity back = all.get(1);
            assertEquals("gone", back.getNpcLabel());
            assertEquals(a.method_23317(), back.method_23317(), EPS);

            // Redo deletes the respawned entity again and leaves b.
            send(new RedoLifecyclePayload());
            assertEquals(List.of(b), TestGame.mannequins(game));
        }

        @Test
        void deleteEntityRemovesIt() {
            PoseableEntity e = one();
            send(new DeleteEntityPayload(e.method_5628()));
            assertFalse(alive(e));
            assertTrue(TestGame.mannequins(game).isEmpty());
        }

        @Test
        void deleteEntityLeavesALockedOne() {
            PoseableEntity e = one();
            // A locked entity ignores the delete.
            send(new NpcPropertyPayload(e.method_5628(), NpcPropertyPayload.PROPERTY_LOCKED, 1));
            send(new DeleteEntityPayload(e.method_5628()));
            assertTrue(alive(e));
        }

        @Test
        void npcListRepliesWithPackedSanitizedRecords() {
            List<PoseableEntity> all = create(2);
            PoseableEntity a = all.get(0), b = all.get(1);
            // The | in the label would clash with the record's field separator, so the reply turns
            // it into a space.
            send(new NpcLabelPayload(a.method_5628(), "Bob|x"));
            send(new NpcPropertyPayload(b.method_5628(), NpcPropertyPayload.PROPERTY_LOCKED, 1));
            send(new NpcListRequestPayload());
            // Each record is id, label, skin, two zeros, x y z to two decimals, then 1 and the
            // locked flag, all joined by |; records are joined by newlines with none after the
            // last, and b's label is empty.
            String expected = a.method_5628() + "|Bob x|Steve|0|0|" + f(-0.3) + "|" + f(65.01) + "|" + f(0.5) + "|" + f(1) + "|0\n"
                + b.method_5628() + "|" + "|Steve|0|0|" + f(1.3) + "|" + f(65.01) + "|" + f(0.5) + "|" + f(1) + "|1";
            assertEquals(expected, lastReceived(NpcListResponsePayload.class).packedEntries());
        }

        /**
         * String.format uses the default locale, so its decimal mark appears here as in the
         * expected text.
         */
        private static String f(double v) {
            return String.format("%.2f", v);
        }
    }

    @Nested
    class Guards {
        @Test
        void nonOperatorIsRefused() {
            PoseableEntity e = one();
            // The player drops to level 0 for this send only, and finally restores level 4 even if
            // the send throws.
            game.player.setPermissionLevel(0);
            try {
                send(new PosePayload(e.method_5628(), 5, 0.5f));
            } finally {
                game.player.setPermissionLevel(4);
            }
            assertEquals(0f, e.getPoseData(5));
        }

        @Test
        void entityFartherThan16BlocksIsRefused() {
            PoseableEntity e = one();
            // Placed 16.5 blocks along x from the entity, just past the 16-block reach, so the
            // skin stays at the default Steve.
            game.player.method_5808(e.method_23317() + 16.5, 65.0, 0.5, 0f, 0f);
            send(new SkinPayload(e.method_5628(), "Alex"));
            assertEquals("Steve", e.getSkinUsername());
        }

        @Test
        void lockedEntityRefusesEditsUntilUnlockedByProperty7() {
            PoseableEntity e = one();
            int id = e.method_5628();
            // While locked, both the pose edit and the sneaking property are dropped; setting
            // PROPERTY_LOCKED back to 0 is still accepted, after which edits work again.
            send(new NpcPropertyPayload(id, NpcPropertyPayload.PROPERTY_LOCKED, 1));
            send(new PosePayload(id, 5, 0.5f));
            send(new NpcPropertyPayload(id, NpcPropertyPayload.PROPERTY_SNEAKING, 1));
            assertEquals(0f, e.getPoseData(5));
            assertFalse(e.isNpcSneaking());
            send(new NpcPropertyPayload(id, NpcPropertyPayload.PROPERTY_LOCKED, 0));
            send(new PosePayload(id, 5, 0.5f));
            assertFalse(e.isNpcLocked());
            assertEquals(0.5f, e.getPoseData(5));
        }
    }
}
