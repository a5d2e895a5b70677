/* Stand-in for the host platform (kd.bos.*): loggers that write to stderr, with {} placeholders filled from the arguments. */
package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz.getSimpleName());
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        @Override
        public void debug(String message, Object... args) {
            if (Boolean.getBoolean("log.debug")) {
                write("DEBUG", message, args);
            }
        }

        @Override
        public void info(String message, Object... args) {
            write("INFO", message, args);
        }

        @Override
        public void warn(String message, Object... args) {
            write("WARN", message, args);
        }

        @Override
        public void error(String message, Object... args) {
            write("ERROR", message, args);
        }

        /**
         * Unlike the platform's logger, which goes through its configured log output, each line
         * goes straight to stderr; for example ("a {} b", 1, 2) prints "a 1 b" and drops the 2.
         */
        private void write(String level, String message, Object... args) {
            Object[] values = args == null ? new Object[0] : args;
            StringBuilder sb = new StringBuilder();
            int used = 0;
            int from = 0;
            String text = String.valueOf(message);
            int at = text.indexOf("{}");
            while (at >= 0 && used < values.length) {
                sb.append(text, from, at).append(values[used++]);
                from = at + 2;
                at = text.indexOf("{}", from);
            }
            sb.append(text.substring(from));
            Throwable thrown = null;
            if (used < values.length && values[values.length - 1] instanceof Throwable) {
                thrown = (Throwable) values[values.length - 1];
            }
            String time = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
            synchronized (System.err) {
                System.err.println(time + " " + level + " " + name + " - " + sb);
                if (thrown != null) {
                    thrown.printStackTrace(System.err);
                }
            }
        }
    }
}
