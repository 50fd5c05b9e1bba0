/*
 * Runs the startup phase in two stages. runLoading first repaints every 165 ms until
 * handleKeyPress records a sound choice and clears soundPrompt. It then loads the logos, starts
 * the game, and keeps repainting until a fire key clears active. draw paints either the sound
 * question with On and Off labels, or a logo with a progress bar and, once progress equals
 * totalFrames, a blinking arrow. The volatile drawing flag is set by draw and read by runLoading,
 * which busy-waits on it before asking for the next repaint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadingScreen {
        
    
    public boolean active;
    public int totalFrames;
    public int progress;
    
    public int barWidth = 130;
    public int stepWidth;
    public Image imageOne;
    public Image imageTwo;
    public boolean canSkip = true;
  

    public boolean soundPrompt = true;
    public int blinkCounter;

    public volatile boolean drawing = false;

    // Precomputes loading progress metrics based on the total sprite frame count.
    public LoadingScreen() {
        totalFrames = 0;
        progress = 0;
        stepWidth = 0;
        canSkip = true;
        drawing = false;
        soundPrompt = true;

        // Sums the lengths of the first nine name lists (indices 0 to 8), so the bar counts one
        // step per listed sprite file.
        for(int nX=0; nX<=8; nX++)
            totalFrames += SpriteLoader.spriteFileNames[nX].length;

        // Integer division, then rounding barWidth down to a whole number of steps. For example,
        // 40 frames gives stepWidth 130/40 = 3 and barWidth 120, so a full bar (40*3) exactly
        // fills the frame. More than 130 frames gives stepWidth 0.
        stepWidth = barWidth/totalFrames;
        barWidth = stepWidth*totalFrames;
    }

  
    // Draws the sound prompt and loading bar with logo assets.
    public void draw(Graphics g) {
        drawing = true;
        g.setColor(0xffffff);
        g.fillRect(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);

        // The white fill runs first, so while the width is still unknown (-1) the screen is only
        // cleared.
        if(PowerBabe.screenWidth == -1)
            return;
   
        if(soundPrompt) {
            g.setFont(PowerBabe.getBoldFont());
            g.setColor(0xaaaaaa);
            g.drawString(Strings.get("Sound")+"?", PowerBabe.screenWidth/2-g.getFont().stringWidth(Strings.get("Sound")+"?")/2+2, PowerBabe.screenHeight/2+2, 0);
            g.setColor(0x000000);
            g.drawString(Strings.get("Sound")+"?", PowerBabe.screenWidth/2-g.getFont().stringWidth(Strings.get("Sound")+"?")/2, PowerBabe.screenHeight/2, 0);

            g.setFont(PowerBabe.getSmallBoldFont());
            g.drawString(Strings.get("On"), 2, PowerBabe.screenHeight-g.getFont().getHeight()-2, 0);
            g.drawString(Strings.get("Off"), PowerBabe.screenWidth-g.getFont().stringWidth(Strings.get("Off"))-2, PowerBabe.screenHeight-g.getFont().getHeight()-2, 0);
            drawing = false;
            return;
        }

        if(PowerBabe.logoImage3 != null) {
            // Only logoImage3 is tested, yet logoImage2 is drawn while progress is under half of
            // totalFrames. Both therefore come from the same loadLogos call.
            if(progress < totalFrames/2)
                g.drawImage(PowerBabe.logoImage2, PowerBabe.screenWidth/2-PowerBabe.logoImage2.getWidth()/2, PowerBabe.screenHeight/2-PowerBabe.logoImage2.getHeight()/2, 0);
            else
                g.drawImage(PowerBabe.logoImage3, PowerBabe.screenWidth/2-PowerBabe.logoImage3.getWidth()/2, PowerBabe.screenHeight/2-PowerBabe.logoImage3.getHeight()/2, 0);

            g.setColor(0xF86095);
            // The pink rectangle is one pixel larger on every side than the 4-pixel-high white
            // fill below it. This leaves a border around a fill that widens by stepWidth per unit
            // of progress.
            g.fillRect(PowerBabe.screenWidth/2-barWidth/2-1, PowerBabe.screenHeight-31, barWidth+2, 6);

            g.setColor(0xFFFFFF);
            g.fillRect(PowerBabe.screenWidth/2-barWidth/2, PowerBabe.screenHeight-30, progress*stepWidth, 4);

            g.setColor(0x000000);

            // Blinking arrow once loading has finished
            if(totalFrames==progress && (blinkCounter%2) < 1) {
                PowerBabe.game.arrowSprite.transform = Sprite.TRANS_MIRROR_ROT90;
                PowerBabe.game.arrowSprite.setPosition(PowerBabe.screenWidth/2 - PowerBabe.game.arrowSprite.width/2, PowerBabe.screenHeight - 3 - PowerBabe.game.arrowSprite.height);
                PowerBabe.game.arrowSprite.draw(g);
            }
            blinkCounter++;
            drawing = false;
        }
    }

  
    // Waits for the sound choice, loads resources, then repaints until the player skips.
    public void runLoading() {
        blinkCounter = 0;
        active = true;
        while(soundPrompt) {
            try {
                Thread.sleep(165);
            } catch (Exception exception) {
            }
            PowerBabe.gameScreen.repaint();
            Thread.yield();
        }
        // Logos load before startGame, so the logo and bar can be drawn while the game's resources
        // are prepared.
        System.gc();
        PowerBabe.loadLogos();
        System.gc();
        PowerBabe.startGame();
        System.gc();
        while(active)
        {
            canSkip = true;
            try{
                Thread.sleep(165);
                // Spins until the draw in progress clears drawing, so repaint requests are not
                // issued mid-paint.
                while(drawing) { }
            } catch (Exception exception) { }
            PowerBabe.gameScreen.repaint();
            Thread.yield();
        }
    }

  
    // Left soft key enables sound, right soft key disables it; fire ends the loading screen.
    public void handleKeyPress(int p_KeyCode) {
        // While prompting, only soft keys have an effect. The choice is stored as "sound" 1 or 0
        // and mirrored in optionFlags[0]. The return keeps the same press from also counting as a
        // skip.
        if(soundPrompt) {
            if (PowerBabe.containsCode(p_KeyCode, PowerBabe.leftSoftKeys)) {
                RecordStorage.putInt("sound", 1);
                RecordStorage.saveKey("sound");
                PowerBabe.optionFlags[0] = true;
                soundPrompt = false;
            }
            if (PowerBabe.containsCode(p_KeyCode, PowerBabe.rightSoftKeys)) {
                RecordStorage.putInt("sound", 0);
                RecordStorage.saveKey("sound");
                PowerBabe.optionFlags[0] = false;
                soundPrompt = false;
            }
            return;
        }
        
        if(canSkip && PowerBabe.containsCode(p_KeyCode, PowerBabe.fireKeys))
            active = false;

    }

  
    /**
     * Drops the references to both loading logos and then requests garbage collection.
     */
    public void release() {
        PowerBabe.logoImage2 = null;
        PowerBabe.logoImage3 = null;
        Runtime.getRuntime().gc();    
    }
}
