/*
 * Drives two output pins through a native library loaded once, when the eager singleton is
 * created. Each setter maps its boolean to level 1 or 0 and reports success only when the native
 * write returns 1.
 */
package com.calvanor.tools;

public class ModuleManager {

    private static final ModuleManager instance = new ModuleManager();

    private final int lowLevelA = 0;
    private final int highLevelB = 1;
    private final int highLevelC = 1;
    private final int lowLevelD = 0;
    private final int highLevelE = 1;
    private final int lowLevelF = 0;
    private final int highLevelG = 1;
    private final int pinThree = 3;
    private final int pinTwo = 2;
    private final int unsetValue = -1;

    private ModuleManager() {
        // The library must be loaded before any JNIWriteGPIO call, and this constructor runs
        // during class initialization.
        System.loadLibrary("module_manager");
    }

    public static ModuleManager getInstance() {
        return instance;
    }

    public boolean setGpioPin0(boolean value) {
        int ret = unsetValue;
        if (value) {
            ret = JNIWriteGPIO(highLevelB, 0);
        } else {
            ret = JNIWriteGPIO(lowLevelA, 0);
        }

        // Any native return other than 1, such as 0 or -1, gives false.
        return ((ret == 1) ? true : false);
    }

    public boolean setGpioPin1(boolean value) {
        int result = unsetValue;
        if (value) {
            result = JNIWriteGPIO(highLevelC, 1);
        } else {
            result = JNIWriteGPIO(lowLevelD, 1);
        }

        return ((result == 1) ? true : false);
    }

    /**
     * Takes the level first, then the pin number.
     */
    private native int JNIWriteGPIO(int value, int number);
}
