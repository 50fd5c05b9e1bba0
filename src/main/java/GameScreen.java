import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas {

    public boolean painting;

    // Creates the game canvas and enables full-screen mode.
    public GameScreen() {
        // Passing false keeps key events flowing to keyPressed and keyReleased instead of
        // suppressing them.
        super(false);
        painting = false;
        super.setFullScreenMode(true);
    }
 
    // Pauses game input when the app is hidden while a game is running (screen states 100 to 199).
    public void hideNotify() {
        if (PowerBabe.game != null && PowerBabe.game.screenState >= 100 && PowerBabe.game.screenState < 200) {
            // Clear held directions so a key released while the app was hidden does not leave the
            // player moving after it returns.
            PowerBabe.game.directionHeld[GameScreen2.DIR_LEFT] = false;
            PowerBabe.game.directionHeld[GameScreen2.DIR_RIGHT] = false;
            PowerBabe.game.directionHeld[GameScreen2.DIR_DOWN] = false;
            PowerBabe.game.directionHeld[GameScreen2.DIR_UP] = false;
            PowerBabe.game.paused = true;
        }
    }
 
    // Waits for the canvas to provide valid dimensions before initializing sizes.
    public void initScreenSize() {
        try {
            Thread.sleep(400L);
            // Sizes are replaced only while the width is -1; any other value, including the
            // default 128, is kept.
            if (PowerBabe.screenWidth == -1) {
                PowerBabe.screenWidth = getWidth();
                PowerBabe.screenHeight = getHeight();
            }
        } catch (Exception exception) { }
    }
 
    // Renders the loading screen or the current game frame.
    public void paint(Graphics g) {
        painting = true;
        try {
            if (PowerBabe.loadingScreen != null) {
                PowerBabe.loadingScreen.draw(g);
                painting = false;
                return;
            }
            if (PowerBabe.game != null && PowerBabe.game.running) {
                PowerBabe.game.drawFrame(g);
                painting = false;
                return;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
 
    // Routes key presses to the loading screen or the active game instance.
    public void keyPressed(int i) {
        // While a loading screen exists it takes every key, and the game sees none until it is
        // cleared.
        if (PowerBabe.loadingScreen != null) {
            PowerBabe.loadingScreen.handleKeyPress(i);
            return;
        }
        if (PowerBabe.game != null && PowerBabe.game.running) {
            PowerBabe.game.handleKeyPress(i);
        }
    }
 
    // Forwards key release events to the active game instance.
    public void keyReleased(int i) {
        if (PowerBabe.game != null && PowerBabe.game.running) {
            PowerBabe.game.handleKeyRelease(i);
        }
    }
}
