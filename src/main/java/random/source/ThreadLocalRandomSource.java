package random.source;

import runtime.NullChecks;

import java.util.Random;

public final class ThreadLocalRandomSource extends RandomProvider {

    private final RandomHolder randoms = new RandomHolder();

    @Override
    public Random getRandom() {
        Object value = this.randoms.get();
        // Fails fast if the holder yields null instead of passing a null Random on.
        NullChecks.checkExpressionNotNull(value, "get(...)");
        return (Random) value;
    }
}
