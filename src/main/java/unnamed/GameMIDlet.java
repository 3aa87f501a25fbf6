/*
 * Runs the app lifecycle: the first start shows a splash canvas, later starts call an empty resume
 * hook, and exit saves the game view's state if one exists.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet{
     GameView gameView;
     /**
      * Being static, the count survives new instances; only its zero check matters.
      */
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
        // gameView stays null until createCanvas runs, so exiting during the splash skips saving.
        if (gameView != null) {
            gameView.saveState();
        }
        notifyDestroyed();
    }

    public void createCanvas(){
        gameView = new GameView(this);
        gameView.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(gameView);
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
