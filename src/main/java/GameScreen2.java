/*
 * Runs every screen of the game on one canvas: the integer screenState picks which draw method
 * drawFrame calls, which branch handleKeyPress takes and which steps updateGame performs. The menu
 * screens use small values (0 to 14) and the play scene uses 100 to 199, with dialogStage layering
 * a scripted tutorial and an ending over the scene. run repeats updateGame, a repaint request and
 * a 65 ms sleep, then spins while the volatile rendering flag that drawFrame sets is true, so the
 * two never run at once. Slow work is requested by flags (reloadPending, resetPending, endPending,
 * requestSubmit, requestFetch) that key handling sets and updateGame later consumes. Panel text
 * goes through wrapText into the shared wrappedLines buffer, which the draw methods read offset by
 * scrollPixels.
 */
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen2
{
  /**
   * Read only by the choose-opponent Next key, where true lets any opponent start regardless of
   * the stored lockpoint.
   */
  public boolean allUnlocked = false;
  /**
   * Box as x, y, width, height, centred vertically and two small-font lines tall plus 10 px of
   * padding; with a 12 px font on a 208 px screen it is y 87 and height 34. Used for the network
   * status text and the please-wait box.
   */
  public int[] errorRect = { 10, PowerBabe.screenHeight / 2 - PowerBabe.getSmallFont().getHeight() - 5, PowerBabe.screenWidth - 20, PowerBabe.getSmallFont().getHeight() * 2 + 10 };
  /**
   * Per-character x and y shifts added when the bottom image is drawn under the top image; -5 on y
   * overlaps the two images by five pixels.
   */
  public int[] botPosX = { -1, 0, 0, 0 };
  public int[] botPosY = { -5, -5, -5, -5 };
  /**
   * Indexed by character 0..3 and then by colour variant, which topVariant and bottomVariant
   * select in the range 0..4.
   */
  public Image[][] topImages = new Image[4][];
  public Image[][] botImages = new Image[4][];
  /**
   * Indexed by character slot 0..7: slots 0..3 are the selectable babes and 4..7 the opponents,
   * matching the menuIndex and menuIndex + 4 lookups in setupMenuScreen.
   */
  public Sprite[] bodySprites = new Sprite[8];
  public Sprite[] eyeSprites = new Sprite[8];
  public Sprite[] mouthSprites = new Sprite[8];
  /**
   * Player character index 0..3, copied from menuIndex when Next is pressed on the choose-babe
   * screen.
   */
  public int chosenBabe = 0;
  /**
   * Opponent index 0..3; the opponent's character slot is this value plus 4.
   */
  public int opponentIndex = 0;
  public int tabFirst = 0;
  public int tabSecond = 1;
  public int tabThird = 2;
  /**
   * Animated counters on the scoreboard screen (13); updateGame raises them 3 per tick toward
   * baseScore * 25 and sessionScore.
   */
  public int leftScore = 0;
  public int rightScore = 0;
  /**
   * Parallel to opponentLines: element i is the actor who speaks line i during the ending dialog,
   * stepped through by scriptIndex. endGame reads element 0, so both need at least one entry
   * first.
   */
  public Vector opponents = new Vector();
  public Vector opponentLines = new Vector();
  public int scriptIndex = 0;
  public boolean won = false;
  public boolean finished = false;
  public String endText = "";
  public boolean[] optionDefaults = { true, true, true };
  public String onLabel;
  public String offLabel;
  public String[] optionLabels = new String[3];
  /**
   * Index constants into optionLabels and PowerBabe.optionFlags; the same values pick the stored
   * keys sound, vibra and popup.
   */
  public int optionSound = 0;
  public int optionVibration = 1;
  public int optionPopups = 2;
  public int optionCursor = 0;
  /**
   * Modes for setupMenuScreen, drawChooseBabe and drawChooseHeader; babeMode and boyMode pick the
   * carousel, unlock/won/lost choose the header colour band.
   */
  public int babeMode = 0;
  public int boyMode = 1;
  public int unlockMode = 2;
  public int wonMode = 3;
  public int lostMode = 4;
  /**
   * Four front portraits; their count sets the carousel wrap in screens 4 and 7, and resetAll
   * treats a null first entry as a sign that the menu assets are unloaded.
   */
  public Image[] faceImages = new Image[4];
  public int menuIndex = 0;
  /**
   * Horizontal distance in pixels between carousel slots.
   */
  public final int slotWidth;
  /**
   * Per-character x offsets of the carousel from screen centre, each one of -75, 0, 75 or 150 with
   * the default width; keys rotate the targets, and updateGame eases carouselOffsets toward them.
   */
  public int[] carouselTargets;
  public int[] carouselOffsets;
  public int[][] arrowPositions;
  public int[][] arrowOrder;
  /**
   * Forty-cell letter strip for name entry; the last cell is a backspace drawn as an arrow rather
   * than as text.
   */
  public String[] letters;
  /**
   * Pixel scroll of the letter strip; updateGame eases scrollX toward scrollTarget, which keys
   * move by one charWidth per press.
   */
  public int scrollX;
  public int scrollTarget;
  public int nameStripWidth;
  public int charWidth;
  /**
   * Index into letters of the cell under the centre cursor, kept in 0..39 by wrapping.
   */
  public int nameCursor;
  public String playerName;
  public int colorRowOffset;
  public int topVariant;
  public int bottomVariant;
  /**
   * Rows of the modify screen that editPart moves between with up and down: 0 top colour, 1 pants
   * colour, 2 name.
   */
  public int topColorPart;
  public int pantsColorPart;
  public int nameEditPart;
  public int editPart;
  /**
   * showDialog uses panelBottomMargin to set how high the dialog panel stops; setupBabes later
   * replaces both values with the companion's body sprite height and width.
   */
  public int panelBottomMargin;
  public int panelTopMargin;
  public static final int partIndexZero = 0;
  public static final int partIndexOne = 1;
  public static final int partIndexTwo = 2;
  /**
   * The dialog panel's top edge slides from dialogY toward dialogTargetY; screenHeight + 5 parks
   * it just below the screen.
   */
  public int dialogTargetY;
  public int dialogY;
  /**
   * Move names indexed by move id; id 12 is the cancel entry, drawn in its own colour.
   */
  public String[] moveNames;
  public static final int moveSlot0 = 0;
  public static final int moveSlot1 = 1;
  public static final int moveSlot2 = 2;
  public static final int moveSlot3 = 3;
  public static final int moveSlot4 = 4;
  public static final int moveSlot5 = 5;
  public static final int moveSlot6 = 6;
  public static final int moveSlot10 = 10;
  public Random babeRandom;
  /**
   * Reseeded with a fixed value in layoutSparkles, so every sparkle pattern comes out the same.
   */
  public Random sparkleRandom;
  /**
   * Loading bar fill for screen 10, drawn as progress out of progressMax.
   */
  public int progressMax;
  public int progress;
  public static final int commandSlot0 = 0;
  public static final int commandSlot1 = 1;
  public static final int commandSlot2 = 2;
  public static final int commandSlot3 = 3;
  public static final int commandSlot4 = 4;
  public static final int commandSlot5 = 5;
  public static final int commandSlot6 = 6;
  public static final int commandSlot7 = 7;
  public static final int commandSlot8 = 8;
  public static final int commandSlot9 = 9;
  public static final int commandSlot10 = 10;
  public static final int commandSlot11 = 11;
  public static final int commandSlot12 = 12;
  public static final int commandSlot13 = 13;
  public static final int commandSlot14 = 14;
  /**
   * Scene substates; every check for the play scene uses the range 100..199, so a new substate
   * must stay inside it.
   */
  public static final int STATE_PLAY = 100;
  public static final int STATE_APPROACH = 101;
  public static final int STATE_DIALOG = 102;
  public static final int STATE_OUTRO = 103;
  /**
   * STAGE_NONE means no scripted dialog; 200..211 are tutorial steps advanced one by one with
   * dialogStage++, and STAGE_ENDING walks the post-game lines.
   */
  public static final int STAGE_NONE = -200;
  public static final int STAGE_INTRO_0 = 200;
  public static final int STAGE_INTRO_1 = 201;
  public static final int STAGE_INTRO_2 = 202;
  public static final int STAGE_INTRO_3 = 203;
  public static final int STAGE_INTRO_4 = 204;
  public static final int STAGE_INTRO_5 = 205;
  public static final int STAGE_INTRO_6 = 206;
  public static final int STAGE_INTRO_7 = 207;
  public static final int STAGE_INTRO_8 = 208;
  public static final int STAGE_INTRO_9 = 209;
  public static final int STAGE_INTRO_10 = 210;
  public static final int STAGE_INTRO_11 = 211;
  public static final int STAGE_ENDING = 280;
  public int dialogStage;
  /**
   * Set once a stage's entry action (usually showing its line) has run, and cleared whenever the
   * stage advances so the next stage runs its own entry once.
   */
  public boolean stageStarted;
  /**
   * Values seen in drawFrame: 0 main menu, 2 instructions, 3 about, 4 choose babe, 5 modify babe,
   * 6 highscores, 7 choose opponent, 8 options, 9 unlocked, 10 loading, 11 status, 12 won, 13
   * scoreboard, 14 lost, 100..103 the play scene.
   */
  public int screenState;
  /**
   * Indices into menuLabels; the main-menu fire key dispatches on them.
   */
  public static final int MENU_START = 0;
  public static final int MENU_INSTRUCTIONS = 1;
  public static final int MENU_ABOUT = 2;
  public static final int MENU_HIGHSCORE = 3;
  public static final int MENU_OPTIONS = 4;
  public static final int MENU_STATUS = 5;
  public static final int MENU_EXIT = 6;
  public String[] menuLabels;
  public int menuCursor;
  public static final int DIR_LEFT = 0;
  public static final int DIR_RIGHT = 1;
  public static final int DIR_UP = 2;
  public static final int DIR_DOWN = 3;
  /**
   * Held state of left, right, up and down, set on press and cleared on release; read by
   * steerPlayer and by text scrolling in updateGame.
   */
  public boolean[] directionHeld;
  public boolean running;
  public boolean paused;
  public MapScene scene;
  /**
   * The five scene actors: leadBabe is the player's character, secondBabe and thirdBabe the
   * companions, fourthBabe the opponent marked isTarget and fifthBabe an extra opponent character.
   * On menu screens four of them are reused as display models for the carousels.
   */
  public ActorState leadBabe;
  public ActorState secondBabe;
  public ActorState thirdBabe;
  public ActorState fourthBabe;
  public ActorState fifthBabe;
  public int hitIndexA;
  public int hitIndexB;
  public int hitIndexC;
  public int hitIndexD;
  public int hitIndexE;
  public final int slotLead;
  public final int slotSecond;
  public final int slotThird;
  public final int slotFourth;
  public final int slotFifth;
  /**
   * Actor under test, set by the loop in updateGame just before checkBabeProximity reads it.
   */
  public ActorState currentBabe;
  /**
   * All five scene actors, re-sorted by depth each tick so the list order changes during play.
   */
  public Vector babes;
  /**
   * frameCount advances only in some states and is what previousFrame and scrollResetFrame are
   * compared against; tick advances on every unpaused update.
   */
  public int frameCount;
  public int tick;
  /**
   * hasTarget means another actor is within reach this tick; targetLocked keeps targetBabe fixed
   * while the move menu is open.
   */
  public boolean hasTarget;
  public boolean targetLocked;
  /**
   * Move ids of the current target, refreshed by drawMoveMenu on each draw; menuSelection indexes
   * it.
   */
  public int[] menuOptions;
  public int menuSelection;
  /**
   * Marquee offset of the selected move name, vertical scroll of the move list, the frame a
   * marquee pause began (-1 for none) and whether the marquee is pausing.
   */
  public int textScroll;
  public int menuScrollY;
  public int scrollResetFrame;
  public boolean scrollingText;
  public ActorState interactingBabe;
  public ActorState targetBabe;
  /**
   * Actor whose portrait the dialog panel shows, and during the tutorial the one the camera
   * follows.
   */
  public ActorState focusBabe;
  public boolean needsRedraw;
  /**
   * Move list size in pixels as width, height.
   */
  public int[] listSize;
  /**
   * Rectangles as x, y, width, height: contentRect is the body of a full-screen panel, dialogRect
   * the text area beside the portrait (its y is relative to the panel top) and graphicsRect a
   * full-width text area.
   */
  public int[] contentRect;
  public int[] dialogRect;
  public int[] graphicsRect;
  /**
   * Each element is an int[4] of x, y, frame and frame step (+1 or -1).
   */
  public Vector sparkles;
  public Sprite menuEffect;
  public Sprite crowdSprite;
  public Sprite lockedIcon;
  public Sprite unlockedIcon;
  public Sprite arrowSprite;
  public Sprite menuBarSprite;
  public static Sprite bobbleSprite;
  public final int softKeyLeft;
  public final int softKeyCenter;
  public final int softKeyRight;
  /**
   * scrollPixels is zero or negative and shifts wrapped text upward; textHeight is the text's
   * total height, compared with textRect[3] to limit scrolling.
   */
  public int scrollPixels;
  public int textHeight;
  /**
   * wrapText holds up to 130 output lines and 510 word tokens; longer text does not fit these
   * buffers.
   */
  public String[] wrappedLines;
  public String[] wordBuffer;
  public int lineCount;
  public int scrollStep;
  public int[] textRect;
  /**
   * Selector x computed by one drawColorPicker call and drawn by the next one.
   */
  public int paletteSelectorX;
  public long frameMillis;
  /**
   * baseScore counts in units of 25 in every total (baseScore * 25 + sessionScore); collected and
   * collectGoal show in the HUD as collected/goal.
   */
  public int baseScore;
  public int collected;
  public int sessionScore;
  public int collectGoal;
  public int maxLevel;
  public Sprite moodSprite;
  public Sprite annoyedParticle;
  public Sprite boredParticle;
  public Sprite flirtParticle;
  public Sprite madParticle;
  /**
   * Each element is an int[4] of x, y in fixed point with 10 fraction bits, y speed in the same
   * units, and type (0 flirt sprite, 1 mood icon).
   */
  public Vector particles;
  /**
   * Smallest squared distance found this tick, restarted at 300000 before each scan.
   */
  public int nearestDistance;
  /**
   * 10000 is the unset value; otherwise it holds the frameCount at which a tutorial wait started.
   */
  public int previousFrame;
  /**
   * Set when the instructions were opened from the last tutorial step, so their left soft key
   * starts play instead of returning to the menu.
   */
  public boolean pendingStart;
  /**
   * True while drawFrame draws; the update thread spins on it before swapping assets or touching
   * the network.
   */
  public volatile boolean rendering;
  public boolean networkBusy;
  public StreamLoader network;
  public int textPadding;
  public String messageKey;
  public boolean ignoreKeys;
  /**
   * Slot of the opponent just faced, -1 when unset; resetAll records fourthBabe.slot here and
   * matches it against the unlock rules.
   */
  public int lastOpponent;
  /**
   * Requests raised by key handling and run at the end of updateGame, so network and asset work
   * happens on the update thread.
   */
  public boolean requestSubmit;
  public boolean requestFetch;
  public boolean reloadPending;
  public boolean resetPending;
  public int resetTarget;
  public boolean endPending;

  /**
   * Moves each particle down by its speed, wrapping it back above the band once it passes 115 px.
   * Speed 2000 is about 1.95 px per tick; after the wrap the y is -10240, which is -10 px.
   */
  private void advanceParticles()
  {
    for (int i = 0; i < particles.size(); i++)
    {
      int[] particle = (int[])particles.elementAt(i);
      particle[1] += particle[2];

      // Shift by 10 turns fixed point into pixels.
      if ((particle[1] >> 10) > 115)
        particle[1] = -10240;
    }
  }

  /**
   * Draws particles relative to the band origin given; type 0 uses the flirt sprite and any other
   * type uses mood icon frame 3.
   */
  private void drawParticles(Graphics g, int offsetX, int offsetY)
  {
    for (int i = 0; i < particles.size(); i++)
    {
      int[] particle = (int[])particles.elementAt(i);

      if (particle[3] == 0)
      {
        flirtParticle.setPosition(particle[0] + offsetX, offsetY + (particle[1] >> 10));
        flirtParticle.draw(g);
      }
      else
      {
        moodSprite.setFrame(3);
        moodSprite.setPosition(particle[0] + offsetX, offsetY + (particle[1] >> 10));
        moodSprite.draw(g);
      }
    }
  }

  /**
   * Builds the whole screen's state and loads the menu assets; menuEffect must be loaded before
   * layoutSparkles, which places sparkles using its frame width and height.
   */
  public GameScreen2()
  {
    slotWidth = 75;
    carouselTargets = new int[] { 0, slotWidth, slotWidth * 2, -slotWidth };
    carouselOffsets = new int[] { 0, slotWidth, slotWidth * 2, -slotWidth };
    arrowPositions = new int[4][4];
    arrowOrder = new int[1][3];
    scrollX = 0;
    scrollTarget = 0;
    nameStripWidth = 0;
    charWidth = 0;
    nameCursor = 0;
    playerName = RecordStorage.getString("name");
    colorRowOffset = -7;
    topColorPart = 0;
    pantsColorPart = 1;
    nameEditPart = 2;
    editPart = topColorPart;
    panelBottomMargin = 25;
    panelTopMargin = 25;
    dialogY = PowerBabe.screenHeight + 5;
    moveNames = new String[13];
    babeRandom = new Random();
    sparkleRandom = new Random();
    progressMax = 5;
    progress = 0;
    dialogStage = STAGE_NONE;
    stageStarted = false;
    screenState = STATE_PLAY;
    menuLabels = new String[7];
    menuCursor = 0;
    directionHeld = new boolean[4];
    running = true;
    paused = false;
    hitIndexA = -1;
    hitIndexB = -1;
    hitIndexC = -1;
    hitIndexD = -1;
    hitIndexE = -1;
    slotLead = 0;
    slotSecond = 1;
    slotThird = 2;
    slotFourth = 3;
    slotFifth = 4;
    babes = new Vector();
    frameCount = 0;
    tick = 0;
    hasTarget = false;
    targetLocked = false;
    menuSelection = 0;
    textScroll = 0;
    menuScrollY = 0;
    scrollResetFrame = -1;
    scrollingText = false;
    needsRedraw = false;
    sparkles = new Vector();
    softKeyLeft = 0;
    softKeyCenter = 1;
    softKeyRight = 2;
    wrappedLines = new String[130];
    wordBuffer = new String[510];
    lineCount = 0;
    scrollStep = 8;
    baseScore = 0;
    collected = 0;
    sessionScore = 0;
    collectGoal = 1;
    maxLevel = 4;
    particles = new Vector();
    previousFrame = 10000;
    pendingStart = false;
    rendering = false;
    networkBusy = false;
    textPadding = 10;
    lastOpponent = -1;
    requestSubmit = false;
    requestFetch = false;
    reloadPending = false;
    resetPending = false;
    resetTarget = -1;
    endPending = false;

    // Collections are requested between large loads so each group of images can use the memory
    // freed before it.
    System.gc();
    network = new StreamLoader(20000L, 1024);
    topImages = SpriteLoader.loadTopImages();
    botImages = SpriteLoader.loadBotImages();

    SpriteLoader.loadProgress = 0;
    System.gc();

    onLabel = Strings.get("On");
    offLabel = Strings.get("Off");

    optionLabels[optionSound] = Strings.get("Sound");
    optionLabels[optionVibration] = Strings.get("Vibration");
    optionLabels[optionPopups] = Strings.get("Popups");

    // Fifteen slow particles of type 0: x in 0..width-1 and y in 0..104 px, stored shifted left by
    // 10 for fixed point.
    for (int i = 0; i < 15; i++)
    {
      int[] p = new int[4];
      p[0] = Math.abs(PowerBabe.random.nextInt() % PowerBabe.screenWidth);
      p[1] = (Math.abs(PowerBabe.random.nextInt() % 105) << 10);
      p[2] = 2000;
      p[3] = 0;
      particles.addElement(p);
    }

    // Fifteen faster particles of type 1 at speed 3400, about 3.3 px per tick.
    for (int i = 0; i < 15; i++)
    {
      int[] p = new int[4];
      p[0] = Math.abs(PowerBabe.random.nextInt() % PowerBabe.screenWidth);
      p[1] = (Math.abs(PowerBabe.random.nextInt() % 105) << 10);
      p[2] = 3400;
      p[3] = 1;
      particles.addElement(p);
    }

    // If any portrait fails to load, the stack trace is printed and that portrait and the ones
    // after it stay null.
    try
    {
      DataInputStream in = SpriteLoader.openResource("joeFront.psp");
      faceImages[0] = SpriteLoader.readImage(in, false);
      in.close();

      in = SpriteLoader.openResource("peterFront.psp");
      faceImages[1] = SpriteLoader.readImage(in, false);
      in.close();

      in = SpriteLoader.openResource("robertFront.psp");
      faceImages[2] = SpriteLoader.readImage(in, false);
      in.close();

      in = SpriteLoader.openResource("tbearFront.psp");
      faceImages[3] = SpriteLoader.readImage(in, false);
      in.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    letters = new String[40];

    // Fills A to Z in cells 0..25; cells 26..39 are overwritten below.
    for (int i = 0; i < letters.length; i++)
      letters[i] = "" + (char)(65 + i);

    letters[26] = "*";
    letters[27] = "_";
    letters[28] = "!";
    letters[29] = "0";
    letters[30] = "1";
    letters[31] = "2";
    letters[32] = "3";
    letters[33] = "4";
    letters[34] = "5";
    letters[35] = "6";
    letters[36] = "7";
    letters[37] = "8";
    letters[38] = "9";
    letters[39] = "BACKSPACE";

    // Each letter cell is the width of W plus 10 px; the strip starts scrolled five cells to the
    // right.
    charWidth = PowerBabe.getSmallFont().stringWidth("W") + 10;
    nameStripWidth = charWidth * letters.length;
    nameCursor = 0;
    scrollX = 5 * charWidth;
    scrollTarget = 5 * charWidth;

    listSize = new int[] { 40, 50 };
    // Starts below the header bar: with a 12 px small font and 10 px padding it is at y 32 with
    // height screenHeight - 54, and it runs 10 px in from each side.
    contentRect = new int[] { textPadding, PowerBabe.getSmallFont().getHeight() + 8 + textPadding + 2, PowerBabe.screenWidth - 2 * textPadding, PowerBabe.screenHeight - (PowerBabe.getSmallFont().getHeight() + 8 + textPadding) - PowerBabe.getSmallFont().getHeight() - textPadding - 2 };
    // Text starts past the portrait, at x 35 with the initial 25 px margins, and is 21 px tall; y
    // 5 is measured from the panel's top edge.
    dialogRect = new int[] { 10 + panelTopMargin, 5, PowerBabe.screenWidth - (10 + panelTopMargin), panelBottomMargin - 4 };
    graphicsRect = new int[] { 5, 0, PowerBabe.screenWidth - 10, PowerBabe.getSmallFont().getHeight() * 3 };

    arrowPositions[0] = new int[] { 40, 50, 50, 40 };
    arrowPositions[1] = new int[] { 30, 40, 40, 30 };
    arrowPositions[2] = new int[] { 25, 30, 30, 25 };
    arrowPositions[3] = new int[] { 0, 25, 25, 0 };

    arrowOrder[0] = new int[] { PowerBabe.screenHeight / 2 - 60, PowerBabe.screenHeight / 2 - 60, PowerBabe.screenHeight / 2 + 20, PowerBabe.screenHeight / 2 + 20 };

    moveNames[9] = Strings.get("MOVE_ADJUST_BRA");
    moveNames[7] = Strings.get("MOVE_BUY_DRINK");
    moveNames[2] = Strings.get("MOVE_CHAT");
    moveNames[1] = Strings.get("MOVE_COMPLIMENT");
    moveNames[4] = Strings.get("MOVE_DANCE");
    moveNames[0] = Strings.get("MOVE_GREET");
    moveNames[3] = Strings.get("MOVE_MATH_MAKER");
    moveNames[5] = Strings.get("MOVE_SERIOUS_TALK");
    moveNames[11] = Strings.get("MOVE_SEXY_POUT");
    moveNames[10] = Strings.get("MOVE_SMACK_ASS");
    moveNames[6] = Strings.get("MOVE_SNAPPY_COMEBACK");
    moveNames[8] = Strings.get("MOVE_TOSS_HAIR");
    moveNames[12] = Strings.get("MOVE_CANCEL");

    menuLabels[MENU_START] = Strings.get("MenuStart");
    menuLabels[MENU_INSTRUCTIONS] = Strings.get("MenuInstructions");
    menuLabels[MENU_ABOUT] = Strings.get("MenuAbout");
    menuLabels[MENU_HIGHSCORE] = Strings.get("MenuHighscore");
    menuLabels[MENU_OPTIONS] = Strings.get("MenuOptions");
    menuLabels[MENU_STATUS] = Strings.get("MenuStatus");
    menuLabels[MENU_EXIT] = Strings.get("MenuExit");

    scene = new MapScene();

    System.gc();

    // The sprite sheet holds five frames stacked vertically, so height is cut to one frame;
    // stripCount 5 also bounds the sparkle frame bounce.
    menuEffect = SpriteLoader.getSprite("menueffect.kspr");
    menuEffect.stripCount = 5;
    menuEffect.striped = true;
    menuEffect.height = menuEffect.height / 5;
    crowdSprite = SpriteLoader.getSprite("crowd.kspr");
    lockedIcon = SpriteLoader.getSprite("locked.kspr");
    unlockedIcon = SpriteLoader.getSprite("unlocked.kspr");
    arrowSprite = SpriteLoader.getSprite("arrow.kspr");
    menuBarSprite = SpriteLoader.getSprite("menuBar.kspr");
    bobbleSprite = SpriteLoader.getSprite("bobble.kspr");
    moodSprite = SpriteLoader.getSprite("mood.kspr");
    annoyedParticle = SpriteLoader.getSprite("particleAnnoyed.kspr");
    boredParticle = SpriteLoader.getSprite("particleBored.kspr");
    flirtParticle = SpriteLoader.getSprite("particleFlirting.kspr");
    madParticle = SpriteLoader.getSprite("particleMad.kspr");

    System.gc();

    // Main menu.
    screenState = 0;

    layoutSparkles();
  }

  /**
   * Builds the five actors for a match and frees sprites of characters not used. The two
   * companions get distinct random slots from 0..3 other than the player's, and fifthBabe a random
   * slot from 4..7 other than the opponent's. Each loop starts with the excluded value so it draws
   * at least once; with four candidates it always ends. For example if the player is 2, rand1
   * comes from {0, 1, 3} and rand2 from the two left.
   */
  private void setupBabes()
  {
    babes.removeAllElements();

    targetBabe = null;
    focusBabe = null;
    interactingBabe = null;

    String boyName = ActorState.babeNames[opponentIndex + 4];
    collectGoal = ActorState.collectGoals[opponentIndex];

    // Opponent uses slot opponentIndex + 4 and starts at the first side position.
    fourthBabe = new ActorState(false, opponentIndex + 4, boyName, ActorState.sidePositions[0][0], ActorState.sidePositions[0][1]);

    String sprite = ActorState.babeNames[chosenBabe];
    leadBabe = new ActorState(true, chosenBabe, sprite, ActorState.stagePositions[0][0], ActorState.stagePositions[0][1]);

    int rand1 = leadBabe.slot;
    int rand2 = leadBabe.slot;
    int rand3 = fourthBabe.slot;

    while (rand1 == leadBabe.slot)
      rand1 = Math.abs(babeRandom.nextInt()) % 4;

    while (rand2 == leadBabe.slot || rand1 == rand2)
      rand2 = Math.abs(babeRandom.nextInt()) % 4;

    while (rand3 == fourthBabe.slot)
      rand3 = 4 + Math.abs(babeRandom.nextInt()) % 4;

    secondBabe = new ActorState(false, rand1, "anna", ActorState.stagePositions[0][0] - ActorState.spacing, ActorState.stagePositions[0][1]);
    thirdBabe = new ActorState(false, rand2, "rose", ActorState.stagePositions[0][0] + ActorState.spacing, ActorState.stagePositions[0][1]);

    fourthBabe.isTarget = true;

    fifthBabe = new ActorState(false, rand3, "peter", ActorState.seatPositions[0][0], ActorState.seatPositions[0][1]);

    // free the sprites of every character that is not on stage
    for (int i = 0; i < bodySprites.length; i++)
    {
      if (SpriteLoader.characterSlots[i] == rand1 ||
          SpriteLoader.characterSlots[i] == rand2 ||
          SpriteLoader.characterSlots[i] == rand3 ||
          SpriteLoader.characterSlots[i] == opponentIndex + 4 ||
          SpriteLoader.characterSlots[i] == chosenBabe)
        continue;

      for (int f = 0; f < bodySprites[SpriteLoader.characterSlots[i]].frames.length; f++)
        bodySprites[SpriteLoader.characterSlots[i]].frames[f] = null;

      bodySprites[SpriteLoader.characterSlots[i]] = null;

      for (int f = 0; f < mouthSprites[SpriteLoader.characterSlots[i]].frames.length; f++)
        mouthSprites[SpriteLoader.characterSlots[i]].frames[f] = null;

      mouthSprites[SpriteLoader.characterSlots[i]] = null;

      for (int f = 0; f < eyeSprites[SpriteLoader.characterSlots[i]].frames.length; f++)
        eyeSprites[SpriteLoader.characterSlots[i]].frames[f] = null;

      eyeSprites[SpriteLoader.characterSlots[i]] = null;
    }

    System.gc();

    // Order here is only the starting order; sortBabesByDepth reorders the vector every tick.
    babes.addElement(leadBabe);
    babes.addElement(secondBabe);
    babes.addElement(thirdBabe);
    babes.addElement(fourthBabe);
    babes.addElement(fifthBabe);

    // After each load, the actor's body, eye and mouth sprites are taken from the shared arrays at
    // its slot.
    for (int i = 0; i < babes.size(); i++)
    {
      ActorState babe = (ActorState)babes.elementAt(i);
      SpriteLoader.loadPlayerSprites(babe, babe.sequence);

      System.gc();

      babe.bodySprite = bodySprites[babe.slot];
      babe.eyeSprite = eyeSprites[babe.slot];
      babe.mouthSprite = mouthSprites[babe.slot];
      babe.effectBuffer.ensureCapacity(50);
      babe.pendingSounds.ensureCapacity(60);
    }

    // Dialog panel spacing follows the companion's sprite size, so the panel rests high enough to
    // show a portrait.
    panelBottomMargin = secondBabe.bodySprite.height;
    panelTopMargin = secondBabe.bodySprite.width;
  }

  /**
   * Downloads the top-ten list and stores it. networkBusy turns on the status box, serviceRepaints
   * flushes a pending paint and the spin waits for drawFrame to finish. Each byte becomes one
   * char; the loader is released whether or not the load succeeded.
   */
  private void fetchHighscores()
  {
    network = new StreamLoader(20000L, 1024);
    networkBusy = true;
    PowerBabe.gameScreen.serviceRepaints();

    while (rendering)
    {
    }

    if (network.load("http://scores.example/highscore.asp?task=1&number=10"))
    {
      StringBuffer buffer = new StringBuffer();

      while (true)
      {
        int c = network.readNext();

        if (c == -1)
          break;

        buffer.append((char)c);
      }

      String temp = buffer.toString().trim();

      // Any exception from parsing, such as more than ten entries, is reported as a parse error,
      // which makes drawNetworkStatus show its Ok key; nothing is stored in that case.
      try
      {
        parseHighscores(temp);
      }
      catch (Exception e)
      {
        network.errorCode = StreamLoader.ERR_PARSE;
      }
    }

    network.release();
  }

  // entries are "id,name,score;" repeated
  private void parseHighscores(String temp)
  {
    String[] ids = new String[10];
    String[] names = new String[10];
    String[] scores = new String[10];

    // Only the first id starts as an empty string; later ones are started when the previous entry
    // ends, and only while fewer than ten exist.
    ids[0] = "";

    int entry = 0;
    int state = 0;

    for (int cursor = 0; cursor < temp.length(); cursor++)
    {
      if (state == 0)
      {
        if (temp.charAt(cursor) != ',')
        {
          ids[entry] += temp.charAt(cursor);
        }
        else
        {
          names[entry] = "";
          state = 1;
        }
      }
      else if (state == 1)
      {
        if (temp.charAt(cursor) != ',')
        {
          names[entry] += temp.charAt(cursor);
        }
        else
        {
          scores[entry] = "";
          state = 2;
        }
      }
      else if (state == 2)
      {
        if (temp.charAt(cursor) != ';')
        {
          scores[entry] += temp.charAt(cursor);
        }
        else
        {
          state = 0;

          if (++entry < 10)
            ids[entry] = "";
        }
      }
    }

    // All ten slots are written even when the reply had fewer entries; those slots pass null name
    // and score values.
    for (int i = 0; i < 10; i++)
    {
      RecordStorage.putString("hs-name" + i, names[i]);
      RecordStorage.putString("hs-score" + i, scores[i]);
    }

    RecordStorage.saveAll();
  }

  /**
   * Sends the stored score and name and saves the reply. With no stored id (-1) the request
   * registers and the reply is "rank,id"; otherwise the reply is just the rank, read up to a comma
   * or the end.
   */
  private void submitScore()
  {
    String id = "";
    String rank = "";

    network = new StreamLoader(20000L, 1024);
    networkBusy = true;

    boolean isNew = false;
    String urlBase;

    if (RecordStorage.getInt("id") == -1)
    {
      isNew = true;
      urlBase = "http://scores.example/highscore.asp?task=100&id=" + RecordStorage.getInt("id") + "&name=" + playerName + "&score=" + RecordStorage.getString("score");
    }
    else
    {
      urlBase = "http://scores.example/highscore.asp?task=0&id=" + RecordStorage.getInt("id") + "&name=" + playerName + "&score=" + RecordStorage.getString("score");
    }

    if (network.load(urlBase))
    {
      StringBuffer in = new StringBuffer();

      while (true)
      {
        int c = network.readNext();

        if (c == -1)
          break;

        in.append((char)c);
      }

      String test = in.toString().trim();

      int cursor = 0;

      try
      {
        while (cursor < test.length() && test.charAt(cursor) != ',')
        {
          rank += test.charAt(cursor);
          cursor++;
        }

        if (isNew)
        {
          cursor++;

          while (cursor < test.length())
          {
            id += test.charAt(cursor);
            cursor++;
          }
        }

        // Integer.valueOf throws on an empty or non-numeric field, which the catch turns into a
        // parse error, and then saveAll is skipped.
        RecordStorage.putInt("lastrank", Integer.valueOf(rank).intValue());

        if (isNew)
          RecordStorage.putInt("id", Integer.valueOf(id).intValue());

        Calendar calendar = Calendar.getInstance();

        // Stored as day-month-year without zero padding; the month gets + 1 because Calendar
        // numbers months from 0.
        RecordStorage.putString("lastupdate", "" + calendar.get(Calendar.DAY_OF_MONTH) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.YEAR));
        RecordStorage.saveAll();
      }
      catch (Exception e)
      {
        network.errorCode = StreamLoader.ERR_PARSE;
      }
    }

    network.release();
  }

  /**
   * Returns the match to its start without reloading sprites: clears the ending script, scores,
   * targets and per-actor state, and puts actors back at stage and seat positions. previousFrame
   * returns to its 10000 unset value so tutorial waits start fresh.
   */
  private void resetGame()
  {
    pendingStart = false;
    previousFrame = 10000;

    opponents.removeAllElements();
    opponentLines.removeAllElements();
    scriptIndex = 0;

    leftScore = 0;
    rightScore = 0;

    hasTarget = false;
    targetLocked = false;

    scene.scrollX = ActorState.stagePositions[0][0];
    scene.scrollY = ActorState.stagePositions[0][1];

    leadBabe.posX = ActorState.stagePositions[0][0];
    leadBabe.posY = ActorState.stagePositions[0][1];

    secondBabe.posX = ActorState.stagePositions[0][0] + ActorState.spacing;
    secondBabe.posY = ActorState.stagePositions[0][1];

    thirdBabe.posX = ActorState.stagePositions[0][0] - ActorState.spacing;
    thirdBabe.posY = ActorState.stagePositions[0][1];

    // Both seated actors sit 8 px above the seat row, fifthBabe two spacings to the left of the
    // opponent.
    fifthBabe.posX = ActorState.seatPositions[0][0] - (ActorState.spacing * 2);
    fifthBabe.posY = ActorState.seatPositions[0][1] - 8;

    fourthBabe.posX = ActorState.seatPositions[0][0];
    fourthBabe.posY = ActorState.seatPositions[0][1] - 8;

    for (int i = 0; i < babes.size(); i++)
    {
      ActorState babe = (ActorState)babes.elementAt(i);

      babe.actionState = -1;
      babe.resetPose();
      babe.lastEffect = null;
      babe.scoreCount = 0;
      babe.scoreSum = 0;
      babe.isAnnoyed = false;
      babe.shouldLeave = false;
      babe.lockedX = -1;
      babe.lockedY = -1;
      babe.assignSprite(babe.slot);
    }

    // The opponent's mood starts full; the HUD bar and blinking icons read it.
    fourthBabe.mood = ActorState.maxMood;

    collected = 0;
    baseScore = 0;
    sessionScore = 0;
  }

  /**
   * Types 5 and above are dropped because the sparkle sheet has only frames 0..4, so about three
   * in eight random types leave a gap. Frames 0..2 start rising (+1) and 3..4 falling (-1).
   */
  private void addSparkle(int x, int y, int type)
  {
    if (type >= 5)
      return;

    int[] specks = new int[4];
    specks[0] = x;
    specks[1] = y;
    specks[2] = type;
    specks[3] = -1;

    if (specks[2] <= 2)
      specks[3] = 1;

    sparkles.addElement(specks);
  }

  /**
   * Lays the menu sparkles out in four grid patches of menuEffect-sized cells, each cell given a
   * random frame from the fixed seed.
   */
  private void layoutSparkles()
  {
    int[] patches = new int[10];

    for (int i = 0; i < patches.length; i++)
      patches[i] = Math.abs(sparkleRandom.nextInt() % 10);

    // fixed seed so the sparkle layout is the same every time
    sparkleRandom.setSeed(7534L);

    for (int patch = 0; patch < 10; patch++)
    {
      for (int i = 0; i < 4; i++)
      {
        // Triangle: row i keeps patches below 10 - i, so row 0 has ten cells and row 3 seven.
        if (patch < 10 - i)
          addSparkle(menuEffect.width * patch + 10, i * menuEffect.height + 5, Math.abs(sparkleRandom.nextInt() % 8));
      }
    }

    for (int patch = 0; patch < 10; patch++)
    {
      for (int i = 0; i < 4; i++)
      {
        // Staircase: row i starts at patch |i - 3| + 1, so row 3 starts at patch 1 and row 0 at
        // patch 4.
        if (patch > Math.abs(i - 3))
          addSparkle(menuEffect.width * patch + 56, i * menuEffect.height + 41, Math.abs(sparkleRandom.nextInt() % 8));
      }
    }

    for (int patch = 0; patch < 6; patch++)
    {
      for (int i = 0; i < 4; i++)
      {
        // Solid block of six by four cells.
        addSparkle(menuEffect.width * patch + 0, i * menuEffect.height + 110, Math.abs(sparkleRandom.nextInt() % 8));
      }
    }

    for (int patch = 0; patch < 5; patch++)
    {
      for (int i = 0; i < 4; i++)
      {
        if (patch > Math.abs(i - 3))
          addSparkle(menuEffect.width * patch + 84, i * menuEffect.height + 121, Math.abs(sparkleRandom.nextInt() % 8));
      }
    }
  }

  /**
   * Every second tick, steps each sparkle's frame and reverses at 0 and at stripCount - 1; a frame
   * of 3 with step -1 goes 2, 1, 0 and then climbs back.
   */
  private void animateSparkles()
  {
    if (tick % 2 != 0)
      return;

    for (int i = 0; i < sparkles.size(); i++)
    {
      int[] specks = (int[])sparkles.elementAt(i);

      specks[2] += specks[3];

      if (specks[2] == 0 || specks[2] == menuEffect.stripCount - 1)
        specks[3] *= -1;
    }
  }

  /**
   * Handles one key press for the current screenState. Movement keys only record held flags,
   * screen changes happen by setting screenState, and slow work is queued through flags for
   * updateGame.
   */
  public void handleKeyPress(int keyCode)
  {
    // During free play in the scene, the right soft key toggles pause, the left soft key while
    // paused queues a return to the main menu, and the pause swallows every other key.
    if (screenState >= 100 && screenState < 200 && dialogStage == STAGE_NONE)
    {
      if (PowerBabe.containsCode(keyCode, PowerBabe.rightSoftKeys))
      {
        if (!paused)
        {
          if (dialogStage == STAGE_INTRO_11)
          {
            dialogStage = STAGE_NONE;
            screenState = STATE_PLAY;
          }
          else
          {
            paused = true;
          }
        }
        else
        {
          paused = false;
        }
      }

      if (PowerBabe.containsCode(keyCode, PowerBabe.leftSoftKeys) && paused)
      {
        resetPending = true;
        resetTarget = 0;
      }

      if (paused)
        return;
    }

    // Held flags are set in every state; release clears them through handleKeyRelease.
    if (PowerBabe.containsCode(keyCode, PowerBabe.leftKeys))
      directionHeld[DIR_LEFT] = true;

    if (PowerBabe.containsCode(keyCode, PowerBabe.rightKeys))
      directionHeld[DIR_RIGHT] = true;

    if (PowerBabe.containsCode(keyCode, PowerBabe.upKeys))
      directionHeld[DIR_UP] = true;

    if (PowerBabe.containsCode(keyCode, PowerBabe.downKeys))
      directionHeld[DIR_DOWN] = true;

    if (screenState == STATE_PLAY)
    {
      if (PowerBabe.containsCode(keyCode, PowerBabe.fireKeys))
      {
        // Opening the move menu needs a target in reach, no lock yet, neither actor busy, the
        // target idle and no tutorial stage active.
        if (hasTarget && !targetLocked && !leadBabe.busy && targetBabe.actionState == -1 && !targetBabe.busy && dialogStage == STAGE_NONE)
        {
          textScroll = 0;
          menuScrollY = 0;
          menuSelection = 0;
          targetLocked = true;
          screenState = STATE_APPROACH;
        }

        // Tutorial stages 4, 7 and 9 run in play mode and wait for fire; fire hides the panel,
        // stamps previousFrame for the next stage's 30-frame wait and advances.
        if (dialogStage == STAGE_INTRO_4)
        {
          if (stageStarted)
          {
            previousFrame = frameCount;
            stageStarted = false;
            dialogTargetY = PowerBabe.screenHeight + 5;
            dialogStage++;
          }
        }
        else if (dialogStage == STAGE_INTRO_7)
        {
          if (stageStarted)
          {
            previousFrame = frameCount;
            stageStarted = false;
            targetBabe = null;
            focusBabe = null;
            targetLocked = false;
            dialogTargetY = PowerBabe.screenHeight + 5;
            dialogStage++;
          }
        }
        else if (dialogStage == STAGE_INTRO_9 && stageStarted)
        {
          previousFrame = frameCount;
          stageStarted = false;
          dialogTargetY = PowerBabe.screenHeight + 5;
          dialogStage++;
        }
      }

      // Skip during those stages ends the tutorial through resetDialogState.
      if (PowerBabe.containsCode(keyCode, PowerBabe.rightSoftKeys))
      {
        if (dialogStage == STAGE_INTRO_9 || dialogStage == STAGE_INTRO_7 || dialogStage == STAGE_INTRO_4)
          resetDialogState();
      }
    }
    else if (screenState == STATE_APPROACH)
    {
      // Keys are ignored while either actor is busy or the player has an action pending.
      if (leadBabe.busy || targetBabe.busy || leadBabe.pendingAction != -1)
        return;

      if (PowerBabe.containsCode(keyCode, PowerBabe.upKeys))
      {
        if (menuSelection > 0)
          menuSelection--;

        textScroll = 0;

        // Scrolls up so the selected row is not above the window; with a 12 px font, selection 1
        // and menuScrollY 24 the test gives -12, so menuScrollY becomes 12.
        if (menuSelection * PowerBabe.getSmallFont().getHeight() - menuScrollY < 0)
          menuScrollY += menuSelection * PowerBabe.getSmallFont().getHeight() - menuScrollY;
      }

      if (PowerBabe.containsCode(keyCode, PowerBabe.downKeys))
      {
        if (menuSelection < menuOptions.length - 1)
          menuSelection++;

        textScroll = 0;

        // The + 2 counts the name header row plus the selected row itself; with a 12 px font,
        // selection 3 and no scroll that is 60 against the 50 px list, so menuScrollY becomes 10.
        if ((menuSelection + 2) * PowerBabe.getSmallFont().getHeight() - menuScrollY > listSize[1])
          menuScrollY += ((menuSelection + 2) * PowerBabe.getSmallFont().getHeight() - menuScrollY) - listSize[1];
      }

      if (PowerBabe.containsCode(keyCode, PowerBabe.fireKeys) && targetBabe.actionState == -1 && leadBabe.actionState == -1)
      {
        // An empty string clears the panel text without vibrating (showDialog vibrates only on
        // text over two characters) and slides the panel up for the reply.
        showDialog("");
        targetLocked = false;
        focusBabe = targetBabe;
        targetBabe.chooseMove(menuOptions[menuSelection]);
        scrollingText = false;
        scrollResetFrame = -1;
      }
    }
    else if (screenState == 12)
    {
      if (PowerBabe.containsCode(keyCode, PowerBabe.fireKeys))
      {
        screenState = 13;
      }
    }
    else if (screenState == 13 || screenState == 9)
    {
      if (PowerBabe.containsCode(keyCode, PowerBabe.fireKeys))
      {
        if (screenState == 13)
        {
          // Scoreboard fire queues resetAll, which may show an unlock screen before the menu.
          endPending = true;
        }
        else
        {
          // Leaving the unlocked screen: the score is added here because the unlock path in
          // resetAll returns before adding it.
          lastOpponent = -1;
          resetMenuCarousel();
          menuIndex = 0;

          PowerBabe.addScore(baseScore * 25 + sessionScore);

          resetGame();

          screenState = 0;
        }
      }
    }
    else if (screenState == 14)
    {
      // Lost screen: fire resets the match and queues a reload back to the main menu.
      if (PowerBabe.containsCode(keyCode, PowerBabe.fireKeys))
      {
        resetGame();
        resetPending = true;
        resetTarget = 0;
      }
    }
    else if (screenState == 11)
    {
      // Status screen: Back works only when no request is running; the right soft key starts a
      // submit or, while busy, dismisses the status box, as fire does.
      if (PowerBabe.containsCode(keyCode, PowerBabe.leftSoftKeys) && !networkBusy)
        goToMenu();

      if (PowerBabe.containsCode(keyCode, PowerBabe.rightSoftKeys))
      {
        if (!networkBusy)
          requestSubmit = true;
        else
          networkBusy = false;
      }

      if (PowerBabe.containsCode(keyCode, PowerBabe.fireKeys) && networkBusy)
        networkBusy = false;
    }
    else if (screenState == STATE_DIALOG)
    {
      if (PowerBabe.containsCode(keyCode, PowerBabe.fireKeys))
      {
        ignoreKeys = false;

        // Fire advances any tutorial stage shown in the panel except the last one, which waits for
        // its two soft keys.
        if (dialogStage >= STAGE_INTRO_0 && dialogStage < STAGE_ENDING)
        {
          if (stageStarted && dialogStage != STAGE_INTRO_11)
          {
            stageStarted = false;
            dialogTargetY = PowerBabe.screenHeight + 5;
            dialogStage++;
          }
        }
        else if (dialogStage == STAGE_ENDING)
        {
          scriptIndex++;

          // After the last ending line every opponent walks to the scaled exit point, and
          // updateGame waits for them to leave before showing the result.
          if (scriptIndex >= opponents.size())
          {
            dialogTargetY = PowerBabe.screenHeight + 5;
            screenState = STATE_OUTRO;

            for (int i = 0; i < opponents.size(); i++)
              ((ActorState)opponents.elementAt(i)).walkTo(new int[] { PowerBabe.scaleByDifficulty(178), PowerBabe.scaleByDifficulty(500) }, 0, true);

            finished = true;
          }
          else
          {
            focusBabe = (ActorState)opponents.elementAt(scriptIndex);
            showDialog((String)opponentLines.elementAt(scriptIndex));
          }
        }
        else
        {
          // Outside the tutorial and ending, fire only slides the panel away; updateGame returns
          // to play once it is off screen.
          dialogTargetY = PowerBabe.screenHeight + 5;
        }
      }

      // Skip; on the last stage the right key is labelled Start and takes the same path, after
      // which the hidden panel returns the scene to play.
      if (PowerBabe.containsCode(keyCode, PowerBabe.rightSoftKeys) && dialogStage >= STAGE_INTRO_0 && dialogStage < STAGE_ENDING)
        resetDialogState();

      // The panel is snapped below the screen and the viewport restored at once, so nothing slides
      // while the instructions are shown.
      if (dialogStage == STAGE_INTRO_11 && PowerBabe.containsCode(keyCode, PowerBabe.leftSoftKeys))
      {
        pendingStart = true;
        showInstructions();
        dialogTargetY = PowerBabe.screenHeight + 5;
        scene.viewport.height = PowerBabe.screenHeight;
        dialogY = PowerBabe.screenHeight + 5;
      }
    }
    else if (screenState == 0)
    {
      // Cursor wraps both ways over the seven entries.
      if (PowerBabe.containsCode(keyCode, PowerBabe.leftKeys))
      {
        menuCursor--;

        if (menuCursor < 0)
          menuCursor = menuLabels.length - 1;
      }

      if (PowerBabe.containsCode(keyCode, PowerBabe.rightKeys))
      {
        menuCursor++;
        menuCursor %= menuLabels.length;
      }

      if (PowerBabe.containsCode(keyCode, PowerBabe.fireKeys))
      {
        // Start resets the carousel and colour variants, puts the display actors back on slots
        // 0..3 and opens the choose-babe screen.
        if (menuCursor == MENU_START)
        {
          resetMenuCarousel();
          menuIndex = 0;
          topVariant = 0;
          bottomVariant = 0;
          resetBabeSlots();
          setupMenuScreen(babeMode);
          screenState = 4;
        }

        if (menuCursor == MENU_INSTRUCTIONS)
          showInstructions();

        if (menuCursor == MENU_ABOUT)
        {
          wrapText(Strings.get("MenuAboutText") + " " + PowerBabe.instance.getAppProperty("MIDlet-Version"), PowerBabe.getSmallFont(), contentRect);
          screenState = 3;
        }

        if (menuCursor == MENU_HIGHSCORE)
        {
          textRect = contentRect;
          scrollPixels = 0;
          // Fixed height so the ten highscore rows can be scrolled; wrapText is not used here.
          textHeight = 280;
          screenState = 6;
        }

        if (menuCursor == MENU_OPTIONS)
          screenState = 8;

        if (menuCursor == MENU_STATUS)
          screenState = 11;

        if (menuCursor == MENU_EXIT)
          PowerBabe.instance.destroyApp(true);
      }
    }
    else if (screenState == 2)
    {
      if (PowerBabe.containsCode(keyCode, PowerBabe.leftSoftKeys))
      {
        // When opened from the tutorial, Back is labelled Start and begins play.
        if (pendingStart)
        {
          dialogStage = STAGE_NONE;
          screenState = STATE_PLAY;
          pendingStart = false;
        }
        else
        {
          goToMenu();
        }
      }
    }
    else if (screenState == 6)
    {
      if (PowerBabe.containsCode(keyCode, PowerBabe.leftSoftKeys) && !networkBusy)
        goToMenu();

      if (PowerBabe.containsCode(keyCode, PowerBabe.rightSoftKeys))
      {
        if (!networkBusy)
          requestFetch = true;
        else
          networkBusy = false;
      }

      if (PowerBabe.containsCode(keyCode, PowerBabe.fireKeys))
      {
        // Fire dismisses the status box and also resets the scroll height to the fixed value.
        if (networkBusy)
          networkBusy = false;

        textHeight = 280;
      }
    }
    else if (screenState == 3)
    {
      if (PowerBabe.containsCode(keyCode, PowerBabe.leftSoftKeys))
        goToMenu();
    }
    else if (screenState == 4)
    {
      // Each target moves one slot left and the one pushed past -slotWidth wraps to the far right.
      // Offsets are first snapped to the old targets so easing begins from a settled layout; with
      // width 75, {0, 75, 150, -75} becomes {-75, 0, 75, 150}.
      if (PowerBabe.containsCode(keyCode, PowerBabe.rightKeys))
      {
        menuIndex++;
        menuIndex %= faceImages.length;

        for (int i = 0; i < carouselTargets.length; i++)
        {
          carouselOffsets[i] = carouselTargets[i];
          carouselTargets[i] -= slotWidth;

          if (carouselTargets[i] < -slotWidth)
            carouselTargets[i] = slotWidth * 2;
        }

        setupMenuScreen(babeMode);
        Thread.yield();
      }

      if (PowerBabe.containsCode(keyCode, PowerBabe.leftKeys))
      {
        // Mirror of the right key: targets move one slot right and the one past 2 * slotWidth
        // wraps to -slotWidth.
        menuIndex--;

        if (menuIndex < 0)
          menuIndex = faceImages.length - 1;

        for (int i = 0; i < carouselTargets.length; i++)
        {
          carouselOffsets[i] = carouselTargets[i];
          carouselTargets[i] += slotWidth;

          if (carouselTargets[i] > slotWidth * 2)
            carouselTargets[i] = -slotWidth;
        }

        setupMenuScreen(babeMode);
        Thread.yield();
      }

      if (PowerBabe.containsCode(keyCode, PowerBabe.leftSoftKeys))
        goToMenu();

      if (PowerBabe.containsCode(keyCode, PowerBabe.rightSoftKeys))
      {
        editPart = topColorPart;
        chosenBabe = menuIndex;
        // Reads the stored name again, falling back to PLAYER when none is stored.
        playerName = RecordStorage.getString("name");

        if (playerName == null)
          playerName = "PLAYER";

        screenState = 5;
      }
    }
    else if (screenState == 8)
    {
      if (PowerBabe.containsCode(keyCode, PowerBabe.leftKeys) || PowerBabe.containsCode(keyCode, PowerBabe.rightKeys))
      {
        // Toggles the option under the cursor and then writes all three flags, so the stored
        // values always match the flags.
        PowerBabe.optionFlags[optionCursor] = !PowerBabe.optionFlags[optionCursor];

        if (PowerBabe.optionFlags[optionSound])
          RecordStorage.putInt("sound", 1);
        else
          RecordStorage.putInt("sound", 0);

        if (PowerBabe.optionFlags[optionVibration])
          RecordStorage.putInt("vibra", 1);
        else
          RecordStorage.putInt("vibra", 0);

        if (PowerBabe.optionFlags[optionPopups])
          RecordStorage.putInt("popup", 1);
        else
          RecordStorage.putInt("popup", 0);

        // Sound takes effect immediately, and turning vibration on gives a 200 ms buzz as
        // feedback.
        if (optionCursor == optionSound)
        {
          if (!PowerBabe.optionFlags[optionCursor])
          {
            PowerBabe.music.stop();
          }
          else
          {
            PowerBabe.music.play(0);
          }
        }

        if (optionCursor == optionVibration && PowerBabe.optionFlags[optionCursor])
          SpriteLoader.vibrate(200);
      }

      if (PowerBabe.containsCode(keyCode, PowerBabe.upKeys) && optionCursor > 0)
        optionCursor--;

      if (PowerBabe.containsCode(keyCode, PowerBabe.downKeys) && optionCursor < PowerBabe.optionFlags.length - 1)
        optionCursor++;

      // Saves the three option keys before leaving.
      if (PowerBabe.containsCode(keyCode, PowerBabe.leftSoftKeys))
      {
        RecordStorage.saveKey("sound");
        RecordStorage.saveKey("vibra");
        RecordStorage.saveKey("popup");
        goToMenu();
      }
    }
    else if (screenState == 5)
    {
      if (PowerBabe.containsCode(keyCode, PowerBabe.leftKeys))
      {
        // Moving the cursor left scrolls the strip right by one cell so the chosen letter stays
        // under the centre box; the cursor wraps from 0 to 39.
        if (editPart == nameEditPart)
        {
          scrollTarget += charWidth;
          nameCursor--;

          if (nameCursor < 0)
            nameCursor = letters.length - 1;
        }

        // Colour variants are clamped to 0..4 rather than wrapped.
        if (editPart == pantsColorPart && bottomVariant > 0)
          bottomVariant--;

        if (editPart == topColorPart && topVariant > 0)
          topVariant--;
      }

      if (PowerBabe.containsCode(keyCode, PowerBabe.rightKeys))
      {
        if (editPart == nameEditPart)
        {
          scrollTarget -= charWidth;
          nameCursor++;
          nameCursor %= letters.length;
        }

        if (editPart == pantsColorPart && bottomVariant < 4)
          bottomVariant++;

        if (editPart == topColorPart && topVariant < 4)
          topVariant++;
      }

      if (PowerBabe.containsCode(keyCode, PowerBabe.upKeys) && editPart > 0)
        editPart--;

      if (PowerBabe.containsCode(keyCode, PowerBabe.downKeys) && editPart < 2)
        editPart++;

      if (PowerBabe.containsCode(keyCode, PowerBabe.fireKeys) && editPart == nameEditPart)
      {
        // Fire adds the centred letter while the name is under eight characters, unless the cursor
        // is on backspace, which removes the last character instead.
        if (playerName.length() < 8 && nameCursor < letters.length - 1)
          playerName += letters[nameCursor];

        if (nameCursor == letters.length - 1 && playerName.length() > 0)
          playerName = playerName.substring(0, playerName.length() - 1);
      }

      if (PowerBabe.containsCode(keyCode, PowerBabe.leftSoftKeys))
      {
        // Back saves the name and returns to the choose-babe screen with display actors on slots
        // 0..3.
        RecordStorage.putString("name", playerName);
        RecordStorage.saveKey("name");
        resetMenuCarousel();
        menuIndex = 0;
        resetBabeSlots();
        setupMenuScreen(babeMode);
        screenState = 4;
      }

      if (PowerBabe.containsCode(keyCode, PowerBabe.rightSoftKeys))
      {
        // Next applies the chosen colours to the player's character, saves the name and switches
        // the display actors to the opponent slots 4..7.
        SpriteLoader.applyPalette(chosenBabe, topVariant, bottomVariant);
        resetMenuCarousel();
        menuIndex = 0;
        RecordStorage.putString("name", playerName);
        RecordStorage.saveKey("name");
        assignSecondSlots();
        setupMenuScreen(boyMode);
        screenState = 7;
      }
    }
    else if (screenState == 7)
    {
      if (PowerBabe.containsCode(keyCode, PowerBabe.rightKeys))
      {
        // Same rotation as on the choose-babe screen.
        menuIndex++;

        if (menuIndex > faceImages.length - 1)
          menuIndex = 0;

        for (int i = 0; i < carouselTargets.length; i++)
        {
          carouselOffsets[i] = carouselTargets[i];
          carouselTargets[i] -= slotWidth;

          if (carouselTargets[i] < -slotWidth)
            carouselTargets[i] = slotWidth * 2;
        }

        setupMenuScreen(boyMode);
      }

      if (PowerBabe.containsCode(keyCode, PowerBabe.leftKeys))
      {
        menuIndex--;

        if (menuIndex < 0)
          menuIndex = faceImages.length - 1;

        for (int i = 0; i < carouselTargets.length; i++)
        {
          carouselOffsets[i] = carouselTargets[i];
          carouselTargets[i] += slotWidth;

          if (carouselTargets[i] > slotWidth * 2)
            carouselTargets[i] = -slotWidth;
        }

        setupMenuScreen(boyMode);
      }

      if (PowerBabe.containsCode(keyCode, PowerBabe.leftSoftKeys))
      {
        resetMenuCarousel();
        // Restores menuIndex to the chosen character because drawModifyBabe reads images and
        // palettes by menuIndex.
        menuIndex = chosenBabe;
        screenState = 5;
      }

      // Opponent i is playable when the stored lockpoint is above i, so lockpoint 1 allows only
      // the first; loading then starts on the next update.
      if (PowerBabe.containsCode(keyCode, PowerBabe.rightSoftKeys) && (RecordStorage.getInt("lockpoint") > menuIndex || allUnlocked))
      {
        progress = 0;
        opponentIndex = menuIndex;
        screenState = 10;
        reloadPending = true;
      }
    }
  }

  /**
   * Gives the four display actors slots 0..3 in the order setupMenuScreen maps menuIndex to them:
   * lead 0, fifth 1, fourth 2, second 3. The first call creates them.
   */
  private void resetBabeSlots()
  {
    if (leadBabe == null)
    {
      leadBabe = new ActorState(true, 0, "milla", ActorState.stagePositions[0][0], ActorState.stagePositions[0][1]);
      fifthBabe = new ActorState(true, 1, "anna", ActorState.stagePositions[0][0], ActorState.stagePositions[0][1]);
      fourthBabe = new ActorState(true, 2, "kitty", ActorState.stagePositions[0][0], ActorState.stagePositions[0][1]);
      secondBabe = new ActorState(true, 3, "rose", ActorState.stagePositions[0][0], ActorState.stagePositions[0][1]);
    }
    else
    {
      leadBabe.slot = 0;
      fifthBabe.slot = 1;
      fourthBabe.slot = 2;
      secondBabe.slot = 3;

      leadBabe.refreshSlot();
      fifthBabe.refreshSlot();
      fourthBabe.refreshSlot();
      secondBabe.refreshSlot();
    }
  }

  /**
   * Same actors and order as resetBabeSlots, moved to the opponent slots 4..7.
   */
  private void assignSecondSlots()
  {
    leadBabe.slot = 4;
    fifthBabe.slot = 5;
    fourthBabe.slot = 6;
    secondBabe.slot = 7;

    leadBabe.refreshSlot();
    fifthBabe.refreshSlot();
    fourthBabe.refreshSlot();
    secondBabe.refreshSlot();
  }

  /**
   * Ends the tutorial: the player and both companions are made idle with no effects or target and
   * are placed on the rest row, spread one spacing apart; the opponent and fifth actor are left as
   * they are.
   */
  private void resetDialogState()
  {
    for (int i = 0; i < 3; i++)
    {
      ActorState babe = null;

      if (i == 0)
        babe = leadBabe;

      if (i == 1)
        babe = secondBabe;

      if (i == 2)
        babe = thirdBabe;

      babe.actionState = -1;
      babe.busy = false;
      babe.activeEffect.removeAllElements();
      babe.activeEffect.ensureCapacity(50);
      babe.targetBabe = null;
      babe.posY = ActorState.restPositions[0][1];
    }

    leadBabe.posX = ActorState.restPositions[0][0];
    secondBabe.posX = ActorState.restPositions[0][0] + ActorState.spacing;
    thirdBabe.posX = ActorState.restPositions[0][0] - ActorState.spacing;

    dialogStage = STAGE_NONE;
    dialogTargetY = PowerBabe.screenHeight + 5;
    scrollingText = false;
    scrollResetFrame = -1;
  }

  /**
   * The <IMG ...> marker lines are replaced by mood icons in drawInstructions.
   */
  private void showInstructions()
  {
    wrapText(Strings.get("MenuInstructionsText") + "\n<IMG HAPPY>\n" + Strings.get("InstHappy") + "\n<IMG CONTENT>\n" + Strings.get("InstContent") + "\n<IMG BORED>\n" + Strings.get("InstBored") + "\n<IMG ANNOYED>\n" + Strings.get("InstAnnoyed") + "\n<IMG FLIRTING>\n" + Strings.get("InstFlirting") + "\n<IMG MAD>\n" + Strings.get("InstMad") + "\n<IMG LEAVING>\n" + Strings.get("InstLeaving") + "\n\n" + Strings.get("InstTopBar"), PowerBabe.getSmallFont(), contentRect);
    screenState = 2;
  }

  /**
   * Wraps key as the panel text and sets the panel's rest height so it slides in. Intro stages 0
   * and 11 and screens 12 and 14 use the full-width graphicsRect; everything else wraps beside a
   * portrait. With margin 25, a 12 px font and a 208 px screen the panel rests at y 161.
   */
  public void showDialog(String key)
  {
    textScroll = 0;

    if (dialogStage == STAGE_NONE && key.length() > 2)
      SpriteLoader.vibrate(200);

    if (dialogStage == STAGE_INTRO_0 || dialogStage == STAGE_INTRO_11 || screenState == 12 || screenState == 14)
      wrapText(key, PowerBabe.getSmallFont(), graphicsRect);
    else
      wrapText(key, PowerBabe.getSmallFont(), dialogRect);

    dialogTargetY = PowerBabe.screenHeight - (panelBottomMargin + PowerBabe.getSmallFont().getHeight() + 10);
  }

  /**
   * Points the display actor for menuIndex at that character's sprites and wraps its description.
   * For opponents the character is menuIndex + 4; a locked one shows the Locked text instead of
   * the description and icon line.
   */
  private void setupMenuScreen(int mode)
  {
    focusBabe = leadBabe;

    if (mode == babeMode)
    {
      if (menuIndex == 3)
        assignBabeSprites(menuIndex, secondBabe);

      if (menuIndex == 0)
        assignBabeSprites(menuIndex, leadBabe);

      if (menuIndex == 1)
        assignBabeSprites(menuIndex, fifthBabe);

      if (menuIndex == 2)
        assignBabeSprites(menuIndex, fourthBabe);

      wrapText(Strings.get("About" + ActorState.aboutNames[menuIndex]), PowerBabe.getSmallFont(), dialogRect);
    }
    else
    {
      boolean isLocked = false;

      if (RecordStorage.getInt("lockpoint") <= menuIndex)
      {
        wrapText(Strings.get("Locked"), PowerBabe.getSmallFont(), dialogRect);
        isLocked = true;
      }

      if (menuIndex + 4 == 4)
        assignBabeSprites(menuIndex + 4, leadBabe);

      if (menuIndex + 4 == 5)
        assignBabeSprites(menuIndex + 4, fifthBabe);

      if (menuIndex + 4 == 6)
        assignBabeSprites(menuIndex + 4, fourthBabe);

      if (menuIndex + 4 == 7)
        assignBabeSprites(menuIndex + 4, secondBabe);

      if (!isLocked)
        wrapText(Strings.get("About" + ActorState.aboutNames[menuIndex + 4]) + "\n" + replaceToken(Strings.get("HotIcon"), "%name%", ActorState.aboutNames[menuIndex + 4]), PowerBabe.getSmallFont(), dialogRect);
    }
  }

  /**
   * Replaces the first occurrence of token with name; key has to contain token, since the index
   * from indexOf feeds both substring calls.
   */
  private String replaceToken(String key, String token, String name)
  {
    String end = key.substring(key.indexOf(token) + token.length(), key.length());
    String start = key.substring(0, key.indexOf(token));

    return start + name + end;
  }

  private void assignBabeSprites(int slot, ActorState babe)
  {
    babe.bodySprite = bodySprites[slot];
    babe.eyeSprite = eyeSprites[slot];
    babe.mouthSprite = mouthSprites[slot];
    focusBabe = babe;
  }

  /**
   * Wraps msg greedily to region's width. Spaces and newlines end a word, and a newline also
   * becomes its own token that forces a line break; each word is added with a trailing space while
   * the line plus word stays narrower than region[2], else it starts the next line. A word wider
   * than the region still gets a line to itself. It also makes region the scroll region and resets
   * scrolling.
   */
  private void wrapText(String msg, Font font, int[] region)
  {
    textRect = region;
    scrollPixels = 0;
    int wordCount = 0;
    int cursor = 0;
    String word = "";

    for (int i = 0; i < wrappedLines.length; i++)
      wrappedLines[i] = null;

    for (int i = 0; i < wordBuffer.length; i++)
      wordBuffer[i] = null;

    for (int i = 0; i < msg.length(); i++)
    {
      if (msg.charAt(i) != ' ' && msg.charAt(i) != '\n')
      {
        word += msg.charAt(i);
      }
      else
      {
        // Consecutive spaces produce empty words, which add an extra space to the line.
        wordBuffer[wordCount] = word;
        word = "";
        wordCount++;

        if (msg.charAt(i) == '\n')
        {
          wordBuffer[wordCount] = "\n";
          wordCount++;
        }
      }
    }

    // The text after the last separator becomes the final token, so wordCount is the index of the
    // last token.
    wordBuffer[wordCount] = word;

    for (int i = 0; i <= wordCount; i++)
    {
      if (wrappedLines[cursor] == null)
        wrappedLines[cursor] = "";

      if (wordBuffer[i].equals("\n"))
      {
        cursor++;

        if (wrappedLines[cursor] == null)
          wrappedLines[cursor] = "";
      }
      else if (font.stringWidth(wrappedLines[cursor] + wordBuffer[i] + " ") < textRect[2])
      {
        wrappedLines[cursor] += wordBuffer[i] + " ";
      }
      else
      {
        cursor++;

        if (wrappedLines[cursor] == null)
          wrappedLines[cursor] = "";

        wrappedLines[cursor] += wordBuffer[i] + " ";
      }
    }

    // lineCount is the last line's index, so the height counts lineCount + 1 lines; graphicsRect
    // text gets 15 px extra room.
    lineCount = cursor;
    textHeight = (lineCount + 1) * font.getHeight();

    if (region == graphicsRect)
      textHeight += 15;

    // Tokens are cleared after use; only wrappedLines keeps the result.
    for (int i = 0; i < wordBuffer.length; i++)
      wordBuffer[i] = null;
  }

  public void handleKeyRelease(int keyCode)
  {
    if (PowerBabe.containsCode(keyCode, PowerBabe.leftKeys))
      directionHeld[DIR_LEFT] = false;

    if (PowerBabe.containsCode(keyCode, PowerBabe.rightKeys))
      directionHeld[DIR_RIGHT] = false;

    if (PowerBabe.containsCode(keyCode, PowerBabe.upKeys))
      directionHeld[DIR_UP] = false;

    if (PowerBabe.containsCode(keyCode, PowerBabe.downKeys))
      directionHeld[DIR_DOWN] = false;
  }

  /**
   * Draws the target's move list beside the given point and refreshes menuOptions from the target.
   * The box is shifted left when it would pass the right screen edge: x 200 with a 40 px list on a
   * 240 px screen reaches 245, so x becomes 195.
   */
  public void drawMoveMenu(Graphics g, int x, int y)
  {
    g.setFont(PowerBabe.getSmallFont());
    menuOptions = targetBabe.getMoves();

    if (x - 5 + listSize[0] + 10 > PowerBabe.screenWidth)
    {
      x -= ((x - 5 + listSize[0] + 10) - PowerBabe.screenWidth);
    }

    g.setColor(16775142);
    g.fillRect(x - 5, y - 2, listSize[0] + 10, listSize[1] + 4 + arrowSprite.height);

    g.setColor(14865322);
    g.fillRect(x + 2 - 5, y, listSize[0] - 4 + 10, g.getFont().getHeight());

    g.setColor(10127976);
    g.setFont(PowerBabe.getSmallBoldFont());
    g.drawString(targetBabe.babeName, x, y, 0);
    g.setClip(x, y + g.getFont().getHeight(), listSize[0], listSize[1]);
    g.setFont(PowerBabe.getSmallFont());

    // Rows start one line below the name header and shift up by menuScrollY; the clips keep them
    // below the header and inside the list.
    for (int i = 0; i < menuOptions.length; i++)
    {
      g.setColor(10127976);
      g.setClip(x - 5, y - 5, listSize[0] + 10, listSize[1] + 10);

      if (i == menuSelection)
      {
        g.setClip(x - 5, y + g.getFont().getHeight(), listSize[0] + 10, listSize[1] - g.getFont().getHeight());
        g.setColor(15918010);
        g.fillRect(x + 2 - 5, y + ((i + 1) * g.getFont().getHeight()) - 1 - menuScrollY, listSize[0] - 4 + 10, g.getFont().getHeight() + 1);

        updateMarquee(g, i);

        g.setClip(x, y + g.getFont().getHeight(), listSize[0], listSize[1] - g.getFont().getHeight());
        g.setColor(10127976);

        if (menuOptions[i] == 12)
          g.setColor(12334954);

        // Only the selected row is shifted by the marquee offset.
        g.drawString(moveNames[menuOptions[i]], x - textScroll, y + ((i + 1) * g.getFont().getHeight()) - menuScrollY, 0);
      }
      else
      {
        g.setClip(x, y + g.getFont().getHeight(), listSize[0], listSize[1] - g.getFont().getHeight());

        if (menuOptions[i] == 12)
          g.setColor(12334954);

        g.drawString(moveNames[menuOptions[i]], x, y + ((i + 1) * g.getFont().getHeight()) - menuScrollY, 0);
      }
    }

    // The two arrows mark that the list scrolls.
    g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
    arrowSprite.transform = Sprite.TRANS_MIRROR_ROT90;
    arrowSprite.setPosition(x + 3 + listSize[0] - arrowSprite.width * 4, y + listSize[1] + 3);
    arrowSprite.draw(g);
    arrowSprite.transform = Sprite.TRANS_MIRROR_ROT270;
    arrowSprite.setPosition(x + 3 + listSize[0] - arrowSprite.width * 2, y + listSize[1] + 3);
    arrowSprite.draw(g);
  }

  // scrolls move names that are wider than the list back and forth
  private void updateMarquee(Graphics g, int itemIndex)
  {
    if (paused)
      return;

    if (g.getFont().stringWidth(moveNames[menuOptions[itemIndex]]) > listSize[0])
    {
      if (!scrollingText)
      {
        textScroll++;

        if (textScroll > g.getFont().stringWidth(moveNames[menuOptions[itemIndex]]) - listSize[0])
        {
          scrollingText = true;
          scrollResetFrame = frameCount;
        }
      }
      else if (frameCount - scrollResetFrame > 10)
      {
        if (textScroll != 0)
        {
          textScroll = 0;
          scrollResetFrame = frameCount;
        }
        else
        {
          scrollingText = false;
        }
      }
    }
  }

  /**
   * bottomY is the top of the label bar: with a 15 px bold font and padding 4 on a 208 px screen
   * it is 182. The crowd sits on the bar and the logo above the crowd.
   */
  public void drawMenu(Graphics g)
  {
    if (PowerBabe.logoImage != null)
    {
      drawBackground(g);
    }

    g.setFont(PowerBabe.getBoldFont());
    int padding = 4;
    int bottomY = PowerBabe.screenHeight - 3 - g.getFont().getHeight() - (padding * 2);

    if (crowdSprite != null)
    {
      crowdSprite.setPosition(PowerBabe.screenWidth / 2 - crowdSprite.width / 2, bottomY - crowdSprite.height);
      crowdSprite.draw(g);

      if (PowerBabe.logoImage != null)
        g.drawImage(PowerBabe.logoImage, PowerBabe.screenWidth / 2 - PowerBabe.logoImage.getWidth() / 2, crowdSprite.y - 5 - PowerBabe.logoImage.getHeight(), 0);
    }

    drawTopBar(g, bottomY, padding);

    g.setColor(10127976);
    drawCenteredText(g, menuLabels[menuCursor], bottomY + padding);

    arrowSprite.setPosition(20, bottomY + padding + g.getFont().getHeight() / 2 - arrowSprite.height / 2);
    arrowSprite.transform = Sprite.TRANS_NONE;
    arrowSprite.draw(g);
    arrowSprite.setPosition(PowerBabe.screenWidth - 20 - arrowSprite.width, bottomY + padding + g.getFont().getHeight() / 2 - arrowSprite.height / 2);
    arrowSprite.transform = Sprite.TRANS_MIRROR;
    arrowSprite.draw(g);
  }

  /**
   * Band of the current font's height plus padding, with 2 px lines at its top and bottom edges.
   */
  private void drawTopBar(Graphics g, int bottomY, int padding)
  {
    g.setColor(15918010);
    g.fillRect(0, bottomY, PowerBabe.screenWidth, g.getFont().getHeight() + (padding * 2));

    g.setColor(16775142);
    g.fillRect(0, bottomY, PowerBabe.screenWidth, 2);
    g.fillRect(0, bottomY + g.getFont().getHeight() + (padding * 2), PowerBabe.screenWidth, 2);
  }

  /**
   * Sparkles belong only to the main menu here; the won header draws its own.
   */
  private void drawBackground(Graphics g)
  {
    g.setColor(15153275);
    g.fillRect(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);

    if (screenState == 0)
      drawSparkles(g);
  }

  public void drawCenteredText(Graphics g, String msg, int y)
  {
    g.drawString(msg, PowerBabe.screenWidth / 2 - g.getFont().stringWidth(msg) / 2, y, 0);
  }

  /**
   * Lines come from wrapText in order, so the first null ends the text.
   */
  public void drawPanelText(Graphics g, String heading)
  {
    drawPanel(g, heading, true);

    g.setFont(PowerBabe.getSmallFont());

    g.setClip(contentRect[0] - textPadding, contentRect[1], contentRect[2] + (textPadding * 2), contentRect[3]);

    for (int i = 0; i < wrappedLines.length; i++)
    {
      if (wrappedLines[i] == null)
        break;

      g.drawString(wrappedLines[i], contentRect[0], contentRect[1] + (i * g.getFont().getHeight()) + scrollPixels, 0);
    }

    drawArrows(0, g, contentRect);
    g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
  }

  /**
   * The panel's top follows the font set on g when called, and the heading is drawn on a bar at
   * the top of the screen.
   */
  private void drawPanel(Graphics g, String heading, boolean bigFont)
  {
    g.setColor(16775142);
    g.fillRect(contentRect[0] - textPadding, g.getFont().getHeight() + 8, contentRect[2] + (textPadding * 2), contentRect[3] + (2 * textPadding));

    drawTopBar(g, 0, 4);

    g.setColor(10127976);

    if (bigFont)
    {
      g.setFont(PowerBabe.getBoldFont());
      drawCenteredText(g, heading, g.getFont().getHeight() - 6);
    }
    else
    {
      g.setFont(PowerBabe.getSmallBoldFont());
      drawCenteredText(g, heading, g.getFont().getHeight() - 6);
    }
  }

  public void drawLoadingScreen(Graphics g)
  {
    // While the menu images are unloaded the logo is null, and the clip leaves the top 50 px
    // undrawn.
    if (PowerBabe.logoImage == null)
      g.setClip(0, 50, PowerBabe.screenWidth, PowerBabe.screenHeight);

    drawMenu(g);

    int padding = 4;
    int bottomY = PowerBabe.screenHeight - 3 - g.getFont().getHeight() - (padding * 2);
    drawTopBar(g, bottomY, padding);
    g.setColor(10127976);
    drawProgressBar(g, (PowerBabe.screenWidth - 122) / 2, bottomY + padding + 3, 122, 9, progress, progressMax);
  }

  /**
   * Walks wrappedLines with its own y: a marker line picks a mood frame and draws the icon
   * centred, taking the icon's height, and any other line takes one font height. Items are drawn
   * only when at least partly inside the content area.
   */
  public void drawInstructions(Graphics g)
  {
    drawBackground(g);

    drawPanel(g, Strings.get("MenuInstructions"), true);

    int y = 0;

    g.setFont(PowerBabe.getSmallFont());
    g.setClip(contentRect[0], contentRect[1], contentRect[2], contentRect[3]);

    for (int i = 0; i < wrappedLines.length; i++)
    {
      if (wrappedLines[i] == null)
        continue;

      if (wrappedLines[i].startsWith("<IMG HAPPY>"))
      {
        moodSprite.setFrame(4);
      }
      else if (wrappedLines[i].startsWith("<IMG CONTENT>"))
      {
        moodSprite.setFrame(2);
      }
      else if (wrappedLines[i].startsWith("<IMG BORED>"))
      {
        moodSprite.setFrame(1);
      }
      else if (wrappedLines[i].startsWith("<IMG ANNOYED>"))
      {
        moodSprite.setFrame(0);
      }
      else if (wrappedLines[i].startsWith("<IMG FLIRTING>"))
      {
        moodSprite.setFrame(3);
      }
      else if (wrappedLines[i].startsWith("<IMG MAD>"))
      {
        moodSprite.setFrame(6);
      }
      else if (wrappedLines[i].startsWith("<IMG LEAVING>"))
      {
        moodSprite.setFrame(5);
      }
      else
      {
        if (contentRect[1] + (y) + scrollPixels > contentRect[1] - g.getFont().getHeight() && contentRect[1] + (y) + scrollPixels < contentRect[1] + contentRect[3])
        {
          g.drawString(wrappedLines[i], contentRect[0], contentRect[1] + (y) + scrollPixels, 0);
        }

        y += g.getFont().getHeight();
      }

      // Any line starting with < gets the icon drawn for the frame set last, except one starting
      // <IMG ING-BAR>.
      if (wrappedLines[i].startsWith("<") && !wrappedLines[i].startsWith("<IMG ING-BAR>"))
      {
        if (contentRect[1] + (y) + scrollPixels > contentRect[1] - moodSprite.height && contentRect[1] + (y) + scrollPixels < contentRect[1] + contentRect[3])
        {
          moodSprite.setPosition(PowerBabe.screenWidth / 2 - moodSprite.width / 2, contentRect[1] + (y) + scrollPixels);
          moodSprite.draw(g);
        }

        y += moodSprite.height;
      }
    }

    drawArrows(0, g, contentRect);
    g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);

    g.setColor(15153275);
    // Repaints the soft-key bar, because the text can scroll under it.
    g.fillRect(0, PowerBabe.screenHeight - g.getFont().getHeight(), PowerBabe.screenWidth, g.getFont().getHeight());

    if (pendingStart)
      drawSoftKey(g, Strings.get("MenuStart"), softKeyLeft);
    else
      drawSoftKey(g, Strings.get("Back"), softKeyLeft);
  }

  public void drawAbout(Graphics g)
  {
    drawBackground(g);

    drawPanelText(g, Strings.get("MenuAbout"));
    drawSoftKey(g, Strings.get("Back"), softKeyLeft);
  }

  public void drawStatus(Graphics g)
  {
    drawBackground(g);

    drawPanel(g, Strings.get("MenuStatus"), true);

    g.setColor(10127976);
    g.setFont(PowerBabe.getSmallBoldFont());
    // Labels sit on even rows, two line heights apart, with values right-aligned on the same rows.
    g.drawString(Strings.get("LastUpdate"), contentRect[0], contentRect[1] + 0 * g.getFont().getHeight(), 0);
    g.drawString(Strings.get("Name"), contentRect[0], contentRect[1] + 2 * g.getFont().getHeight(), 0);
    g.drawString(Strings.get("Score"), contentRect[0], contentRect[1] + 4 * g.getFont().getHeight(), 0);
    g.drawString(Strings.get("Rank"), contentRect[0], contentRect[1] + 6 * g.getFont().getHeight(), 0);

    g.setFont(PowerBabe.getSmallFont());
    g.drawString(RecordStorage.getString("lastupdate"), contentRect[0] + contentRect[2] - g.getFont().stringWidth(RecordStorage.getString("lastupdate")), contentRect[1] + 0 * g.getFont().getHeight(), 0);
    g.drawString(RecordStorage.getString("name"), contentRect[0] + contentRect[2] - g.getFont().stringWidth(RecordStorage.getString("name")), contentRect[1] + 2 * g.getFont().getHeight(), 0);
    g.drawString(RecordStorage.getString("score"), contentRect[0] + contentRect[2] - g.getFont().stringWidth(RecordStorage.getString("score")), contentRect[1] + 4 * g.getFont().getHeight(), 0);
    g.drawString("" + RecordStorage.getInt("lastrank"), contentRect[0] + contentRect[2] - g.getFont().stringWidth("" + RecordStorage.getInt("lastrank")), contentRect[1] + 6 * g.getFont().getHeight(), 0);

    drawNetworkStatus(g);
  }

  public void drawPaused(Graphics g)
  {
    g.setColor(16777215);
    g.setFont(PowerBabe.getBoldFont());
    drawCenteredText(g, Strings.get("Paused"), PowerBabe.screenHeight / 2 - g.getFont().getHeight() / 2);

    g.setColor(15153275);
    g.fillRect(0, PowerBabe.screenHeight - g.getFont().getHeight(), PowerBabe.screenWidth, g.getFont().getHeight());

    drawSoftKey(g, Strings.get("PauseBack"), softKeyRight);
    drawSoftKey(g, Strings.get("PauseExit"), softKeyLeft);
  }

  public void drawModifyBabe(Graphics g)
  {
    // Name bar y is contentRect[1] + 67 with the default padding.
    int barY = contentRect[1] + 135 - 58 - textPadding;
    int barHeight = PowerBabe.getSmallFont().getHeight() + 8;

    drawBackground(g);
    drawPanel(g, Strings.get("MenuModifyBabe"), false);

    g.setColor(8994378);
    g.fillRect(0, contentRect[1] - textPadding, PowerBabe.screenWidth, 105);

    int labelGap = 1;
    g.setFont(PowerBabe.getSmallFont());
    g.setColor(16775142);
    g.drawString(Strings.get("TopColor"), graphicsRect[0], contentRect[1] + colorRowOffset, 0);
    g.drawString(Strings.get("PantsColor"), graphicsRect[0], contentRect[1] + colorRowOffset + 18 + g.getFont().getHeight() + labelGap, 0);
    int topColorOffset = 27;
    int pantsColorOffset = 33;

    int[] topColors = new int[5];
    int[] pantsColors = new int[5];

    // palette entries are stored as r, g, b
    for (int i = 0; i < topColors.length; i++)
    {
      // Entry i of each row is variant i of the menuIndex character; top colours start at byte 27
      // and pants colours at byte 33 of each palette.
      topColors[i] = SpriteLoader.topPalettes[menuIndex][i][topColorOffset + 2] + (SpriteLoader.topPalettes[menuIndex][i][topColorOffset + 1] << 8) + (SpriteLoader.topPalettes[menuIndex][i][topColorOffset] << 16);
      pantsColors[i] = SpriteLoader.botPalettes[menuIndex][i][pantsColorOffset + 2] + (SpriteLoader.botPalettes[menuIndex][i][pantsColorOffset + 1] << 8) + (SpriteLoader.botPalettes[menuIndex][i][pantsColorOffset] << 16);
    }

    drawColorPicker(g, graphicsRect[0], contentRect[1] + colorRowOffset + g.getFont().getHeight(), topColors, topColorPart);
    drawColorPicker(g, graphicsRect[0], contentRect[1] + colorRowOffset + 18 + g.getFont().getHeight() * 2 + labelGap, pantsColors, pantsColorPart);

    int top = 18 + g.getFont().getHeight() + labelGap;

    // top is the offset of the row being edited, 0 for the top colour row.
    if (editPart == topColorPart)
      top = 0;

    if (editPart != nameEditPart)
    {
      arrowSprite.setPosition(graphicsRect[0] - 10, contentRect[1] + colorRowOffset + g.getFont().getHeight() + 4 + top);
      arrowSprite.transform = Sprite.TRANS_MIRROR;
      arrowSprite.draw(g);
      arrowSprite.setPosition(graphicsRect[0] + 86 - 27 - arrowSprite.width, contentRect[1] + colorRowOffset + g.getFont().getHeight() + 2 + top);
      arrowSprite.transform = Sprite.TRANS_NONE;
      arrowSprite.draw(g);
    }

    // Preview of the character in the chosen variants, right-aligned with a shadow ellipse under
    // the feet.
    int drawImageX = PowerBabe.screenWidth - topImages[menuIndex][topVariant].getWidth() - 20;
    int drawImageY = contentRect[1] + colorRowOffset + 10 + 15;

    g.setColor(6435898);
    g.fillArc(drawImageX + topImages[menuIndex][topVariant].getWidth() - (topImages[menuIndex][topVariant].getWidth() / 2) - 15, drawImageY + topImages[menuIndex][topVariant].getHeight() + botImages[menuIndex][bottomVariant].getHeight() - 10, 30, 8, 0, 360);

    g.drawImage(topImages[menuIndex][topVariant], drawImageX, drawImageY, 0);
    g.drawImage(botImages[menuIndex][bottomVariant], drawImageX + botPosX[menuIndex], drawImageY + topImages[menuIndex][topVariant].getHeight() + botPosY[menuIndex], 0);

    g.setColor(15918010);
    g.fillRect(0, barY, PowerBabe.screenWidth, barHeight);

    g.setFont(PowerBabe.getSmallFont());
    g.setColor(255, 255, 255);

    // The centre cursor box blinks, filled half of each 10-frame cycle, only while the name row is
    // edited.
    if (frameCount % 10 >= 5 || editPart != nameEditPart)
      g.fillRect(PowerBabe.screenWidth / 2 - charWidth / 2, barY + 2, charWidth, barHeight - 5);

    int startX = -28;
    g.setColor(9996391);
    g.drawRect(PowerBabe.screenWidth / 2 - charWidth / 2, barY + 2, charWidth, barHeight - 5);

    // the letter strip wraps around, so each letter is drawn up to three times
    for (int i = 0; i < letters.length; i++)
    {
      arrowSprite.transform = Sprite.TRANS_NONE;
      // scrollX % nameStripWidth keeps the sign of scrollX, so drawX lies within one strip width
      // of the start; drawing each letter also one strip left and right fills the gap at the seam.
      // With charWidth 20 and scrollX 100, letter 0 is at x 72.
      int drawX = (i * charWidth) + (scrollX % nameStripWidth) + startX;

      if (drawX - nameStripWidth > -charWidth && drawX - nameStripWidth < PowerBabe.screenWidth)
      {
        if (i < letters.length - 1)
          g.drawString(letters[i], drawX - nameStripWidth, barY + 4, 0);
        else
        {
          arrowSprite.setPosition(drawX - nameStripWidth, barY + 4);
          arrowSprite.draw(g);
        }
      }

      if (drawX > -charWidth && drawX < PowerBabe.screenWidth)
      {
        if (i < letters.length - 1)
          g.drawString(letters[i], drawX, barY + 4, 0);
        else
        {
          arrowSprite.setPosition(drawX, barY + 4);
          arrowSprite.draw(g);
        }
      }

      if (drawX + nameStripWidth > -charWidth && drawX + nameStripWidth < PowerBabe.screenWidth)
      {
        if (i < letters.length - 1)
          g.drawString(letters[i], drawX + nameStripWidth, barY + 4, 0);
        else
        {
          arrowSprite.setPosition(drawX + nameStripWidth, barY + 4);
          arrowSprite.draw(g);
        }
      }
    }

    if (editPart == nameEditPart)
    {
      arrowSprite.setPosition(PowerBabe.screenWidth / 2 - arrowSprite.width / 2 - 2, barY - arrowSprite.height);
      arrowSprite.transform = Sprite.TRANS_MIRROR_ROT90;
      arrowSprite.draw(g);
      arrowSprite.setPosition(PowerBabe.screenWidth / 2 - arrowSprite.width / 2 - 2, barY + barHeight + 3);
      arrowSprite.transform = Sprite.TRANS_MIRROR_ROT270;
      arrowSprite.draw(g);
    }

    g.setColor(16775142);

    if (playerName != null)
      g.drawString(playerName, graphicsRect[0], PowerBabe.screenHeight - g.getFont().getHeight() * 2 - 19, 0);

    g.setColor(15153275);
    g.fillRect(0, PowerBabe.screenHeight - g.getFont().getHeight(), PowerBabe.screenWidth, g.getFont().getHeight());

    drawSoftKey(g, Strings.get("Back"), softKeyLeft);
    drawSoftKey(g, Strings.get("Next"), softKeyRight);
  }

  /**
   * Draws one row of five colour cells with a blinking selector. The top row passes bottomVariant
   * and the pants row topVariant, but each draws the selector x left by the call before it: the
   * pants row shows the x the top row computed from topVariant, and the next frame's top row shows
   * the x from bottomVariant, so each row marks its own variant. Cell i is at x + 3 + 9i and the
   * selector at x + 9i, 12 px wide.
   */
  public void drawColorPicker(Graphics g, int x, int y, int[] colors, int part)
  {
    int[] selector = new int[2];
    int selectedVariant = 0;

    if (part == topColorPart)
      selectedVariant = bottomVariant;

    if (part == pantsColorPart)
      selectedVariant = topVariant;

    int cellSize = 6;
    int margin = 3;

    g.setColor(255, 255, 255);
    g.fillRect(x, y, colors.length * cellSize + (colors.length + 1) * margin, cellSize + (2 * margin));

    g.setColor(15918010);

    // the selector position was computed by the previous picker call
    if (frameCount % 10 >= 5 || part != editPart)
    {
      g.fillRect(paletteSelectorX, y, cellSize + 2 * margin, cellSize + (2 * margin));
      selector[0] = paletteSelectorX;
      selector[1] = y;
    }

    g.setColor(9996391);
    g.drawRect(x, y, colors.length * cellSize + (colors.length + 1) * margin, cellSize + (2 * margin));

    int paletteX = x + margin;
    // Reset before the scan; if no cell matches, the next call draws at x 0.
    paletteSelectorX = 0;

    for (int i = 0; i < colors.length; i++)
    {
      g.setColor(colors[i]);
      g.fillRect(paletteX + (i * cellSize), y + margin, cellSize, cellSize);

      if (selectedVariant == i)
        paletteSelectorX = paletteX + (i * cellSize) - margin;

      paletteX += margin;
    }

    if (frameCount % 10 >= 5 || part != editPart)
    {
      g.setColor(9996391);
      g.drawRect(selector[0], selector[1], cellSize + 2 * margin, cellSize + (2 * margin));
    }
  }

  private void drawOptions(Graphics g)
  {
    String[] values = new String[3];

    for (int i = 0; i < values.length; i++)
    {
      if (PowerBabe.optionFlags[i])
        values[i] = onLabel;
      else
        values[i] = offLabel;
    }

    int[] rowY = new int[3];
    int[] labelX = new int[3];
    int[] labelY = new int[3];

    // Three 28 px rows with 2 px gaps; the middle band is 1 px taller and drawn in its own colour.
    int paddedRowHeight = 28;

    rowY[0] = contentRect[1] - textPadding;
    rowY[1] = rowY[0] + 2 + paddedRowHeight;
    rowY[2] = rowY[1] + 2 + paddedRowHeight + 1;

    labelX[0] = PowerBabe.screenWidth / 2;
    labelX[1] = labelX[0];
    labelX[2] = labelX[0];

    labelY[0] = contentRect[1] + paddedRowHeight / 2 - 7;
    labelY[1] = contentRect[1] + paddedRowHeight / 2 + 2 + paddedRowHeight - 7;
    labelY[2] = contentRect[1] + paddedRowHeight / 2 + 4 + 2 * paddedRowHeight - 7;

    drawBackground(g);
    drawPanel(g, menuLabels[MENU_OPTIONS], true);

    g.setFont(PowerBabe.getSmallBoldFont());

    g.setClip(0, rowY[0], PowerBabe.screenWidth, paddedRowHeight);
    g.setColor(10127976);
    g.fillRect(0, rowY[0], PowerBabe.screenWidth, paddedRowHeight);
    g.setColor(7365458);
    g.setClip(0, rowY[1], PowerBabe.screenWidth, paddedRowHeight + 1);
    g.fillRect(0, rowY[1], PowerBabe.screenWidth, paddedRowHeight + 1);
    g.setColor(10127976);
    g.setClip(0, rowY[2], PowerBabe.screenWidth, paddedRowHeight);
    g.fillRect(0, rowY[2], PowerBabe.screenWidth, paddedRowHeight);

    g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);

    for (int i = 0; i < 3; i++)
    {
      g.setColor(16775142);
      g.drawString(optionLabels[i], labelX[i] - g.getFont().stringWidth(optionLabels[i]) / 2, labelY[i] - g.getFont().getHeight(), 0);
      g.drawString(values[i], labelX[i] - g.getFont().stringWidth(values[i]) / 2, labelY[i], 0);

      if (i == optionCursor)
      {
        arrowSprite.transform = Sprite.TRANS_NONE;
        // Arrows are spaced by the Off label's width so they stay put when the value changes.
        arrowSprite.setPosition(labelX[i] - g.getFont().stringWidth(offLabel) / 2 - arrowSprite.width - 10, labelY[i] + (g.getFont().getHeight() / 2 - arrowSprite.height / 2));
        arrowSprite.draw(g);
        arrowSprite.transform = Sprite.TRANS_MIRROR;
        arrowSprite.setPosition(labelX[i] + g.getFont().stringWidth(offLabel) / 2 + 10, labelY[i] + (g.getFont().getHeight() / 2 - arrowSprite.height / 2));
        arrowSprite.draw(g);
      }
    }

    drawSoftKey(g, Strings.get("Back"), softKeyLeft);
  }

  /**
   * Draws the carousel for the given mode inside a 100 by 90 clip around the centre, so only the
   * centred entry and edges of its neighbours show. The babe mode draws each character's top and
   * bottom images in the current variants; the other modes draw portraits and a lock, unlock or
   * mood icon next to the title.
   */
  public void drawChooseBabe(Graphics g, int mode)
  {
    Image[] sprites = null;

    if (mode == babeMode)
      sprites = faceImages;

    if (mode == boyMode)
      sprites = faceImages;

    if (mode == unlockMode)
      sprites = faceImages;

    drawBackground(g);

    drawChooseHeader(mode, g);

    if (mode != unlockMode)
    {
      arrowSprite.transform = Sprite.TRANS_NONE;
      arrowSprite.setPosition(PowerBabe.screenWidth / 2 - 40 - 10 - arrowSprite.width, PowerBabe.screenHeight / 2 - arrowSprite.height / 2 - 10);
      arrowSprite.draw(g);
      arrowSprite.transform = Sprite.TRANS_MIRROR;
      arrowSprite.setPosition(PowerBabe.screenWidth / 2 - 40 + 80 + 10, PowerBabe.screenHeight / 2 - arrowSprite.height / 2 - 10);
      arrowSprite.draw(g);
    }

    String title = "";

    if (mode == babeMode)
      title = ActorState.aboutNames[menuIndex];
    else
      title = ActorState.aboutNames[menuIndex + 4];

    g.setColor(16775142);
    g.setFont(PowerBabe.getSmallFont());
    g.drawString(title, graphicsRect[0], PowerBabe.screenHeight / 2 - 30 - 1, 0);

    g.setClip(PowerBabe.screenWidth / 2 - 40 - 10, PowerBabe.screenHeight / 2 - 40 - 20, 100, 90);

    int base = PowerBabe.screenHeight / 2 + 4 + 7;

    if (mode == babeMode)
      g.setColor(6435898);
    else
      g.setColor(3301505);

    g.fillArc(PowerBabe.screenWidth / 2 - 15, base, 30, 8, 0, 360);

    for (int i = 0; i < sprites.length; i++)
    {
      int x = PowerBabe.screenWidth / 2 - topImages[i][topVariant].getWidth() / 2 + carouselOffsets[i];
      int y = PowerBabe.screenHeight / 2 - topImages[i][topVariant].getHeight() / 2 - 20;

      if (mode == babeMode)
      {
        g.drawImage(topImages[i][topVariant], x, y, 0);
        g.drawImage(botImages[i][bottomVariant], x + botPosX[i], y + topImages[i][topVariant].getHeight() + botPosY[i], 0);
      }
      else
      {
        g.drawImage(sprites[i], PowerBabe.screenWidth / 2 - sprites[i].getWidth() / 2 + carouselOffsets[i], PowerBabe.screenHeight / 2 - sprites[i].getHeight() / 2 - 7, 0);

        g.setFont(PowerBabe.getSmallFont());
        g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);

        // Opponents at or beyond the stored lockpoint show the lock icon.
        if (menuIndex >= RecordStorage.getInt("lockpoint"))
        {
          lockedIcon.setPosition(graphicsRect[0] + g.getFont().stringWidth(title) + 3, PowerBabe.screenHeight / 2 - 20 - 10 - 3);
          lockedIcon.draw(g);
        }
        else if (mode == unlockMode)
        {
          unlockedIcon.setPosition(graphicsRect[0] + g.getFont().stringWidth(title) + 3, PowerBabe.screenHeight / 2 - 20 - 10 - 3);
          unlockedIcon.draw(g);
        }
        else
        {
          moodSprite.setFrame(2);

          if (menuIndex == 1)
            moodSprite.setFrame(1);

          if (menuIndex == 3)
            moodSprite.setFrame(5);

          if (chosenBabe == menuIndex)
            moodSprite.setFrame(4);

          moodSprite.setPosition(graphicsRect[0] + g.getFont().stringWidth(title) + 3, PowerBabe.screenHeight / 2 - 20 - 10);
          moodSprite.draw(g);
        }

        g.setClip(PowerBabe.screenWidth / 2 - 40 - 10, PowerBabe.screenHeight / 2 - 40 - 20, 100, 90);
      }
    }

    g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);

    if (mode == unlockMode)
    {
      g.setClip(0, contentRect[1] - textPadding, PowerBabe.screenWidth, 105);

      // The unlocked screen adds falling particles inside the coloured band.
      drawParticles(g, 0, contentRect[1] - textPadding);

      g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
    }

    g.setColor(15153275);
    g.fillRect(0, PowerBabe.screenHeight - g.getFont().getHeight(), PowerBabe.screenWidth, g.getFont().getHeight());

    if (mode != unlockMode)
    {
      drawSoftKey(g, Strings.get("Back"), softKeyLeft);
      drawSoftKey(g, Strings.get("Next"), softKeyRight);
    }
    else
    {
      drawSoftKey(g, Strings.get("Ok"), softKeyCenter);
    }

    // The description panel sits at the same rest height showDialog uses.
    drawDialogPanel(g, PowerBabe.screenHeight - (panelBottomMargin + PowerBabe.getSmallFont().getHeight() + 10), true);
    g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
  }

  /**
   * Two arrows under the region's bottom-right corner; scrollY shifts them for panels placed at a
   * y offset.
   */
  private void drawArrows(int scrollY, Graphics g, int[] region)
  {
    g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
    arrowSprite.transform = Sprite.TRANS_MIRROR_ROT90;
    arrowSprite.setPosition(region[0] + region[2] - arrowSprite.width * 4, scrollY + region[1] + region[3] + 1);
    arrowSprite.draw(g);
    arrowSprite.transform = Sprite.TRANS_MIRROR_ROT270;
    arrowSprite.setPosition(region[0] + region[2] - arrowSprite.width * 2, scrollY + region[1] + region[3] + 1);
    arrowSprite.draw(g);
  }

  private void drawChooseHeader(int mode, Graphics g)
  {
    if (mode == babeMode)
      drawPanel(g, Strings.get("MenuChooseBabe"), false);

    if (mode == boyMode)
      drawPanel(g, Strings.get("MenuChooseBoy"), false);

    if (mode == unlockMode)
      drawPanel(g, Strings.get("MenuUnlocked"), true);

    if (mode == wonMode)
      drawPanel(g, Strings.get("GameWon"), true);

    if (mode == babeMode)
      g.setColor(8994378);
    else if (mode == wonMode)
      g.setColor(15153275);
    else if (mode == lostMode)
      g.setColor(4534088);
    else
      g.setColor(4554658);

    // Coloured band 105 px high under the header; its colour depends on mode.
    g.fillRect(0, contentRect[1] - textPadding, PowerBabe.screenWidth, 105);

    if (mode == wonMode)
    {
      g.setClip(0, contentRect[1] - textPadding, PowerBabe.screenWidth, 105);
      // Won band: sparkles shifted 35 px down and a 25 px stripe across its middle.
      g.translate(0, 35);
      drawSparkles(g);
      g.translate(0, -35);
      g.setColor(12334954);
      g.fillRect(0, contentRect[1] - textPadding + 48, PowerBabe.screenWidth, 25);
      g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
    }
  }

  // position: 0 = left, 1 = center, 2 = right
  public void drawSoftKey(Graphics g, String msg, int position)
  {
    // Pushes the label 1 px below the bar's top.
    int m = 1;

    g.setColor(255, 255, 255);
    g.setFont(PowerBabe.getSmallFont());

    if (position == softKeyLeft)
      g.drawString(msg, 2, PowerBabe.screenHeight - g.getFont().getHeight() + m, 0);

    if (position == softKeyCenter)
      g.drawString(msg, PowerBabe.screenWidth / 2 - g.getFont().stringWidth(msg) / 2, PowerBabe.screenHeight - g.getFont().getHeight() + m, 0);

    if (position == softKeyRight)
      g.drawString(msg, PowerBabe.screenWidth - 2 - g.getFont().stringWidth(msg), PowerBabe.screenHeight - g.getFont().getHeight() + m, 0);
  }

  private void drawHighscores(Graphics g)
  {
    drawBackground(g);

    g.setColor(10127976);
    drawPanel(g, Strings.get("MenuHighscore"), true);

    int m = 8;

    g.setFont(PowerBabe.getSmallFont());
    g.setClip(contentRect[0], contentRect[1], contentRect[2], contentRect[3]);

    // Each entry takes m plus two line heights: name on the first line, score right-aligned on the
    // second, divider 3 px below. With a 12 px font the pitch is 32 px.
    for (int i = 0; i < 10; i++)
    {
      g.setColor(10127976);
      g.drawString("" + (i + 1) + ". " + RecordStorage.getString("hs-name" + i), contentRect[0], m + contentRect[1] + (i * (m + g.getFont().getHeight() * 2)) + scrollPixels, 0);
      g.drawString(RecordStorage.getString("hs-score" + i), contentRect[0] + contentRect[2] - g.getFont().stringWidth(RecordStorage.getString("hs-score" + i)), m + contentRect[1] + (i * (m + g.getFont().getHeight() * 2)) + scrollPixels + g.getFont().getHeight(), 0);

      g.setColor(15918010);

      g.drawLine(5, 3 + m + g.getFont().getHeight() + contentRect[1] + (i * (m + g.getFont().getHeight() * 2)) + scrollPixels + g.getFont().getHeight(), PowerBabe.screenWidth - 5, 3 + m + g.getFont().getHeight() + contentRect[1] + (i * (m + g.getFont().getHeight() * 2)) + scrollPixels + g.getFont().getHeight());
    }

    drawArrows(0, g, contentRect);
    g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
    drawNetworkStatus(g);
  }

  /**
   * While a request runs, shows the loader's status text in the centred box, with Ok once it is
   * done or failed; otherwise shows Back and Update. wrapText here replaces the shared
   * wrappedLines and scroll region.
   */
  private void drawNetworkStatus(Graphics g)
  {
    if (networkBusy)
    {
      if (network != null)
      {
        g.setColor(255, 255, 255);
        g.fillRect(errorRect[0], errorRect[1], errorRect[2], errorRect[3]);
        g.setColor(0, 0, 0);
        g.drawRect(errorRect[0], errorRect[1], errorRect[2], errorRect[3]);

        String msg = network.statusText();

        wrapText(msg, g.getFont(), errorRect);

        for (int i = 0; i < wrappedLines.length; i++)
        {
          if (wrappedLines[i] == null)
            continue;

          g.drawString(wrappedLines[i], errorRect[0] + 5, i * g.getFont().getHeight() + errorRect[1] + 5, 0);
        }

        // While loading without error, no soft key is drawn.
        if (network.progress() != StreamLoader.STATE_DONE && network.errorCode == StreamLoader.ERR_NONE)
          return;

        g.setColor(15153275);
        g.fillRect(0, PowerBabe.screenHeight - g.getFont().getHeight(), PowerBabe.screenWidth, g.getFont().getHeight());

        drawSoftKey(g, Strings.get("Ok"), softKeyCenter);
        return;
      }
    }
    else
    {
      drawSoftKey(g, Strings.get("Back"), softKeyLeft);
      drawSoftKey(g, Strings.get("Update"), softKeyRight);
    }
  }

  /**
   * Draws the current screenState; while a reset or end is pending only the please-wait box is
   * drawn and rendering is never set. In the scene, the hint appears when the target can be
   * approached and the move menu while it is locked; the HUD and the pause overlay are drawn last.
   */
  public void drawFrame(Graphics g)
  {
    if (resetPending || endPending)
    {
      g.setColor(255, 255, 255);
      g.fillRect(errorRect[0], errorRect[1], errorRect[2], errorRect[3]);
      g.setColor(0, 0, 0);
      g.drawRect(errorRect[0], errorRect[1], errorRect[2], errorRect[3]);
      g.drawString(Strings.get("PleaseWait"), errorRect[0] + 5, errorRect[1] + 5, 0);
      return;
    }

    rendering = true;
    long start = System.currentTimeMillis();

    if (screenState == 0)
      drawMenu(g);

    if (screenState == 2)
      drawInstructions(g);

    if (screenState == 3)
      drawAbout(g);

    if (screenState == 4)
      drawChooseBabe(g, babeMode);

    if (screenState == 7)
      drawChooseBabe(g, boyMode);

    if (screenState == 5)
      drawModifyBabe(g);

    if (screenState == 6)
      drawHighscores(g);

    if (screenState == 8)
      drawOptions(g);

    if (screenState == 9)
      drawChooseBabe(g, unlockMode);

    if (screenState == 10)
      drawLoadingScreen(g);

    if (screenState == 14)
      drawLostScreen(g);

    if (screenState == 12)
      drawWonScreen(g);

    if (screenState == 13)
      drawScoreboard(g);

    if (screenState == 11)
      drawStatus(g);

    if (screenState >= 100 && screenState < 200)
    {
      scene.draw(g);

      if (hasTarget)
      {
        if (!targetLocked && targetBabe.actionState == -1 && !targetBabe.busy && dialogStage == STAGE_NONE && leadBabe.actionState == -1 && leadBabe.pendingAction == -1)
          targetBabe.drawHint(g);

        if (targetLocked && dialogStage == STAGE_NONE)
          drawMoveMenu(g, leadBabe.drawX, leadBabe.drawY);
      }

      if (dialogStage != STAGE_NONE)
      {
        if (dialogStage == STAGE_INTRO_7)
        {
          // Tutorial stage 7 shows the opponent's move list as a demonstration, 30 px right of the
          // opponent.
          targetBabe = fourthBabe;
          drawMoveMenu(g, fourthBabe.drawX + 30, fourthBabe.drawY);
        }

        if (dialogStage == STAGE_INTRO_7 || dialogStage == STAGE_INTRO_9 || dialogStage == STAGE_INTRO_4 || dialogStage == STAGE_INTRO_11)
          drawDialogSoftKeys(g);
      }

      if (screenState == STATE_DIALOG)
      {
        // Intro stages 0 and 11 use the full-width panel without a portrait.
        if (dialogStage != STAGE_INTRO_0 && dialogStage != STAGE_INTRO_11)
          drawDialogPanel(g, dialogY, true);
        else
          drawDialogPanel(g, dialogY, false);
      }

      drawGameHud(g, 0, 0);
    }

    if (paused)
      drawPaused(g);

    rendering = false;
    // Time the last draw took in milliseconds.
    frameMillis = System.currentTimeMillis() - start;
  }

  private void drawWonScreen(Graphics g)
  {
    // Ground line below the player's portrait; both portraits stand on it either side of the
    // centre.
    int stageY = 20 + leadBabe.portrait.height + 10;

    drawBackground(g);
    drawChooseHeader(wonMode, g);

    g.setColor(8856907);
    g.fillArc(PowerBabe.screenWidth / 2 - leadBabe.portrait.width / 2 - 15 - 15, stageY - 6, 30, 8, 0, 360);
    g.fillArc(PowerBabe.screenWidth / 2 + 15 + leadBabe.portrait.width / 2 - 15, stageY - 6, 30, 8, 0, 360);

    leadBabe.portrait.setPosition(PowerBabe.screenWidth / 2 - leadBabe.portrait.width - 15, stageY - leadBabe.portrait.height);
    fourthBabe.portrait.setPosition(PowerBabe.screenWidth / 2 + 15, stageY - fourthBabe.portrait.height);

    leadBabe.faceSprite.setFrame(3);
    leadBabe.faceSprite.setPosition(PowerBabe.screenWidth / 2 - leadBabe.faceSprite.width / 2, stageY - 5 - leadBabe.portrait.height);
    leadBabe.updateFace(tick);
    leadBabe.drawOverlay(g, PowerBabe.screenWidth / 2, stageY - 5 - leadBabe.portrait.height);

    leadBabe.faceSprite.draw(g);
    leadBabe.portrait.draw(g);
    fourthBabe.portrait.draw(g);

    drawSoftKey(g, Strings.get("Ok"), softKeyCenter);

    g.setColor(10127976);
    drawDialogPanel(g, PowerBabe.screenHeight - (panelBottomMargin + PowerBabe.getSmallFont().getHeight() + 10), false);
  }

  private void drawLostScreen(Graphics g)
  {
    drawBackground(g);
    drawPanel(g, Strings.get("GameLost"), true);

    // The player's lost pose and look are set to its idle ones before it is drawn framed at the
    // top.
    focusBabe = leadBabe;

    if (focusBabe != null)
    {
      leadBabe.lostPose = leadBabe.idlePose;
      leadBabe.lostLook = leadBabe.idleLook;
    }

    drawChooseHeader(lostMode, g);
    leadBabe.drawBabe(tick, g, PowerBabe.screenWidth / 2 - leadBabe.bodySprite.width / 2, 25);
    g.setColor(16775142);
    g.drawRect(PowerBabe.screenWidth / 2 - leadBabe.bodySprite.width / 2 - 1, 24, leadBabe.bodySprite.width + 1, leadBabe.bodySprite.height + 1);
    leadBabe.drawBabeFrame(g, PowerBabe.screenWidth / 2 - leadBabe.bodySprite.width / 2, 25, tick);

    g.setFont(PowerBabe.getSmallFont());
    g.setColor(16775142);
    g.drawString(Strings.get("ToBad") + " " + playerName, PowerBabe.screenWidth / 2 - g.getFont().stringWidth(Strings.get("ToBad") + " " + playerName) / 2, 25 + leadBabe.bodySprite.height + g.getFont().getHeight(), 0);

    drawDialogPanel(g, PowerBabe.screenHeight - (panelBottomMargin + PowerBabe.getSmallFont().getHeight() + 10), false);
  }

  /**
   * Two 60 px bars: the left one fills toward baseScore * 25 and the right one toward 180. The
   * face below the right bar moves through frames 6, 0, 1, 2 and 4 as rightScore passes 40, 80,
   * 120 and 160; 100 shows frame 1.
   */
  private void drawScoreboard(Graphics g)
  {
    int leadX = 20;
    int right = PowerBabe.screenWidth - 20 - 24;
    int top = 35;
    int height = 60;
    int width = 22;

    drawBackground(g);
    drawPanel(g, Strings.get("GameWon"), true);

    g.setFont(PowerBabe.getSmallFont());

    String left = "" + leftScore;
    g.drawString(left, leadX + width / 2 - g.getFont().stringWidth(left) / 2, top - g.getFont().getHeight(), 0);
    String rightText = "" + rightScore;
    g.drawString(rightText, right + width / 2 - g.getFont().stringWidth(rightText) / 2, top - g.getFont().getHeight(), 0);
    g.drawString("" + (leftScore + rightScore), PowerBabe.screenWidth / 2 - g.getFont().stringWidth("" + (leftScore + rightScore)) / 2, top + g.getFont().getHeight(), 0);
    g.drawString(Strings.get("Total") + ":", PowerBabe.screenWidth / 2 - g.getFont().stringWidth(Strings.get("Total") + ":") / 2, top, 0);

    drawLevelBar(g, leadX, top, height, leftScore, baseScore * 25);
    drawLevelBar(g, right, top, height, rightScore, 180);

    menuBarSprite.setFrame(2);
    menuBarSprite.setPosition(leadX + width / 2 - menuBarSprite.frames[menuBarSprite.frame].getWidth() / 2, top + height + 7);
    menuBarSprite.draw(g);

    g.setColor(8726603);
    g.fillRoundRect(right + width / 2 - leadBabe.faceSprite.width / 2 - 1, top + height + 7 - 1, leadBabe.faceSprite.height + 2, leadBabe.faceSprite.width + 2, 6, 6);

    leadBabe.faceSprite.setFrame(6);

    if (rightScore > 40)
      leadBabe.faceSprite.setFrame(0);

    if (rightScore > 80)
      leadBabe.faceSprite.setFrame(1);

    if (rightScore > 120)
      leadBabe.faceSprite.setFrame(2);

    if (rightScore > 160)
      leadBabe.faceSprite.setFrame(4);

    leadBabe.faceSprite.setPosition(right + width / 2 - leadBabe.faceSprite.frames[leadBabe.faceSprite.frame].getWidth() / 2, top + height + 7);
    leadBabe.faceSprite.draw(g);

    drawSoftKey(g, Strings.get("Ok"), softKeyCenter);
  }

  /**
   * Adds each actor's integer average (scoreSum / scoreCount) for actors not yet marked scored;
   * 250 over 3 adds 83. scoreCount has to be nonzero for those actors.
   */
  public void accumulateScores()
  {
    for (int i = 0; i < babes.size(); i++)
    {
      ActorState babe = (ActorState)babes.elementAt(i);

      if (!babe.scored)
        sessionScore += babe.scoreSum / babe.scoreCount;
    }
  }

  /**
   * HUD bar of the sprite's height plus 4 px: face box, opponent mood icon and bar, collected/goal
   * count and base score.
   */
  private void drawGameHud(Graphics g, int x, int y)
  {
    int width = 48;
    int padding = 2;

    g.setColor(12334954);
    g.fillRect(0 + x, 0 + y, PowerBabe.screenWidth, menuBarSprite.height + 2 * padding);

    g.setColor(8726603);
    g.drawLine(0 + x, 0 + y, PowerBabe.screenWidth + x, 0 + y);
    g.drawLine(0 + x, 1 + y, PowerBabe.screenWidth + x, 1 + y);
    g.drawLine(0 + x, 0 + menuBarSprite.height + 2 * padding + y, PowerBabe.screenWidth + x, 0 + menuBarSprite.height + 2 * padding + y);
    g.drawLine(0 + x, 0 + menuBarSprite.height + 2 * padding - 1 + y, PowerBabe.screenWidth + x, 0 + menuBarSprite.height + 2 * padding - 1 + y);

    // After a lost match, the bar shows only the game-over text.
    if (screenState == STATE_OUTRO && !won)
    {
      g.setColor(255, 255, 255);
      g.setFont(PowerBabe.getBoldFont());
      drawCenteredText(g, Strings.get("GameOver"), padding + y);
    }
    else
    {
      g.setColor(8726603);
      g.fillRoundRect(2 + x, padding + 1 + y, leadBabe.faceSprite.height + 2, leadBabe.faceSprite.width + 2, 6, 6);

      // The face blinks, showing in 4 of every 8 frames.
      if (interactingBabe != null && frameCount % 8 < 4)
      {
        interactingBabe.faceSprite.setPosition(3 + x, padding + 2 + y);
        interactingBabe.faceSprite.draw(g);
      }

      menuBarSprite.setFrame(0);
      menuBarSprite.setPosition(secondBabe.faceSprite.width + 8 + x, padding + 1 + y);

      // blink the mood icon when the mood runs low
      if (fourthBabe.mood > 10 || fourthBabe.mood <= 10 && frameCount % 8 < 4)
      {
        menuBarSprite.draw(g);
      }

      drawStatBar(g, menuBarSprite.x + menuBarSprite.width + 4 + x, 5 + y, width, fourthBabe.mood, ActorState.maxMood);

      menuBarSprite.setFrame(1);
      menuBarSprite.setPosition(secondBabe.faceSprite.width + 28 + width + x - 4, padding + 1 + y);
      menuBarSprite.draw(g);

      g.setFont(PowerBabe.getSmallFont());
      g.setColor(16775142);
      g.drawString(collected + "/" + collectGoal, secondBabe.faceSprite.width - 4 + 28 + width + 2 + menuBarSprite.frames[1].getWidth() + x, padding + y + 2, 0);

      menuBarSprite.setFrame(2);
      menuBarSprite.setPosition(PowerBabe.screenWidth - menuBarSprite.width - 6 + x, padding + 1 + y);

      // The score icon blinks when the opponent's mood is within 5 of full and some base score
      // exists.
      if (ActorState.maxMood - fourthBabe.mood > 5 || baseScore == 0 || ActorState.maxMood - fourthBabe.mood <= 5 && frameCount % 8 < 4)
      {
        menuBarSprite.draw(g);
      }

      g.setColor(16775142);
      g.drawString("" + baseScore, PowerBabe.screenWidth - menuBarSprite.width - 4 - g.getFont().stringWidth("" + baseScore) + x, padding + y + 2, 0);
    }
  }

  /**
   * Fill height in 16.16 fixed point, current * height / max: 90 of 180 in 60 px gives 5898240 /
   * 196608 = 30. It is exact while current << 16 fits in an int, below 32768.
   */
  public void drawLevelBar(Graphics g, int x, int y, int height, int current, int max)
  {
    int b = (current << 16) / ((max << 16) / height);

    g.setColor(10127976);
    g.fillRect(x - 1, y, 24, height + 2);

    g.setColor(15918010);
    g.fillRect(x, y + 1, 22, height);

    g.setColor(12334954);
    g.fillRect(x, (y + 1) + height - b, 22, b);
  }

  /**
   * Same fixed-point ratio as drawLevelBar, filling horizontally in a 6 px box.
   */
  public void drawSmallBar(Graphics g, int x, int y, int width, int current, int max)
  {
    int b = (current << 16) / ((max << 16) / width);

    g.setColor(16775142);
    g.fillRect(x - 1, y, width + 2, 6);

    g.setColor(10127976);
    g.fillRect(x, y + 1, b, 4);
  }

  /**
   * Same ratio as drawSmallBar with the colours reversed, used for the HUD mood bar.
   */
  public void drawStatBar(Graphics g, int x, int y, int width, int current, int max)
  {
    int b = (current << 16) / ((max << 16) / width);

    g.setColor(8726603);
    g.fillRect(x - 1, y, width + 2, 6);

    g.setColor(16775142);
    g.fillRect(x, y + 1, b, 4);
  }

  /**
   * Same ratio with a caller-given height, used for the loading bar.
   */
  public void drawProgressBar(Graphics g, int x, int y, int width, int height, int current, int max)
  {
    int b = (current << 16) / ((max << 16) / width);

    g.setColor(16775142);
    g.fillRect(x - 1, y, width + 2, height);

    g.setColor(10127976);
    g.fillRect(x, y + 1, b, height - 2);
  }

  private void drawSparkles(Graphics g)
  {
    for (int i = 0; i < sparkles.size(); i++)
    {
      int[] specks = (int[])sparkles.elementAt(i);
      menuEffect.setFrame(specks[2]);
      menuEffect.setPosition(specks[0], specks[1]);
      menuEffect.draw(g);
    }
  }

  /**
   * Update loop: one update, a repaint request, 65 ms sleep (about 15 updates a second), then a
   * spin until drawing finishes so the next update does not overlap drawFrame.
   */
  public void run()
  {
    running = true;

    while (true)
    {
      updateGame();
      PowerBabe.gameScreen.repaint();

      try
      {
        Thread.sleep(65L);

        while (rendering)
        {
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * One game tick. Pending end, reset and reload work runs first, then pause handling, counters,
   * the scene (steering, exit check, camera, animations, target search, depth sort, tutorial
   * script), then scrolling and easing for the menu screens and finally queued network requests.
   */
  public void updateGame()
  {
    if (endPending)
      resetAll();

    if (resetPending)
      reloadAssets(resetTarget);

    // Music plays on every screen below 14 and stops on the lost screen.
    if (screenState < 14)
      PowerBabe.music.play(0);
    else
      PowerBabe.music.stop();

    // Match start: repeated repaints and waits get the loading screen drawn before heavy work,
    // then menu assets are unloaded, actors built and reset, tiles loaded, and the first tutorial
    // line shown in the dialog.
    if (reloadPending)
    {
      PowerBabe.gameScreen.repaint();

      while (rendering)
      {
      }

      PowerBabe.gameScreen.repaint();

      while (rendering)
      {
      }

      PowerBabe.gameScreen.serviceRepaints();

      while (rendering)
      {
      }

      PowerBabe.gameScreen.repaint();

      while (rendering)
      {
      }

      System.gc();

      unloadAssets();

      System.gc();

      setupBabes();

      System.out.println("dummy");

      resetGame();

      System.out.println("load tiles");
      loadTiles();

      PowerBabe.gameScreen.repaint();

      while (rendering)
      {
      }

      try
      {
        Thread.sleep(150L);
      }
      catch (Exception e)
      {
      }

      System.out.println("repaint");

      stageStarted = true;
      frameCount = 0;
      tick = 0;
      reloadPending = false;
      dialogStage = STAGE_INTRO_0;

      System.out.println("init face popup");
      showDialog(Strings.get("intro-" + dialogStage));
      screenState = STATE_DIALOG;
      System.out.println("after face");
    }

    // While paused only the scene's pause tick and the depth sort run.
    if (paused)
    {
      scene.pauseTick();
      sortBabesByDepth(babes);
      return;
    }

    interactingBabe = null;

    // frameCount stops while a dialog panel is up outside the tutorial, freezing frame-based waits
    // and blinking.
    if (!paused && (screenState == STATE_PLAY || screenState == STATE_APPROACH || dialogStage != STAGE_NONE || screenState < STATE_PLAY))
      frameCount++;

    tick++;

    advanceParticles();

    if (screenState >= 100 && screenState < 200)
    {
      hitIndexE = -1;
      hitIndexD = -1;
      hitIndexB = -1;
      hitIndexC = -1;
      hitIndexA = -1;

      if (screenState == STATE_PLAY)
        steerPlayer();

      // The outro waits until every opponent is past the scaled exit line, then shows the lost
      // screen or the won screen with endText.
      if (screenState == STATE_OUTRO)
      {
        boolean everyoneLeft = true;

        for (int i = 0; i < opponents.size(); i++)
        {
          if (((ActorState)opponents.elementAt(i)).posY <= PowerBabe.scaleByDifficulty(480))
            everyoneLeft = false;
        }

        if (everyoneLeft)
        {
          if (!won)
          {
            startDialog(endText);
          }
          else
          {
            screenState = 12;
            showDialog(endText);
          }
        }
      }

      // During the tutorial the camera follows focusBabe when set, otherwise the player.
      ActorState followed = dialogStage >= STAGE_INTRO_0 && dialogStage < STAGE_ENDING && focusBabe != null ? focusBabe : leadBabe;
      scene.setTarget(followed.posX, followed.posY);
      scene.stepScroll(tick);
      fifthBabe.tickAnimation(frameCount);
      fourthBabe.tickAnimation(frameCount);
      secondBabe.tickAnimation(frameCount);
      thirdBabe.tickAnimation(frameCount);
      leadBabe.tickAnimation(frameCount);
      leadBabe.checkForPendingAction();

      if (dialogStage == STAGE_NONE)
      {
        // Target search restarts each tick; a locked target stays in targetBabe while hasTarget is
        // recomputed.
        hasTarget = false;

        if (!targetLocked)
          targetBabe = null;

        nearestDistance = 300000;

        for (int i = 0; i < babes.size(); i++)
        {
          currentBabe = (ActorState)babes.elementAt(i);
          checkBabeProximity();
        }
      }

      sortBabesByDepth(babes);

      if (dialogStage >= STAGE_INTRO_0 && dialogStage < STAGE_ENDING)
      {
        focusBabe = leadBabe;

        // Each tutorial stage sets its speaker and, once, shows its line; stages 4, 7 and 9 only
        // mark started and wait for fire in play mode.
        if (dialogStage == STAGE_INTRO_1)
        {
          focusBabe = secondBabe;

          if (!stageStarted)
          {
            showDialog(Strings.get("intro-" + dialogStage));
            stageStarted = true;
          }
        }

        if (dialogStage == STAGE_INTRO_2)
        {
          focusBabe = thirdBabe;

          if (!stageStarted)
          {
            showDialog(Strings.get("intro-" + dialogStage));
            stageStarted = true;
          }
        }

        if (dialogStage == STAGE_INTRO_3)
        {
          // Stage 3: the walk to the rest row is ordered once the player is not busy, and repeated
          // until the third actor's introTimer reaches 0 stamps previousFrame; the line shows 30
          // frames later.
          if (thirdBabe.introTimer == 0 && previousFrame == 10000)
            previousFrame = frameCount;

          if (!leadBabe.busy && !stageStarted && previousFrame == 10000)
          {
            focusBabe = leadBabe;
            leadBabe.walkTo(ActorState.restPositions[0], 0, true);
            secondBabe.walkTo(ActorState.restPositions[0], 1, true);
            thirdBabe.walkTo(ActorState.restPositions[0], -1, true);
            leadBabe.pendingAction = 2;
            secondBabe.pendingAction = 2;
            thirdBabe.pendingAction = 2;
            dialogTargetY = PowerBabe.screenHeight + 5;
          }
          else if (!stageStarted && frameCount - previousFrame > 30)
          {
            focusBabe = secondBabe;
            screenState = STATE_DIALOG;
            showDialog(Strings.get("intro-" + dialogStage));
            stageStarted = true;
          }

          if (stageStarted)
            focusBabe = secondBabe;
        }

        if (dialogStage == STAGE_INTRO_4)
        {
          focusBabe = fourthBabe;

          if (!stageStarted)
          {
            stageStarted = true;
          }
        }

        // Stage 5 waits 30 frames after fire at stage 4 stamped previousFrame.
        if (dialogStage == STAGE_INTRO_5 && !stageStarted && frameCount - previousFrame > 30)
        {
          leadBabe.actionState = -1;
          secondBabe.actionState = -1;
          thirdBabe.actionState = -1;
          screenState = STATE_DIALOG;
          showDialog(Strings.get("intro-" + dialogStage));
          stageStarted = true;
        }

        if (dialogStage == STAGE_INTRO_6)
        {
          focusBabe = thirdBabe;

          if (!stageStarted)
          {
            screenState = STATE_DIALOG;
            showDialog(Strings.get("intro-" + dialogStage));
            stageStarted = true;
          }
        }

        if (dialogStage == STAGE_INTRO_7)
        {
          focusBabe = fourthBabe;

          if (!stageStarted)
          {
            stageStarted = true;
          }
        }

        if (dialogStage == STAGE_INTRO_8)
        {
          scrollingText = false;
          scrollResetFrame = -1;
          focusBabe = secondBabe;

          if (!stageStarted)
          {
            screenState = STATE_DIALOG;
            showDialog(Strings.get("intro-" + dialogStage));
            stageStarted = true;
          }
        }

        if (dialogStage == STAGE_INTRO_9)
        {
          focusBabe = fifthBabe;

          if (!stageStarted)
          {
            stageStarted = true;
          }
        }

        if (dialogStage == STAGE_INTRO_10)
        {
          focusBabe = thirdBabe;

          if (!stageStarted)
          {
            screenState = STATE_DIALOG;
            showDialog(Strings.get("intro-" + dialogStage));
            stageStarted = true;
            targetLocked = false;
          }
        }

        if (dialogStage == STAGE_INTRO_11)
        {
          focusBabe = thirdBabe;

          if (!stageStarted)
          {
            screenState = STATE_DIALOG;
            showDialog(Strings.get("intro-" + dialogStage));
            stageStarted = true;
            targetLocked = false;
          }
        }
      }
      else if (dialogStage == STAGE_ENDING)
      {
        if (scriptIndex < opponents.size())
          focusBabe = (ActorState)opponents.elementAt(scriptIndex);
        else
          focusBabe = leadBabe;
      }
    }

    if (screenState == 0 || screenState == 12)
      animateSparkles();

    if (screenState == 2 || screenState == 3 || screenState == STATE_DIALOG || screenState == 4 || screenState == 7 || screenState == 6 || screenState == 9 || screenState == 14 || screenState == 12)
    {
      // Scrolls 8 px per tick while text remains below the region: text 120 px high in a 100 px
      // region stops at -24.
      if (directionHeld[DIR_DOWN] && textHeight + scrollPixels > textRect[3])
        scrollPixels -= scrollStep;

      if (directionHeld[DIR_UP] && scrollPixels < 0)
        scrollPixels += scrollStep;
    }

    // ease the carousel slots toward their targets
    if (screenState == 4 || screenState == 7)
    {
      for (int i = 0; i < carouselTargets.length; i++)
      {
        if (carouselTargets[i] == carouselOffsets[i])
          continue;

        int diff = carouselTargets[i] - carouselOffsets[i];

        // Close slots move half the remaining distance per tick. A slot that wraps across is first
        // placed half a slot beyond its target on the far side; from -75 to 150 it jumps to 187,
        // then eases back.
        if (Math.abs(diff) < 80)
          carouselOffsets[i] += ((carouselTargets[i] - carouselOffsets[i]) >> 1);
        else
        {
          if (diff < 0)
            carouselOffsets[i] = carouselTargets[i] - slotWidth / 2;
          else
            carouselOffsets[i] = carouselTargets[i] + slotWidth / 2;
        }
      }
    }

    if (screenState == 5)
    {
      int diff = scrollTarget - scrollX;

      // Halving leaves a last step of +1 unmoved (1 >> 1 is 0), so it is added whole; -1 >> 1 is
      // -1 and is handled by the halving itself.
      scrollX += (diff >> 1);

      if (diff != 0 && diff >> 1 == 0)
        scrollX += diff;
    }

    if (screenState == STATE_DIALOG || screenState == STATE_OUTRO)
    {
      int diff = dialogTargetY - dialogY;

      dialogY += (diff >> 1);

      if (diff != 0 && diff >> 1 == 0)
        dialogY += diff;

      // The scene viewport ends where the panel begins, so the scene is not drawn under it.
      if (dialogY <= PowerBabe.screenHeight)
        scene.viewport.height = dialogY;
      else
        scene.viewport.height = PowerBabe.screenHeight;

      // Once the panel is below the screen and not rising, the scene returns to play unless the
      // ending script is running.
      if (dialogY > PowerBabe.screenHeight && diff >= 0 && dialogStage != STAGE_ENDING)
      {
        screenState = STATE_PLAY;
        focusBabe = null;
      }
    }

    if (screenState == 13)
    {
      // Scoreboard counts the left total up first, then the right, 3 per tick with clamping.
      if (leftScore < baseScore * 25)
      {
        leftScore += 3;

        if (leftScore > baseScore * 25)
          leftScore = baseScore * 25;
      }
      else if (rightScore < sessionScore)
      {
        rightScore += 3;

        if (rightScore > sessionScore)
          rightScore = sessionScore;
      }
    }

    if (requestSubmit)
    {
      requestSubmit = false;
      submitScore();
    }

    if (requestFetch)
    {
      requestFetch = false;
      fetchHighscores();
    }
  }

  /**
   * Marks an actor other than the player within 30 px on both axes as reachable, and makes the
   * closest one by squared distance the target unless a target is locked.
   */
  private void checkBabeProximity()
  {
    if (currentBabe == leadBabe)
      return;

    if (Math.abs(currentBabe.posX - leadBabe.posX) < 30 && Math.abs(currentBabe.posY - leadBabe.posY) < 30)
    {
      hasTarget = true;
      int d = distanceSquared(Math.abs(leadBabe.posX - currentBabe.posX), Math.abs(leadBabe.posY - currentBabe.posY));

      if (d < nearestDistance)
      {
        if (!targetLocked)
          targetBabe = currentBabe;

        nearestDistance = d;
      }
    }
  }

  /**
   * Steers in one direction at a time with priority left, right, up, down; -100 is passed for the
   * component not being set, and for both with no key held.
   */
  private void steerPlayer()
  {
    if (directionHeld[DIR_LEFT])
    {
      leadBabe.steer(-1, -100);
    }
    else if (directionHeld[DIR_RIGHT])
    {
      leadBabe.steer(1, -100);
    }
    else if (directionHeld[DIR_UP])
    {
      leadBabe.steer(-100, 0);
    }
    else if (directionHeld[DIR_DOWN])
    {
      leadBabe.steer(-100, 2);
    }
    else
    {
      leadBabe.steer(-100, -100);
    }
  }

  // insertion sort, highest y first
  public void sortBabesByDepth(Vector babes)
  {
    for (int i = 0; i <= babes.size() - 1; i++)
    {
      int j = i - 1;
      ActorState babe = (ActorState)babes.elementAt(i);
      int index = babe.posY;

      while (j >= 0 && ((ActorState)babes.elementAt(j)).posY < index)
      {
        babes.setElementAt(babes.elementAt(j), j + 1);
        j--;
      }

      babes.setElementAt(babe, j + 1);
    }
  }

  /**
   * Fills from y to the screen bottom. With a portrait, text is clipped to dialogRect beside it;
   * without, text spans graphicsRect's width but keeps dialogRect's vertical offset and height.
   * Soft keys are redrawn over the bottom line.
   */
  public void drawDialogPanel(Graphics g, int y, boolean shouldScroll)
  {
    g.setFont(PowerBabe.getSmallFont());

    g.setColor(16775142);
    g.fillRect(0, y, PowerBabe.screenWidth, PowerBabe.screenHeight - y);

    g.setColor(10127976);

    if (shouldScroll)
    {
      if (focusBabe != null)
      {
        // The lost screen also draws the frame around the portrait.
        focusBabe.drawBabe(tick, g, 5, y + 5);

        if (screenState == 14)
          focusBabe.drawBabeFrame(g, 5, y + 5, frameCount);
      }

      g.setColor(10127976);
      g.setClip(dialogRect[0], y + dialogRect[1], dialogRect[2], dialogRect[3]);

      for (int i = 0; i < wrappedLines.length; i++)
      {
        if (wrappedLines[i] == null)
          continue;

        g.drawString(wrappedLines[i], dialogRect[0], y + dialogRect[1] + (i * g.getFont().getHeight()) + scrollPixels, 0);
      }

      g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
      drawArrows(y, g, dialogRect);
    }
    else
    {
      g.setClip(graphicsRect[0], y + dialogRect[1], graphicsRect[2], dialogRect[3]);

      for (int i = 0; i < wrappedLines.length; i++)
      {
        if (wrappedLines[i] == null)
          continue;

        g.drawString(wrappedLines[i], graphicsRect[0], y + dialogRect[1] + (i * g.getFont().getHeight()) + scrollPixels, 0);
      }

      g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);

      drawArrows(y, g, dialogRect);
    }

    drawDialogSoftKeys(g);

    if (screenState == 4 || screenState == 7)
    {
      drawSoftKey(g, Strings.get("Back"), softKeyLeft);
      drawSoftKey(g, Strings.get("Next"), softKeyRight);
    }
  }

  /**
   * Ok shows except on the choose screens and the last tutorial step; Skip shows during tutorial
   * stages; the last step shows Start and Instructions instead.
   */
  private void drawDialogSoftKeys(Graphics g)
  {
    g.setColor(15153275);
    g.fillRect(0, PowerBabe.screenHeight - g.getFont().getHeight(), PowerBabe.screenWidth, g.getFont().getHeight());

    g.setColor(255, 255, 255);

    if (screenState != 4 && dialogStage != STAGE_INTRO_11 && screenState != 7)
      drawSoftKey(g, Strings.get("Ok"), softKeyCenter);

    if (dialogStage != STAGE_NONE && dialogStage != STAGE_ENDING && dialogStage != STAGE_INTRO_11 && screenState != 4 && screenState != 7 && screenState != STATE_OUTRO)
    {
      drawSoftKey(g, Strings.get("Skip"), softKeyRight);
    }
    else if (dialogStage == STAGE_INTRO_11)
    {
      drawSoftKey(g, Strings.get("MenuStart"), softKeyRight);
      drawSoftKey(g, Strings.get("MenuInstructions"), softKeyLeft);
    }
  }

  private void goToMenu()
  {
    screenState = 0;
  }

  /**
   * Wraps the reply line for focusBabe. The key is sequence-move- plus 1 for a negative or 0 for a
   * positive reply; slots 0..3 use no prefix, the target adds 1- and other actors 0-. A negative
   * reply to move 2 from sequence anna gives anna-2-1.
   */
  public void showBabeMessage(boolean negative, int move)
  {
    messageKey = focusBabe.sequence + "-" + move + "-";

    if (focusBabe.slot < 4)
    {
      if (negative)
        wrapText(Strings.get(messageKey += "1"), PowerBabe.getSmallFont(), dialogRect);
      else
        wrapText(Strings.get(messageKey += "0"), PowerBabe.getSmallFont(), dialogRect);
    }
    else if (focusBabe.isTarget)
    {
      messageKey = "1-" + messageKey;

      if (negative)
        wrapText(Strings.get(messageKey += "1"), PowerBabe.getSmallFont(), dialogRect);
      else
        wrapText(Strings.get(messageKey += "0"), PowerBabe.getSmallFont(), dialogRect);
    }
    else
    {
      messageKey = "0-" + messageKey;

      if (negative)
        wrapText(Strings.get(messageKey += "1"), PowerBabe.getSmallFont(), dialogRect);
      else
        wrapText(Strings.get(messageKey += "0"), PowerBabe.getSmallFont(), dialogRect);
    }
  }

  /**
   * Squared distance avoids a square root; comparisons give the same order.
   */
  private int distanceSquared(int a, int b)
  {
    return (a * a) + (b * b);
  }

  /**
   * Shows msg on the lost screen.
   */
  public void startDialog(String msg)
  {
    screenState = 14;
    showDialog(msg);
  }

  /**
   * Prepares the ending script. A lost match adds the early-lost line when the stored score is
   * under 1500, so that stored value has to parse as a number. All actors are reset, a win makes
   * the player's activeSlot its homeSlot, and the first opponent line is shown.
   */
  public void endGame(boolean won)
  {
    if (Long.parseLong(RecordStorage.getString("score")) < 1500L && !won)
      endText += "\n\n" + Strings.get("EarlyLost");

    leadBabe.hasShownEnd = false;
    leadBabe.resetState();
    leadBabe.actionState = -1;
    leadBabe.pendingAction = -1;

    for (int i = 0; i < opponents.size(); i++)
    {
      ActorState opponent = (ActorState)opponents.elementAt(i);
      opponent.resetState();
      opponent.hasShownEnd = false;
      opponent.actionState = -1;
      opponent.pendingAction = -1;
    }

    this.won = won;

    if (won)
    {
      leadBabe.homeSlot = leadBabe.activeSlot;
      leadBabe.refreshSprites();
    }

    focusBabe = (ActorState)opponents.elementAt(0);

    showDialog((String)opponentLines.elementAt(0));

    screenState = STATE_DIALOG;
  }

  /**
   * Finishes a match after the scoreboard. Each unlock rule needs a total over its threshold, the
   * matching stored lockpoint and the matching last opponent slot; a total of 6 * 25 + 45 = 195
   * after facing slot 4 with lockpoint 1 unlocks the next opponent. An unlock raises the stored
   * lockpoint, centres the new opponent in the carousel, loads its sprites and opens the unlocked
   * screen; otherwise the score is added and the menu shown.
   */
  public void resetAll()
  {
    PowerBabe.gameScreen.repaint();

    while (rendering)
    {
    }

    // Recorded once so the rules below compare the slot of the opponent just faced.
    if (lastOpponent == -1)
      lastOpponent = fourthBabe.slot;

    // Restores the menu assets before any menu screen draws, keeping the current screenState.
    if (faceImages[0] == null)
      reloadAssets(screenState);

    if (baseScore * 25 + sessionScore > 190 && RecordStorage.getInt("lockpoint") == 1 && lastOpponent == 4)
    {
      // Puts character 1 at the centre of the carousel, ready for the unlocked screen.
      carouselTargets = new int[] { -slotWidth, 0, slotWidth, slotWidth * 2 };
      carouselOffsets = new int[] { -slotWidth, 0, slotWidth, slotWidth * 2 };
      fifthBabe.slot = 5;
      fifthBabe.sequence = "peter";
      fifthBabe.loadSprites();
      fifthBabe.lostPose = fifthBabe.defaultPose;
      fifthBabe.lostLook = fifthBabe.defaultLook;
      menuIndex = 1;
      setupMenuScreen(boyMode);
      RecordStorage.putInt("lockpoint", RecordStorage.getInt("lockpoint") + 1);
      RecordStorage.saveKey("lockpoint");
      wrapText(Strings.get("Unlocked"), PowerBabe.getSmallFont(), dialogRect);
      endPending = false;
      screenState = 9;
      return;
    }

    if (baseScore * 25 + sessionScore > 210 && RecordStorage.getInt("lockpoint") == 2 && lastOpponent == 5)
    {
      carouselTargets = new int[] { slotWidth * 2, -slotWidth, 0, slotWidth };
      carouselOffsets = new int[] { slotWidth * 2, -slotWidth, 0, slotWidth };
      fourthBabe.slot = 6;
      fourthBabe.sequence = "robert";
      fourthBabe.loadSprites();
      fourthBabe.lostPose = fourthBabe.defaultPose;
      fourthBabe.lostLook = fourthBabe.defaultLook;
      menuIndex = 2;
      setupMenuScreen(boyMode);
      RecordStorage.putInt("lockpoint", RecordStorage.getInt("lockpoint") + 1);
      RecordStorage.saveKey("lockpoint");
      wrapText(Strings.get("Unlocked"), PowerBabe.getSmallFont(), dialogRect);
      endPending = false;
      screenState = 9;
      return;
    }

    if (baseScore * 25 + sessionScore > 230 && RecordStorage.getInt("lockpoint") == 3 && lastOpponent == 6)
    {
      carouselTargets = new int[] { slotWidth, slotWidth * 2, -slotWidth, 0 };
      carouselOffsets = new int[] { slotWidth, slotWidth * 2, -slotWidth, 0 };
      secondBabe.slot = 7;
      secondBabe.sequence = "tbear";
      secondBabe.loadSprites();
      secondBabe.lostPose = secondBabe.defaultPose;
      secondBabe.lostLook = secondBabe.defaultLook;
      menuIndex = 3;
      setupMenuScreen(boyMode);
      RecordStorage.putInt("lockpoint", RecordStorage.getInt("lockpoint") + 1);
      RecordStorage.saveKey("lockpoint");
      wrapText(Strings.get("Unlocked"), PowerBabe.getSmallFont(), dialogRect);
      endPending = false;
      screenState = 9;
      return;
    }

    lastOpponent = -1;
    resetMenuCarousel();
    menuIndex = 0;

    PowerBabe.addScore(baseScore * 25 + sessionScore);

    resetGame();

    endPending = false;

    screenState = 0;
  }

  /**
   * Character 0 at the centre, 1 to the right, 2 two slots right and 3 to the left.
   */
  private void resetMenuCarousel()
  {
    carouselTargets = new int[] { 0, slotWidth, slotWidth * 2, -slotWidth };
    carouselOffsets = new int[] { 0, slotWidth, slotWidth * 2, -slotWidth };
  }

  /**
   * Swaps asset sets and then shows screen. A null logo means the game assets are loaded, so the
   * tiles and actor sprite frames are freed and the logo, portraits, menu images and character
   * sprites reloaded; otherwise the menu assets are freed and tiles loaded. Load errors are
   * printed and the screen still changes.
   */
  public void reloadAssets(int screen)
  {
    PowerBabe.gameScreen.repaint();

    while (rendering)
    {
    }

    System.gc();

    if (PowerBabe.logoImage == null)
    {
      try
      {
        for (int i = 0; i < scene.tileSheet.frames.length; i++)
          scene.tileSheet.frames[i] = null;

        scene.tileSheet = null;

        System.gc();

        for (int i = 0; i < babes.size(); i++)
        {
          ActorState babe = (ActorState)babes.elementAt(i);

          for (int s = 0; s < babe.slotSprites.length; s++)
          {
            if (babe.slotSprites[s] != null)
            {
              for (int f = 0; f < babe.slotSprites[s].frames.length; f++)
                babe.slotSprites[s].frames[f] = null;
            }
          }

          babe.firstStillSprite.frames = null;
          babe.secondStillSprite.frames = null;
          babe.thirdStillSprite.frames = null;
        }

        System.gc();

        PowerBabe.logoImage = Image.createImage("/res/logo.png");

        DataInputStream in = SpriteLoader.openResource("joeFront.psp");
        faceImages[0] = SpriteLoader.readImage(in, false);
        in.close();

        in = SpriteLoader.openResource("peterFront.psp");
        faceImages[1] = SpriteLoader.readImage(in, false);
        in.close();

        in = SpriteLoader.openResource("robertFront.psp");
        faceImages[2] = SpriteLoader.readImage(in, false);
        in.close();

        in = SpriteLoader.openResource("tbearFront.psp");
        faceImages[3] = SpriteLoader.readImage(in, false);
        in.close();

        topImages = SpriteLoader.loadTopImages();
        botImages = SpriteLoader.loadBotImages();

        SpriteLoader.loadProgress = 0;
        SpriteLoader.loadCharacterSprites();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    else
    {
      unloadAssets();
      loadTiles();
    }

    paused = false;
    resetPending = false;
    screenState = screen;
  }

  /**
   * Tile sheet comes from pack 9 and is attached to the scene.
   */
  private void loadTiles()
  {
    SpriteLoader.loadPack(9);
    scene.tileSheet = SpriteLoader.getSprite("tiles.kspr");
    scene.appendTileSheet();
  }

  /**
   * Frees the menu images and actor buffers; the null logo also marks that the menu assets are
   * gone, which reloadAssets and drawLoadingScreen check.
   */
  private void unloadAssets()
  {
    PowerBabe.logoImage = null;

    for (int i = 0; i < faceImages.length; i++)
    {
      faceImages[i] = null;
      topImages[i] = null;
      botImages[i] = null;
    }

    System.gc();

    for (int i = 0; i < babes.size(); i++)
    {
      ActorState babe = (ActorState)babes.elementAt(i);
      babe.effectBuffer.removeAllElements();
      babe.pendingSounds.removeAllElements();
    }

    System.gc();
  }
}
