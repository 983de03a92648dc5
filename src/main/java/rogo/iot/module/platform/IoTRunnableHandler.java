package rogo.iot.module.platform;

/**
 * Runs what is posted on the calling thread: a plain JVM has no main loop to post to.
 */
public class IoTRunnableHandler {
    public void post(Runnable runnable) {
        runnable.run();
    }
}
