package com.vallalor.hyperapi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Helpers for loading the native library.
 */
final class HyperAPIUtil {

    private HyperAPIUtil() {
    }

    /**
     * Reads the stream to its end and closes it.
     *
     * @return The SHA-256 checksum of the stream's bytes as lower-case hex digits.
     */
    static String checksum(InputStream stream) throws IOException {
        try (DigestInputStream digestStream = new DigestInputStream(stream, MessageDigest.getInstance("SHA-256"))) {
            digestStream.transferTo(OutputStream.nullOutputStream());
            return HexFormat.of().formatHex(digestStream.getMessageDigest().digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-256.
            throw new InternalError(e);
        }
    }
}
