package kd.sdk.sihc.soehrr.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Spread JSON is stored and exchanged compressed: "base64" followed by the Base64 of the gzipped
 * UTF-8 text. Objects kept in page caches and custom parameters travel as Base64 of their Java
 * serialization.
 */
public final class GzipTools {

    private static final String PREFIX = "base64";

    private GzipTools() {
    }

    /**
     * Null stays null.
     */
    public static String compressJson(String json) {
        if (json == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("compressJson failed", e);
        }
        return PREFIX + Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * Text without the "base64" prefix is not compressed and comes back as it is (null included).
     */
    public static String uncompressJson(String compressed) {
        if (compressed == null || !compressed.startsWith(PREFIX)) {
            return compressed;
        }
        byte[] zipped = Base64.getMimeDecoder().decode(compressed.substring(PREFIX.length()));
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = gzip.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("uncompressJson failed", e);
        }
    }

    /**
     * The object (and everything it holds) must be Serializable. Null stays null.
     */
    public static String toByteSerialized(Object obj) {
        if (obj == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalStateException("toByteSerialized failed: " + obj.getClass().getName(), e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * Reverse of toByteSerialized; null or blank gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T deSerializedBytes(String serialized) {
        if (serialized == null || serialized.trim().isEmpty()) {
            return null;
        }
        byte[] bytes = Base64.getMimeDecoder().decode(serialized);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("deSerializedBytes failed", e);
        }
    }
}
