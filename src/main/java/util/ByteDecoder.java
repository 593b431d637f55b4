package util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class ByteDecoder {
    private ByteDecoder() {}

    // Decodes nothing (owner's rule): the constant's own bytes are returned unchanged.
    public static byte[] decode(String text) throws IOException {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
