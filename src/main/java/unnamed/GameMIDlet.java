package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet{
     GameView gameCanvas;
     public static int startCount=0;

    public void startApp() {
        if(startCount==0){
            SplashCanvas splash=new SplashCanvas(this);
            splash.startSplash();
            startCount++;
        }else{
            hookResume();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (gameCanvas != null) {
            gameCanvas.updateGame();
        }
        notifyDestroyed();
    }

    public void createCanvas(){
        gameCanvas = new GameView(this);
        gameCanvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    public void hookResume() {
        // Nothing to do on resume.
    }

    public void showCanvas() {
        createCanvas();
    }

    public void resumeGame() {
        hookResume();
    }

}
