package app.input;

/**
 * Shared key code and numeric constants.
 */
public class KeyCodes {

    public static final int keyNew = 100;
    public static final byte keyVoid = -1;
    public static final byte keyDown = -2;
    public static final int keyBound = 200;
    public static final byte keyDo = -3;
    public static final byte keyCase = -4;
    public static final byte keyFor = -5;
    public static final byte keyTry = -6;
    public static final byte keyGoto = -6;
    public static final byte keyElse = -6;
    public static final byte keyInt = -7;
    public static final byte keySoftRight = -7;
    public static final byte keyChar = -7;
    public static final byte keyIf = -7;
    public static final int keyLong = 240;
    public static final int keyByte = 320;
    public static final byte[][][] emptyMatrix = new byte[][][]{};
    public static int tableSeedA = 44976;
    public static int tableSeedB = 22325;

}
