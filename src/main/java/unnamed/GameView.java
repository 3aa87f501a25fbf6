/*
 * Draws every screen of the game from state held in GameEngine, and paces the engine with a
 * fixed-length frame loop. The loop thread calls engine.tick(), then repaint() and
 * serviceRepaints(). paint() stores the screen Graphics in a field and calls engine.render(). The
 * public paint* methods and the draw helpers they call all draw through that shared graphics
 * field, not a parameter. Many helpers also advance animation state as they draw, such as display
 * timers, scroll positions and explosion frames, some in this class and some in the engine's
 * arrays. A paint therefore changes state, and the animations are tuned to exactly one paint per
 * tick.
 */
package unnamed;

import app.engine.FrameSink;
import app.engine.GameEngine;
import app.input.KeyCodes;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws every screen of the game, runs the frame loop on its own thread and passes key
 * events to the engine. It draws into whatever Graphics is current in graphics, so draw methods
 * only work during paint() or after prerenderBackground() has redirected graphics.
 */
public class GameView extends Canvas implements FrameSink, Runnable {
    /**
     * Created in the constructor with this view as its FrameSink. The draw methods read images,
     * layout and timers from it, and several write timers and animation frames back into it.
     */
    GameEngine engine;
    /**
     * Used only to destroy the application once the frame loop ends.
     */
    GameMIDlet midlet;

    /**
     * Target length of one frame in milliseconds, copied once from engine.frameMillis at
     * construction. run() sleeps off whatever part of it the tick and the paint left unused.
     */
    public int frameDelay;
    public int screenWidth;
    public int screenHeight;
    /**
     * Screen y of the ground line; world y values and depths are added to it. paintGame resets it
     * each frame to groundY plus shakeOffset, so a screen shake moves every sprite by the same
     * amount.
     */
    public int baseY;
    /**
     * highlightColor is used for titles, selected rows and the top layer of outlined text.
     * dimColor is used for unselected or unavailable rows and for the shadow copy of the bonus
     * characters.
     */
    int highlightColor = 0xFFD800;
    int dimColor = 0x9B5800;
    /**
     * Set on graphics at every paint. Text layout never measures this font; it relies on the fixed
     * charWidth and lineHeight values below.
     */
    Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Row height of text in pixels. drawWrappedLabel steps rows by exactly this value;
     * drawWrappedText and drawScrollingText step by one more, 18 px with the default.
     */
    int lineHeight = 17;
    /**
     * Cell width that the wrapping routines divide the available width by to get characters per
     * row, e.g. 160 px gives 10 characters.
     */
    int charWidth = 16;

    /**
     * Set by stopLoop() and checked once per pass by run(), so the loop ends only after the frame
     * in progress has been painted.
     */
    private boolean stopped;
    /**
     * Timestamps around one tick plus paint, used only to work out how long to sleep.
     */
    long frameStart;
    long frameEnd;
    /**
     * Animation counters. setCounters() replaces this array with the engine's. Index 0 drives the
     * logo, title and arm-swap frames, index 9 the bar slide and index 10 the length of the title
     * reveal.
     */
    int[] counters = new int[20];
    /**
     * The surface every draw method writes to: the screen during paint(), or the background buffer
     * after prerenderBackground(). directGraphics always wraps the same target, so the flip and
     * rotate helpers draw onto the same surface as plain drawImage calls.
     */
    Graphics graphics;
    DirectGraphics directGraphics;
    Image[] icons = new Image[3];

    /**
     * Cancels out in drawBars, where padding - 6 is 0. Raising it moves the top bar up and the
     * bottom bar down by padding - 6 px.
     */
    int padding = 6;

    /**
     * Main-menu labels. Only the one at engine.mainMenuIndex is shown, so that index must stay in
     * 0..6.
     */
    String[] menuItems = {"新游戏", "继续游戏", "帮助", "设置", "关于", "排行榜", "退出"};
    /**
     * Main-menu arrow timer. It runs through 0..11, and the arrows sit 2 px further apart on every
     * value divisible by 3.
     */
    int animTick;
    /**
     * Flipped on every name-entry frame, so the underline cursor shows on alternate frames.
     */
    boolean cursorVisible;


    char[][] ordinalSuffixes = {{'S', 'T'}, {'N', 'D'}, {'R', 'D'}, {'T', 'H'}, {'T', 'H'}};
    /**
     * Cycles 0..4 on the score screen. The new-record row is drawn for phases 0..2 and hidden for
     * phases 3 and 4, so it blinks three frames on and two off.
     */
    int highlightPhase = 0;

    /**
     * Flipped each frame once scrolling text has finished, which blinks the key prompt.
     */
    boolean blinkOn;
    /**
     * Camera x, copied from engine.cameraX at the start of paintGame. A world x minus scrollX
     * gives the screen x for the background buffer, props, enemies and effects.
     */
    int scrollX;
    int spare;
    /**
     * Vertical shift added to most layouts. Nothing in this class changes it from 0.
     */
    int yOffset = 0;
    /**
     * Scroll phase of the conveyor window, in pixels. See drawScrollingBackground.
     */
    int conveyorPhase = 0;

    /**
     * Cached engine.player, refreshed in drawSprites and paintArmSwap. drawRefillScreen reads this
     * cached value, so the refill preview uses the actor from the last game frame drawn.
     */
    GameEngine.Actor player;
    int markerPhase;
    byte bobToggle = 0;
    int spareCounter;

    /**
     * Portrait codes for dialogue, indexed by stage, then area, then the event argument.
     * drawOverlay indexes this table and getStageDialog's table with the same argument, so each
     * area needs at least as many entries here as it has dialogue lines.
     */
    byte[][][] speakers =
            {
                    {
                            {0, 1, 0, 0, 0},
                            {},
                            {3, 0, 0}
                    },
                    {
                            {0, 0},
                            {},
                            {4, 0, 0, 0, 4}
                    },
                    {
                            {0, 0},
                            {},
                            {0, 5, 0, 0, 0}
                    },
                    {
                            {0},
                            {0, 0}
                    },
                    {
                            {0},
                            {0},
                            {-1},
                    },
                    {
                            {0, 0},
                            {0},
                            {0},
                    },
                    {
                            {0},
                            {0},
                            {6, 6, 0},
                    }
            };
    /**
     * Horizontal phase 0..32 of the tiled menu backdrop. It advances 1 px on each
     * drawTiledBackground call.
     */
    int bgOffset;
    /**
     * Cycles 0..6 on the refill screen and selects the colour of the health preview.
     */
    int glowPhase;
    /**
     * Flipped every bet-screen frame. Fast-spinning reels are drawn only while it is true, so they
     * flicker.
     */
    boolean flashOn;
    /**
     * Per-reel scroll offset while a reel slows down. It is parked at 165 while the reel spins
     * fast, then reduced by the reel speed each frame.
     */
    int[] slotOffsets = new int[3];
    // Compared against SplashCanvas.keyTable; on a mismatch every method returns without doing anything.
    public static int integrityKey8 = 37621;
    public static int integrityKey9 = 22594;
    public static int integrityKey10 = 64427;
    public static int integrityKey11 = 38230;
    public static int integrityKey12 = 37782;
    public static int integrityKey13 = 41011;

    /**
     * The engine is created before the screen size and timings are copied from it. The thread is
     * started last, so run() never sees a null engine or an unset frameDelay.
     */
    public GameView(GameMIDlet midlet) {
        this.midlet = midlet;
        engine = new GameEngine(this);
        screenWidth = KeyCodes.screenWidth;
        screenHeight = KeyCodes.screenHeight;
        baseY = engine.groundY;
        frameDelay = engine.frameMillis;
        startThread();
    }

    /**
     * Frame loop: tick, then repaint and block in serviceRepaints until paint has finished, then
     * sleep for the rest of the frame budget. Once the loop ends, whether through stopLoop() or
     * an exception, the MIDlet is destroyed.
     */
    public void run() {
        if (integrityKey12 != SplashCanvas.keyTable[12]) return;
        try {
            while (!stopped) {
                // The measured time covers the tick and the whole paint, because serviceRepaints()
                // blocks until paint() returns. Example: with frameDelay 80, 30 ms of work gives a
                // 50 ms sleep; 90 ms of work gives no sleep, and the next frame starts at once.
                frameStart = now();
                engine.tick();
                repaint();
                serviceRepaints();
                frameEnd = now();
                if (frameEnd - frameStart < frameDelay) {
                    Thread.sleep(frameDelay - (frameEnd - frameStart));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        midlet.destroyApp(true);
    }

    public void paint(Graphics graphics) {
        if (integrityKey10 != SplashCanvas.keyTable[10]) return;
        // graphics must be stored before engine.render(), since every draw method reads the field.
        // The DirectGraphics is wrapped again each time because prerenderBackground() may have
        // pointed it at the background buffer.
        this.graphics = graphics;
        this.graphics.setFont(font);
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        engine.render();
    }

    /**
     * Called at the end of most screens. Apart from the key check it does nothing.
     */
    private void endFrame() {
        if (integrityKey11 != SplashCanvas.keyTable[11]) return;
    }

    /**
     * Animates the two bars from barImages. Side 0 draws nothing. Side 2 slides them in; any other
     * positive side slides them out. The animation is driven by the frame counter in counters[9].
     * With padding 6, the "- padding + 6" terms cancel to zero.
     */
    void drawBars(byte side) {
        if (integrityKey8 != SplashCanvas.keyTable[8]) return;
        // A side of zero or below draws nothing.
        if (side > 0) {

            int topY;
            int bottomY;
            // Slide-in: the top bar starts at -81 (counters[9]=0) and rises quadratically to 0 at
            // counters[9]=9. The bottom bar starts at screenHeight+90 and reaches screenHeight,
            // since 9*10 = 90.
            if (side == 2) {
                topY = 0 - padding + 6;
                bottomY = screenHeight + padding - 6;
                // Mid-slide example: at counters[9] = 3 the top bar is at -81 + 9 = -72 and the
                // bottom bar at screenHeight + 90 - 12 = screenHeight + 78.
                if (counters[9] < 10) {
                    topY = -81 + counters[9] * counters[9] - padding + 6;
                    bottomY = screenHeight + 90 - counters[9] * (counters[9] + 1) + padding - 6;
                } else if (counters[9] < 16 && counters[9] % 2 == 0) {
                    topY = -1 - padding + 6;
                    bottomY = screenHeight - 1 + padding - 6;
                }
            } else {
                // Slide-out: the bars move away quadratically. At counters[9]=5 the top bar is at
                // -25 and the bottom one at screenHeight+30.
                topY = 0 - counters[9] * counters[9] - padding + 6;
                bottomY = screenHeight + counters[9] * (counters[9] + 1) + padding - 6;
            }
            // Each bar hangs from its own screen edge.
            graphics.drawImage(engine.barImages[0], 0, topY, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(engine.barImages[1], 0, bottomY, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * The drawImage* helpers below draw through the Nokia DirectGraphics extension with a fixed
     * transform. They use whichever directGraphics is current, which is the back buffer after
     * prerenderBackground().
     */
    void drawImageFlipH(Image image, int x, int y, int anchor) {
        if (integrityKey12 != SplashCanvas.keyTable[12]) return;
        directGraphics.drawImage(image, x, y, anchor, DirectGraphics.FLIP_HORIZONTAL);
    }

    void drawImageRot90(Image image, int x, int y, int anchor) {
        if (integrityKey13 != SplashCanvas.keyTable[13]) return;
        directGraphics.drawImage(image, x, y, anchor, DirectGraphics.ROTATE_90);
    }

    void drawImageRot180(Image image, int x, int y, int anchor) {
        if (integrityKey12 != SplashCanvas.keyTable[12]) return;
        directGraphics.drawImage(image, x, y, anchor, DirectGraphics.ROTATE_180);
    }

    void drawImageRot270(Image image, int x, int y, int anchor) {
        if (integrityKey9 != SplashCanvas.keyTable[9]) return;
        directGraphics.drawImage(image, x, y, anchor, DirectGraphics.ROTATE_270);
    }

    void drawImageFlipRot90(Image image, int x, int y, int anchor) {
        if (integrityKey12 != SplashCanvas.keyTable[12]) return;
        directGraphics.drawImage(image, x, y, anchor, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90);
    }

    void drawImageFlipV(Image image, int x, int y, int anchor) {
        if (integrityKey10 != SplashCanvas.keyTable[10]) return;
        directGraphics.drawImage(image, x, y, anchor, DirectGraphics.FLIP_VERTICAL);
    }

    void drawImageFlipRot270(Image image, int x, int y, int anchor) {
        if (integrityKey9 != SplashCanvas.keyTable[9]) return;
        directGraphics.drawImage(image, x, y, anchor, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270);
    }

    /**
     * Key codes go to the engine unchanged.
     */
    public void keyPressed(int keyCode) {
        if (integrityKey11 != SplashCanvas.keyTable[11]) return;
        engine.onKeyPressed(keyCode);
    }

    /**
     * The release handler passes no key code, so the engine learns only that a key was released,
     * not which one.
     */
    public void keyReleased(int keyCode) {
        if (integrityKey9 != SplashCanvas.keyTable[9]) return;
        engine.onKeyReleased();
    }

    /**
     * Splash frame on white. Until counters[0] reaches 10, images 0 and 1 are stacked 60 px apart
     * about the centre; after that, image 2 is centred.
     */
    public void paintLogos(Image[] images) {
        if (integrityKey10 != SplashCanvas.keyTable[10]) return;
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (counters[0] < 10) {
            graphics.drawImage(images[0], screenWidth >> 1, (screenHeight >> 1) - 25, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(images[1], screenWidth >> 1, (screenHeight >> 1) + 35, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            graphics.drawImage(images[2], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Draws the title art centred on black. With index 0 the panel is bright red and the reveal
     * animates; any other index shows dark red and no reveal.
     */
    public void paintTitle(Image[] images, int index) {
        if (integrityKey10 != SplashCanvas.keyTable[10]) return;

        graphics.setColor(0x0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        int width = images[0].getWidth();
        int height = images[0].getHeight();
        int x = (screenWidth - width) >> 1;
        int y = (screenHeight - height) >> 1;
        // The clip keeps the coloured panel and the moving art inside the title image's rectangle.
        // It is still set when this method returns.
        graphics.setClip(x, y, width, height);


        graphics.setColor(index == 0 ? 0xFC0C11 : 0x990000);
        graphics.fillRect(x, y, width, height);


        if (index == 0) {
            graphics.setColor(0x000000);
            // The reveal edge sits at counters[0]*2*height/counters[10] below the top, so
            // counters[10] must be non-zero. The fill height simplifies to height minus that
            // offset. Example: height 100, counters[0]=5 and counters[10]=20 give an edge 50 px
            // down with a 50 px black fill.
            graphics.fillRect(x, y + counters[0] * 2 * height / counters[10], width, y + height - (y + counters[0] * 2 * height / counters[10]));
            graphics.drawImage(images[1], x, y + counters[0] * 2 * height / counters[10], Graphics.TOP | Graphics.LEFT);
        }


        // Drawn last, so images[0] sits on top of both the panel and the reveal.
        graphics.drawImage(images[0], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void paintLoading(Image image) {
        if (integrityKey12 != SplashCanvas.keyTable[12]) return;

        graphics.setColor(0xACBFCF);
        graphics.drawString("加载数据" + engine.loadProgress + "%", screenWidth / 2, 177, Graphics.BOTTOM | Graphics.HCENTER);


        graphics.drawImage(engine.loadingBar, screenWidth / 2, 179, Graphics.TOP | Graphics.HCENTER);


        graphics.setColor(0x11FF00);
        // The progress line runs 76 px from x 82, scaled by the percentage: 50% ends at 82 + 38 =
        // 120 and 100% at 158.
        graphics.drawLine(82, 181, 82 + engine.loadProgress * 76 / 100, 181);
    }

    /**
     * Left soft-key button. The backing image is anchored to the bottom-left corner, and the label
     * is centred 19 px in from the left edge.
     */
    void drawConfirmButton(String label) {
        if (integrityKey13 != SplashCanvas.keyTable[13]) return;
        graphics.setColor(highlightColor);
        graphics.drawImage(engine.uiImages[3], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(label, 19, screenHeight - 3, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Right soft-key button, mirroring drawConfirmButton. The label is centred 18 px in from the
     * right edge.
     */
    void drawCancelButton(String label) {
        if (integrityKey9 != SplashCanvas.keyTable[9]) return;
        graphics.setColor(highlightColor);
        graphics.drawImage(engine.uiImages[3], screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawString(label, screenWidth - 18, screenHeight - 3, Graphics.BOTTOM | Graphics.HCENTER);
    }

    void drawHelpScreen() {
        if (integrityKey12 != SplashCanvas.keyTable[12]) return;
        drawTiledBackground();
        graphics.setColor(highlightColor);
        graphics.drawImage(engine.uiImages[0], screenWidth >> 1, 29 + yOffset + 50, Graphics.TOP | Graphics.HCENTER);


        graphics.drawString("帮    助", screenWidth >> 1, 48 + yOffset + 50, Graphics.BOTTOM | Graphics.HCENTER);
        // Two copies of the same arrow image, rotated 270 and 90 degrees, flank the page number at
        // the bottom centre.
        drawImageRot270(engine.uiImages[5], screenWidth / 2 - 16, screenHeight - 20, Graphics.TOP | Graphics.LEFT);

        drawImageRot90(engine.uiImages[5], screenWidth / 2 + 10, screenHeight - 20, Graphics.TOP | Graphics.LEFT);


        // A helpPage other than 0 or 1 leaves text null. drawWrappedLabel then throws on
        // text.length(), catches the exception and draws no body.
        String text = null;
        if (engine.helpPage == 0) {
            text = "改造人雷德是未来地球的最强佣兵，意外被敌对势力的佣兵萨格尔设计囚禁在监牢中。当雷德冲出牢笼，复仇的烈焰将焚毁一切。";
        } else if (engine.helpPage == 1) {
            text = "２键向上 ８键向下|４键向左 ６键向右|５键攻击 １键必杀|双击４、６键冲刺(获得加速器后)|７键使用道具|３键切换手臂";
        }


        // The body is laid out in 16 px cells over width screenWidth - 54; on a 240 px screen that
        // is 186 px, or 11 characters per row. The '|' marks in page 1 force new rows.
        drawWrappedLabel(text, 22, 63 + yOffset + 50, screenWidth - 4 - 50, 75, highlightColor);
        drawSmallDigit((byte) (engine.helpPage + 1), screenWidth >> 1, screenHeight - 11);


        drawCancelButton("关闭");
    }

    void drawSettingsScreen() {
        if (integrityKey13 != SplashCanvas.keyTable[13]) return;
        drawTiledBackground();
        graphics.drawImage(engine.uiImages[0], screenWidth >> 1, 88, Graphics.TOP | Graphics.HCENTER);


        graphics.setColor(highlightColor);
        graphics.drawString("设    置", screenWidth >> 1, 108, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawString("音量", screenWidth >> 1, 137, Graphics.BOTTOM | Graphics.HCENTER);
        // Four volume bars grow 10 px per level and share a bottom edge at screenHeight - 116. Bar
        // x is screenWidth/6*(level+1) - 4, so on a 240 px screen they sit at 76, 116, 156 and
        // 196. Bars up to engine.volume are filled; the speaker icon is drawn at the same spot on
        // every pass.
        for (int level = 1; level < 5; level++) {
            graphics.drawRect(screenWidth / 6 * (level + 1) - 4, screenHeight - 60 - level * 10 - 56, 8, level * 10);
            if (level <= engine.volume) {
                graphics.fillRect(screenWidth / 6 * (level + 1) - 4, screenHeight - 60 - level * 10 - 56, 8, level * 10);
            }
            graphics.drawImage(engine.uiImages[10], screenWidth / 6 - 4, screenHeight - 65 - 56, Graphics.VCENTER | Graphics.HCENTER);
        }
        // At volume 0, a red circle and two crossing lines, each drawn twice 1 px apart, are drawn
        // over the speaker icon centred at (screenWidth/6 - 4, screenHeight - 121).
        if (engine.volume == 0) {
            graphics.setColor(0xFF0000);
            graphics.drawArc(screenWidth / 6 - 4 - 8, screenHeight - 65 - 8 - 56, 16, 16, 0, 360);
            graphics.drawLine(screenWidth / 6 - 4 - 6, screenHeight - 65 - 6 - 56, screenWidth / 6 - 4 + 5, screenHeight - 65 + 6 - 56);
            graphics.drawLine(screenWidth / 6 - 4 - 5, screenHeight - 65 - 6 - 56, screenWidth / 6 - 4 + 6, screenHeight - 65 + 6 - 56);
        }


        drawConfirmButton("确定");
    }

    void drawGameMenu() {
        if (integrityKey13 != SplashCanvas.keyTable[13]) return;
        drawTiledBackground();
        String[] items = {"继续游戏", "手臂强化", "帮    助", "设    置", "回主菜单"};
        // Five rows 24 px apart, the first panel's top at y 98. The row equal to
        // engine.pauseMenuIndex gets the highlighted panel and colour; the others get the plain
        // panel and dimColor.
        for (int row = 0; row < 5; row++) {
            if (engine.pauseMenuIndex == row) {
                graphics.drawImage(engine.uiImages[0], screenWidth / 2, 42 + 24 * row + 56, Graphics.TOP | Graphics.HCENTER);


                graphics.setColor(highlightColor);
            } else {
                graphics.drawImage(engine.uiImages[1], screenWidth / 2, 42 + 24 * row + 56, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(dimColor);
            }
            graphics.drawString(items[row], screenWidth >> 1, 61 + 24 * row + 56, Graphics.BOTTOM | Graphics.HCENTER);
        }


        drawConfirmButton("确定");
        drawCancelButton("取消");
    }

    void drawPauseScreen() {
        if (integrityKey11 != SplashCanvas.keyTable[11]) return;
        drawTiledBackground();
        // The panel's bottom edge is at the screen centre, and the label's bottom sits 3 px above
        // it.
        graphics.drawImage(engine.uiImages[0], screenWidth >> 1, screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.setColor(highlightColor);
        graphics.drawString("暂    停", screenWidth >> 1, (screenHeight >> 1) - 3, Graphics.BOTTOM | Graphics.HCENTER);
        drawCancelButton("返回");
    }

    void drawEmptyScreen() {

        if (integrityKey12 != SplashCanvas.keyTable[12]) return;
    }

    /**
     * x is the text's horizontal centre and y its bottom edge. The black strip spans the full
     * width from y - lineHeight - 5 for lineHeight + 10 px, i.e. from y - 22 to y + 5 with the
     * default 17, leaving a margin around the line.
     */
    void drawMessageBox(String text, int x, int y) {
        if (integrityKey8 != SplashCanvas.keyTable[8]) return;
        graphics.setColor(0);
        graphics.fillRect(0, y - lineHeight - 5, screenWidth, lineHeight + 10);


        graphics.setColor(highlightColor);
        graphics.drawString(text, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Cuts text into fixed rows of width/charWidth characters. Example: width 160 gives 10
     * columns, and 23 characters make rows of 10, 10 and 3. A 20-character text skips its third
     * row because that row's length is 0. A width below charWidth makes cols 0, and the division
     * throws ArithmeticException.
     */
    void drawWrappedText(String text, int x, int y, int width, int lineHeight, int color) {
        if (integrityKey8 != SplashCanvas.keyTable[8]) return;
        this.graphics.setColor(color);
        int cols = width / this.charWidth;
        for (int row = 0; row <= text.length() / cols; row++) {
            int len = (row == text.length() / cols) ? (text.length() % cols) : cols;
            if (len != 0) {
                // width % charWidth / 2 centres the block of cells horizontally. Rows are stepped
                // by the field this.lineHeight plus 1, not by the lineHeight argument.
                this.graphics.drawSubstring(text, row * cols, len, x + width % this.charWidth / 2, y + row * (this.lineHeight + 1), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void paintMainMenu() {
        if (integrityKey9 != SplashCanvas.keyTable[9]) return;
        graphics.drawImage(engine.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);


        graphics.setColor(0x0000FF);
        // On every third animTick value the left arrow sits at 123 and the mirrored right arrow at
        // 224, 2 px further out than their usual 125 and 222.
        if (animTick % 3 == 0) {
            drawImageRot180(engine.menuArrow, 224, 62, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(engine.menuArrow, 123, 62, Graphics.TOP | Graphics.LEFT);
        } else {
            drawImageRot180(engine.menuArrow, 222, 62, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(engine.menuArrow, 125, 62, Graphics.TOP | Graphics.LEFT);
        }
        if (animTick++ > 10) animTick = 0;


        // The label is drawn four times in blue at 1 px offsets and then in yellow on top, which
        // gives the centred text at x 180 a one-pixel outline.
        graphics.drawString(menuItems[engine.mainMenuIndex], 179, 60, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(menuItems[engine.mainMenuIndex], 181, 60, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(menuItems[engine.mainMenuIndex], 180, 59, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(menuItems[engine.mainMenuIndex], 180, 61, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xF2F26D);
        graphics.drawString(menuItems[engine.mainMenuIndex], 180, 60, Graphics.TOP | Graphics.HCENTER);

        drawConfirmButton("确定");

        endFrame();
    }

    public void paintSoundQuestion() {
        if (integrityKey12 != SplashCanvas.keyTable[12]) return;
        drawTiledBackground();
        graphics.setColor(highlightColor);
        graphics.drawString("是否开启声音？", screenWidth / 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
        drawConfirmButton("是");
        drawCancelButton("否");

        endFrame();
    }

    public void paintNameEntry() {
        if (integrityKey9 != SplashCanvas.keyTable[9]) return;
        drawTiledBackground();
        graphics.setColor(highlightColor);
        graphics.drawString("恭喜您进入高分榜", screenWidth / 2, 55 + yOffset, Graphics.TOP | Graphics.HCENTER);


        // The score is shown as six zero-padded digits starting 22 px left of centre.
        drawNumber(engine.score, 6, screenWidth / 2 - 22, 90 + yOffset, 0);
        graphics.drawString("请输入姓名", screenWidth / 2, 100 + yOffset, Graphics.TOP | Graphics.HCENTER);


        // Three name slots 10 px apart around the centre. A letter value of 26 leaves its slot
        // blank.
        drawGlyph(engine.nameLetters[0], screenWidth / 2 - 10, 130 + yOffset, Graphics.TOP | Graphics.HCENTER);
        drawGlyph(engine.nameLetters[1], screenWidth / 2, 130 + yOffset, Graphics.TOP | Graphics.HCENTER);
        drawGlyph(engine.nameLetters[2], screenWidth / 2 + 10, 130 + yOffset, Graphics.TOP | Graphics.HCENTER);


        cursorVisible = !cursorVisible;
        if (cursorVisible) {
            graphics.setColor(highlightColor);
            // The 8 px underline starts 14 px left of centre and moves 10 px per cursor slot. With
            // nameCursor 2 it runs from centre + 6 to centre + 14, under the third slot.
            graphics.drawLine(screenWidth / 2 - 14 + engine.nameCursor * 10, 142 + yOffset, screenWidth / 2 - 14 + engine.nameCursor * 10 + 8, 142 + yOffset);
        }


        drawConfirmButton("确定");

        endFrame();
    }

    public void paintScores() {
        if (integrityKey13 != SplashCanvas.keyTable[13]) return;
        drawTiledBackground();
        graphics.drawImage(engine.uiImages[0], screenWidth / 2, 32 + yOffset + 56, Graphics.TOP | Graphics.HCENTER);


        graphics.setColor(highlightColor);
        graphics.drawString("高分榜", screenWidth / 2, 50 + yOffset + 56, Graphics.BOTTOM | Graphics.HCENTER);


        if (highlightPhase < 4) {
            highlightPhase++;
        } else {
            highlightPhase = 0;
        }
        for (int row = 0; row < 5; row++) {
            boolean shown = true;
            // Only the row at engine.newRecordIndex blinks. If that index is outside 0..4, every
            // row stays visible.
            if (row == engine.newRecordIndex) {
                shown = highlightPhase < 3;
            }
            if (shown) {
                int rowY = 82 + 16 * row + yOffset + 56;
                drawSmallDigit((byte) (row + 1), 56, rowY + 9);
                // Each stored name holds three letter codes, where 26 means empty. The first
                // letter starts at x 95 (63 + 32), and each later letter is placed after the
                // widths of those before it, so a narrow letter pulls the next one in.
                if (engine.readRecordBytes(GameEngine.RECORD_NAMES + row)[0] != 26) {
                    drawGlyph(engine.readRecordBytes(GameEngine.RECORD_NAMES + row)[0], 95, rowY, Graphics.TOP | Graphics.LEFT);
                }
                if (engine.readRecordBytes(GameEngine.RECORD_NAMES + row)[1] != 26) {
                    drawGlyph(engine.readRecordBytes(GameEngine.RECORD_NAMES + row)[1], 63 + glyphWidth(row, 0) + 32, rowY, Graphics.TOP | Graphics.LEFT);
                }
                if (engine.readRecordBytes(GameEngine.RECORD_NAMES + row)[2] != 26) {
                    drawGlyph(engine.readRecordBytes(GameEngine.RECORD_NAMES + row)[2], 63 + glyphWidth(row, 0) + glyphWidth(row, 1) + 32, rowY, Graphics.TOP | Graphics.LEFT);
                }
                // The stored score is drawn as six digits at x 131, lined up with the letters'
                // row.
                drawNumber(engine.readRecordInt(GameEngine.RECORD_SCORES + row), 6, 131, rowY + 9, 0);
            }
        }


        drawCancelButton("关闭");

        endFrame();
    }

    /**
     * Horizontal advance for one stored letter: its image width plus 1 px of spacing, or a fixed 6
     * px for an empty slot (code 26). Example: a 7 px letter advances 8 px.
     */
    int glyphWidth(int row, int col) {
        if (integrityKey9 != SplashCanvas.keyTable[9]) return 0;
        if (engine.readRecordBytes(GameEngine.RECORD_NAMES + row)[col] == 26) {
            return 6;
        }
        return engine.letterImages[engine.readRecordBytes(GameEngine.RECORD_NAMES + row)[col]].getWidth() + 1;
    }

    public void paintAllClear() {
        if (integrityKey13 != SplashCanvas.keyTable[13]) return;
        drawTiledBackground();
        graphics.setColor(highlightColor);
        graphics.drawString("恭喜您通关！", screenWidth / 2, screenHeight / 2 - 23, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawString("选择继续游戏可以", screenWidth / 2, screenHeight / 2 - 3, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawString("用现有能力进行游戏。", screenWidth / 2, screenHeight / 2 + 17, Graphics.BOTTOM | Graphics.HCENTER);
        drawCancelButton("关闭");

        endFrame();
    }

    public void paintAbout() {
        if (integrityKey13 != SplashCanvas.keyTable[13]) return;
        drawTiledBackground();
        graphics.setColor(highlightColor);


        // Fixed text lines left-aligned at x 30, 20 px apart from y 70, under a heading whose
        // bottom is at y 50.
        graphics.drawString("公司信息", screenWidth >> 1, 50, Graphics.BOTTOM | Graphics.HCENTER);


        graphics.drawString("名称：", 30, 70, Graphics.TOP | Graphics.LEFT);


        graphics.drawString("蓝星互娱（示例）", 30, 90, Graphics.TOP | Graphics.LEFT);


        graphics.drawString("网络技术有限公司", 30, 110, Graphics.TOP | Graphics.LEFT);


        graphics.drawString("简称：蓝星互娱", 30, 130, Graphics.TOP | Graphics.LEFT);


        graphics.drawString("客服邮箱：", 30, 150, Graphics.TOP | Graphics.LEFT);


        graphics.drawString("support@studio.example", 30, 170, Graphics.TOP | Graphics.LEFT);


        graphics.drawString("客服电话：", 30, 190, Graphics.TOP | Graphics.LEFT);


        graphics.drawString("000-00000000", 30, 210, Graphics.TOP | Graphics.LEFT);


        drawCancelButton("关闭");


        endFrame();
    }

    /**
     * Each of the small wrappers below draws one screen through its helper and then calls
     * endFrame().
     */
    public void paintHelp() {
        if (integrityKey9 != SplashCanvas.keyTable[9]) return;
        drawHelpScreen();
        endFrame();
    }

    public void paintSettings() {
        if (integrityKey11 != SplashCanvas.keyTable[11]) return;
        drawSettingsScreen();
        endFrame();
    }

    public void paintGameMenu() {
        if (integrityKey12 != SplashCanvas.keyTable[12]) return;
        drawGameMenu();

        endFrame();
    }

    public void paintPause() {
        if (integrityKey13 != SplashCanvas.keyTable[13]) return;
        drawPauseScreen();

        endFrame();
    }

    public void paintBlank() {
        if (integrityKey12 != SplashCanvas.keyTable[12]) return;
        drawEmptyScreen();
        endFrame();
    }

    public void paintUpgrades() {
        if (integrityKey10 != SplashCanvas.keyTable[10]) return;
        drawTiledBackground();
        drawConfirmButton("增加");
        drawCancelButton("关闭");

        graphics.setColor(highlightColor);
        // Every coordinate after this call is offset by (32, 56). This method does not translate
        // back.
        graphics.translate(32, 56);

        graphics.drawString("现有强化点数", 28, 29 + yOffset, Graphics.TOP | Graphics.LEFT);

        // Upgrade points are shown with two digits, so a value above 99 shows only its last two
        // digits.
        drawNumber(engine.upgradePoints, 2, 137, 42 + yOffset, 0);

        String[] labels = {"机械手臂", "刀刃手臂", "火焰手臂"};
        for (int row = 0; row < 3; row++) {
            // The rows use armLevels[1..3]; a negative level means that arm has not been obtained.
            // Index 0 appears only on the arm-select screen.
            if (engine.armLevels[row + 1] >= 0) {
                Image image;
                if (engine.upgradeIndex == row) {
                    image = engine.uiImages[0];
                    graphics.setColor(highlightColor);
                    byte level = engine.armLevels[row + 1];
                    // Row r has r + 2 upgrade slots (2, 3 or 4). On the selected row a marker
                    // image sits over the next empty slot at x 88 + level*22, and it is left out
                    // once the arm is full. Example: row 1 at level 2 draws it at x 132.
                    if (level < row + 2) {
                        graphics.drawImage(engine.uiImages[5], 88 + level * 22, 57 + yOffset + 39 * row, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    image = engine.uiImages[1];
                    graphics.setColor(dimColor);
                }

                for (int col = 0; col < row + 2; col++) {
                    // Slots below the level use the filled image 9; the rest use image 4, 22 px
                    // apart from x 83.
                    if (col < engine.armLevels[row + 1]) {
                        graphics.drawImage(engine.uiImages[9], 83 + col * 22, 66 + yOffset + 39 * row, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(engine.uiImages[4], 83 + col * 22, 66 + yOffset + 39 * row, Graphics.TOP | Graphics.LEFT);
                    }
                }
                graphics.drawImage(image, 7, 60 + yOffset + row * 40, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(labels[row], 14, 62 + yOffset + row * 40, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(engine.uiImages[1], 7, 60 + yOffset + row * 40, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(dimColor);
                graphics.drawString("未获得", 16, 62 + yOffset + row * 40, Graphics.TOP | Graphics.LEFT);
            }
        }

        endFrame();
    }

    public void paintArms() {
        if (integrityKey8 != SplashCanvas.keyTable[8]) return;
        drawTiledBackground();
        graphics.setColor(highlightColor);
        graphics.drawString("请选择手臂", screenWidth / 2, 102, Graphics.TOP | Graphics.HCENTER);

        String[] names = {"破损手臂", "机械手臂", "刀刃手臂", "火焰手臂"};
        for (int row = 0; row < 4; row++) {
            // Unlike the upgrade screen, rows map directly to armLevels[0..3], so the first arm is
            // listed too. Rows are 24 px apart, and owned arms show their name while the others
            // show a placeholder label.
            if (engine.armLevels[row] >= 0) {
                Image image;
                if (engine.armIndex == row) {
                    image = engine.uiImages[0];
                    graphics.setColor(highlightColor);
                } else {
                    image = engine.uiImages[1];
                    graphics.setColor(dimColor);
                }
                graphics.drawImage(image, screenWidth >> 1, yOffset + 66 + 24 * row + 56, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(names[row], screenWidth >> 1, yOffset + 85 + 24 * row + 56, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                graphics.setColor(dimColor);
                graphics.drawImage(engine.uiImages[1], screenWidth >> 1, yOffset + 66 + 24 * row + 56, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("未获得", screenWidth >> 1, yOffset + 85 + 24 * row + 56, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }

        drawConfirmButton("确定");
        drawCancelButton("关闭");

        endFrame();
    }

    /**
     * Arm-swap cut-in. The game scene is drawn first, then the top of the screen is blacked out
     * and the animation is clipped to a 46 px band. counters[0] is the animation frame.
     */
    public void paintArmSwap() {
        if (integrityKey8 != SplashCanvas.keyTable[8]) return;
        paintGame();
        graphics.setColor(0);
        // The black cover reaches screenHeight/2 + 20 and hides the upper part of the play field
        // just drawn by paintGame.
        graphics.fillRect(0, 0, screenWidth, this.screenHeight / 2 + 20);
        player = engine.player;
        graphics.setClip(0, 34 + yOffset, screenWidth, 46);
        // Tiles the 19 px backdrop strip across the clipped band. screenWidth/19 + 1 tiles also
        // cover a partial last tile.
        for (int col = 0; col < screenWidth / 19 + 1; col++) {
            graphics.drawImage(engine.armSwapImages[0], col * 19, 34 + yOffset, Graphics.TOP | Graphics.LEFT);
        }

        // Type 1: image 4 slides right in steps of (screenWidth - 86)/3, from one step left of 0
        // at frame 0 to about screenWidth - 86 at frame 4. This leaves 86 px on the left, where
        // arm image 1 rises 15 px a frame from 40 px below the band top and rests 5 px above it
        // from frame 8. Frame 8 also fills the band with white for a one-frame flash.
        if (player.type == 1) {
            if (counters[0] < 5) {
                graphics.drawImage(engine.armSwapImages[4], (counters[0] - 1) * ((screenWidth - 86) / 3), yOffset + 34, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(engine.armSwapImages[4], screenWidth - 86, yOffset + 34, Graphics.TOP | Graphics.LEFT);
                if (counters[0] < 8) {
                    graphics.drawImage(engine.armSwapImages[1], 0, yOffset + 34 + 40 - (counters[0] - 5) * 15, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(engine.armSwapImages[1], 0, yOffset + 34 - 5, Graphics.TOP | Graphics.LEFT);
                }
                if (counters[0] == 8) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 34 + yOffset, screenWidth, 46);
                }
            }
        } else if (player.type == 2) {
            // Types 2 and 3 mirror this: image 4 slides left to x 0, and the arm image appears at
            // x 86. Type 2 rises 16 px a frame from 48 px below and rests 11 px above the band
            // top; type 3 rises 10 px a frame from 36 px below and rests 6 px below it.
            if (counters[0] < 5) {
                graphics.drawImage(engine.armSwapImages[4], screenWidth - 86 - (counters[0] - 1) * ((screenWidth - 86) / 3), yOffset + 34, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(engine.armSwapImages[4], 0, yOffset + 34, Graphics.TOP | Graphics.LEFT);
                if (counters[0] < 8) {
                    graphics.drawImage(engine.armSwapImages[2], 86, yOffset + 34 + 48 - (counters[0] - 5) * 16, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(engine.armSwapImages[2], 86, yOffset + 34 - 11, Graphics.TOP | Graphics.LEFT);
                }
                if (counters[0] == 8) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 34 + yOffset, screenWidth, 46);
                }
            }
        } else if (player.type == 3) {
            if (counters[0] < 5) {
                graphics.drawImage(engine.armSwapImages[4], screenWidth - 86 - (counters[0] - 1) * ((screenWidth - 86) / 3), yOffset + 34, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(engine.armSwapImages[4], 0, yOffset + 34, Graphics.TOP | Graphics.LEFT);
                if (counters[0] < 8) {
                    graphics.drawImage(engine.armSwapImages[3], 86, yOffset + 34 + 36 - (counters[0] - 5) * 10, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(engine.armSwapImages[3], 86, yOffset + 34 + 6, Graphics.TOP | Graphics.LEFT);
                }
                if (counters[0] == 8) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 34 + yOffset, screenWidth, 46);
                }
            }
        }
        // The full-screen clip is restored so later drawing is not cut to the band. An actor type
        // outside 1..3 shows only the strip.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        endFrame();
    }

    public void paintStageCard() {
        if (integrityKey8 != SplashCanvas.keyTable[8]) return;
        drawTiledBackground();
        String[] numerals = {"一", "二", "三", "四", "五", "六", "七"};
        String[] titles = {"脱   狱", "突   围", "强   袭", "夺   取", "旅   程", "激   斗", "复   仇"};
        graphics.setColor(highlightColor);
        graphics.drawImage(engine.uiImages[0], screenWidth / 2, 83 + yOffset + 56, Graphics.TOP | Graphics.HCENTER);


        // engine.stage indexes both the numeral and the title arrays, so it must be within 0..6.
        graphics.drawString("第" + numerals[engine.stage] + "关", screenWidth / 2, yOffset + 53 + 56, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(titles[engine.stage], screenWidth / 2, 85 + yOffset + 56, Graphics.TOP | Graphics.HCENTER);

        // The bars animate over the card, using engine.barMode as the side.
        drawBars(engine.barMode);

        endFrame();
    }

    public void paintAreaCard() {
        if (integrityKey11 != SplashCanvas.keyTable[11]) return;
        drawTiledBackground();

        String[][] labels =
                {
                        {"牢房", "牢房走廊", "牢房出口"},
                        {"牢房外", "监狱院内", "监狱大门"},
                        {"闹市", "赌场外", "地下赌场"},
                        {"机场跑道", "停机坪"},
                        {"机舱尾部", "机舱中部", "驾驶舱"},
                        {"萨格尔宅外", "萨格尔宅大厅", "楼梯间"},
                        {"地下监牢", "武器库", "武器库"}
                };

        graphics.setColor(highlightColor);
        // labels[stage][area]: stage 3 has only two areas, so area 2 there is out of range.
        graphics.drawString(labels[engine.stage][engine.area], screenWidth / 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
        drawBars(engine.barMode);
        endFrame();
    }

    /**
     * Draws both bars at their rest positions with no animation, the same end state drawBars(2)
     * reaches once counters[9] is 16 or more.
     */
    public void paintBars() {
        if (integrityKey11 != SplashCanvas.keyTable[11]) return;
        graphics.drawImage(engine.barImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);


        graphics.drawImage(engine.barImages[1], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    }

    public void paintIntro() {
        if (integrityKey8 != SplashCanvas.keyTable[8]) return;
        drawScrollingText("未来地球，两大强国争霸，最强佣兵改造人雷德因为协助一方作战而遭到另一方的通缉，其雇佣的另一名赏金佣兵萨格尔设计囚禁了雷德，并破坏了其身体部件。当雷德渐渐恢复了能量并冲出牢笼后，只有复仇才能平息胸中的怒火……");
    }

    public void paintEnding() {
        if (integrityKey12 != SplashCanvas.keyTable[12]) return;
        drawScrollingText("将萨格尔摧毁后，雷德返回自己效力的国家并继续投身之后的各场战争。在一次战争中，雷德在战场上被严重破坏，从记忆部件中提取出的影像里模糊出现了萨格尔的身影……");
    }

    public void drawScrollingText(String text) {
        if (integrityKey9 != SplashCanvas.keyTable[9]) return;
        int speed = engine.scrollSpeed;
        drawTiledBackground();
        // Ten characters per row. The text starts at the bottom of the clip and moves up by
        // engine.textScroll pixels.
        int lineLen = 10;

        // The bottom 15 px are clipped off, so rising text never covers the prompt drawn there.
        graphics.setClip(0, 0, screenWidth, screenHeight - 15);
        graphics.setColor(highlightColor);
        for (int row = 0; row <= text.length() / lineLen; row++) {
            int len = (row == text.length() / lineLen) ? (text.length() % lineLen) : lineLen;
            graphics.drawSubstring(text, row * lineLen, len, 35, screenHeight - 15 - engine.textScroll + row * (lineHeight + 1), Graphics.TOP | Graphics.LEFT);
        }

        // Scrolling stops once the offset passes the number of rows times lineHeight + 2. Example:
        // 95 characters make 10 rows, so scrolling ends at 190 px, which takes 95 frames at speed
        // 2.
        if (engine.textScroll < (text.length() / lineLen + 1) * (lineHeight + 2)) {
            engine.textScroll += speed;
        } else {
            engine.textFinished = true;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Once finished, the digit 5 blinks on alternate frames as the key prompt. Before that,
        // two copies of an arrow image, one rotated 180 degrees, meet at the bottom centre.
        if (engine.textFinished) {
            if (blinkOn) {
                drawSmallDigit((byte) 5, screenWidth / 2 - 4, screenHeight - 10);
            }
            blinkOn = !blinkOn;
        } else {
            drawImageRot180(engine.uiImages[5], screenWidth / 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.drawImage(engine.uiImages[5], screenWidth / 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public void paintContinue() {
        if (integrityKey11 != SplashCanvas.keyTable[11]) return;
        drawTiledBackground();
        graphics.setColor(highlightColor);
        graphics.drawString("是否继续游戏？", screenWidth >> 1, (screenHeight >> 1) - 23, Graphics.BOTTOM | Graphics.HCENTER);


        drawConfirmButton("是");
        drawCancelButton("否");

        endFrame();
    }

    public void paintGame() {
        if (integrityKey11 != SplashCanvas.keyTable[11]) return;
        // Camera and ground are sampled once per frame, so every layer below uses the same scroll
        // and shake.
        scrollX = engine.cameraX;

        baseY = engine.groundY + engine.shakeOffset;

        // Layer order: background and ground, then obstacles, then depth-sorted sprites, then the
        // corner frame, then the HUD and event overlays on top.
        drawBackdrop();


        drawObstacles();


        drawSprites();


        // cornerImage is drawn unchanged at the top right, flipped horizontally at the top left,
        // flipped vertically at the bottom right and rotated 180 degrees at the bottom left, so
        // one image frames all four corners.
        graphics.drawImage(engine.cornerImage, screenWidth - 120, 0, Graphics.TOP | Graphics.LEFT);

        drawImageFlipH(engine.cornerImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        drawImageFlipV(engine.cornerImage, screenWidth - 120, screenHeight, Graphics.BOTTOM | Graphics.LEFT);

        drawImageRot180(engine.cornerImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);

        drawOverlay();
    }

    public void paintRefill() {
        if (integrityKey10 != SplashCanvas.keyTable[10]) return;
        drawRefillScreen();
    }

    public void paintBet() {
        if (integrityKey8 != SplashCanvas.keyTable[8]) return;

        drawBetScreen();
    }

    void drawBackdrop() {
        if (integrityKey11 != SplashCanvas.keyTable[11]) return;
        drawScrollingBackground();
        drawGround();
        // While engine.flashCounter is below 20 it counts up once per frame, and the screen turns
        // white on two frames of every three (counter mod 3 of 0 or 1). Each of those 20 frames
        // also sleeps 3*frameMillis inside paint. run() waits in serviceRepaints, so each flash
        // frame lasts about three normal frame budgets.
        if (engine.flashCounter < 20) {
            if (engine.flashCounter % 3 < 2) {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            engine.flashCounter++;
            try {
                Thread.sleep(engine.frameMillis * 3);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void prerenderBackground(int[][][][][] backgrounds) {
        if (integrityKey9 != SplashCanvas.keyTable[9]) return;
        // Points both graphics and directGraphics at the engine's background buffer, so the flip
        // helpers draw there too. They stay on the buffer until the next paint() restores the
        // screen.
        Graphics backBuffer = engine.backgroundBuffer.getGraphics();
        graphics = backBuffer;
        directGraphics = DirectUtils.getDirectGraphics(backBuffer);
        // steps is the layout for the current stage and area, with one entry per image layer.
        // Entry [0][0] of a layer picks its drawing mode, and the following entries give
        // positions. The loop treats every entry except the last as a layer.
        int[][][] steps = backgrounds[engine.stage][engine.area];
        Image[] images = engine.backgroundLayers;

        for (int layer = 0; layer < steps.length - 1; layer++) {
            // tileW is stored in a byte, so the spacing equals the image width only for widths up
            // to 127 px.
            byte tileW = (byte) images[layer].getWidth();
            switch (steps[layer][0][0]) {
                // Mode 0 repeats the image side by side from the position in steps[layer][1]
                // across three screen widths. Example: a 40 px tile on a 240 px screen gives
                // 240*3/40 + 1 = 19 copies, covering 760 px.
                case 0: {
                    for (int tile = 0; tile < screenWidth * 3 / tileW + 1; tile++) {
                        backBuffer.drawImage(images[layer], steps[layer][1][0] + tileW * tile, steps[layer][1][1], Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                }
                // Mode 2 places single copies given as {x, y, transform}, where transform 0 is
                // none, 1 a horizontal flip, 2 a vertical flip and 3 a 180 degree rotation. Any
                // other transform value draws nothing.
                case 2: {
                    for (int part = 1; part < steps[layer].length; part++) {
                        switch (steps[layer][part][2]) {
                            case 0:
                                backBuffer.drawImage(images[layer], steps[layer][part][0], steps[layer][part][1], Graphics.TOP | Graphics.LEFT);
                                break;
                            case 1:
                                drawImageFlipH(images[layer], steps[layer][part][0], steps[layer][part][1], Graphics.TOP | Graphics.LEFT);
                                break;
                            case 2:
                                drawImageFlipV(images[layer], steps[layer][part][0], steps[layer][part][1], Graphics.TOP | Graphics.LEFT);
                                break;
                            case 3:
                                drawImageRot180(images[layer], steps[layer][part][0], steps[layer][part][1], Graphics.TOP | Graphics.LEFT);
                                break;
                        }
                    }
                    break;
                }
                // Mode 4 draws runs given as {x, y, count}. Example: {10, 20, 3} with a 16 px tile
                // puts copies at x 10, 26 and 42. Modes other than 0, 2 and 4 draw nothing.
                case 4: {
                    for (int part = 1; part < steps[layer].length; part++) {
                        for (int rep = 0; rep < steps[layer][part][2]; rep++) {
                            backBuffer.drawImage(images[layer], steps[layer][part][0] + rep * tileW, steps[layer][part][1], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    break;
                }
            }
        }
    }

    void drawScrollingBackground() {
        if (integrityKey8 != SplashCanvas.keyTable[8]) return;
        // The buffer is drawn at -scrollX, so camera x 100 shows buffer columns from 100 onward.
        // Shake and the fixed 56 px offset move it vertically.
        graphics.drawImage(engine.backgroundBuffer, -scrollX, yOffset + engine.shakeOffset + 56, Graphics.TOP | Graphics.LEFT);

        // Stage 6, past its first area, gets an extra prop at world x 90, standing 15 px above the
        // ground line.
        if (engine.stage == 6 && engine.area > 0) {
            graphics.drawImage(engine.propImages[0], 90 - scrollX, baseY + yOffset - 15, Graphics.BOTTOM | Graphics.LEFT);
        }

        // conveyor[0] > 0 turns on a 38x49 window at world x conveyor[1], in which propImages[20]
        // scrolls left 4 px per frame. Two copies side by side, and a phase that wraps before the
        // image width, keep the window filled. The outline is drawn after the clip is lifted, so
        // it is not cut off.
        if (engine.conveyor[0] > 0) {
            if (conveyorPhase < engine.propImages[20].getWidth() - 4) {
                conveyorPhase += 4;
            } else {
                conveyorPhase = 0;
            }
            graphics.setClip(engine.conveyor[1] - scrollX, 79 + yOffset + engine.shakeOffset + 56, 38, 49);

            graphics.drawImage(engine.propImages[20], engine.conveyor[1] - scrollX - conveyorPhase, 79 + yOffset + engine.shakeOffset + 56, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(engine.propImages[20], engine.conveyor[1] - scrollX - conveyorPhase + engine.propImages[20].getWidth(), 79 + yOffset + engine.shakeOffset + 56, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);

            graphics.drawRect(engine.conveyor[1] - scrollX, 79 + yOffset + engine.shakeOffset + 56, 38, 49);
        }

        // In the dark room, the 64x81 area above the ground line at world x 90 is filled black,
        // covering the stage-6 prop.
        if (engine.roomDark && engine.stage == 6 && engine.area > 0) {
            graphics.setColor(0);
            graphics.fillRect(90 - scrollX, baseY + yOffset - 81 - 15, 64, 81);
        }
    }

    void drawGround() {
        if (integrityKey13 != SplashCanvas.keyTable[13]) return;
        // The strip starts at -scrollX % tileWidth so it stays aligned with the camera; scrollX 50
        // with 32 px tiles starts at -18. screenWidth/tileWidth + 2 tiles cover partial tiles at
        // both ends.
        int tileWidth = engine.groundTiles[engine.groundTileIndex].getWidth();
        for (int tile = 0; tile < screenWidth / tileWidth + 2; tile++) {
            graphics.drawImage(engine.groundTiles[engine.groundTileIndex], -scrollX % tileWidth + tile * tileWidth, screenHeight - 64 + yOffset + engine.shakeOffset - 56, Graphics.TOP | Graphics.LEFT);
        }

        // Stage 5, area 2 places two extra ground pieces at world x 33 and 302.
        if (engine.stage == 5 && engine.area == 2) {
            graphics.drawImage(engine.groundTiles[6], 33 - scrollX, 217 + yOffset + engine.shakeOffset, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(engine.groundTiles[6], 302 - scrollX, 217 + yOffset + engine.shakeOffset, Graphics.TOP | Graphics.LEFT);
        }

        int spriteIndex;
        // A gateTimer below 4 selects the first gate image and later values the second. gates[0]
        // is drawn in drawSprites with depth sorting; the others are drawn here without it.
        if (engine.gateTimer < 4) {
            spriteIndex = 10;
        } else {
            spriteIndex = 11;
        }
        for (int idx = 1; idx < engine.gates.length; idx++) {
            graphics.drawImage(engine.propImages[spriteIndex], engine.gates[idx][0] - scrollX, engine.gates[idx][1] + baseY, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    void drawSprites() {
        if (integrityKey10 != SplashCanvas.keyTable[10]) return;
        player = engine.player;

        // Draw everything layer by layer so objects further down the screen overlap those above.
        for (int depth = 0; depth <= engine.maxDepth; depth++) {
            for (int idx = 0; idx < engine.traps.length; idx++) {
                if (engine.traps[idx][1] == depth) {
                    drawTrap(idx);
                }
            }
            for (int idx = 0; idx < engine.machines.length; idx++) {
                if (engine.machines[idx][1] == depth) {
                    drawMachine(idx);
                }
            }

            // gates[0] shifts 1 px left on odd gateTimer values below 4. It is drawn only in the
            // layer equal to its own y, which serves as its depth.
            if (engine.gates.length > 0) {
                int shift;
                if (engine.gateTimer < 4) {
                    if (engine.gateTimer % 2 == 0) {
                        shift = 0;
                    } else {
                        shift = -1;
                    }
                } else {
                    shift = 0;
                }
                if (depth == engine.gates[0][1]) {

                    graphics.drawImage(engine.propImages[9], engine.gates[0][0] - scrollX + shift, engine.gates[0][1] + baseY, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }

            for (int idx = 0; idx < engine.enemies.length; idx++) {
                if (engine.enemies[idx].depth == depth) {
                    drawActor(engine.enemies[idx], engine.enemies[idx].frameSet);
                }
                // An enemy's projectile is sorted by projectile[7], drawn from frame projectile[0]
                // of the owner's frame set, and mirrored unless projectileFacingRight is set.
                if (engine.enemies[idx].hasProjectile && engine.enemies[idx].projectile[7] == depth) {
                    if (engine.enemies[idx].projectileFacingRight) {
                        graphics.drawImage(engine.actorFrames[engine.enemies[idx].frameSet][engine.enemies[idx].projectile[0]], engine.enemies[idx].projectile[1] - scrollX, engine.enemies[idx].projectile[2] + baseY, Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        drawImageFlipH(engine.actorFrames[engine.enemies[idx].frameSet][engine.enemies[idx].projectile[0]], engine.enemies[idx].projectile[1] - scrollX, engine.enemies[idx].projectile[2] + baseY, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
            }
            if (player.depth == depth) {
                // The player blinks while invincibleTimer is 17..59, drawn only on even values. At
                // 16 or below, or 60 or above, the player is always drawn.
                if ((engine.invincibleTimer < 60 && engine.invincibleTimer % 2 == 0 && engine.invincibleTimer > 16) || engine.invincibleTimer >= 60 || engine.invincibleTimer <= 16) {
                    drawActor(player, (byte) 0);
                }
                // For 9 frames after bonusTextTimer drops below 9, two characters rise 1 px per
                // frame above the player. Each is drawn in highlightColor, then in dimColor 1 px
                // down and to the left.
                if (engine.bonusTextTimer < 9) {
                    graphics.setColor(highlightColor);
                    graphics.drawChar('奖', player.x - 8, player.y - 43 - engine.bonusTextTimer - 10 + baseY, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(dimColor);
                    graphics.drawChar('奖', player.x - 9, player.y - 42 - engine.bonusTextTimer - 10 + baseY, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(highlightColor);
                    graphics.drawChar('命', player.x + 3, player.y - 43 - engine.bonusTextTimer - 10 + baseY, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(dimColor);
                    graphics.drawChar('命', player.x + 2, player.y - 42 - engine.bonusTextTimer - 10 + baseY, Graphics.TOP | Graphics.LEFT);
                    engine.bonusTextTimer++;
                }
            }

            for (int idx = 0; idx < engine.effects.length; idx++) {
                // Negative effect depths are clamped to 0 in the engine's own array, so those
                // effects appear in the first layer.
                if (engine.effects[idx][3] < 0) {
                    engine.effects[idx][3] = 0;
                }

                // Effect codes of -3 or lower are not drawn; other codes map to effectImages[code
                // + 1].
                if (engine.effects[idx][2] > -3 && engine.effects[idx][3] == depth) {
                    graphics.drawImage(engine.effectImages[engine.effects[idx][2] + 1], engine.effects[idx][0] - scrollX, engine.effects[idx][1] + baseY, Graphics.VCENTER | Graphics.HCENTER);
                }
            }

            // sparks holds its depth first, then {image, x, y} triplets. null means no sparks.
            if (engine.sparks != null && engine.sparks[0] == depth) {
                for (int idx = 1; idx < engine.sparks.length; idx += 3) {
                    graphics.drawImage(engine.effectImages[engine.sparks[idx + 0]], engine.sparks[idx + 1] - scrollX, engine.sparks[idx + 2] + baseY, Graphics.VCENTER | Graphics.HCENTER);
                }
            }


            // droppedItem is {visible flag, x, y}, and its y also serves as its depth.
            if (engine.droppedItem[0] == 1 && engine.droppedItem[2] == depth) {
                graphics.drawImage(engine.actorFrames[3][7], engine.droppedItem[1] - scrollX, engine.droppedItem[2] + baseY, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    void drawObstacles() {
        if (integrityKey12 != SplashCanvas.keyTable[12]) return;
        int[][] obstacles = engine.obstacles;
        // markerPhase cycles 0..3 and drives the target marker.
        if (markerPhase < 3) {
            markerPhase++;
        } else {
            markerPhase = 0;
        }

        // Debris pieces per explosion frame: {effect image, x offset, height above ground}.
        byte[][][] shapes =
                {
                        {
                                {1, -18, 12},
                                {1, 0, 40},
                                {8, -13, 29},
                                {0, 12, 16}
                        },
                        {
                                {1, 13, 8},
                                {0, -17, 8},
                                {1, -15, 24},
                                {0, 9, 32},
                                {2, -10, 46},
                                {2, 19, 24}
                        },
                        {
                                {1, -23, 14},
                                {0, -8, 18},
                                {2, -16, 31},
                                {1, 10, 33},
                                {0, -8, 43},
                                {2, 16, 11}
                        },
                        {
                                {1, -2, 14},
                                {0, -10, 28},
                                {0, -5, 19},
                                {0, 4, 27}
                        },
                        {
                                {0, 4, 8},
                                {0, -14, 32},
                                {1, -4, 21},
                                {0, 9, 31},
                                {0, -19, 16}
                        },
                        {
                                {1, -8, 5},
                                {1, 25, 13},
                                {1, 11, 38},
                                {1, -18, 37},
                                {1, 13, 18},
                                {1, -4, 20},
                                {0, 6, 6}
                        },
                        {
                                {1, -8, 8},
                                {1, -33, 10},
                                {1, 5, 25},
                                {1, 19, 5},
                                {1, -10, 37},
                                {1, 17, 47},
                                {1, -32, 42},
                                {0, -9, 20},
                                {0, -22, 12}
                        },
                        {
                                {1, -34, 44},
                                {1, 29, 35},
                                {0, -4, 12},
                                {2, -36, 10},
                                {2, 23, 5},
                                {2, 12, 59}
                        },
                        {
                                {2, -42, 52},
                                {2, 5, 67},
                                {2, 38, 75},
                                {0, -30, 16},
                                {5, 21, 18},
                                {5, -21, 64}
                        }
                };

        // Each obstacle entry is {x, type, frame}. Types 0..3 pick the prop image. 20 and 21 mark
        // a hit on type 0 or 1: the obstacle is drawn 1 px right this frame and its type is
        // written back as 0 or 1. Types above 30 play the debris animation instead of a prop.
        for (int index = 0; index < obstacles.length; index++) {
            int nudge;
            if (obstacles[index][1] == 20 || obstacles[index][1] == 21) {
                nudge = 1;
                obstacles[index][1] -= 20;
            } else {
                nudge = 0;
            }

            switch (obstacles[index][1]) {
                case 0:
                case 20: {
                    graphics.drawImage(engine.propImages[3], obstacles[index][0] - scrollX + nudge, baseY, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                }
                case 1:
                case 21: {
                    graphics.drawImage(engine.propImages[1], obstacles[index][0] - scrollX + nudge, baseY, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                }
                case 2: {
                    graphics.drawImage(engine.propImages[8], obstacles[index][0] - scrollX, baseY, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                }
                case 3: {
                    graphics.drawImage(engine.propImages[14], obstacles[index][0] - scrollX, baseY, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                }
            }

            // The obstacle at engine.targetObstacle gets a marker 54 px above the ground.
            // markerPhase 1 adds a side image 10 px out on each side, the left one mirrored;
            // phases 2 and 3 raise the marker 1 px.
            if (index == engine.targetObstacle) {
                if (markerPhase == 0) {
                    graphics.drawImage(engine.propImages[12], obstacles[index][0] - scrollX, baseY - 54, Graphics.BOTTOM | Graphics.HCENTER);
                } else if (markerPhase == 1) {
                    graphics.drawImage(engine.propImages[12], obstacles[index][0] - scrollX, baseY - 54, Graphics.BOTTOM | Graphics.HCENTER);

                    drawImageFlipH(engine.propImages[13], obstacles[index][0] - scrollX - 10, baseY - 54, Graphics.BOTTOM | Graphics.HCENTER);

                    graphics.drawImage(engine.propImages[13], obstacles[index][0] - scrollX + 10, baseY - 54, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    graphics.drawImage(engine.propImages[12], obstacles[index][0] - scrollX, baseY - 55, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }

            // obstacles[index][2] is the debris frame index into shapes. It advances every frame
            // while the type is above 30, and after the ninth frame 38 is subtracted from the
            // type.
            if (obstacles[index][1] > 30) {
                if (obstacles[index][2] < shapes.length) {
                    for (int part = 0; part < shapes[obstacles[index][2]].length; part++) {
                        graphics.drawImage(engine.effectImages[shapes[obstacles[index][2]][part][0]], obstacles[index][0] - scrollX + shapes[obstacles[index][2]][part][1], baseY - shapes[obstacles[index][2]][part][2], Graphics.VCENTER | Graphics.HCENTER);
                    }
                } else {
                    obstacles[index][1] -= 38;
                }
                obstacles[index][2]++;
            }
        }
    }

    void drawTrap(int index) {
        if (integrityKey11 != SplashCanvas.keyTable[11]) return;
        int offset = 0;
        // Each trap entry is {x, depth, frame, state}, and any positive state draws the trap.
        // State 4 marks a hit: the trap is drawn 1 px right for one frame, then the state is set
        // to 1.
        if (engine.traps[index][3] > 0) {
            if (engine.traps[index][3] == 4) {
                offset = 1;
                engine.traps[index][3] = 1;
            }
            // bobToggle is one field shared by all traps, so the 1 px bob alternates across draw
            // calls and not per trap.
            if (bobToggle == 0) {
                graphics.drawImage(engine.propImages[19], engine.traps[index][0] - scrollX + offset, engine.traps[index][1] + baseY - 27, Graphics.BOTTOM | Graphics.HCENTER);
                bobToggle = 1;
            } else {
                graphics.drawImage(engine.propImages[19], engine.traps[index][0] - scrollX + offset, engine.traps[index][1] + baseY - 28, Graphics.BOTTOM | Graphics.HCENTER);
                bobToggle = 0;
            }
            graphics.drawImage(engine.propImages[6], engine.traps[index][0] - scrollX + offset, engine.traps[index][1] + baseY, Graphics.BOTTOM | Graphics.HCENTER);


            // This pass over every trapTimers entry runs once for each active trap drawn this
            // frame. It draws propImages[19] at each trapPositions entry whose timer is below 15.
            for (int j = 0; j < engine.traps.length; j++) {
                if (engine.trapTimers[j] < 15) {
                    graphics.drawImage(engine.propImages[19], engine.trapPositions[j][0] - scrollX, engine.trapPositions[j][1] + baseY - 27, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }

        byte[][][] shapes =
                {
                        {
                                {2, -1, 24}
                        },
                        {
                                {0, -1, 24},
                                {2, 2, 10}
                        },
                        {
                                {1, -1, 24},
                                {0, 2, 10}
                        },
                        {
                                {1, 2, 10}
                        }
                };

        // State 0 plays a four-frame break-up from shapes, then sets the state to -1 so nothing
        // more is drawn. The frame counter keeps counting either way.
        if (engine.traps[index][3] == 0) {
            if (engine.traps[index][2] < shapes.length) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                for (int part = 0; part < shapes[engine.traps[index][2]].length; part++) {
                    graphics.drawImage(engine.effectImages[shapes[engine.traps[index][2]][part][0]], engine.traps[index][0] - scrollX + shapes[engine.traps[index][2]][part][1], engine.traps[index][1] - shapes[engine.traps[index][2]][part][2] + baseY, Graphics.VCENTER | Graphics.HCENTER);
                }
            } else {
                engine.traps[index][3] = -1;
            }
            engine.traps[index][2]++;
        }
    }

    void drawMachine(int index) {
        if (integrityKey11 != SplashCanvas.keyTable[11]) return;
        int offset = 0;
        int x = engine.machines[index][0] - scrollX;
        // Machine entries are read as x, depth, frame, state, a flag in [4] that selects the
        // unflipped image when 1, and a lift in [5] that raises the sprite above its depth line.
        int y = engine.machines[index][1] - engine.machines[index][5] + baseY;
        int[][] machines = engine.machines;
        // States 0 and 1 draw the intact machine 5 px lower. State 1 is a one-frame hit shift of 1
        // px right, after which the state returns to 0.
        if (machines[index][3] == 0 || machines[index][3] == 1) {
            if (machines[index][3] == 1) {
                offset = 1;
                machines[index][3] = 0;
            }
            graphics.drawImage(engine.propImages[7], x + offset, y + 5, Graphics.BOTTOM | Graphics.HCENTER);
        }

        byte[][][] shapes =
                {
                        {
                                {0, -10, 14},
                                {0, 10, 53}
                        },
                        {
                                {1, -10, 14},
                                {1, 10, 53},
                                {0, 9, 19},
                                {0, -9, 38}
                        },
                        {
                                {2, -10, 14},
                                {2, 10, 53},
                                {1, 9, 19},
                                {1, -9, 38}
                        },
                        {
                                {0, -9, 16},
                                {1, 12, 32},
                                {2, 9, 19},
                                {2, -9, 38}
                        },
                        {
                                {1, 1, 33},
                                {0, -8, 10},
                                {2, 11, 15},
                                {2, -10, 37}
                        },
                        {
                                {2, 12, 38},
                                {2, -8, 20},
                                {5, 4, 43},
                                {5, 1, 26}
                        }
                };
        // State 2 shows the wreck with six frames of debris from shapes, then moves to state 4,
        // which keeps showing the wreck.
        if (machines[index][3] == 2) {
            if (machines[index][2] < shapes.length) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(engine.propImages[18], x, y, Graphics.BOTTOM | Graphics.HCENTER);
                for (int part = 0; part < shapes[engine.machines[index][2]].length; part++) {
                    graphics.drawImage(engine.effectImages[shapes[machines[index][2]][part][0]], machines[index][0] - scrollX + shapes[machines[index][2]][part][1], machines[index][1] - shapes[machines[index][2]][part][2] + baseY, Graphics.VCENTER | Graphics.HCENTER);
                }
            } else {
                machines[index][3] = 4;
            }
            machines[index][2]++;
        }
        if (machines[index][3] == 4) {
            graphics.drawImage(engine.propImages[18], x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // States 5 and 7 show propImages[21]. State 8 shows it only on even frames, so it blinks.
        if (machines[index][3] == 5 || machines[index][3] == 7) {
            if (machines[index][4] == 1) {
                graphics.drawImage(engine.propImages[21], x, y, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                graphics.drawImage(engine.propImages[21], x, y, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        if (machines[index][3] == 8) {
            if (machines[index][2] % 2 == 0) {
                if (machines[index][4] == 1) {
                    graphics.drawImage(engine.propImages[21], x, y, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    graphics.drawImage(engine.propImages[21], x, y, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }

        // State 6 alternates between images 18 and 21 every frame in a four-frame cycle, centred
        // on y. On frame 0, a machine whose [4] is not 1 is drawn mirrored.
        if (machines[index][3] == 6) {
            switch (machines[index][2] % 4) {
                case 0: {
                    if (machines[index][4] == 1) {
                        graphics.drawImage(engine.propImages[18], x, y, Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        drawImageFlipH(engine.propImages[18], x, y, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    break;
                }
                case 1: {
                    if (machines[index][4] == 1) {
                        graphics.drawImage(engine.propImages[21], x, y, Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        graphics.drawImage(engine.propImages[21], x, y, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    break;
                }
                case 2: {
                    if (machines[index][4] == 1) {
                        graphics.drawImage(engine.propImages[18], x, y, Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        graphics.drawImage(engine.propImages[18], x, y, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    break;
                }
                case 3: {
                    if (machines[index][4] == 1) {
                        graphics.drawImage(engine.propImages[21], x, y, Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        graphics.drawImage(engine.propImages[21], x, y, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    break;
                }
            }
        }
    }

    void drawActor(GameEngine.Actor actor, byte frameSet) {
        if (integrityKey8 != SplashCanvas.keyTable[8]) return;
        // Shadow image index per actor type and frame.
        byte[][] shadowTable = {{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0}, {1, 0, 0, 0, 0, 0}, {1, 0, 0, 0, 0, 0, 0, 0}, {2, 1, 1, 1, 1, 1, 1},
                {2, 1, 2, 2, 1, 2}, {2, 1, 1, 1, 0, 1, 1, 1, 1}, {2, 1, 2, 2, 1, 2},
                {2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}};
        // Frame -2 draws only the shadow, using column 3 of the actor type's row. State -127 hides
        // the actor completely.
        if (actor.state != -127 && actor.frame == -2) {
            int shadowX = actor.x - this.scrollX;
            graphics.drawImage(engine.shadowImages[shadowTable[actor.type][3]], shadowX, actor.depth + baseY, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (actor.state != -127 && actor.frame > -1) {
            // actor.y is the foot line: top = y - frame height + baseY. The sprite is mirrored
            // around x. Facing right, its left edge is frameOffsets left of x; facing left, the
            // flipped image's right edge is frameOffsets right of x. Example: offset 10 at x 100
            // starts the image at 90, or ends the flipped one at 110.
            int top = actor.y - engine.actorFrames[frameSet][actor.frame].getHeight() + baseY;
            int left;
            int shadowX;
            // The player (frame set 0) is already in screen coordinates.
            if (frameSet == 0) {
                left = actor.facingRight ? actor.x - GameEngine.frameOffsets[actor.type][actor.frame] : actor.x + GameEngine.frameOffsets[actor.type][actor.frame];
                shadowX = actor.x;
            } else {
                left = actor.facingRight ? actor.x - this.scrollX - GameEngine.frameOffsets[actor.type][actor.frame]
                        : actor.x - this.scrollX + GameEngine.frameOffsets[actor.type][actor.frame];
                shadowX = actor.x - this.scrollX;
            }
            graphics.drawImage(engine.shadowImages[shadowTable[actor.type][actor.frame]], shadowX, actor.depth + baseY, Graphics.VCENTER | Graphics.HCENTER);
            if (actor.frame > -1) {
                // An exception from a bad frame index is caught and logged, so one broken frame
                // does not end the paint.
                try {
                    if (actor.facingRight) {
                        graphics.drawImage(engine.actorFrames[frameSet][actor.frame], left, top, Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawImageFlipH(engine.actorFrames[frameSet][actor.frame], left, top, Graphics.TOP | Graphics.RIGHT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("Actor Frame error " + actor.frame);
                }
            }
            // State 11 on actor types below 4 adds sparks from row effectStep of sparkTable,
            // placed relative to the actor's x and foot line. effectStep 5 and above draws none.
            if (actor.state == 11 && actor.type < 4) {
                // Triplets of {effect image, x offset, height above ground}.
                byte[][] sparkTable = {{0, -9, 3, 0, 9, 3}, {1, 20, 11, 1, -20, 11, 0, -7, 3, 0, 7, 3},
                        {1, 20, 2, 1, -20, 2, 0, -7, 3, 0, 7, 3},
                        {1, -9, 1, 1, 9, 1, 1, -30, 9, 1, 30, 9, 0, -20, 3, 0, 20, 3},
                        {0, -10, 6, 0, 10, 6, 1, -30, 2, 1, 30, 2}};
                if (actor.effectStep < sparkTable.length) {
                    for (int part = 0; part < sparkTable[actor.effectStep].length; part += 3) {
                        graphics.drawImage(engine.effectImages[sparkTable[actor.effectStep][part]], actor.x + sparkTable[actor.effectStep][part + 1], actor.y + baseY - sparkTable[actor.effectStep][part + 2],
                                Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
            }
            if (actor.attachments != null) {
                // Triplets of {image (positive: actor frame, otherwise negated effect image), x offset, y offset}.
                for (int part = 0; part < actor.attachments.length / 3; part++) {
                    Image image;
                    if (actor.attachments[part * 3] > 0) {
                        image = engine.actorFrames[frameSet][actor.attachments[part * 3]];
                    } else {
                        image = engine.effectImages[-actor.attachments[part * 3]];
                    }
                    // Attachment offsets are mirrored with the actor: facing left, each x offset
                    // is subtracted from the right edge of the flipped image.
                    if (actor.facingRight) {
                        graphics.drawImage(image, left + actor.attachments[part * 3 + 1], top + actor.attachments[part * 3 + 2], Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawImageFlipH(image, left - actor.attachments[part * 3 + 1], top + actor.attachments[part * 3 + 2], Graphics.TOP | Graphics.RIGHT);
                    }
                }
                return;
            }
        }
    }

    void drawOverlay() {
        if (integrityKey11 != SplashCanvas.keyTable[11]) return;
        drawHud();
        // The boss bar is shown for the frames until bossBarTimer counts up to 28, and is drawn
        // only while the timer is below 28.
        if (engine.bossBarTimer < 28) {
            drawBossHealth(engine.bossIndex);
            engine.bossBarTimer++;
        }
        // The current scripted event is events[stage][area][eventIndex]. event[0] selects its kind
        // and event[1] is its argument.
        byte[] event = engine.events[engine.stage][engine.area][engine.eventIndex];
        switch (event[0]) {
            case 2:
                drawBars(event[1]);
                break;
            case 3:
                // The exit arrow is drawn only when frameCounter % 4 is 3, one frame in four. When
                // exitOnRight is set it appears mirrored at the right edge; otherwise it appears
                // unmirrored at the left.
                if (engine.frameCounter % 4 > 2) {
                    if (engine.exitOnRight) {
                        drawImageFlipH(engine.propImages[2], screenWidth - 25, this.screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    }
                    graphics.drawImage(engine.propImages[2], 25, this.screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
                }
                break;
            case 5:
                graphics.setColor(0);
                // Hint text is drawn over a 70 px black band at the top. An event[1] outside 0..2
                // leaves the band empty.
                graphics.fillRect(0, 0, screenWidth, 70);
                if (event[1] == 0) {
                    drawWrappedLabel("\u673a\u5668\u4eba\u524d\u6309\uff17\u952e\u8fdb\u884c\u64cd\u4f5c\uff0c\u8be5\u673a\u5668\u4eba\u5904\u53ef\u4ee5\u6d88\u8017\u5206\u6570\u6765\u8865\u5145\u80fd\u91cf\u3002",
                            0, 0, screenWidth, 40, highlightColor);
                } else if (event[1] == 1) {
                    drawWrappedLabel("\u8be5\u673a\u5668\u4eba\u5904\u53ef\u4ee5\u7528\u5206\u6570\u6765\u8fdb\u884c\u8d4c\u535a\u3002",
                            0, 0, screenWidth, 40, highlightColor);
                } else if (event[1] == 2) {
                    drawWrappedLabel("\u77f3\u67f1\u53ef\u4ee5\u6253\u7206\uff0c\u88c5\u5907\u673a\u68b0\u624b\u81c2\u53ef\u4ee5\u4f7f\u7528\u91cc\u9762\u7684\u94c1\u67f1\u3002",
                            0, 0, screenWidth, 40, highlightColor);
                }
                // setColor keeps only the low 24 bits, so 0xFF000000 is black. The prompt is drawn
                // in black at four 1 px offsets, then in highlightColor on top, which outlines it.
                // The dialogue and item events end with the same five calls.
                graphics.setColor(0xFF000000);
                graphics.drawString("\u63095\u952e\u8df3\u8fc7", screenWidth / 2 - 4, this.screenHeight - 11, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(0xFF000000);
                graphics.drawString("\u63095\u952e\u8df3\u8fc7", screenWidth / 2 - 4, this.screenHeight - 9, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(0xFF000000);
                graphics.drawString("\u63095\u952e\u8df3\u8fc7", screenWidth / 2 - 3, this.screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(0xFF000000);
                graphics.drawString("\u63095\u952e\u8df3\u8fc7", screenWidth / 2 - 5, this.screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(highlightColor);
                graphics.drawString("\u63095\u952e\u8df3\u8fc7", screenWidth / 2 - 4, this.screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 7: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, 95);
                // event[1] selects the speaker from speakers. 0 uses portraits[7] and 6 uses
                // portraits[6]. Any other positive k uses portraits[k-1]. A negative value shows
                // no portrait.
                byte portrait = speakers[engine.stage][engine.area][engine.events[engine.stage][engine.area][engine.eventIndex][1]];
                if (portrait == 0) {
                    graphics.drawImage(engine.portraits[7], 3, 2, Graphics.TOP | Graphics.LEFT);
                } else if (portrait == 6) {
                    graphics.drawImage(engine.portraits[6], 3, 2, Graphics.TOP | Graphics.LEFT);
                } else if (portrait > 0) {
                    graphics.drawImage(engine.portraits[portrait - 1], 3, 2, Graphics.TOP | Graphics.LEFT);
                }
                drawWrappedLabel(getStageDialog(engine.events[engine.stage][engine.area][engine.eventIndex][1]), 20, 3, screenWidth - 20, 70, highlightColor);
                graphics.setColor(0xFF000000);
                graphics.drawString("\u63095\u952e\u8df3\u8fc7", screenWidth / 2 - 4, this.screenHeight - 11, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(0xFF000000);
                graphics.drawString("\u63095\u952e\u8df3\u8fc7", screenWidth / 2 - 4, this.screenHeight - 9, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(0xFF000000);
                graphics.drawString("\u63095\u952e\u8df3\u8fc7", screenWidth / 2 - 3, this.screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(0xFF000000);
                graphics.drawString("\u63095\u952e\u8df3\u8fc7", screenWidth / 2 - 5, this.screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(highlightColor);
                graphics.drawString("\u63095\u952e\u8df3\u8fc7", screenWidth / 2 - 4, this.screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            }
            case 9: {
                String[] armNames = {"\u673a\u68b0\u624b\u81c2", "\u5200\u5203\u624b\u81c2", "\u706b\u7130\u624b\u81c2"};
                // event[1] is an arm index 1..3 into armLevels. An arm already owned produces the
                // upgrade-point message. Otherwise the arm's name is taken from armNames[event[1]
                // - 1], and for the first of the three a second line is added below.
                if (engine.armLevels[event[1]] > -1) {
                    drawMessageBox("\u83b7\u5f97\u624b\u81c2\u5f3a\u5316\u70b9\u6570\uff01", screenWidth / 2, this.screenHeight / 2 - 20);
                } else {
                    drawMessageBox("\u83b7\u5f97" + armNames[event[1] - 1] + "!",
                            screenWidth / 2, this.screenHeight / 2 - 22);
                    if (event[1] - 1 == 0) {
                        drawMessageBox("\u6309\uff13\u952e\u53ef\u4ee5\u66f4\u6362\u624b\u81c2", screenWidth / 2, this.screenHeight / 2 + 1);
                    }
                }
                graphics.setColor(0xFF000000);
                graphics.drawString("\u63095\u952e\u8df3\u8fc7", screenWidth / 2 - 4, this.screenHeight - 11, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(0xFF000000);
                graphics.drawString("\u63095\u952e\u8df3\u8fc7", screenWidth / 2 - 4, this.screenHeight - 9, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(0xFF000000);
                graphics.drawString("\u63095\u952e\u8df3\u8fc7", screenWidth / 2 - 3, this.screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(0xFF000000);
                graphics.drawString("\u63095\u952e\u8df3\u8fc7", screenWidth / 2 - 5, this.screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(highlightColor);
                graphics.drawString("\u63095\u952e\u8df3\u8fc7", screenWidth / 2 - 4, this.screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            }
            case 52: {
                // Three-minute countdown shown as m:ss.
                int secondsLeft = 180 - engine.timerTicks * engine.frameMillis / 1000;
                graphics.drawImage(engine.uiImages[8], 108, 36 + yOffset, Graphics.TOP | Graphics.LEFT);
                // Example: timerTicks 1000 at 90 ms per frame is 90 s elapsed, leaving 90 s. That
                // shows the minute digit 1 at x 112 and "30" from x 124. The colon is drawn only
                // on even seconds, so it shows for one second and hides for the next.
                drawTimerDigit((byte) (secondsLeft / 60), 112, 40 + yOffset);
                drawNumber(secondsLeft % 60, 2, 124, 40 + yOffset, 1);
                if (secondsLeft % 2 == 0) {
                    graphics.drawImage(engine.timerColon, 121, 42 + yOffset, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case 53: {
                String[] hints = {"\u63094\u952e\u5411\u5de6\u8d70", "\u63096\u952e\u5411\u53f3\u8d70",
                        "\u63092\u952e\u5411\u4e0a\u8d70", "\u63098\u952e\u5411\u4e0b\u8d70",
                        "\u63095\u952e\u653b\u51fb", "\u63091\u952e\u53d1\u52a8\u5fc5\u6740",
                        "\u53cc\u51fb\u65b9\u5411\u952e\u55b7\u5c04\u653b\u51fb"};
                graphics.setColor(highlightColor);
                drawMessageBox(hints[event[1]], screenWidth / 2, this.screenHeight / 2 - 20);
                if (event[1] > 4) {
                    drawMessageBox("\u4f53\u529b\u8fc7\u5c11\u4e0d\u80fd\u53d1\u52a8", screenWidth / 2, this.screenHeight / 2 + 5);
                }
                break;
            }
            default:
                break;
        }
    }

    void drawHealthBar() {
        if (integrityKey10 != SplashCanvas.keyTable[10]) return;
        graphics.setColor(0xA90101);
        graphics.fillRect(56, 5, 110, 13);
        // The shown value catches up with the real health one point per frame.
        if (engine.shownHealth < engine.player.health) {
            engine.shownHealth++;
        } else {
            // A drop in health shows at once, because the shown value is set straight to the real
            // value.
            engine.shownHealth = engine.player.health;
        }
        // The fill is clipped to the 106x7 trough and scaled by the maximum for the actor's type:
        // 50 of 100 fills 53 px. A darker line along its bottom row follows, then the HUD frame
        // image goes on top.
        graphics.setClip(58, 8, 106, 7);
        graphics.setColor(0xFCFF00);
        graphics.fillRect(58, 8, engine.shownHealth * 106 / engine.maxHealth[engine.player.type], 6);
        graphics.setColor(0xF1B500);
        graphics.drawLine(58, 14, 57 + engine.shownHealth * 106 / engine.maxHealth[engine.player.type], 14);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(engine.hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    void drawBossHealth(int index) {
        if (integrityKey10 != SplashCanvas.keyTable[10]) return;

        graphics.setColor(0xA90101);
        graphics.fillRect(25, screenHeight - 16, 79, 7);

        graphics.setColor(0xFCFF00);
        // Same scheme in a 79 px bar: 30 health out of 60 fills 30*79/60 = 39 px.
        graphics.fillRect(25, screenHeight - 16, engine.enemies[index].health * 79 / engine.maxHealth[engine.enemies[index].type], 6);


        graphics.setColor(0xF1B500);
        graphics.drawLine(24, screenHeight - 10, 24 + engine.enemies[index].health * 79 / engine.maxHealth[engine.enemies[index].type], screenHeight - 10);


        byte kind = engine.enemies[index].type;

        graphics.drawImage(engine.bossBarImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);

        // Boss types start at 5, so type 5 uses portraits[0]. At zero health or below, two doubled
        // red lines cross out the portrait.
        graphics.drawImage(engine.portraits[kind - 5], 4, screenHeight - 19, Graphics.TOP | Graphics.LEFT);
        if (engine.enemies[index].health <= 0) {
            graphics.setColor(0xFF0000);
            graphics.drawLine(3, screenHeight - 19, 16, screenHeight - 19 + 15);
            graphics.drawLine(16, screenHeight - 19, 3, screenHeight - 19 + 15);
            graphics.drawLine(4, screenHeight - 19, 17, screenHeight - 19 + 15);
            graphics.drawLine(17, screenHeight - 19, 4, screenHeight - 19 + 15);
        }
    }

    /**
     * Returns dialogue line i for the current area of stage 0. Area 1 has no lines here, and the
     * same holds in stages 1 and 2. Each per-stage getter below uses the same [area][i] lookup.
     */
    String getEscapeDialog(int i) {
        if (integrityKey9 != SplashCanvas.keyTable[9]) return null;
        return (new String[][]{{"\uff1a\u667a\u80fd\u7cfb\u7edf\u6062\u590d\uff0c\u80fd\u91cf\u8f93\u51fa\u6b63\u5e38\uff0c\u8fd0\u52a8\u6027\u80fd\u6d4b\u8bd5\u5f00\u59cb\u3002",
                "\uff1a\u7f6a\u72af\u8eab\u4efd\u786e\u8ba4\uff0c\u4f63\u5175\u96f7\u5fb7\uff0c\u8b66\u6212\u7b49\u7ea7\u9ad8\uff0c\u8fdb\u884c\u6467\u6bc1\u3002",
                "\uff1a\u76ee\u6807\u653b\u51fb\u503e\u5411\u5224\u5b9a\u6210\u7acb\uff0c\u6467\u6bc1\u4efb\u52a1\u6267\u884c\u3002",
                "\uff1a\u624b\u81c2\u90e8\u4ef6\u635f\u4f24\u4e25\u91cd\uff0c\u653b\u51fb\u8f93\u51fa\u4e0d\u8db3\uff0c\u5176\u4f59\u8eab\u4f53\u90e8\u4ef6\u9002\u5e94\u6027\u826f\u597d\u3002",
                "\uff1a\u76d1\u72f1\u8131\u79bb\u4efb\u52a1\u786e\u5b9a\u3002"}, new String[0],
                {"\uff1a\u4efb\u52a1\u76ee\u6807\u786e\u8ba4\uff0c\u5371\u9669\u7b49\u7ea7\u9ad8\uff0c\u6467\u6bc1\u884c\u52a8\u5f00\u59cb\u3002",
                "\uff1a\u786e\u8ba4\u76ee\u6807\u5177\u6709\u4e25\u91cd\u653b\u51fb\u503e\u5411\uff0c\u654c\u673a\u4f53\u5371\u9669\u7cfb\u6570\u9ad8\uff0c\u8fdb\u5165\u4e00\u7ea7\u8b66\u5907\u72b6\u6001\u3002",
                "\uff1a\u76d1\u72f1\u8131\u79bb\u4efb\u52a1\u5b8c\u6210\u3002"}})[engine.area][i];
    }

    String getBreakoutDialog(int i) {
        if (integrityKey12 != SplashCanvas.keyTable[12]) return null;
        return (new String[][]{{"\uff1a\u78c1\u573a\u5c4f\u853d\u533a\u57df\u8131\u79bb\uff0c\u5168\u7403\u5b9a\u4f4d\u7cfb\u7edf\u542f\u52a8\uff0c\u786e\u8ba4\u81ea\u8eab\u5750\u6807\u2026\u2026",
                "\uff1a\u5750\u6807\u786e\u5b9a\u5b8c\u6bd5\uff0c\u4efb\u52a1\uff1a\u641c\u7d22\u8428\u683c\u5c14\u60c5\u62a5\uff0c\u884c\u52a8\u5f00\u59cb\u3002"},
                new String[0],
                {"\uff1a\u8eab\u4efd\u9a8c\u8bc1\u975e\u6cd5\uff0c\u8fdb\u884c\u6467\u6bc1\u3002",
                "\uff1a\u786e\u8ba4\u76ee\u6807\u5177\u6709\u4e25\u91cd\u653b\u51fb\u503e\u5411\uff0c\u5f00\u59cb\u8fdb\u884c\u6467\u6bc1\u3002",
                "\uff1a\u65b0\u578b\u52a0\u901f\u90e8\u4ef6\u2026\u2026\uff0c\u8fdb\u884c\u5b89\u88c5\u2026\u2026\u55b7\u5c04\u52a0\u901f\u5668\u88c5\u5907\u5b8c\u6bd5\uff0c\u6027\u80fd\u6d4b\u8bd5\u5f00\u59cb\u3002",
                "\uff1a\u90e8\u4ef6\u8fd0\u8f6c\u826f\u597d\uff0c\u6027\u80fd\u6d4b\u8bd5\u5b8c\u6bd5\u3002",
                "\uff1a\u545c\u2026\u2026\u5b9d \u8f6f \u7f51\u5206\u4eab"}})[engine.area][i];
    }

    String getAssaultDialog(int i) {
        if (integrityKey12 != SplashCanvas.keyTable[12]) return null;
        return (new String[][]{{"\uff1a\u6570\u636e\u641c\u7d22\uff0c\u8428\u683c\u5c14\u76f8\u5173\u4fe1\u606f\u2026\u2026\uff0c\u76ee\u6807\u9501\u5b9a\u673a\u68b0\u725b\u4ed4\uff0c\u786e\u8ba4\u76ee\u6807\u4fe1\u606f\u5e93\u4e2d\u5b58\u5728\u8428\u683c\u5c14\u76f8\u5173\u4fe1\u606f\u3002",
                "\uff1a\u76ee\u6807\u5b9a\u4f4d\u5f00\u59cb\uff0c\u5750\u6807\u786e\u8ba4\u3002"}, new String[0],
                {"\uff1a\u76ee\u6807\u673a\u68b0\u725b\u4ed4\u786e\u8ba4\uff0c\u673a\u4f53\u6467\u6bc1\uff0c\u6570\u636e\u5b58\u50a8\u88c5\u7f6e\u4fdd\u7559\uff0c\u884c\u52a8\u5f00\u59cb\u3002",
                "\uff1a\u786e\u8ba4\u5371\u9669\u673a\u4f53\u63a5\u8fd1\uff0c\u51c6\u5907\u6467\u6bc1\u76ee\u6807\u3002",
                "\uff1a\u6570\u636e\u5b58\u50a8\u5668\u83b7\u5f97\uff0c\u6570\u636e\u4f20\u8f93\u5f00\u59cb\uff0c\u8428\u683c\u5c14\u76f8\u5173\u60c5\u62a5\u68c0\u7d22\u4e2d\u2026\u2026",
                "\uff1a\u4fe1\u606f\u63d0\u53d6\u5b8c\u6bd5\uff0c\u5168\u7403\u5b9a\u4f4d\u5f00\u59cb\uff0c\u5750\u6807\u786e\u8ba4\u3002",
                "\uff1a\u8428\u683c\u5c14\uff0c\u6211\u4e00\u5b9a\u8981\u4eb2\u81ea\u51fb\u788e\u4f60\u3002"}})[engine.area][i];
    }

    String getSeizeDialog(int i) {
        if (integrityKey13 != SplashCanvas.keyTable[13]) return null;
        return (new String[][]{{"\uff1a\u673a\u573a\u4f4d\u7f6e\u786e\u8ba4\uff0c\u8fdb\u884c\u767b\u673a\u51c6\u5907\uff0c\u5f3a\u884c\u7a81\u5165\u5f00\u59cb\u3002"},
                {"\uff1a\u53d1\u73b0\u5927\u91cf\u5371\u9669\u673a\u4f53\uff0c\uff13\u5206\u949f\u540e\u98de\u673a\u542f\u52a8\uff0c\u4f18\u5148\u8fdb\u884c\u969c\u788d\u6e05\u9664\u3002",
                "\uff1a\u6e05\u9664\u4efb\u52a1\u5b8c\u6210\u3002"}})[engine.area][i];
    }

    String getJourneyDialog(int i) {
        if (integrityKey10 != SplashCanvas.keyTable[10]) return null;
        return (new String[][]{{"\uff1a\u767b\u673a\u4efb\u52a1\u6210\u529f\uff0c\u51c6\u5907\u6df1\u5165\u673a\u8231\u5185\u90e8\u3002"},
                {"\uff1a\u673a\u8231\u7a81\u5165\u5b8c\u6bd5\uff0c\u51c6\u5907\u63a7\u5236\u9a7e\u9a76\u8231\u3002"},
                {"\u8b66\u62a5\uff01\u8b66\u62a5\uff01\u5f3a\u70c8\u51b2\u51fb\u9020\u6210\u98de\u673a\u5931\u63a7\u3002"}})[engine.area][i];
    }

    String getBattleDialog(int i) {
        if (integrityKey8 != SplashCanvas.keyTable[8]) return null;
        return (new String[][]{{"\uff1a\u4f60\u7684\u52a0\u901f\u88c5\u7f6e\u5f88\u4e0d\u9519\uff0c\u6211\u4f1a\u597d\u597d\u62a5\u7b54\u4f60\u7684\u3002",
                "\uff1a\u8428\u683c\u5c14\u5750\u6807\u518d\u786e\u8ba4\uff0c\u641c\u5bfb\u8428\u683c\u5c14\uff0c\u884c\u52a8\u5f00\u59cb\u3002"},
                {"\uff1a\u5b9a\u4f4d\u8428\u683c\u5c14\u51c6\u786e\u5750\u6807\uff0c\u4efb\u52a1\u7ee7\u7eed\u3002"},
                {"\uff1a\u76ee\u6807\u79fb\u52a8\uff0c\u5750\u6807\u4f4d\u7f6e\u5237\u65b0\uff0c\u4efb\u52a1\u7ee7\u7eed\u3002"}})[engine.area][i];
    }

    String getRevengeDialog(int i) {
        if (integrityKey13 != SplashCanvas.keyTable[13]) return null;
        return (new String[][]{{"\uff1a\u4e0e\u76ee\u6807\u6301\u7eed\u63a5\u8fd1\uff0c\u4efb\u52a1\u7ee7\u7eed\u3002"},
                {"\uff1a\u8d85\u5f3a\u80fd\u6e90\u53cd\u6620\uff0c\u8b66\u6212\u7b49\u7ea7\u6700\u9ad8\u3002"},
                {"\uff1a\u4f63\u5175\u96f7\u5fb7\uff0c\u8d44\u6599\u68c0\u7d22\u2026\u2026\uff0c\u5371\u9669\u7b49\u7ea7\u9ad8\uff0c\u8fdb\u5165\u4e00\u7ea7\u8b66\u5907\u72b6\u6001\u3002",
                "\uff1a\u653b\u51fb\u7cfb\u7edf\u542f\u52a8\uff0c\u653b\u51fb\u8f93\u51fa\u6700\u5927\uff0c\u6467\u6bc1\u4efb\u52a1\u5f00\u59cb\u3002",
                "\uff1a\u76ee\u6807\u8428\u683c\u5c14\u51fa\u73b0\uff0c\u4efb\u52a1\u786e\u8ba4\uff0c\u6467\u6bc1\u884c\u52a8\u5f00\u59cb\u3002"}})[engine.area][i];
    }

    /**
     * Dispatches on engine.stage to that stage's table. A stage outside 0..6 gives null, and
     * drawWrappedLabel then draws no text.
     */
    String getStageDialog(int i) {
        if (integrityKey13 != SplashCanvas.keyTable[13]) return null;
        String text = null;
        switch (engine.stage) {
            case 0:
                text = getEscapeDialog(i);
                break;
            case 1:
                text = getBreakoutDialog(i);
                break;
            case 2:
                text = getAssaultDialog(i);
                break;
            case 3:
                text = getSeizeDialog(i);
                break;
            case 4:
                text = getJourneyDialog(i);
                break;
            case 5:
                text = getBattleDialog(i);
                break;
            case 6:
                text = getRevengeDialog(i);
                break;
            default:
                break;
        }
        return text;
    }

    void drawTiledBackground() {
        if (integrityKey8 != SplashCanvas.keyTable[8]) return;
        int tileHeight = 51;
        int tileWidth = 33;
        // bgOffset advances 1 px per call and wraps after 32, so the 33x51 tiles drift right and
        // repeat every 33 calls. Columns start one tile width off the left edge so the gap opened
        // there is always covered; screenWidth/33 + 2 columns reach past the right edge.
        if (bgOffset < tileWidth - 1) {
            bgOffset++;
        } else {
            bgOffset = 0;
        }
        for (int col = 0; col < screenWidth / tileWidth + 2; col++) {
            for (int row = 0; row < this.screenHeight / tileHeight + 1; row++) {
                graphics.drawImage(engine.uiImages[7], -tileWidth + bgOffset + col * tileWidth, row * tileHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    void drawWrappedLabel(String text, int x, int y, int width, int height, int color) {
        if (integrityKey12 != SplashCanvas.keyTable[12]) return;
        try {
            int cols = width / charWidth;
            int margin = width % charWidth / 2;
            this.graphics.setColor(color);
            // '|' forces a line break; skipped cells shift the following characters.
            int skip = 0;
            for (int pos = 0; pos < text.length(); pos++) {
                String ch = text.substring(pos, pos + 1);
                if (!ch.equals("|") && ch != null) {
                    // Cell index skip + pos gives column (skip + pos) % cols and row (skip + pos)
                    // / cols. Rows are lineHeight apart, with width % charWidth / 2 of left
                    // margin.
                    this.graphics.drawString(ch, x + margin + (skip + pos) % cols * charWidth, y + lineHeight * ((skip + pos) / cols), Graphics.TOP | Graphics.LEFT);
                } else if ((pos + skip) % cols != 0) {
                    skip += cols - (pos + skip) % cols - 1;
                } else {
                    skip--;
                }
            }
            return;
        } catch (Exception e) {}
    }

    /**
     * Shows one 8 px cell of the smallDigits strip through an 8x8 clip centred on x, running from
     * y - 7 to y + 1. Each digit step moves the strip 8 px left. The clip is reset to the full
     * screen afterwards, so a clip set by the caller does not survive the call.
     */
    void drawSmallDigit(byte digit, int x, int y) {
        if (integrityKey11 != SplashCanvas.keyTable[11]) return;
        graphics.setClip(x - 4, y - 7, 8, 8);
        graphics.drawImage(engine.smallDigits, x + 40 - digit * 8 - 4, y, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.setClip(0, 0, screenWidth, this.screenHeight);
    }

    /**
     * Same scheme with 6x9 cells. Digit d draws the strip from x - 6d, so digit 0 is its leftmost
     * cell. This method also resets the clip to the full screen.
     */
    void drawTimerDigit(byte digit, int x, int y) {
        if (integrityKey9 != SplashCanvas.keyTable[9]) return;
        graphics.setClip(x, y, 6, 9);
        graphics.drawImage(engine.timerDigits, x - digit * 6, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, screenWidth, this.screenHeight);
    }

    /**
     * Writes the lowest digits of value right to left: place pos goes at x + (digits - pos -
     * 1)*pitch, where pitch is 9 px for style 0 and 7 px otherwise. Example: 1234 with 6 digits in
     * style 0 shows 001234, with the 4 at x + 45. A longer value shows only its low digits.
     */
    void drawNumber(int value, int digits, int x, int y, int style) {
        if (integrityKey10 != SplashCanvas.keyTable[10]) return;
        for (int pos = 0; pos < digits; pos++) {
            if (style == 0) {
                drawSmallDigit((byte) (value % powerOfTen(pos + 1) / powerOfTen(pos)), x + (digits - pos - 1) * 9, y);
            } else {
                drawTimerDigit((byte) (value % powerOfTen(pos + 1) / powerOfTen(pos)), x + (digits - pos - 1) * 7, y);
            }
        }
    }

    /**
     * Computes 10 to the exponent by repeated multiplication; exponent 0 gives 1. The callers here
     * need at most 10^6, well within int.
     */
    int powerOfTen(int exponent) {
        if (integrityKey9 != SplashCanvas.keyTable[9]) return 0;
        int result = 1;
        for (int n = 0; n < exponent; n++) {
            result *= 10;
        }
        return result;
    }

    void drawGlyph(byte letter, int x, int y, int anchor) {
        if (integrityKey9 != SplashCanvas.keyTable[9]) return;
        // 26 marks an empty letter slot.
        if (letter != 26) {
            graphics.drawImage(engine.letterImages[letter], x, y, anchor);
        }
    }

    void drawRefillScreen() {
        if (integrityKey12 != SplashCanvas.keyTable[12]) return;
        // glowPhase cycles 0..6, one step per refill frame.
        if (glowPhase < 6) {
            glowPhase++;
        } else {
            glowPhase = 0;
        }
        drawTiledBackground();
        drawImageRot180(engine.uiImages[5], screenWidth / 2, 105 + yOffset + 56, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(engine.uiImages[5], screenWidth / 2, 135 + yOffset + 56, Graphics.TOP | Graphics.HCENTER);
        drawHud();
        // Below 1000 points a different panel (uiImages[6]) is shown, with no cost and no health
        // preview.
        if (engine.points < 1000) {
            graphics.drawImage(engine.uiImages[6], screenWidth / 2, 113 + yOffset + 56, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawImage(engine.uiImages[2], screenWidth / 2, 113 + yOffset + 56, Graphics.TOP | Graphics.HCENTER);
            // The cost is 1000 per level step: refillLevel 2 shows 3000.
            drawNumber((engine.refillLevel + 1) * 1000, 4, 107, 127 + yOffset + 56, 0);
            // Preview of the health after the refill, pulsing in colour.
            int refilled = player.health + engine.maxHealth[0] * (engine.refillLevel + 1) / 5;
            // Each step restores a fifth of maxHealth[0], capped at the maximum. With a maximum of
            // 100, level 1 adds 40, so 70 health previews 100, not 110.
            if (refilled > engine.maxHealth[0]) {
                refilled = engine.maxHealth[0];
            }
            // The preview colour ramps from dark orange to yellow and back to dark red over the
            // seven glowPhase values.
            if (glowPhase == 0) {
                graphics.setColor(0xC65A01);
            } else if (glowPhase == 1) {
                graphics.setColor(0xDC9E00);
            } else if (glowPhase == 2) {
                graphics.setColor(0xFCFF00);
            } else if (glowPhase == 3) {
                graphics.setColor(0xFCFF00);
            } else if (glowPhase == 4) {
                graphics.setColor(0xDC9E00);
            } else if (glowPhase == 5) {
                graphics.setColor(0xC65A01);
            } else if (glowPhase == 6) {
                graphics.setColor(0xA90101);
            }
            // The preview is drawn first and the current health on top, so only the part to be
            // gained shows the glowing colour. The HUD frame and lives are then drawn again over
            // it, because drawHud drew them before the preview.
            graphics.fillRect(58, 8, refilled * 106 / engine.maxHealth[0], 6);
            graphics.setColor(0xFCFF00);
            graphics.fillRect(58, 8, engine.shownHealth * 106 / engine.maxHealth[0], 6);
            graphics.setColor(0xF1B500);
            graphics.drawLine(58, 14, 57 + engine.shownHealth * 106 / engine.maxHealth[0], 14);
            graphics.drawImage(engine.hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawNumber(engine.lives, 2, 61, 34, 0);
        }
        graphics.setColor(highlightColor);
        graphics.drawString("\u8981\u82b1\u8d39\u591a\u5c11", screenWidth / 2, 76 + yOffset, Graphics.TOP | Graphics.HCENTER);
        drawConfirmButton("确定");
        drawCancelButton("取消");
    }

    /**
     * Draws the health bar, then six-digit points at (93, 31) and two-digit lives at (61, 34).
     * Each call moves shownHealth one step toward the real health.
     */
    void drawHud() {
        if (integrityKey11 != SplashCanvas.keyTable[11]) return;
        drawHealthBar();
        drawNumber(engine.points, 6, 93, 31, 0);
        drawNumber(engine.lives, 2, 61, 34, 0);
    }

    void drawBetScreen() {
        if (integrityKey13 != SplashCanvas.keyTable[13]) return;
        drawTiledBackground();

        drawHud();

        drawImageRot180(engine.uiImages[5], screenWidth / 2, 77 + yOffset + 56, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(engine.uiImages[5], screenWidth / 2, 107 + yOffset + 56, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(highlightColor);
        graphics.drawString("下注分数", screenWidth / 2, 49 + yOffset + 56, Graphics.TOP | Graphics.HCENTER);
        if (engine.points < 1000) {
            graphics.drawImage(engine.uiImages[6], screenWidth / 2, 85 + yOffset + 56, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawImage(engine.uiImages[2], screenWidth / 2, 85 + yOffset + 56, Graphics.TOP | Graphics.HCENTER);

            // The last bet option is shown with five digits, moved 9 px left so it ends where the
            // four-digit values end.
            if (engine.betIndex < engine.betCount - 1) {
                drawNumber(engine.betValues[engine.betIndex], 4, 110, 99 + yOffset + 56, 0);
            } else {
                drawNumber(engine.betValues[engine.betIndex], 5, 101, 99 + yOffset + 56, 0);
            }
        }


        flashOn = !flashOn;
        graphics.setClip(0, 132 + yOffset + 56, screenWidth, 29);
        // Three slot-machine reels: fast reels blink, slowing reels scroll, stopped reels show their symbol.
        for (int slot = 0; slot < 3; slot++) {
            // Speed above 12: a random one of propImages 4 and 5 is drawn on alternate frames, and
            // the reel offset is parked at 165.
            if (engine.reelSpeeds[slot] > 12) {
                int frame = 5 - Math.abs(engine.nextRandom() % 2);
                if (flashOn) {
                    graphics.drawImage(engine.propImages[frame], 43 + slot * 44 + 32, 146 + yOffset + 56, Graphics.VCENTER | Graphics.HCENTER);
                }
                slotOffsets[slot] = 165;
            } else {
                // Speed 1..12: the offset drops by the speed each frame. The reel's three symbols,
                // 30 px apart and taken from reelSymbols[slot + row*3], scroll up through the 29
                // px window.
                if (engine.reelSpeeds[slot] > 0) {

                    slotOffsets[slot] -= engine.reelSpeeds[slot];
                    for (int row = 2; row >= 0; row--) {

                        graphics.drawImage(engine.propImages[5 - engine.reelSymbols[slot + row * 3]], 43 + slot * 44 + 32, slotOffsets[slot] + (2 - row) * 30 + yOffset + 56, Graphics.VCENTER | Graphics.HCENTER);
                    }
                } else {
                    // Stopped: reelSymbols[slot], the first row, is drawn at the window centre, y
                    // 202 (146 + 56). A symbol s always uses propImages[5 - s].
                    graphics.drawImage(engine.propImages[5 - engine.reelSymbols[slot]], 43 + slot * 44 + 32, 146 + yOffset + 56, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }


        graphics.setClip(0, 0, screenWidth, screenHeight);

        drawIconRow(15);

        // For 20 frames after resultFlashTimer drops below 20, the win or loss icon row flashes on
        // alternate frames over the frame row.
        if (engine.resultFlashTimer < 20) {
            if (engine.resultFlashTimer % 2 == 0) {
                if (engine.won) {
                    drawIconRow(17);
                } else {
                    drawIconRow(16);
                }
            }
            engine.resultFlashTimer++;
        }


        drawConfirmButton("确定");
        drawCancelButton("取消");

        endFrame();
    }

    /**
     * Three copies 44 px apart at x 56, 100 and 144, one per reel column; the reel centres are at
     * 75, 119 and 163.
     */
    void drawIconRow(int index) {
        if (integrityKey9 != SplashCanvas.keyTable[9]) return;

        graphics.drawImage(engine.propImages[index], 56, 128 + yOffset + 56, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(engine.propImages[index], 100, 128 + yOffset + 56, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(engine.propImages[index], 144, 128 + yOffset + 56, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Replaces counters with the caller's array, not a copy, so later engine writes show up here.
     */
    public void setCounters(int[] values) {
        if (integrityKey10 != SplashCanvas.keyTable[10]) return;
        counters = values;
    }

    public void clearScreen() {
        if (integrityKey11 != SplashCanvas.keyTable[11]) return;
        // The clip is lifted before filling, so the whole screen turns black.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Each call starts a new thread running run(). The constructor makes the only call in this
     * class.
     */
    public void startThread() {
        if (integrityKey10 != SplashCanvas.keyTable[10]) return;

        new Thread(this).start();
    }

    public void stopLoop() {
        if (integrityKey13 != SplashCanvas.keyTable[13]) return;
        stopped = true;
    }

    /**
     * Delegates to the engine; no drawing state is saved here.
     */
    public void saveState() {
        if (integrityKey12 != SplashCanvas.keyTable[12]) return;

        engine.saveState();
    }

    protected long now() {
        if (integrityKey12 != SplashCanvas.keyTable[12]) return 0;
        // Wall-clock milliseconds, used only for frame timing in run().
        return System.currentTimeMillis();
    }

    public void hideNotify() {
        if (integrityKey13 != SplashCanvas.keyTable[13]) return;
        // Whenever the canvas is hidden, sound stops and the engine is marked inactive.
        engine.active = false;
        engine.stopSound();
        // Remember the current state and switch to the paused state.
        if (engine.state != GameEngine.PAUSE) {
            // A second hide while already paused keeps the first saved state, since resumeState is
            // written only when the state is not PAUSE.
            engine.resumeState = engine.state;
        }
        engine.state = GameEngine.PAUSE;
    }

    /**
     * Leaves engine.state and engine.active as hideNotify set them. Nothing here resumes the game.
     */
    public void showNotify() {
        if (integrityKey8 != SplashCanvas.keyTable[8]) return;
    }
}
