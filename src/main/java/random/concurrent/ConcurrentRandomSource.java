package random.concurrent;

import random.source.RandomProvider;
import runtime.NullChecks;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ConcurrentRandomSource extends RandomProvider {

    @Override
    public Random getRandom() {
        // Returns the calling thread's instance; it should not be handed to another thread.
        ThreadLocalRandom current = ThreadLocalRandom.current();
        NullChecks.checkExpressionNotNull(current, "current(...)");
        return current;
    }
}
