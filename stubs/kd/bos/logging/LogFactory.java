// Stand-in for the platform's log factory (host program, not rebuilt): lines go to standard error with the class name.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("[INFO] " + name + ": " + message);
            }

            @Override
            public void info(String format, Object... args) {
                info(String.format(format.replace("{}", "%s"), args));
            }

            @Override
            public void error(String message) {
                System.err.println("[ERROR] " + name + ": " + message);
            }

            @Override
            public void error(Throwable t) {
                error(String.valueOf(t));
            }

            @Override
            public void error(String message, Throwable t) {
                error(message + ": " + t);
            }

            // Always true in this stub, so no caller ever skips info lines; a configured platform
            // logger answers by the level it is set to.
            @Override
            public boolean isInfoEnabled() {
                return true;
            }
        };
    }
}
