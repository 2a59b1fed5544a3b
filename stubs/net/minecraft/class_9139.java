// Stand-in for the game's packet codec: encodes a value into a buffer and decodes it back; the game can't be had here.
package net.minecraft;

import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Only decode and encode are declared here; the game's codec interface also has default methods
 * such as xmap and dispatch, which this stub lacks.
 */
public interface class_9139<B, V> {
    V decode(B buf);

    void encode(B buf, V value);

    /** A codec that writes nothing and always decodes the given instance. */
    static <B, V> class_9139<B, V> method_56431(V instance) {
        // The value passed to encode is ignored here; the game's unit codec throws
        // IllegalStateException when asked to encode anything not equal to the given instance.
        return of((buf, value) -> { }, buf -> instance);
    }

    static <B, V> class_9139<B, V> of(java.util.function.BiConsumer<B, V> encoder, Function<B, V> decoder) {
        return new class_9139<>() {
            @Override
            public V decode(B buf) { return decoder.apply(buf); }

            @Override
            public void encode(B buf, V value) { encoder.accept(buf, value); }
        };
    }

    static <B, C, T1> class_9139<B, C> method_56434(
        class_9139<? super B, T1> c1, Function<C, T1> f1, Function<T1, C> to) {
        return of((buf, v) -> c1.encode(buf, f1.apply(v)), buf -> to.apply(c1.decode(buf)));
    }

    static <B, C, T1, T2> class_9139<B, C> method_56435(
        class_9139<? super B, T1> c1, Function<C, T1> f1, class_9139<? super B, T2> c2, Function<C, T2> f2,
        BiFunction<T1, T2, C> to) {
        return of((buf, v) -> { c1.encode(buf, f1.apply(v)); c2.encode(buf, f2.apply(v)); },
            buf -> to.apply(c1.decode(buf), c2.decode(buf)));
    }

    static <B, C, T1, T2, T3> class_9139<B, C> method_56436(
        class_9139<? super B, T1> c1, Function<C, T1> f1, class_9139<? super B, T2> c2, Function<C, T2> f2,
        class_9139<? super B, T3> c3, Function<C, T3> f3, Function3<T1, T2, T3, C> to) {
        return of((buf, v) -> { c1.encode(buf, f1.apply(v)); c2.encode(buf, f2.apply(v)); c3.encode(buf, f3.apply(v)); },
            buf -> {
                T1 a = c1.decode(buf); T2 b = c2.decode(buf); T3 c = c3.decode(buf);
                return to.apply(a, b, c);
            });
    }

    static <B, C, T1, T2, T3, T4> class_9139<B, C> method_56905(
        class_9139<? super B, T1> c1, Function<C, T1> f1, class_9139<? super B, T2> c2, Function<C, T2> f2,
        class_9139<? super B, T3> c3, Function<C, T3> f3, class_9139<? super B, T4> c4, Function<C, T4> f4,
        Function4<T1, T2, T3, T4, C> to) {
        return of((buf, v) -> {
            c1.encode(buf, f1.apply(v)); c2.encode(buf, f2.apply(v)); c3.encode(buf, f3.apply(v)); c4.encode(buf, f4.apply(v));
        }, buf -> {
            T1 a = c1.decode(buf); T2 b = c2.decode(buf); T3 c = c3.decode(buf); T4 d = c4.decode(buf);
            return to.apply(a, b, c, d);
        });
    }

    static <B, C, T1, T2, T3, T4, T5> class_9139<B, C> method_56906(
        class_9139<? super B, T1> c1, Function<C, T1> f1, class_9139<? super B, T2> c2, Function<C, T2> f2,
        class_9139<? super B, T3> c3, Function<C, T3> f3, class_9139<? super B, T4> c4, Function<C, T4> f4,
        class_9139<? super B, T5> c5, Function<C, T5> f5, Function5<T1, T2, T3, T4, T5, C> to) {
        return of((buf, v) -> {
            c1.encode(buf, f1.apply(v)); c2.encode(buf, f2.apply(v)); c3.encode(buf, f3.apply(v)); c4.encode(buf, f4.apply(v));
            c5.encode(buf, f5.apply(v));
        }, buf -> {
            T1 a = c1.decode(buf); T2 b = c2.decode(buf); T3 c = c3.decode(buf); T4 d = c4.decode(buf); T5 e = c5.decode(buf);
            return to.apply(a, b, c, d, e);
        });
    }

    static <B, C, T1, T2, T3, T4, T5, T6> class_9139<B, C> method_58025(
        class_9139<? super B, T1> c1, Function<C, T1> f1, class_9139<? super B, T2> c2, Function<C, T2> f2,
        class_9139<? super B, T3> c3, Function<C, T3> f3, class_9139<? super B, T4> c4, Function<C, T4> f4,
        class_9139<? super B, T5> c5, Function<C, T5> f5, class_9139<? super B, T6> c6, Function<C, T6> f6,
        Function6<T1, T2, T3, T4, T5, T6, C> to) {
        return of((buf, v) -> {
            c1.encode(buf, f1.apply(v)); c2.encode(buf, f2.apply(v)); c3.encode(buf, f3.apply(v)); c4.encode(buf, f4.apply(v));
            c5.encode(buf, f5.apply(v)); c6.encode(buf, f6.apply(v));
        }, buf -> {
            T1 a = c1.decode(buf); T2 b = c2.decode(buf); T3 c = c3.decode(buf); T4 d = c4.decode(buf); T5 e = c5.decode(buf);
            T6 f = c6.decode(buf);
            return to.apply(a, b, c, d, e, f);
        });
    }

    static <B, C, T1, T2, T3, T4, T5, T6, T7, T8, T9> class_9139<B, C> method_67079(
        class_9139<? super B, T1> c1, Function<C, T1> f1, class_9139<? super B, T2> c2, Function<C, T2> f2,
        class_9139<? super B, T3> c3, Function<C, T3> f3, class_9139<? super B, T4> c4, Function<C, T4> f4,
        class_9139<? super B, T5> c5, Function<C, T5> f5, class_9139<? super B, T6> c6, Function<C, T6> f6,
        class_9139<? super B, T7> c7, Function<C, T7> f7, class_9139<? super B, T8> c8, Function<C, T8> f8,
        class_9139<? super B, T9> c9, Function<C, T9> f9, Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, C> to) {
        return of((buf, v) -> {
            c1.encode(buf, f1.apply(v)); c2.encode(buf, f2.apply(v)); c3.encode(buf, f3.apply(v)); c4.encode(buf, f4.apply(v));
            c5.encode(buf, f5.apply(v)); c6.encode(buf, f6.apply(v)); c7.encode(buf, f7.apply(v)); c8.encode(buf, f8.apply(v));
            c9.encode(buf, f9.apply(v));
        }, buf -> {
            T1 a = c1.decode(buf); T2 b = c2.decode(buf); T3 c = c3.decode(buf); T4 d = c4.decode(buf); T5 e = c5.decode(buf);
            T6 f = c6.decode(buf); T7 g = c7.decode(buf); T8 h = c8.decode(buf); T9 i = c9.decode(buf);
            return to.apply(a, b, c, d, e, f, g, h, i);
        });
    }

    static <B, C, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> class_9139<B, C> method_74966(
        class_9139<? super B, T1> c1, Function<C, T1> f1, class_9139<? super B, T2> c2, Function<C, T2> f2,
        class_9139<? super B, T3> c3, Function<C, T3> f3, class_9139<? super B, T4> c4, Function<C, T4> f4,
        class_9139<? super B, T5> c5, Function<C, T5> f5, class_9139<? super B, T6> c6, Function<C, T6> f6,
        class_9139<? super B, T7> c7, Function<C, T7> f7, class_9139<? super B, T8> c8, Function<C, T8> f8,
        class_9139<? super B, T9> c9, Function<C, T9> f9, class_9139<? super B, T10> c10, Function<C, T10> f10,
        Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, C> to) {
        return of((buf, v) -> {
            c1.encode(buf, f1.apply(v)); c2.encode(buf, f2.apply(v)); c3.encode(buf, f3.apply(v)); c4.encode(buf, f4.apply(v));
            c5.encode(buf, f5.apply(v)); c6.encode(buf, f6.apply(v)); c7.encode(buf, f7.apply(v)); c8.encode(buf, f8.apply(v));
            c9.encode(buf, f9.apply(v)); c10.encode(buf, f10.apply(v));
        }, buf -> {
            T1 a = c1.decode(buf); T2 b = c2.decode(buf); T3 c = c3.decode(buf); T4 d = c4.decode(buf); T5 e = c5.decode(buf);
            T6 f = c6.decode(buf); T7 g = c7.decode(buf); T8 h = c8.decode(buf); T9 i = c9.decode(buf); T10 j = c10.decode(buf);
            return to.apply(a, b, c, d, e, f, g, h, i, j);
        });
    }

    interface Function3<A, B, C, R> { R apply(A a, B b, C c); }

    interface Function4<A, B, C, D, R> { R apply(A a, B b, C c, D d); }

    interface Function5<A, B, C, D, E, R> { R apply(A a, B b, C c, D d, E e); }

    interface Function6<A, B, C, D, E, F, R> { R apply(A a, B b, C c, D d, E e, F f); }

    interface Function9<A, B, C, D, E, F, G, H, I, R> { R apply(A a, B b, C c, D d, E e, F f, G g, H h, I i); }

    interface Function10<A, B, C, D, E, F, G, H, I, J, R> { R apply(A a, B b, C c, D d, E e, F f, G g, H h, I i, J j); }
}
