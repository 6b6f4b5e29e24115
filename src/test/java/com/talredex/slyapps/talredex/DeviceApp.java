package com.talredex.slyapps.talredex;

/**
 * The app as a device starts it: install-time permissions granted and a network connected before
 * App starts (Parse reads both when it initialises).
 */
public class DeviceApp extends App {

    @Override
    public void onCreate() {
        Backend.grant(this);
        super.onCreate();
    }
}
