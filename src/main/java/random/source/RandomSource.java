/*
 * Abstract int source with a shared default instance, built around Kotlin's
 * DefaultConstructorMarker constructor pattern.
 */
package random.source;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.Serializable;

public abstract class RandomSource {

    /**
     * DEFAULT is created before delegate, but its nextInt reads the delegate at call time, so the
     * static init order does not matter.
     */
    public static final DefaultRandomSource DEFAULT = new DefaultRandomSource(null);

    private static final RandomSource delegate = platform.PlatformSupport.RandomSourceFactory.createDefault();

    public static final RandomSource getDelegate() {
        return delegate;
    }

    public abstract int nextInt(int bound);

    public static final class DefaultRandomSource extends RandomSource implements Serializable {

        /**
         * The marker is ignored; it only delegates to the private constructor.
         */
        public DefaultRandomSource(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public int nextInt(int bound) {
            return RandomSource.getDelegate().nextInt(bound);
        }

        private DefaultRandomSource() {
        }
    }
}
