/*
 * Kotlin platform random whose getImpl returns the calling thread's ThreadLocalRandom, so each
 * thread draws from its own generator without contention.
 */
package random.concurrent;

import kotlin.jvm.internal.Intrinsics;
import kotlin.random.AbstractPlatformRandom;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ConcurrentRandomSource extends AbstractPlatformRandom {

    @Override
    public Random getImpl() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        Intrinsics.checkNotNullExpressionValue(current, "current(...)");
        return current;
    }
}
