/*
 * Declares the callbacks a renderer implements: a paint method for each screen the game can show,
 * plus calls to receive counters, clear the screen, stop a loop and prepare backgrounds ahead of
 * painting.
 */
package app.engine;

import javax.microedition.lcdui.Image;

public interface FrameSink {

    void setCounters(int[] values);
    void paintLogos(Image[] images);
    void paintTitle(Image[] images, int index);
    void paintLoading(Image image);
    void stopLoop();
    void paintMainMenu();
    void paintAbout();
    void paintHelp();
    void paintGameMenu();
    void paintPause();
    void paintBlank();
    void paintStageCard();
    void paintAreaCard();
    void paintBars();
    void paintIntro();
    void paintGame();
    void paintRefill();
    void paintBet();
    void clearScreen();
    void paintEnding();
    void paintContinue();
    void paintSettings();
    void paintSoundQuestion();
    void paintScores();
    void paintNameEntry();
    void paintAllClear();
    void paintUpgrades();
    void paintArms();
    void paintArmSwap();
    /**
     * The five-level array is passed through unchanged; how its levels are indexed is left to the
     * implementer.
     */
    void prerenderBackground(int[][][][][] backgrounds);
}
