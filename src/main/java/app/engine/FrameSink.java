package app.engine;

import javax.microedition.lcdui.Image;

public interface FrameSink {

    void drawPixels(int[] pixels);
    void setFrames(Image[] frames);
    void setFramesAt(Image[] frames, int index);
    void setImage(Image image);
    void clearBuffer();
    void flush();
    void skipFrame();
    void doStep();
    void longStep();
    void hide();
    void clip();
    void fade();
    void charStep();
    void newState();
    void keep();
    void tryLoad();
    void init();
    void reset();
    void grow();
    void loopFrames();
    void begin();
    void ifStep();
    void caseStep();
    void end();
    void byteStep();
    void jump();
    void goTo();
    void voidStep();
    void intStep();
    void setMatrix(int[][][][][] matrix);
}
