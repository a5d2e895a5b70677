/* Stand-in for the host platform: checks and normalizes a stored file path. */
package kd.bos.web.actions.utils;

public class FilePathUtil {

    /**
     * Returns the path with '/' separators and no doubled slashes. A path that climbs out of its
     * folder ("..") or is empty is refused with IllegalArgumentException. The type (e.g. "attach")
     * names the file store and is not part of the path.
     */
    public static String dealPath(String path, String type) {
        if (path == null || path.trim().isEmpty()) {
            throw new IllegalArgumentException("empty " + type + " path");
        }
        String normalized = path.trim().replace('\\', '/').replaceAll("/{2,}", "/");
        for (String part : normalized.split("/")) {
            if ("..".equals(part)) {
                throw new IllegalArgumentException("illegal " + type + " path: " + path);
            }
        }
        return normalized;
    }
}
