// Stand-in for the platform's kd.bos.logging.LogFactory: loggers that print to standard error. Info lines
// print only when the system property standin.log is "info" or "debug"; errors always print.
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new PrintLog(type.getSimpleName());
    }

    private static final class PrintLog implements Log {
        private final String name;

        PrintLog(String name) {
            this.name = name;
        }

        private static boolean on(String level) {
            String l = System.getProperty("standin.log", "warn");
            return "debug".equals(l) || ("info".equals(l) && !"DEBUG".equals(level));
        }

        private void print(String level, String msg, Throwable t) {
            if ("INFO".equals(level) || "DEBUG".equals(level)) {
                if (!on(level)) return;
            }
            System.err.println(level + " " + name + ": " + msg);
            // A real logger writes the stack trace along with the message. Here a stack trace
            // prints only when standin.log is info or debug, or for an error when standin.trace is
            // true; otherwise only the throwable's one-line text follows.
            if (t != null && (on("INFO") || "ERROR".equals(level) && Boolean.getBoolean("standin.trace"))) {
                t.printStackTrace();
            } else if (t != null) {
                System.err.println("  " + t);
            }
        }

        private static String format(String format, Object... args) {
            if (format == null || args == null) return format;
            StringBuilder sb = new StringBuilder();
            int a = 0, i = 0;
            while (i < format.length()) {
                int j = format.indexOf("{}", i);
                if (j < 0 || a >= args.length) {
                    sb.append(format, i, format.length());
                    break;
                }
                sb.append(format, i, j).append(args[a++]);
                i = j + 2;
            }
            return sb.toString();
        }

        private static Throwable last(Object... args) {
            return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        }

        public void info(String msg) {
            print("INFO", msg, null);
        }

        public void info(String format, Object... args) {
            print("INFO", format(format, args), last(args));
        }

        public void debug(String format, Object... args) {
            print("DEBUG", format(format, args), last(args));
        }

        public void error(String msg) {
            print("ERROR", msg, null);
        }

        public void error(String msg, Throwable t) {
            print("ERROR", msg, t);
        }

        public void error(Throwable t) {
            print("ERROR", String.valueOf(t), t);
        }

        public void error(String format, Object... args) {
            print("ERROR", format(format, args), last(args));
        }

        public boolean isDebugEnabled() {
            return on("DEBUG");
        }
    }
}
