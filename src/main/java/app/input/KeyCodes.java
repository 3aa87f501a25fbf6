/*
 * Holds shared constants: negative byte key codes for direction, fire and soft keys, the 240 by
 * 320 screen size, two int bounds and an empty byte array.
 */
package app.input;

/**
 * Shared key code and numeric constants.
 */
public class KeyCodes {

    public static final int keyNew = 100;
    public static final byte keyUp = -1;
    public static final byte keyDown = -2;
    public static final int keyBound = 200;
    public static final byte keyLeft = -3;
    public static final byte keyRight = -4;
    public static final byte keyFire = -5;
    public static final byte keySoftLeft = -6;
    public static final byte keySoftRight = -7;
    public static final int screenWidth = 240;
    public static final int screenHeight = 320;
    public static final byte[][][] emptyMatrix = new byte[][][]{};
    /**
     * Unlike the other members, these two seeds are not final, so any code can change them at run
     * time.
     */
    public static int tableSeedA = 44976;
    public static int tableSeedB = 22325;

}
