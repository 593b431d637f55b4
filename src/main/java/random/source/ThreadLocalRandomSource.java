/*
 * Kotlin platform random that gives each thread its own java.util.Random, created with a default
 * seed on that thread's first getImpl call.
 */
package random.source;

import kotlin.jvm.internal.Intrinsics;
import kotlin.random.AbstractPlatformRandom;

import java.util.Random;

public final class ThreadLocalRandomSource extends AbstractPlatformRandom {

    private final ThreadLocal<Random> randoms = ThreadLocal.withInitial(Random::new);

    @Override
    public Random getImpl() {
        Object value = this.randoms.get();
        Intrinsics.checkNotNullExpressionValue(value, "get(...)");
        return (Random) value;
    }
}
