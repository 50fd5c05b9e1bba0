import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Entry point MIDlet: manages lifecycle, game state, global resources, and difficulty settings.
public class PowerBabe extends MIDlet implements Runnable {
    
    public static int playerId = -1;
    public static boolean optionFlags[] = new boolean[3];
    public static PowerBabe instance;
    
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    public static Random random = new Random();
    public static LoadingScreen loadingScreen;
    public static GameScreen2 game;
    
    public Thread thread;
    public static Image logoImage;
    public static Image logoImage2;
    public static Image logoImage3;
    public static boolean started;
    public static boolean paused;
    
    public static GameScreen gameScreen;
    public static MusicPlayer music;
    
    /**
     * Each list holds alternative codes for one action; 52, 54, 50, 56 and 53 are the digit keys
     * 4, 6, 2, 8 and 5.
     */
    public static int[] leftKeys = { 52, -3, 2 };
    public static int[] rightKeys = { 54, -4, 5 };
    public static int[] upKeys = { 50, -1, 1 };
    public static int[] downKeys = { 56, -2, 6 };
    public static int[] fireKeys = { 53, 8, -5, 20 };
    public static int[] leftSoftKeys = { 21, -20, -6 };
    public static int[] rightSoftKeys = { 22, -21, -7 };
    
    /**
     * Normal is 0, hard 1, easy 2; play starts on hard.
     */
    public static int hardMode = 1;
    public static int easyMode = 2;
    public static int normalMode = 0;
    public static int difficulty = PowerBabe.hardMode;
 
    // Returns the medium bold system font.
    public static Font getBoldFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }
 
    // Returns the small system font.
    public static Font getSmallFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
 
    // Returns the small bold system font.
    public static Font getSmallBoldFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }
 
    // Returns true if the key code exists in the provided key list.
    public static boolean containsCode(int keyCode, int[] keys) {
        for (int i = 0; i < keys.length; i++)
            if (keys[i] == keyCode) return true;
        return false;
    }
 
    // Called when the MIDlet should be destroyed.
    public void destroyApp(boolean flag) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }
 
    // Called when the MIDlet is paused by the platform.
    public void pauseApp() {
        notifyPaused();
    }
 
    // Adds a value to the stored score.
    public static void addScore(long p_score) {
        // Score is kept as a decimal string; a missing "score" entry makes parseLong throw
        // NumberFormatException.
        long l_score = Long.parseLong(RecordStorage.getString("score"));
        l_score += p_score;
        RecordStorage.putString("score", ""+l_score); 
        RecordStorage.saveKey("score");
    }
 
    // Initializes localization data, options, and creates initial screens and threads.
    public PowerBabe() {
        instance = this;
        Strings.load("/res/language.txt");
        Strings.load("/res/rose.txt");
        Strings.load("/res/anna.txt");
        Strings.load("/res/milla.txt");
        Strings.load("/res/kitty.txt");
        Strings.load("/res/joe.txt");
        Strings.load("/res/robert.txt");
        Strings.load("/res/peter.txt");
        Strings.load("/res/tbear.txt");
        
        // First start writes every default key, so later saveKey calls find a record to overwrite.
        if(!RecordStorage.load()) {
            optionFlags[0] = true;
            optionFlags[1] = true;
            optionFlags[2] = true;
            RecordStorage.putInt("sound", 1);
            RecordStorage.putInt("vibra", 1);
            RecordStorage.putInt("popup", 1);
            
            RecordStorage.putInt("id", -1);
            RecordStorage.putInt("lockpoint", 1);      
            RecordStorage.putString("score", "0");         
            RecordStorage.putString("name", "PLAYER");      
            RecordStorage.putString("lastupdate", " ");      
            RecordStorage.putInt("lastrank", 0);   
            for(int nX=0; nX<10; nX++) {
                RecordStorage.putString("hs-name"+nX, "Girl");              
                // Default high scores run from 10000 down to 1000 in steps of 1000.
                RecordStorage.putString("hs-score"+nX, ""+(10000-nX*1000));
            }
            RecordStorage.saveAll();
        } else {
            // Any stored value other than 1 counts as off, including the 0 that getInt returns on
            // a checksum failure.
            if(RecordStorage.getInt("sound") == 1)
                optionFlags[0] = true;
            else
                optionFlags[0] = false;
            if(RecordStorage.getInt("vibra") == 1)
                optionFlags[1] = true;
            else
                optionFlags[1] = false;
            if(RecordStorage.getInt("popup") == 1)
                optionFlags[2] = true;
            else
                optionFlags[2] = false;
            playerId = RecordStorage.getInt("id");
        }
        
        gameScreen = new GameScreen();
        // Started from the constructor, so run may begin before startApp shows the canvas.
        thread = new Thread(this);
        thread.start();
        
    }
 
    // Starts the game screen when the MIDlet becomes active.
    public void startApp() {
        Display.getDisplay(this).setCurrent(gameScreen);
        // initScreenSize sleeps 400 ms on the thread calling startApp.
        gameScreen.initScreenSize();
    }
 
    // Main control loop: shows the loading screen and then runs the game loop.
    public void run() {
        Runtime.getRuntime().gc();
        loadingScreen = new LoadingScreen();
        Runtime.getRuntime().gc();
        if(loadingScreen != null) {
            loadingScreen.runLoading();
        }
        Runtime.getRuntime().gc();

        // Never exits; the loading screen is released on the first pass only, and game.run is
        // called again each time it returns.
        for(;;) {
            if(loadingScreen != null) {
                loadingScreen.release();
                loadingScreen = null;
            }
            Runtime.getRuntime().gc();
            // game must be set by now; startGame creates it during runLoading.
            game.run();
            Runtime.getRuntime().gc();
        }        
    }
 
    // Initializes music and sprite loading and creates the main game instance.
    public static void startGame() {
        music = new MusicPlayer();
        music.loadTracks();
    
        SpriteLoader.loadPack(0);
        Runtime.getRuntime().gc();
        
        // The guard keeps a single GameScreen2 and its sprites across repeated calls.
        if(game == null) {
            game = new GameScreen2();
            Runtime.getRuntime().gc();
            SpriteLoader.loadCharacterSprites();
            game.scene.init();
        }
    }
 
    // Loads logo images used during splash screens.
    public static void loadLogos() {
        try {
            logoImage = Image.createImage("/res/logo.png");
            logoImage2 = Image.createImage("/res/logo2.png");
            logoImage3 = Image.createImage("/res/logo3.png");
        } catch (Exception exception) { }
    }
 
    // Scales a base difficulty value using fixed-point math and returns the scaled result.
    public static int scaleByDifficulty(int i) {
        // 8-bit fixed point: hard scales by 0.75, easy by 0.5, normal leaves the value. For
        // example, 10 gives 7 on hard (2560, then 1920, then 7) and 5 on easy. Inputs at or above
        // 2^23 overflow the shift.
        int j = i << 8;
        if (PowerBabe.difficulty == PowerBabe.hardMode) {
            j -= j >> 2;
        } else if (PowerBabe.difficulty == PowerBabe.easyMode) {
            j >>= 1;
        }
        return j >> 8;

    }
}
