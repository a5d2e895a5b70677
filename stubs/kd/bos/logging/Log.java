/* Stand-in for the host platform (kd.bos.*): a logger (see LogFactory). */
package kd.bos.logging;

public interface Log {
    /** Written only when the system property log.debug is true. */
    void debug(String message, Object... args);

    void info(String message, Object... args);

    void warn(String message, Object... args);

    /** A Throwable as last argument that no {} takes is printed with its stack trace. */
    void error(String message, Object... args);
}
