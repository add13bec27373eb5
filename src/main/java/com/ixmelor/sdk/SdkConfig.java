package com.ixmelor.sdk;

/**
 * What the SDK knows of its settings and of the device it runs on.
 */
public class SdkConfig {
    /** Null until the SDK's settings are known. */
    public Settings settings = null;
    public Device device = new Device();

    public static class Settings {
        public boolean forwardedForDisabled;
    }

    public static class Device {
        public String ipAddress = "";
    }
}
