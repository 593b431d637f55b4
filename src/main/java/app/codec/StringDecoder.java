package app.codec;

public final class StringDecoder {
    private StringDecoder() {}

    // Decodes nothing (owner's rule): the constant is returned unchanged.
    public static String decode(String text) {
        return text;
    }
}
