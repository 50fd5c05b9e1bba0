/*
 * An actor keeps its own map position, walking goal, current action and mood, and advances all of
 * them once per tick in tickAnimation, which receives the game's frame counter. Input reaches it
 * through steer and chooseMove: chooseMove stores a move as the lead's pendingAction and target,
 * and checkForPendingAction or the end of a walk turns it into startAction. When the action timer
 * runs out, finishAction makes the target react. react rates the move from the reactions table,
 * then changes moods and the game's collected and baseScore counters. The target's tick lowers its
 * mood and calls finishRound when mood reaches zero or the collect goal is met. All actors share
 * the static PowerBabe.game; drawHint reuses the drawX/drawY that draw stored.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A character in the club: its sprites, walking, actions, mood and the rules of a round.
public class ActorState {

    public static String[] babeNames = { "milla", "anna", "kitty", "rose", "joe", "peter", "robert", "tbear" };
    /**
     * Indexed by slot in refreshSlot, so slot must lie in 0..7.
     */
    public static String[] aboutNames = { "Milla", "Anna", "Kitty", "Rose", "Joe", "Peter", "Robert", "T-Bear" };
    public static int[] collectGoals = { 3, 4, 5, 6 };
    public static int[][] stagePositions = { { 260, 290 } };
    public static int[][] sidePositions = { { 370, 290 } };
    public static int[][] seatPositions = { { 350, 196 } };
    /**
     * Only row 0 is read, by the rivals walking back after being put off.
     */
    public static int[][] restPositions = { { 260, 240 } };
    /**
     * walkTo multiplies the side offset by this: side -1 at the rest point x 260 gives a goal x of
     * 240.
     */
    public static int spacing = 20;
    /**
     * Upper clamp in changeMood and the starting mood of every actor.
     */
    public static int maxMood = 100;

    // How each character takes the moves 0..11: '0' very badly .. '4' very well.
    public static String[] reactions = {
        "232223413211", "233124303201", "223123422211", "232224312101",
        "333141243313", "324414221001", "221031233433", "443213032102" };

    /**
     * Pixels per tick for both steering and automatic walking, and the divisor of the arrival
     * estimate in introTimer.
     */
    public static int speed = 3;
    /**
     * Ticks an action lasts; a reaction runs half as long (10 ticks).
     */
    public static int actionLength = 20;

    /**
     * Copied into characterType by refreshSlot; types 0..3 get the girlSlots action sprites and
     * the short move list, higher types the long one.
     */
    public int slot;
    public String sequence;
    public String babeName;
    /**
     * Only the target's tick lowers mood and ends the round; react changes a target's mood by r*8.
     */
    public boolean isTarget;
    public int characterType;
    public boolean usesCustomPalette;
    public boolean loadsExtraPose;

    /**
     * Foot point on the map: draw places the sprite bottom-centred here, and steer tests the
     * collision box just above it.
     */
    public int posX, posY;
    public int cx, cy;
    public int drawX, drawY;
    public int baseY;
    public int drawLayer = -1;
    /**
     * Reused by steer as the 10x4 footprint of the next step; the constructor gives it zero size.
     */
    public Region bounds;

    /**
     * Move being acted out, or -1; while set, tickAnimation shows slotSprites[activeSlot] and
     * counts actionTimer down.
     */
    public int actionState = -1;
    /**
     * Queued move, started by checkForPendingAction or on arrival at the end of a walk; -1 when
     * none.
     */
    public int pendingAction = -1;
    public int actionTimer;
    /**
     * Blocks steering and the start of a pending move; walkTo with keepBusy and startAction set
     * it.
     */
    public boolean busy;
    /**
     * For the lead, the character the next move goes to; for a rival, the boy she is after.
     */
    public ActorState targetBabe;
    public int mood = maxMood;
    /**
     * Each rating adds (r+2)*11, from 0 for r=-2 to 44 for r=2, and scoreCount counts the ratings.
     */
    public int scoreSum;
    public int scoreCount;
    public boolean scored = true;
    /**
     * A put-off rival sets off for the boy on her next free tick, without waiting for her
     * scheduled frame.
     */
    public boolean isAnnoyed;
    /**
     * Makes a rival walk back to the rest point on her next free tick; finishRound also sets it on
     * the losing target.
     */
    public boolean shouldLeave;
    /**
     * Walking goal; lockedX of -1 alone means no walk is in progress, and lockedY is reset
     * together with it.
     */
    public int lockedX = -1;
    public int lockedY = -1;
    public Sprite lastEffect;
    /**
     * A move repeated straight after itself is rated one step lower.
     */
    public int lastMove = -1;
    /**
     * Estimated ticks until arrival: the larger axis distance divided by speed.
     */
    public int introTimer = -1;
    /**
     * Ticks the mood face stays on; showFace sets 40.
     */
    public int faceTimer;
    public boolean hasShownEnd;
    public boolean facingLeft;
    /**
     * Set by steer and cleared at the end of each tick, so the idle pose returns only after a tick
     * with no steering.
     */
    public boolean moving;
    public int animFrame;
    /**
     * Slot sprite shown at rest, or -1 for idleSprite.
     */
    public int homeSlot = -1;
    /**
     * Slot sprite shown during an action or reaction: move+2 for types 0..3, otherwise 14 (or 2
     * after a good reaction).
     */
    public int activeSlot = -1;

    public int idlePose, idleLook;
    public int defaultPose, defaultLook;
    /**
     * Used by drawBabe as the eye and mouth frames of the portrait.
     */
    public int lostPose, lostLook;

    /**
     * [dx, dy] offsets of the particles that rise after a reaction, drawn with lastEffect.
     */
    public Vector activeEffect = new Vector();
    /**
     * [dx, dy] offsets of the hearts on the won screen, filled by updateFace and drawn by
     * drawOverlay.
     */
    public Vector effectBuffer = new Vector();
    public Vector pendingSounds = new Vector();

    public Sprite[] slotSprites = new Sprite[15];
    public Sprite firstPoseSprite, secondPoseSprite, idleSprite;
    public Sprite firstStillSprite, secondStillSprite, thirdStillSprite;
    public Sprite currentSprite;
    public Sprite bodySprite, eyeSprite, mouthSprite;
    public Sprite faceSprite;
    public Sprite portrait;

    public ActorState(boolean player, int slot, String sequence, int x, int y) {
        this.slot = slot;
        this.sequence = sequence;
        usesCustomPalette = player;
        posX = x;
        posY = y;
        cx = x;
        cy = y;
        bounds = new Region(x, y, 0, 0, true);
        // Must run before the characterType tests below, since characterType is 0 until
        // refreshSlot copies the slot.
        refreshSlot();
        loadsExtraPose = characterType > 3;

        // frame arrays the sprite loader fills from <sequence>PSP.dat
        if (characterType <= 3) {
            // Slots move+2 for the actions startAction picks, plus slot 3, which react uses for
            // these types.
            int[] girlSlots = { 2, 3, 4, 5, 8, 9, 10, 11, 12, 13 };
            for (int i = 0; i < girlSlots.length; i++)
                slotSprites[girlSlots[i]] = newSprite(2);
        } else {
            // Other types act in slot 14 and answer a good move with slot 2.
            slotSprites[2] = newSprite(2);
            slotSprites[14] = newSprite(2);
        }
        firstPoseSprite = newSprite(2);
        secondPoseSprite = newSprite(2);
        idleSprite = newSprite(2);
        firstStillSprite = newSprite(1);
        secondStillSprite = newSprite(1);
        thirdStillSprite = newSprite(1);
        currentSprite = idleSprite;
        portrait = firstStillSprite;
        // Needs PowerBabe.game to exist before any actor is built.
        faceSprite = new Sprite(PowerBabe.game.moodSprite);
        // Must follow the faceSprite line, since resetPose sets a face frame.
        resetPose();
    }

    private static Sprite newSprite(int frames) {
        Sprite sprite = new Sprite();
        // Only the array is sized here; its images stay null until loaded.
        sprite.frames = new Image[frames];
        sprite.frameCount = frames;
        return sprite;
    }

    // Takes the character type, name and neutral look of the current slot.
    public void refreshSlot() {
        characterType = slot;
        babeName = aboutNames[slot];
        // Takes the defaults as they are now, so defaults set later do not reach lostPose until
        // resetPose.
        lostPose = defaultPose;
        lostLook = defaultLook;
    }

    // Reloads the character's portrait after its slot or sequence changed.
    public void loadSprites() {
        refreshSlot();
        // refreshSlot first, so characterType and babeName match the slot whose portrait is taken.
        assignSprite(slot);
    }

    // Takes the portrait of the character in the given slot and the home pose.
    public void assignSprite(int characterSlot) {
        // The game holds one body, eye and mouth sprite per character, indexed by slot.
        GameScreen2 game = PowerBabe.game;
        bodySprite = game.bodySprites[characterSlot];
        eyeSprite = game.eyeSprites[characterSlot];
        mouthSprite = game.mouthSprites[characterSlot];
        homeSlot = -1;
        refreshSprites();
    }

    // Shows the home pose: the slot kept by homeSlot, or the idle sprite.
    public void refreshSprites() {
        currentSprite = homeSlot >= 0 ? slotSprites[homeSlot] : idleSprite;
    }

    // Back to the neutral pose, standing still, not yet rated.
    public void resetPose() {
        idlePose = defaultPose;
        idleLook = defaultLook;
        lostPose = defaultPose;
        lostLook = defaultLook;
        faceSprite.setFrame(2);
        faceTimer = 0;
        // Clears any walk, target and particles before the pose fields are reset.
        resetState();
        activeSlot = -1;
        homeSlot = -1;
        lastMove = -1;
        // Marks the character as not waiting for a rating; react sets it to false.
        scored = true;
        refreshSprites();
    }

    // Stops walking and acting.
    public void resetState() {
        lockedX = -1;
        lockedY = -1;
        actionTimer = 0;
        busy = false;
        targetBabe = null;
        activeEffect.removeAllElements();
    }

    // Walks the lead one step from the held keys; walls, furniture and the map's edges stop her.
    public void steer(int h, int v) {
        // -100 stands for no key on that axis; with both at -100 nothing is held and the tick's
        // idle handling takes over.
        if (busy || (h == -100 && v == -100))
            return;
        int nx = posX;
        int ny = posY;
        if (h != -100) {
            // Horizontal input wins when both axes are given; the step is h*speed, so h=-1 moves 3
            // pixels left.
            nx += h * speed;
            facingLeft = h < 0;
            currentSprite = firstPoseSprite;
        } else {
            // v runs 0..2 with 1 as still: v=2 moves 3 pixels down, v=0 moves 3 up.
            ny += (v - 1) * speed;
            currentSprite = secondPoseSprite;
        }
        // Set before the checks, so a blocked step still keeps the walking sprite this tick.
        moving = true;
        MapScene scene = PowerBabe.game.scene;
        // The step is refused within 6 pixels of either side, within 4 of the top, or past the
        // map's height.
        if (nx < 6 || nx > scene.mapWidth - 6 || ny < 4 || ny > scene.mapHeight)
            return;
        // Box from x-5 to x+5 and from y-4 to y: only the feet collide, so the body can overlap
        // furniture drawn above them.
        bounds.x = nx - 5;
        bounds.y = ny - 4;
        bounds.width = 10;
        bounds.height = 4;
        // intersects uses strict comparisons, so a box that only touches a solid region's edge is
        // not blocked.
        for (int i = 0; i < scene.solidRegions.size(); i++)
            if (bounds.intersects((Region) scene.solidRegions.elementAt(i)))
                return;
        // The position changes only when every check passed.
        posX = nx;
        posY = ny;
    }

    // Walks straight to a point, offset sideways by sideOffset places.
    public void walkTo(int[] point, int sideOffset, boolean keepBusy) {
        lockedX = point[0] + sideOffset * spacing;
        lockedY = point[1];
        busy = keepBusy;
        // Example: from (300, 290) to (240, 240) the larger distance is 60, so 60/3+1 = 21 ticks.
        introTimer = Math.max(Math.abs(lockedX - posX), Math.abs(lockedY - posY)) / speed + 1;
    }

    // Starts the pending action once the lead is free.
    public void checkForPendingAction() {
        // Waits until the lead is neither busy nor walking, so a move chosen mid-walk starts only
        // on arrival.
        if (pendingAction != -1 && !busy && lockedX == -1)
            startAction(pendingAction);
    }

    private void startAction(int move) {
        actionState = move;
        // Clearing the pending move keeps checkForPendingAction from restarting it on the next
        // tick.
        pendingAction = -1;
        actionTimer = actionLength;
        activeSlot = characterType <= 3 ? move + 2 : 14;
        busy = true;
    }

    private void finishAction() {
        int move = actionState;
        actionState = -1;
        busy = false;
        GameScreen2 game = PowerBabe.game;
        // Without a target, or during a dialog stage, the action ends with no effect.
        if (targetBabe == null || game.dialogStage != GameScreen2.STAGE_NONE)
            return;
        if (this == game.leadBabe) {
            ActorState target = targetBabe;
            // Cleared before react, which opens the dialog, so the same target cannot react twice
            // to one action.
            targetBabe = null;
            target.react(move);
        } else {
            // a rival flirting with the boy
            targetBabe.changeMood(-4);
            targetBabe.showFace(3, game.flirtParticle);
        }
    }

    // The moves the lead can try on this character, cancel last.
    public int[] getMoves() {
        // The last entry, 12, is the cancel that chooseMove handles.
        if (characterType <= 3)
            return new int[] { 0, 2, 6, 7, 8, 11, 12 };
        return new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
    }

    // The lead acts the chosen move out on this character; cancel goes back to walking.
    public void chooseMove(int move) {
        GameScreen2 game = PowerBabe.game;
        // Cancel only returns to play; no target or move is stored.
        if (move == 12) {
            game.screenState = GameScreen2.STATE_PLAY;
            return;
        }
        // The move waits in pendingAction until checkForPendingAction or the end of a walk starts
        // it.
        game.leadBabe.targetBabe = this;
        game.leadBabe.pendingAction = move;
        game.leadBabe.facingLeft = posX < game.leadBabe.posX;
    }

    // This character answers a move: rating, mood, points, face and message.
    public void react(int move) {
        GameScreen2 game = PowerBabe.game;
        // The digit minus '2' gives r from -2 to 2: type 0 with move 6 reads '4', so r = 2.
        int r = reactions[characterType].charAt(move) - '2';
        // A repeat drops one step but not below -2, so the worst rating stays as it is.
        if (move == lastMove && r > -2)
            r--;
        lastMove = move;

        scoreSum += (r + 2) * 11;
        scoreCount++;
        scored = false;

        // The game's fourth actor takes the mood changes meant for the boy.
        ActorState boy = game.fourthBabe;
        if (isTarget) {
            // A target's mood moves 8 per step, at most +16 or -16 per move.
            changeMood(r * 8);
            // Only positive ratings count toward the collect goal and add r to baseScore.
            if (r > 0) {
                game.collected++;
                game.baseScore += r;
            }
        } else if (characterType <= 3) {
            if (r > 0) {
                shouldLeave = true;
                game.baseScore++;
            } else if (r < 0) {
                isAnnoyed = true;
                boy.changeMood(-5);
            }
        } else {
            // Other non-target types change the boy's mood by r*4.
            boy.changeMood(r * 4);
        }

        // Indexed by r+2: r = 2 gives face frame 3 and the flirt particle, r = -2 frame 6 and the
        // mad particle.
        int[] faces = { 6, 0, 1, 4, 3 };
        Sprite[] particles = { game.madParticle, game.annoyedParticle, game.boredParticle, game.flirtParticle, game.flirtParticle };
        showFace(faces[r + 2], particles[r + 2]);
        // Pose 1 when pleased, 2 when put off, otherwise 0; the look is 1 only when put off.
        idlePose = r > 0 ? 1 : r < 0 ? 2 : 0;
        idleLook = r < 0 ? 1 : 0;
        lostPose = idlePose;
        lostLook = idleLook;

        // Half the action length, 10 ticks, counted down in tickAnimation's reaction branch.
        actionTimer = actionLength / 2;
        activeSlot = characterType <= 3 ? 3 : (r > 0 ? 2 : 14);

        // The dialog shows this character speaking; drawBabe animates the mouth only for
        // focusBabe.
        game.focusBabe = this;
        game.screenState = GameScreen2.STATE_DIALOG;
        game.showBabeMessage(r < 0, move);
    }

    public void changeMood(int change) {
        // Clamped to 0..maxMood: mood 95 with +16 ends at 100, mood 3 with -16 at 0.
        mood = Math.max(0, Math.min(maxMood, mood + change));
    }

    private void showFace(int frame, Sprite particle) {
        faceSprite.setFrame(frame);
        faceTimer = 40;
        lastEffect = particle;
        activeEffect.removeAllElements();
        // Four particles start at dx -8, -3, 2, 7 and dy 0, -6, -12, -18, a rising slant.
        for (int i = 0; i < 4; i++)
            activeEffect.addElement(new int[] { i * 5 - 8, -i * 6 });
    }

    // Ends the round: the last lines, who walks off, and the ending text.
    private void finishRound(boolean won) {
        GameScreen2 game = PowerBabe.game;
        // Both lists are rebuilt, so last lines from earlier stages are dropped.
        game.opponents.removeAllElements();
        game.opponentLines.removeAllElements();
        game.scriptIndex = 0;
        game.targetLocked = false;
        if (won) {
            // Won: both rivals speak their lines; keys are built from each actor's sequence.
            game.opponents.addElement(game.secondBabe);
            game.opponentLines.addElement(Strings.get(game.secondBabe.sequence + "-20-1"));
            game.opponents.addElement(game.thirdBabe);
            game.opponentLines.addElement(Strings.get(game.thirdBabe.sequence + "-20-1"));
            game.endText = Strings.get("1-" + sequence + "-20-0");
            game.leadBabe.faceSprite.setFrame(3);
        } else {
            // Lost: the rival is whichever one is after this character, falling back to the second
            // actor.
            ActorState rival = game.thirdBabe.targetBabe == this ? game.thirdBabe : game.secondBabe;
            shouldLeave = true;
            faceSprite.setFrame(5);
            game.opponents.addElement(this);
            game.opponentLines.addElement(Strings.get("1-" + sequence + "-20-1"));
            game.opponents.addElement(rival);
            game.opponentLines.addElement(Strings.get(rival.sequence + "-20-0"));
            game.endText = Strings.get(game.leadBabe.sequence + "-20-1");
            game.leadBabe.faceSprite.setFrame(0);
        }
        // The stage is set before endGame; scores are added only after a won round.
        game.dialogStage = GameScreen2.STAGE_ENDING;
        game.endGame(won);
        if (won)
            game.accumulateScores();
    }

    // One tick of play: walking, actions, effects, moods and the round's end.
    public void tickAnimation(int frame) {
        GameScreen2 game = PowerBabe.game;
        animFrame++;
        if (faceTimer > 0) {
            faceTimer--;
            // Each actor with a face showing sets itself here, so the last one ticked in a frame
            // wins.
            game.interactingBabe = this;
        }
        // Walks backwards so removeElementAt does not skip the next particle.
        for (int i = activeEffect.size() - 1; i >= 0; i--) {
            int[] p = (int[]) activeEffect.elementAt(i);
            // A particle rises one pixel a tick; the one starting at dy 0 lasts 31 ticks.
            if (--p[1] < -30)
                activeEffect.removeElementAt(i);
        }
        if (game.screenState == GameScreen2.STATE_OUTRO && !hasShownEnd) {
            hasShownEnd = true;
            faceTimer = 40;
        }

        if (lockedX != -1) {
            // Each axis moves at most speed a tick, so a distance of 7 takes steps of 3, 3 and 1.
            posX += Math.max(-speed, Math.min(speed, lockedX - posX));
            posY += Math.max(-speed, Math.min(speed, lockedY - posY));
            // A purely vertical walk keeps the facing.
            if (lockedX != posX)
                facingLeft = lockedX < posX;
            // Side view when the horizontal distance left is at least the vertical one, otherwise
            // the other walking sprite.
            currentSprite = Math.abs(lockedX - posX) >= Math.abs(lockedY - posY) ? firstPoseSprite : secondPoseSprite;
            introTimer = Math.max(Math.abs(lockedX - posX), Math.abs(lockedY - posY)) / speed;
            // On arrival the walk ends, busy clears and a queued move starts at once.
            if (posX == lockedX && posY == lockedY) {
                lockedX = -1;
                lockedY = -1;
                introTimer = 0;
                busy = false;
                if (pendingAction != -1)
                    startAction(pendingAction);
            }
        } else if (actionState != -1) {
            currentSprite = slotSprites[activeSlot];
            if (--actionTimer <= 0)
                finishAction();
        } else if (actionTimer > 0) {
            // answering a move
            actionTimer--;
            currentSprite = slotSprites[activeSlot];
        } else if (!moving) {
            refreshSprites();
        }
        // Cleared after the pose test above, so steer must set it again before the next tick to
        // keep the walking sprite.
        moving = false;
        baseY = posY;

        // Animation above runs in every state; the round rules below run only with no dialog stage
        // and a screen state from play to dialog.
        if (game.dialogStage != GameScreen2.STAGE_NONE || game.screenState < GameScreen2.STATE_PLAY || game.screenState > GameScreen2.STATE_DIALOG)
            return;

        if (isTarget) {
            // A target loses one mood every 25 frames.
            if (frame % 25 == 0)
                changeMood(-1);
            // The end is checked only in play with the lead idle, so a move in progress finishes
            // first; empty mood is tested before the goal.
            if (game.screenState == GameScreen2.STATE_PLAY && !game.leadBabe.busy && game.leadBabe.pendingAction == -1) {
                if (mood <= 0)
                    finishRound(false);
                else if (game.collected >= game.collectGoal)
                    finishRound(true);
            }
        } else if (characterType <= 3 && this != game.leadBabe && !busy && lockedX == -1) {
            // the rivals go after the boy, and back off when put off
            int side = this == game.secondBabe ? -1 : 1;
            if (shouldLeave) {
                shouldLeave = false;
                targetBabe = null;
                walkTo(restPositions[0], side, true);
            } else if (targetBabe == null && (isAnnoyed || frame % 400 == 100 + slot * 50)) {
                isAnnoyed = false;
                targetBabe = game.fourthBabe;
                // The boy's position is copied now; the flirt starts on arrival through
                // pendingAction 11.
                walkTo(new int[] { targetBabe.posX, targetBabe.posY }, side, true);
                pendingAction = 11;
            } else if (targetBabe != null && frame % 200 == 0) {
                startAction(11);
            }
        }
    }

    // The character on the map, with its mood face and particles after an answer.
    public void draw(Graphics g) {
        Sprite s = currentSprite;
        MapScene scene = PowerBabe.game.scene;
        // Bottom-centre of the sprite on the foot point, shifted by the scene's scroll.
        drawX = posX - scene.scrollX - s.width / 2;
        drawY = posY - scene.scrollY - s.height;
        // The frame advances every 3 ticks, so a 2-frame sprite alternates every 3 ticks.
        s.setFrame((animFrame / 3) % s.frames.length);
        s.setPosition(drawX, drawY);
        s.transform = facingLeft ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        s.draw(g);
        // The mirror applies only to this draw.
        s.transform = Sprite.TRANS_NONE;

        if (faceTimer > 0) {
            // Face centred above the head with a 2-pixel gap.
            faceSprite.setPosition(drawX + s.width / 2 - faceSprite.width / 2, drawY - faceSprite.height - 2);
            faceSprite.draw(g);
        }
        if (lastEffect != null) {
            for (int i = 0; i < activeEffect.size(); i++) {
                int[] p = (int[]) activeEffect.elementAt(i);
                // Particle offsets are taken from the top centre of the body sprite.
                lastEffect.setPosition(drawX + s.width / 2 + p[0], drawY + p[1]);
                lastEffect.draw(g);
            }
        }
    }

    // The blinking hint that the lead can talk to this character.
    public void drawHint(Graphics g) {
        // Hidden 2 of every 8 frames, which makes it blink.
        if (PowerBabe.game.frameCount % 8 >= 6)
            return;
        Sprite arrow = PowerBabe.game.arrowSprite;
        arrow.transform = Sprite.TRANS_MIRROR_ROT90;
        // Uses the drawX/drawY that draw stored, so draw must run first that frame.
        arrow.setPosition(drawX + currentSprite.width / 2 - arrow.width / 2, drawY - arrow.height - 2);
        arrow.draw(g);
        // The arrow sprite belongs to the game, so its transform is restored for other users.
        arrow.transform = Sprite.TRANS_NONE;
    }

    // The talking portrait: body, blinking eyes and a moving mouth while this character speaks.
    public void drawBabe(int tick, Graphics g, int x, int y) {
        bodySprite.setPosition(x, y);
        bodySprite.draw(g);
        // Frame 3 for the first 3 ticks of every 40, the blink; otherwise lostLook.
        eyeSprite.setFrame(tick % 40 < 3 ? 3 : lostLook);
        // Eyes sit a third of the way down the body, the mouth two thirds.
        eyeSprite.setPosition(x + (bodySprite.width - eyeSprite.width) / 2, y + bodySprite.height / 3);
        eyeSprite.draw(g);
        // Only the speaking character alternates mouth frame 4 every 3 ticks.
        mouthSprite.setFrame(this == PowerBabe.game.focusBabe && tick % 6 < 3 ? 4 : lostPose);
        mouthSprite.setPosition(x + (bodySprite.width - mouthSprite.width) / 2, y + bodySprite.height * 2 / 3);
        mouthSprite.draw(g);
    }

    // Tears on the portrait and the mood face in its corner (lost screen).
    public void drawBabeFrame(Graphics g, int x, int y, int tick) {
        Sprite drop = PowerBabe.game.boredParticle;
        for (int i = 0; i < 3; i++) {
            // Drops start at x 3, 12 and 21 and fall 2 pixels a tick, each wrapped inside the
            // portrait with %.
            drop.setPosition(x + (i * 9 + 3) % bodySprite.width, y + (tick * 2 + i * 9) % bodySprite.height);
            drop.draw(g);
        }
        // Top-right corner of the portrait.
        faceSprite.setPosition(x + bodySprite.width - faceSprite.width, y);
        faceSprite.draw(g);
    }

    // Hearts rising above the couple (won screen).
    public void updateFace(int tick) {
        // Face frames 3 and 4 alternate every 8 ticks.
        faceSprite.setFrame(tick % 16 < 8 ? 3 : 4);
        if (tick % 4 == 0)
            effectBuffer.addElement(new int[] { Math.abs(PowerBabe.random.nextInt() % 40) - 20, 0 });
        for (int i = effectBuffer.size() - 1; i >= 0; i--) {
            int[] p = (int[]) effectBuffer.elementAt(i);
            // Rising 2 pixels a tick, a heart is dropped after 21 ticks, so about 6 are on screen
            // at once.
            p[1] -= 2;
            if (p[1] < -40)
                effectBuffer.removeElementAt(i);
        }
    }

    /**
     * Draws the hearts that updateFace keeps, relative to x and y; without updateFace the list
     * stays empty.
     */
    public void drawOverlay(Graphics g, int x, int y) {
        Sprite heart = PowerBabe.game.flirtParticle;
        for (int i = 0; i < effectBuffer.size(); i++) {
            int[] p = (int[]) effectBuffer.elementAt(i);
            heart.setPosition(x + p[0], y + p[1]);
            heart.draw(g);
        }
    }
}
