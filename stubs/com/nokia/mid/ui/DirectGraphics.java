/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves. It holds only
 * what the game calls: drawing an image flipped and/or rotated, done through MIDP 2.0
 * Graphics.drawRegion. Flips are applied first, then the counter-clockwise rotation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Only drawImage here; the Nokia DirectGraphics interface also declares drawPixels, fillPolygon
 * and getPixels.
 */
public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        // A vertical flip is a mirror followed by a half turn; counter-clockwise turns are
        // clockwise turns of 360 minus the angle.
        int clockwise = (flipV ? 180 : 0) + 360 - (manipulation & 0x1FF) % 360;
        int transform;
        switch (clockwise % 360) {
            case 90:
                transform = flipH != flipV ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
                break;
            case 180:
                transform = flipH != flipV ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
                break;
            case 270:
                transform = flipH != flipV ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
                break;
            default:
                transform = flipH != flipV ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
                break;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
