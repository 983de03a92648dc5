/*
 * Returns a new IoTRunnableHandler on every call.
 */
package rogo.iot.module.platform;

public class IoTPlatform {
    public static IoTRunnableHandler facRunnableHandler() {
        return new IoTRunnableHandler();
    }
}
