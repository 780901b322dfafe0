// Stand-in for the platform's log (host program, not rebuilt).
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String format, Object... args);

    void error(String message);

    void error(Throwable t);

    void error(String message, Throwable t);

    boolean isInfoEnabled();
}
