package rogo.iot.module.platform;

/**
 * Log of the module: the tag and its messages on one line.
 */
public class ILogR {
    public static void D(String tag, Object... msgs) {
        System.out.println(line(tag, msgs));
    }

    public static void E(String tag, Object... msgs) {
        System.err.println(line(tag, msgs));
    }

    /**
     * Each message follows the tag after one space. With no messages the line is the tag alone.
     */
    private static String line(String tag, Object... msgs) {
        StringBuilder builder = new StringBuilder(tag);
        for (Object msg : msgs)
            builder.append(' ').append(msg);
        return builder.toString();
    }
}
