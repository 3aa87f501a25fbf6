package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends Canvas implements Runnable {
    private int frameDelay;
    private long maxElapsed;
    private long elapsed;
    public static MIDlet midlet;
    private Image logo;

    private byte magic = 0x02;
    private final byte[] rc4S = new byte[256];
    private int rc4I;
    private int rc4J;

    // SHA-1 state
    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int hashE;
    private long byteCount;
    private int bufferLen;
    private byte[] block;
    private int[] words;

    private static String[] strings;

    private final void rc4KeySchedule(byte[] key) {
        for (int i = 0; i < 256; i++) rc4S[i] = (byte) i;
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = (j + rc4S[i] + key[i % key.length]) & 0xff;
            byte tmp = rc4S[i];
            rc4S[i] = rc4S[j];
            rc4S[j] = tmp;
        }
        rc4I = 0;
        rc4J = 0;
    }

    private final void rc4Apply(byte[] data, int offset, int length) {
        rc4Crypt(data, offset, data, offset, length);
    }

    private final void rc4Crypt(byte[] in, int inOff, byte[] out, int outOff, int len) {
        int i = rc4I, j = rc4J;
        for (int n = 0; n < len; n++) {
            i = (i + 1) & 0xff;
            j = (j + rc4S[i]) & 0xff;
            byte tmp = rc4S[i];
            rc4S[i] = rc4S[j];
            rc4S[j] = tmp;
            int k = rc4S[(rc4S[i] + rc4S[j]) & 0xff];
            out[outOff + n] = (byte) (in[inOff + n] ^ k);
        }
        rc4I = i;
        rc4J = j;
    }

    private final void sha1Reset() {
        // SHA-1 initial values (32-bit two's-complement)
        hashA = 0x67452301;      // 1732584193
        hashB = 0xEFCDAB89;      // -271733879
        hashC = 0x98BADCFE;      // -1732584194
        hashD = 0x10325476;      // 271733878
        hashE = 0xC3D2E1F0;      // -1009589776
        byteCount = 0L;
        bufferLen = 0;
        block = new byte[64];
        words = new int[80];
    }

    private final void sha1Update(byte[] data, int offset, int length) {
        if (bufferLen > 0) {
            int canFill = 64 - bufferLen;
            if (length >= canFill) {
                System.arraycopy(data, offset, block, bufferLen, canFill);
                sha1Transform(block, 0);
                bufferLen = 0;
                offset += canFill;
                length -= canFill;
            } 
        }
        while (length >= 64) {
            sha1Transform(data, offset);
            offset += 64;
            length -= 64;
        }
        if (length > 0) {
            System.arraycopy(data, offset, block, bufferLen, length);
            bufferLen += length;
        }
    }

    private final byte[] sha1Digest() {
        byte[] out = new byte[20];
        sha1Finish(out, 0);
        return out;
    }

    private final void sha1Finish(byte[] out, int outOffset) {
        if (block != null) {
            int i = bufferLen;
            long bitCount = byteCount + ((long) bufferLen << 3);
            // Append bit 1: padding 0x80
            block[i++] = (byte) 0x80;

            if (i > 56) {
                while (i < 64) block[i++] = 0;
                sha1Transform(block, 0);
                i = 0;
            }
            while (i < 56) block[i++] = 0;
            // Append bit count as 64-bit big-endian
            writeIntBE(block, 56, (int) (bitCount >> 32));
            writeIntBE(block, 60, (int) bitCount);
            sha1Transform(block, 0);
            block = null;
            words = null;
        }
        writeIntBE(out, outOffset, hashA);
        writeIntBE(out, outOffset + 4, hashB);
        writeIntBE(out, outOffset + 8, hashC);
        writeIntBE(out, outOffset + 12, hashD);
        writeIntBE(out, outOffset + 16, hashE);
    }

    private final void sha1Transform(byte[] buf, int offset) {
        int[] w = words;
        // Parse 16 32-bit big-endian words from the 64-byte block
        for (int i = 0; i < 16; i++) {
            int b1 = buf[offset]   & 0xff;
            int b2 = buf[offset + 1] & 0xff;
            int b3 = buf[offset + 2] & 0xff;
            int b4 = buf[offset + 3] & 0xff;
            w[i] = (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
            offset += 4;
        }
        for (int i = 16; i < 80; i++) {
            int x = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = (x << 1) | (x >>> 31);
        }

        int a = hashA, b = hashB, c = hashC, d = hashD, e = hashE;

        int t;
        for (t = 0; t < 20; t++) {
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + e + w[t]
                     + 0x5A827999;
            e = d; d = c; c = (b << 30) | (b >>> 2); b = a; a = temp;
        }
        for (; t < 40; t++) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[t]
                     + 0x6ED9EBA1;
            e = d; d = c; c = (b << 30) | (b >>> 2); b = a; a = temp;
        }
        for (; t < 60; t++) {
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + w[t]
                     + 0x8F1BBCDC;
            e = d; d = c; c = (b << 30) | (b >>> 2); b = a; a = temp;
        }
        for (; t < 80; t++) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[t]
                     + 0xCA62C1D6;
            e = d; d = c; c = (b << 30) | (b >>> 2); b = a; a = temp;
        }
        hashA += a;
        hashB += b;
        hashC += c;
        hashD += d;
        hashE += e;
        byteCount += 64L * 8L;
    }

    private static void writeIntBE(byte[] buf, int off, int value) {
        buf[off]     = (byte) (value >>> 24);
        buf[off + 1] = (byte) (value >>> 16);
        buf[off + 2] = (byte) (value >>> 8);
        buf[off + 3] = (byte) value;
    }

    public static int[] keyTable = new int[]{
                276507846,
                1196213800,
                109015317,
                -1051249081,
                -946670000,
                1045543229,
                751224722,
                -1243901033,
                -959999242,
                1205164099,
                -2123957332,
                -1347316393,
                -1243901033,
                -917659596,
                1822451460,
                -970405713,
                -1084492201,
                875838758,
                684240817,
                180442934
               };
    static {
        strings = new String[]{"\u0000\u001a\u0041\u0020\u0053\u0047\u0006\u0018\u003b\u0054\u0055", "\u0047\u0050\u007d\"\u0004\u0062\u0001\u006c", "\u0062\u0013\u0004\u003f\u0065\u0008\u001e\u0056"};
        for (int i = 0; i < strings.length; i++) {
            char[] charBuf = strings[i].toCharArray();
            for (char cIdx = 0; cIdx < charBuf.length; cIdx++) {
                int mod5 = cIdx % 5;
                if(mod5 == 0){
                    charBuf[cIdx] = (char) (charBuf[cIdx] ^ 48);
                }
                else if(mod5 == 1){
                    charBuf[cIdx] = (char) (charBuf[cIdx] ^ 105);
                }
                else if(mod5 == 2){
                    charBuf[cIdx] = (char) (charBuf[cIdx] ^ 50);
                }
                else if(mod5 == 3){
                    charBuf[cIdx] = (char) (charBuf[cIdx] ^ 80);
                }
                else{
                    charBuf[cIdx] = (char) (charBuf[cIdx] ^ 53);
                }
            }
            strings[i] = new String(charBuf);
            charBuf = null;
            System.out.println("good");
        }
    }
    private int keyIndex = 0;

    public SplashCanvas() {
    }

    public SplashCanvas(MIDlet midlet){
        frameDelay = 50;
        maxElapsed = 2000;
        elapsed = 0;
        this.midlet=midlet;
        loadLogo();
        setFullScreenMode(true);
        Display.getDisplay(this.midlet).setCurrent(this);
    }

    public static Displayable currentNonSplash() {
        if (Display.getDisplay(midlet).getCurrent() == null) return null;
        return Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas
                ? null
                : Display.getDisplay(midlet).getCurrent();
    }

    public final void startSplash() {
        new Thread(this).start();
    }

    public final void run(){
        while (elapsed <= maxElapsed) {
            if (isShown()) {
                long t0 = System.currentTimeMillis();
                decodeKeyEntry();
                repaint();
                serviceRepaints();
                int spent = (int) (System.currentTimeMillis() - t0);
                if (spent < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - spent);
                    } catch (Exception ignored) {
                    }
                    elapsed += (frameDelay - spent);
                } else {
                    elapsed += frameDelay;
                }
            } else {
                // Waits for the display without spinning: a spinning loop may never see it change.
                try {
                    Thread.sleep(frameDelay);
                } catch (Exception ignored) {
                }
            }
        }
        onFinish();
        try {
            launchGame();
        } catch (Exception e) {
        }
    }

    private final void onFinish() {
    }

    private final void loadLogo() {
        try {
            InputStream raw = xorString("").getClass().getResourceAsStream(xorString(strings[0]));
            byte[] bytes = readResource(raw);
            raw.close();
            logo = Image.createImage(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            midlet.notifyDestroyed();
        }
    }

    public final byte[] readResource(InputStream in) {
        byte[] readBuf = new byte[1024];
        int read = -1;

        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            while ((read = in.read(readBuf)) > 0) {
                output.write(readBuf, 0, read);
            }
            byte[] key = new byte[16];
            System.arraycopy(xorString(strings[2]).getBytes(), 0, key, 0, 8);
            System.arraycopy(xorString(strings[1]).getBytes(), 0, key, 8, 8);
            return decryptPayload(key, output.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private final void decodeKeyEntry() {
        if (keyIndex < 20) {
            String s = new StringBuffer().append("").append((char) keyTable[keyIndex]).toString();
            int xo = xorString(s).charAt(0);
            keyTable[keyIndex] = xo;
        }
        keyIndex++;
    }

    public final void launchGame() throws Exception {
        ((GameMIDlet) midlet).showCanvas();
        ((GameMIDlet) midlet).resumeGame();

    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        if (logo != null) {
            g.drawImage(logo, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private final byte[] decryptPayload(byte[] key, byte[] blob) {
        int blobLen = blob.length;
        if (blobLen < 36 || blob[0] != magic) {
            throw new IllegalArgumentException();
        }

        // [magic][7-byte salt][encrypted: length, marker, data, SHA-1 of header and data]

        sha1Reset();
        sha1Update(blob, 1, 7);
        sha1Update(key, 0, key.length);
        rc4KeySchedule(sha1Digest());

        byte[] plain = new byte[blobLen - 8];
        rc4Crypt(blob, 8, plain, 0, blobLen - 8);

        sha1Reset();
        sha1Update(blob, 0, 8);
        sha1Update(plain, 0, blobLen - 28);
        byte[] digest = sha1Digest();
        for (int i = 0; i < 20; i++) {
            if (digest[i] != plain[blobLen - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }
        int plainLen = readIntBE(plain, 0);
        int marker = readIntBE(plain, 4);
        byte[] out = new byte[plainLen];
        if (marker == -1) {
            System.arraycopy(plain, 8, out, 0, blobLen - 36);
            return out;
        }
        throw new IllegalArgumentException();
    }

    private static int readIntBE(byte[] buf, int off) {
        return ((buf[off] & 0xff) << 24)
             | ((buf[off + 1] & 0xff) << 16)
             | ((buf[off + 2] & 0xff) << 8)
             |  (buf[off + 3] & 0xff);
    }

    public static String xorString(String input) {
        char[] chars = new char[input.length()];
        input.getChars(0, input.length(), chars, 0);
        char key = 0;

        for (int i = 0; i < chars.length; i++) {
            chars[i] -= 1;
            chars[i] ^= key++;
        }

        return new String(chars);
    }
}
