// Part of the stand-in host (the game can't be had here): what the game's entity tracker packets do
// for the joined client, in-process. Each client tick the client world's entities tick, then every
// server entity gets a client copy (created with its type's factory, under the same id and UUID),
// its position and angles are copied, and each tracked value that changed since it was last sent
// passes through its handler's packet codec into the copy's tracker (the copy hears of the change as
// it does in the game), and so does each changed equipment slot; copies of removed server entities
// are removed, while entities the client added itself stay. The client's own player is the server
// player's copy: a teleport on the server moves it, and its own moves and sneaking go to the server.
package standin;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2940;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

final class EntitySync {
    private final class_3218 serverWorld;
    private final class_638 clientWorld;
    private final class_3222 serverPlayer;
    private final class_746 clientPlayer;
    /** Per entity id: the bytes last sent for each tracked id. */
    private final Map<Integer, Map<Integer, byte[]>> sent = new HashMap<>();
    private double[] playerSynced;

    EntitySync(class_3218 serverWorld, class_638 clientWorld, class_3222 serverPlayer, class_746 clientPlayer) {
        this.serverWorld = serverWorld;
        this.clientWorld = clientWorld;
        this.serverPlayer = serverPlayer;
        this.clientPlayer = clientPlayer;
        this.playerSynced = place(serverPlayer);
    }

    void tick() {
        clientWorld.method_18116();
        clientWorld.setTimeOfDay(serverWorld.method_8532());
        for (class_1297 copy : clientWorld.allEntities()) {
            if (copy == clientPlayer || !sent.containsKey(copy.method_5628())) continue;
            class_1297 original = serverWorld.method_8469(copy.method_5628());
            if (original == null || original.method_31481() || original.method_5864() != copy.method_5864()) {
                clientWorld.method_2945(copy.method_5628(), class_1297.class_5529.field_26999);
                sent.remove(copy.method_5628());
            }
        }
        for (class_1297 original : serverWorld.allEntities()) {
            if (original.method_31481()) continue;
            if (original == serverPlayer) {
                syncPlayer();
                continue;
            }
            if (original instanceof class_3222) continue;
            class_1297 copy = clientWorld.method_8469(original.method_5628());
            if (copy == null) {
                copy = original.method_5864().method_5883(clientWorld, class_3730.field_16462);
                if (copy == null) continue;
                copy.method_5838(original.method_5628());
                copy.method_5826(original.method_5667());
                copy.method_5808(original.method_23317(), original.method_23318(), original.method_23321(),
                    original.method_36454(), original.method_36455());
                copyData(original, copy);
                copyMotion(original, copy);
                clientWorld.addEntity(copy);
            } else {
                copy.method_5814(original.method_23317(), original.method_23318(), original.method_23321());
                copyMotion(original, copy);
                copyData(original, copy);
            }
        }
    }

    /** The client's own player: a move on the server (a teleport) is copied, else its own move is sent. */
    private void syncPlayer() {
        double[] server = place(serverPlayer);
        if (!Arrays.equals(server, playerSynced)) {
            clientPlayer.method_5808(server[0], server[1], server[2], (float) server[3], (float) server[4]);
        } else {
            double[] client = place(clientPlayer);
            if (!Arrays.equals(client, playerSynced)) {
                serverPlayer.method_5808(client[0], client[1], client[2], (float) client[3], (float) client[4]);
            }
        }
        playerSynced = place(serverPlayer);
        serverPlayer.method_5660(clientPlayer.method_5715());
    }

    private static double[] place(class_1297 e) {
        return new double[] {e.method_23317(), e.method_23318(), e.method_23321(), e.method_36454(), e.method_36455()};
    }

    private static void copyMotion(class_1297 original, class_1297 copy) {
        copy.method_36456(original.method_36454());
        copy.method_36457(original.method_36455());
        copy.method_5847(original.method_5791());
        copy.method_5636(original.method_73188());
        copy.method_18799(original.method_18798());
        copy.method_24830(original.method_24828());
        copy.method_5660(original.method_5715());
        copy.method_5875(original.method_5740());
        if (original instanceof class_1309 living && copy instanceof class_1309 livingCopy) {
            livingCopy.field_6235 = living.field_6235;
        }
    }

    private void copyData(class_1297 original, class_1297 copy) {
        Map<Integer, byte[]> last = sent.computeIfAbsent(original.method_5628(), id -> new HashMap<>());
        class_2945 from = original.dataTracker();
        class_2945 to = copy.dataTracker();
        for (class_2940<?> key : from.keys()) copyValue(from, to, key, last);
        // Equipment goes by its own packet in the game, each changed slot's stack through the stack codec.
        if (original instanceof class_1309 living && copy instanceof class_1309 livingCopy) {
            for (class_1304 slot : class_1304.values()) {
                class_9129 out = new class_9129(Unpooled.buffer());
                class_1799.field_49268.encode(out, living.method_6118(slot));
                byte[] bytes = ByteBufUtil.getBytes(out);
                if (Arrays.equals(bytes, last.get(-1 - slot.ordinal()))) continue;
                last.put(-1 - slot.ordinal(), bytes);
                livingCopy.method_5673(slot, class_1799.field_49268.decode(new class_9129(Unpooled.wrappedBuffer(bytes))));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void copyValue(class_2945 from, class_2945 to, class_2940<T> key, Map<Integer, byte[]> last) {
        class_9139<? super class_9129, T> codec = (class_9139<? super class_9129, T>) key.comp_2328().method_56032();
        class_9129 out = new class_9129(Unpooled.buffer());
        codec.encode(out, from.method_12789(key));
        byte[] bytes = ByteBufUtil.getBytes(out);
        if (Arrays.equals(bytes, last.get(key.comp_2327()))) return;
        last.put(key.comp_2327(), bytes);
        T value = codec.decode(new class_9129(Unpooled.wrappedBuffer(bytes)));
        to.method_12778(key, value);
    }
}
