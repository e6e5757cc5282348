/*
 * Represents one scene actor. It loads its fields from a shared table of actor records and keeps
 * its position in fixed point. It draws its animation clip and runs a small bytecode script picked
 * from condition-guarded blocks: update calls processScript, which calls runNextBlock,
 * checkConditions, setScript and then tryRunScript, and tryRunScript calls runScript. Script op 10
 * starts a dialog on another actor through initDialog. That actor's advanceDialog steps the
 * dialog, drawDialog paints the portrait, effect bubble and paged text, and release clears it.
 * Static fields such as paused, stopped, dialogOpen and the text page range are shared by every
 * actor.
 */
package game.object;

import com.valvotia.mdl.ani.AnimationClip;
import com.valvotia.res.ResourceManager;
import com.valvotia.ui.SpeechBubble;

import game.Camera;
import game.GameCanvas;
import game.GameConstants;
import game.GameSettings;
import game.GameUtils;
import game.Progress;
import game.key.KeyInput;
import game.util.TextResources;

import javax.microedition.lcdui.Graphics;

public class GameObject implements GameConstants
{
    /**
     * Positions in the 68-character set: space is 0, lowercase starts at 1, uppercase at 27 and
     * digits at 53, so charsetLength is 68.
     */
    static final int digitBase = " abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.!?'".indexOf('0');
    static final int upperBase = " abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.!?'".indexOf('A');
    static final int lowerBase = " abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.!?'".indexOf('a');
    static final int charsetLength = " abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.!?'".length();

    /**
     * hasFlag, setFlags and clearFlags mask off the top two bits with 0x3fffffff. The large
     * negative masks used below therefore name only their low bits: -2147483647 (0x80000001) is
     * bit 0x1 and -2147483616 (0x80000020) is bit 0x20. Only load assigns the whole value.
     */
    public int flags;
    public AnimationClip animation;
    public int slot;
    public int dataIndex;
    public int classId;
    public int subType;
    /**
     * The record readShort falls back to when dataIndex is negative. While it stays -1, those
     * reads return 0.
     */
    public int spawnIndex = -1;
    public int param;
    /**
     * posX and posY hold 8 fractional bits, so pixel 100 is stored as 25600, and >> 8 recovers
     * pixels for drawing and hit tests.
     */
    public int posX;
    public int posY;
    public int frameCounter;
    public int phase;
    public int velocityX;
    public int velocityY;
    public int layer;
    public int command;
    public int modelId;
    public int animIndex;
    public int tickTimer;
    /**
     * Four-short buffers, the size that copyBounds writes.
     */
    public static short[] scratchShortsA = new short[4];
    public static short[] scratchShortsB = new short[4];
    public static boolean paused;
    public int targetState;
    public int cooldown = 0;
    public int gridX;
    public int gridY;
    public boolean scriptRunning;
    private GameObject owner;
    /**
     * vars[13] and vars[14] hold the current and previous command (see setCommandVars). Condition
     * op 7 in checkConditions reads them.
     */
    public int[] vars = new int[20];
    /**
     * Camera values shared by all actors, filled by updateCamera from Camera and targetX/targetY.
     */
    public static int cameraScale;
    public static int cameraAngle;
    public static int cameraCos;
    public static int targetX;
    public static int targetY;
    public static int cameraX;
    public static int cameraY;
    public static int cameraDistance;
    public boolean dead;
    public static int sessionTick;
    public int prevCommand;
    public int idleTicks;
    /**
     * Pixels the portrait has slid in, from 0 to 40. The bubble is placed when this reaches 40,
     * and text is held back until then.
     */
    private int revealTimer;
    public static boolean stopped;
    public int scriptPos;
    public int scriptPtr;
    public int scriptLen;
    public byte[] scriptCode;
    public byte[][] scripts;
    public byte[][] scriptBlocks;
    public short scriptIndex;
    public short scriptCursor = 0;
    public byte[] currentBlock;
    public short dialogMode;
    public short dialogSpeaker;
    public short dialogTarget;
    public short dialogLine;
    public boolean dialogActive;
    /**
     * SpeechBubble slot of this dialog's bubble. It is -1 until reveal places the bubble and again
     * after release.
     */
    private int windowIndex = -1;
    private String dialogText;
    /**
     * textStart and textEnd bound the page being shown. drawText moves textEnd back to the first
     * character that does not fit, and advanceDialog then starts the next page there. Being
     * static, one page range serves every actor.
     */
    private static int textStart;
    private static int textEnd;
    private short[] dialogFlags;
    /**
     * textColor is the colour a page starts in. defaultColor is the last colour drawText used, and
     * advanceDialog carries it into the next page.
     */
    private static int textColor;
    private static int defaultColor;
    public boolean waitingDialog;
    private int[] dialogLayout;
    public int effectId = -1;
    /**
     * Static gate for setEffect. Once an effect starts, no other starts until advanceDialog turns
     * the page and clears it.
     */
    public static boolean dialogOpen;
    AnimationClip bubbleAnim;
    AnimationClip portraitAnim;
    private int blinkTimer;
    /**
     * Matched by condition op 3, which sets it back to -1 when it matches so it is consumed once.
     */
    public static int pendingChoice;
    int stepCounter;
    public boolean visible;
    int auxValue;
    static int lineEnd;
    static int lineHeight;
    public static int fontHeight = GameConstants.FONT_HEIGHT;
    public static int fontWidth = GameConstants.FONT_WIDTH;
    /**
     * Computed once at class initialisation from the starting fontHeight, so later changes to
     * fontHeight do not change lineAdvance.
     */
    public static int lineAdvance = GameObject.fontHeight + 1;

    public GameObject()
    {
    }

    /**
     * Clears motion and timers, builds the clip at the pixel position if there is none and a model
     * is set, and reapplies animIndex. setAnim also applies the facing held in flag bit 0x1. It
     * then registers the actor with Progress and sets bit 0x80000 (1074266112 is 0x40080000, and
     * the top bits are masked off).
     */
    public void reset()
    {
        frameCounter = 0;
        phase = 0;
        velocityX = 0;
        velocityY = 0;
        tickTimer = 0;
        if (animation == null && modelId != -1)
        {
            animation = new AnimationClip(ResourceManager.animSets[modelId], posX >> 8, posY >> 8);
        }
        targetState = -1;
        setAnim(animIndex);
        Progress.registerObject(this);
        setFlags(1074266112);
    }

    public void onIdle()
    {
    }

    /**
     * Because + binds tighter than <<, the first line is (Camera.cameraX + 120) << 8, the centre
     * of the 240 by 320 area in fixed point. The angle from the camera to the target is split into
     * sine and cosine parts scaled by cameraScale.
     */
    private static void updateCamera()
    {
        cameraX = Camera.cameraX + 120 << 8;
        cameraY = Camera.cameraY + 160 << 8;
        int d = GameUtils.atan2(GameObject.targetX - GameObject.cameraX, GameObject.targetY - GameObject.cameraY);
        cameraAngle = GameUtils.scaleBySin(GameObject.cameraScale, d);
        cameraCos = GameUtils.scaleByCos(GameObject.cameraScale, d);
        // The scale defaults to 1280 only after the sine and cosine are taken, just before it
        // becomes a divisor. 1280 >> 8 is 5, so a 100-pixel gap gives cameraDistance 20.
        if (cameraScale <= 0)
        {
            GameObject.cameraScale = 1280;
        }
        GameObject.cameraDistance = GameUtils.approxMagnitude(Math.abs(GameObject.cameraX - GameObject.targetX) >> 8, Math.abs(GameObject.cameraY - GameObject.targetY) >> 8) / (GameObject.cameraScale >> 8);
    }

    public boolean isInView()
    {
        return GameUtils.containsPoint(Camera.viewRect, posX >> 8, posY >> 8);
    }

    /**
     * Flag bit 0x1, set by setFacing(-1), means direction -1. Otherwise the direction is 1.
     */
    public int getFacing()
    {
        return hasFlag(-2147483647) ? -1 : 1;
    }

    /**
     * Rejects -1. Any other value is written to record offset 3, the offset load reads command
     * from. The old value goes to prevCommand and both are copied into vars. Resetting idleTicks
     * also restarts the 5-tick key delay in advanceDialog. Command 119 refreshes the camera and
     * 124 sets flag 0x200000. Every accepted value returns true.
     */
    public boolean changeCommand(int newCommand)
    {
        if (newCommand == -1)
        {
            return false;
        }
        else
        {
            writeShort((short) 3, newCommand);
            prevCommand = command;
            command = newCommand;
            if (animation != null)
            {
                animation.setPlayMode(AnimationClip.PLAY_LOOP);
            }
            setCommandVars((short) prevCommand, (short) command);
            idleTicks = 0;
            switch (newCommand)
            {
                default:
                    break;

                case 119:
                    GameObject.updateCamera();
                    break;

                case 124:
                    setFlags(1075838976);
                    break;
            }
            switch (prevCommand)
            {
                default:
                    return true;
            }
        }
    }

    /**
     * True only while the last frame of animIndex is showing and its frame tick is 0. Without a
     * clip it is false.
     */
    public boolean isAnimFinished()
    {
        if (animation == null)
        {
            return false;
        }
        if (animation.isLastFrame(animIndex, animation.getFrame()) && animation.getFrameTick() == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Refuses while slot is already non-negative. For a record, it reads the fields at fixed
     * offsets, and offsets 8 and 9 hold pixel positions that are shifted into fixed point. slot is
     * assigned only when the load succeeds.
     */
    public boolean load(int slotIndex, int dataIndex, boolean force)
    {
        if (slot >= 0)
        {
            return false;
        }
        this.dataIndex = dataIndex;
        if (this.dataIndex >= 0)
        {
            flags = readShort(2);
            // Bit 0x2 is what despawn sets and writes back to offset 2, so a despawned record is
            // not loaded again unless force is true.
            if (!force && hasFlag(-2147483646))
            {
                return false;
            }
            classId = readShort(0);
            posX = readShort(8) << 8;
            posY = readShort(9) << 8;
            layer = readShort(4);
            subType = readShort(5);
            param = readShort(14);
            modelId = ResourceManager.classModels[classId];
            if (GameSettings.debug && hasFlag(-2147483640) && modelId > 0 && ResourceManager.animSets[modelId] == null)
            {
                System.out.println("m_classID>>=" + classId + "   \u6807\u5FD7\u6CA1\u70B9\u4F60\u90FD\u4E0D\u77E5\u9053\u554A  \u6211\u64CD!!!\u6709\u6728\u6709~");
            }
            animIndex = readShort(7);
            command = readShort(3);
        }
        else
        {
            // With no record the flags are set directly, so hasFlag sees bits 0x4 and 0x8.
            flags = 0x8000000c;
        }
        slot = slotIndex;
        return true;
    }

    /**
     * The offset is masked to 0-255 and added to the record's start in actorOffsets. Spawned
     * actors have a negative dataIndex and read their template record through spawnIndex.
     */
    public short readShort(int offset)
    {
        if (dataIndex < 0)
        {
            return readShortAt(offset, spawnIndex);
        }
        else
        {
            return ResourceManager.actorData[(offset & 0xff) + ResourceManager.actorOffsets[dataIndex]];
        }
    }

    public short readShortAt(int offset, int index)
    {
        if (index < 0)
        {
            return 0;
        }
        else
        {
            return ResourceManager.actorData[(offset & 0xff) + ResourceManager.actorOffsets[index]];
        }
    }

    public boolean hasFlag(int mask)
    {
        int bits = mask & 0x3fffffff;
        return (flags & bits) == bits;
    }

    /**
     * Paint exceptions are printed with dataIndex and swallowed, so one bad actor does not stop
     * the frame.
     */
    public void draw(Graphics graphics)
    {
        if (animation == null)
        {
            return;
        }
        animation.setPosition(posX >> 8, posY >> 8);
        if (!isInView())
        {
            return;
        }
        try
        {
            animation.paint(graphics, null);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            System.out.println(dataIndex);
        }
    }

    /**
     * Flag 0x20 is set by op 10 on the speaker of a mode 0 dialog and cleared by release. While it
     * is set, that actor's own script does not run and this returns false.
     */
    public boolean update()
    {
        if (hasFlag(-2147483616))
        {
            return false;
        }
        else
        {
            processScript();
            return true;
        }
    }

    /**
     * When runScript reports the end, the script is dropped so the next processScript picks a new
     * block. A false result leaves scriptPtr where it stopped, and the script resumes there.
     */
    public boolean tryRunScript()
    {
        if (dead)
        {
            return false;
        }
        if (GameObject.paused)
        {
            return false;
        }
        if (GameObject.stopped)
        {
            return false;
        }
        if (runScript())
        {
            scriptRunning = false;
            scriptCode = null;
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Paints every frame. Modes 0, 1 and 3 draw the portrait and then the text, and mode 2 draws
     * text only.
     */
    public void drawDialog(Graphics graphics)
    {
        // The effect bubble of a sign plays above the speaker until its action ends.
        if (bubbleAnim != null && GameCanvas.drawAnimation(graphics, bubbleAnim))
        {
            bubbleAnim = null;
        }
        switch (dialogMode)
        {
            case 0:
            case 1:
            case 3:
                if (isDialogEmpty())
                {
                    return;
                }
                // Portrait x depends on the speaker. Speaker 1 uses cameraX + 200 - 65, speaker 2
                // uses cameraX - 10, and speaker 3 sits 60 pixels up and left of the bubble. Any
                // other speaker slides with revealTimer: at 20 it sits at cameraX + 20.
                if (dialogTarget >= 0 && portraitAnim != null)
                {
                    portraitAnim.setAction(dialogTarget);
                    if (dialogSpeaker == 1)
                    {
                        // The bubble's width, which its layout takes from the defaults once the
                        // reveal places it.
                        portraitAnim.setPosition((Camera.cameraX + defaultDialogLayout()[3]) - 36 - 29, (320 + Camera.cameraY) - 56);
                    }
                    else if (dialogSpeaker == 2)
                    {
                        portraitAnim.setPosition((Camera.cameraX - 10) + 0, (320 + Camera.cameraY) - 56);
                    }
                    else if (dialogSpeaker == 3)
                    {
                        // This portrait stands by the bubble, so it shows once the reveal has
                        // placed the bubble.
                        if (windowIndex < 0)
                        {
                            return;
                        }
                        portraitAnim.setPosition((Camera.cameraX + SpeechBubble.slots[windowIndex][1]) - 60, SpeechBubble.slots[windowIndex][2] - 60);
                    }
                    else
                    {
                        portraitAnim.setPosition(Camera.cameraX + revealTimer, (320 + Camera.cameraY) - 46);
                    }
                    drawPortrait(graphics);
                    // Returning here keeps the text hidden while the portrait is still sliding in.
                    if (revealTimer < 40)
                    {
                        return;
                    }
                }
                // Slot field 8 equal to 1 is taken as the bubble being ready for text. Text is
                // drawn only then; without a portrait the bubble is not placed (windowIndex -1)
                // until revealTimer reaches 40.
                if (windowIndex >= 0 && SpeechBubble.slots[windowIndex][8] == 1)
                {
                    if (SpeechBubble.slots[windowIndex][13] == 2)
                    {
                        drawText(graphics, dialogText, dialogFlags, 2, textStart, dialogLayout, 0x552d10);
                        break;
                    }
                    drawText(graphics, dialogText, dialogFlags, 2, textStart, dialogLayout, 0x552d10);
                }
                break;

            // Mode 2 has no portrait and draws text as soon as the bubble slot is ready.
            case 2:
                if (SpeechBubble.slots[windowIndex][8] == 1)
                {
                    drawText(graphics, dialogText, dialogFlags, 2, textStart, dialogLayout, 0x552d10);
                }
                break;
        }
    }

    /**
     * Draws from the corner so the positions set in drawDialog are the top-left corner.
     */
    public final void drawPortrait(Graphics graphics)
    {
        if (portraitAnim == null)
        {
            return;
        }
        else
        {
            portraitAnim.setDrawMode(AnimationClip.DRAW_CORNER);
            GameCanvas.drawAnimation(graphics, portraitAnim);
            return;
        }
    }

    /**
     * Draws the characters from startIndex up to the static textEnd inside bounds (x at 1, y at 2,
     * width at 3). signs change line breaks, effects and colour as characters are drawn, and at
     * most maxLines lines fit. outlineColor, when non-negative, draws a one-pixel outline in the
     * system-font path.
     */
    public void drawText(Graphics graphics, String text, short signs[], int maxLines, int startIndex, int bounds[], int outlineColor)
    {
        int cursorX = bounds[1];
        int cursorY = bounds[2];
        int lineCount = 0;
        graphics.setColor(textColor);
        // The bound is the static textEnd. Setting it to idx on overflow ends the loop at the next
        // check and marks where the next page begins.
        for (int idx = startIndex; idx < textEnd; idx++)
        {
            boolean forceSwitchLine = false;
            // signs holds triples of (text index, sign type, argument)
            for (int signIndex = 0, signPos = 0; signIndex < signs.length / 3; signIndex++, signPos += 3)
            {
                if (idx != signs[signPos])
                {
                    continue;
                }
                switch (signs[signPos + 1])
                {
                    case 0:
                        forceSwitchLine = true;
                        break;

                    case 1:
                        // Effect arguments are 1-based, so argument 3 calls setEffect(2).
                        // setEffect ignores it while dialogOpen is set.
                        setEffect(signs[signPos + 2] - 1);
                        break;

                    case 2:
                    {
                        short colorId = signs[signPos + 2];
                        graphics.setColor(GameCanvas.colorOf(colorId));
                        if (GameCanvas.font != null)
                        {
                            GameCanvas.font.setColor(GameCanvas.colorOf(colorId));
                        }
                        break;
                    }

                    case 3:
                        graphics.setColor(GameCanvas.colorOf(0));
                        break;

                    default:
                        System.out.println("matchDialogSign():no match the dialog text sign = " + signs[signPos + 1]);
                        break;
                }
                // Only the first sign found at this index is applied.
                break;
            }

            char ch = text.charAt(idx);
            // Captures the colour after any sign. When the loop ends it holds the last colour
            // used, which advanceDialog carries to the next page.
            defaultColor = graphics.getColor();
            if (GameCanvas.font != null)
            {
                // A line wraps when the next character would pass bounds[1] + bounds[3]. lineCount
                // counts wraps, so with maxLines 2 the second wrap ends the page at that
                // character.
                if (forceSwitchLine || cursorX + GameCanvas.font.getCharWidth() > bounds[1] + bounds[3])
                {
                    lineCount++;
                    cursorX = bounds[1];
                    cursorY += GameCanvas.font.getHeight() + 2;
                    if (lineCount >= maxLines)
                    {
                        textEnd = idx;
                        continue;
                    }
                }
                GameCanvas.font.drawStyledString(graphics, 1, String.valueOf(ch), cursorX, cursorY, defaultColor, 0x62272f, 20);
                cursorX += GameCanvas.font.getCharWidth();
            }
            else
            {
                if (forceSwitchLine || cursorX + graphics.getFont().charWidth(ch) > bounds[1] + bounds[3])
                {
                    lineCount++;
                    // The system-font path indents wrapped lines by 4 pixels and steps down by
                    // FONT_HEIGHT. The bitmap path steps down by the font height plus 2.
                    cursorX = bounds[1] + 4;
                    cursorY += FONT_HEIGHT;
                    if (lineCount >= maxLines)
                    {
                        textEnd = idx;
                        continue;
                    }
                }
                // Four copies shifted by one pixel form the outline, and the glyph is then drawn
                // over them in defaultColor.
                if (outlineColor >= 0)
                {
                    graphics.setColor(outlineColor);
                    graphics.drawChar(ch, cursorX + 1, cursorY, 20);
                    graphics.drawChar(ch, cursorX - 1, cursorY, 20);
                    graphics.drawChar(ch, cursorX, cursorY + 1, 20);
                    graphics.drawChar(ch, cursorX, cursorY - 1, 20);
                }
                graphics.setColor(defaultColor);
                graphics.drawChar(ch, cursorX, cursorY, 20);
                cursorX += graphics.getFont().charWidth(ch);
            }
            // Reaching the last character sets textEnd to the full length, which advanceDialog
            // takes to mean the last page.
            if (idx == text.length() - 1)
            {
                textEnd = text.length();
            }
        }

        defaultColor = graphics.getColor();
    }

    /**
     * Actors with a negative modelId never advance a clip.
     */
    public void updateAnim()
    {
        if (modelId < 0)
        {
            return;
        }
        if (animation != null)
        {
            animation.update();
        }
    }

    /**
     * Block selection runs only when no script is running and subType is non-negative. The command
     * vars are cleared after selection, so conditions see the command changes made since the
     * previous selection. A newly chosen script starts running in the same call.
     */
    public final boolean processScript()
    {
        if (subType > -1 && !scriptRunning)
        {
            runNextBlock(this);
            clearCommandVars();
        }
        if (scriptRunning)
        {
            tryRunScript();
            return true;
        }
        return false;
    }

    public void setOwner(GameObject owner)
    {
        this.owner = owner;
    }

    /**
     * scriptPos counts ops against scriptLen, and scriptPtr is the byte offset. Both advance
     * before an op runs, so after a false return the next call continues at the following op. The
     * method returns true once all ops have run.
     */
    private boolean runScript()
    {
        int lastIndex = -1;
        while (scriptPos < scriptLen)
        {
            scriptPos++;
            // The default case reads no operands, so an unhandled opcode moves scriptPtr by one
            // byte only.
            byte op = scriptCode[scriptPtr++];
            switch (op)
            {
                case 10:
                {
                    short mode = (short)readScriptInt(op, 0);
                    short objectId = (short)readScriptInt(op, 1);
                    short speaker = (short)readScriptInt(op, 2);
                    // The target is stored 1-based. Script value 0 becomes -1, meaning no
                    // portrait, and 1 becomes 0.
                    short targetSlot = (short)(readScriptInt(op, 3) - 1);
                    short lineIndex = (short)readScriptInt(op, 4);
                    GameObject other = null;
                    if (objectId >= 0)
                    {
                        other = Progress.getObjectById(objectId);
                    }
                    // With no such object the line has no speaker: it is skipped and the script
                    // goes on.
                    if (other == null)
                    {
                        break;
                    }
                    other.dialogMode = mode;
                    // If the actor already shows a dialog, a mode 1 request returns true and ends
                    // this script here. Any other mode removes the old bubble before the new line
                    // replaces it.
                    if (other.dialogActive)
                    {
                        if (other.dialogMode == 1)
                        {
                            return true;
                        }
                        if (other.windowIndex >= 0)
                        {
                            SpeechBubble.removeBubble(other.windowIndex);
                        }
                    }
                    other.dialogSpeaker = speaker;
                    other.dialogTarget = targetSlot;
                    other.dialogLine = lineIndex;
                    other.dialogActive = true;
                    // Mode 0 links the speaker back to this runner, sets flag 0x20 to stop the
                    // speaker's own script, and returns false so this script pauses for the tick.
                    // Other modes start the line and carry on.
                    if (other.dialogMode == 0)
                    {
                        other.setOwner(this);
                        waitingDialog = true;
                        other.setFlags(-2147483616);
                        other.initDialog();
                        return false;
                    }
                    other.initDialog();
                    break;
                }

                case 16:
                {
                	int variable = readScriptInt(op, 0);
                    int mode = readScriptInt(op, 1);
                    int value = readScriptInt(op, 2);
                    // Mode 0 adds. Any other mode stores the value cut to 16 bits, so 70000
                    // becomes 4464.
                    if (mode == 0)
                    {
                        Progress.variables[variable] += value;
                    }
                    else
                    {
                        Progress.variables[variable] = (short) value;
                    }
                    break;
                }

                // An index of -1 skips loading a command set but still stops. stopped is static,
                // so tryRunScript returns false for every actor.
                case 27:
                {
                    int index = readScriptInt(op, 0);

                    if (index >= 0)
                    {
                        KeyInput.loadCommands(ResourceManager.commandSets[index]);
                        KeyInput.reset();
                    }
                    GameObject.stopped = true;
                    return false;
                }

                default:
                {
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Levels 0 and 1 take line dialogLine from a '|'-separated text resource, and other levels
     * index Progress.texts. The signs come from the same index. The page starts as the whole text
     * in white. A portrait clip is made when dialogTarget is non-negative. An empty line whose
     * first sign is an effect only starts that effect.
     */
    public void initDialog(){
        revealTimer = 0;
        if(GameCanvas.levelIndex==0){
        	dialogText=TextResources.getInstance().get("LEVEL_1_DIALOG");
        	dialogText=GameUtils.splitString(dialogText, "|")[dialogLine];
        }else
        if(GameCanvas.levelIndex==1){
        	dialogText=TextResources.getInstance().get("LEVEL_2_DIALOG");
        	dialogText=GameUtils.splitString(dialogText, "|")[dialogLine];
        }else{
            dialogText = Progress.texts[dialogLine];
        }
        dialogFlags = Progress.dialogSigns[dialogLine];
        textStart = 0;
        textEnd = dialogText.length();
        textColor = 0xffffff;
        if (dialogTarget >= 0)
        {
            spawnEffect(1);
        }
        if (isDialogEmpty())
        {
            setEffect(dialogFlags[2] - 1);
            return;
        }
    }
    
    /**
     * Returns true when the dialog is finished. Mode 0 turns pages on a key press and mode 1 turns
     * them on a timer. Any other mode always returns false.
     */
    public boolean advanceDialog()
    {
        switch (dialogMode)
        {
            default:
                break;

            case 0:
                if (isDialogEmpty())
                {
                    // An empty line ends once bubbleAnim is cleared, which drawDialog does when
                    // the bubble animation ends.
                    return bubbleAnim == null;
                }
                if (revealTimer < 40)
                {
                    return reveal();
                }
                idleTicks++;
                if (SpeechBubble.slots[windowIndex][8] == 1)
                {
                    // The page must be shown for at least 5 ticks before key 16384 is accepted,
                    // which stops one press from skipping pages.
                    if (idleTicks >= 5 &&(KeyInput.isPressed(16384)))
                    {
                        dialogOpen = false;
                        if (textEnd == dialogText.length())
                        {
                            idleTicks = 0;
                            SpeechBubble.removeBubble(windowIndex);
                            return true;
                        }
                        // The next page starts where drawText stopped. textEnd is reset to the
                        // full length so drawText measures the page again.
                        textStart = textEnd;
                        textEnd = dialogText.length();
                        textColor = defaultColor;
                        KeyInput.reset();
                    }
                }
                break;

            case 1:
                if (isDialogEmpty())
                {
                    return bubbleAnim == null;
                }
                if (revealTimer < 40)
                {
                    return reveal();
                }
                blinkTimer++;
                // With blinkTimer > 20, pages turn automatically every 21 ticks once the bubble is
                // ready.
                if (SpeechBubble.slots[windowIndex][8] == 1 && blinkTimer > 20)
                {
                    dialogOpen = false;
                    blinkTimer = 0;
                    if (textEnd == dialogText.length())
                    {
                        SpeechBubble.removeBubble(windowIndex);
                        return true;
                    }
                    textStart = textEnd;
                    textEnd = dialogText.length();
                    textColor = defaultColor;
                }
                break;
        }
        return false;
    }

    /**
     * Slides the portrait in by 4 pixels a tick (modes 0 and 1). 10 ticks of 4 reach 40. The
     * bubble is placed only on the tick that crosses 40.
     */
    private boolean reveal()
    {
        revealTimer += 4;
        if (revealTimer >= 40)
        {
            // The bubble is placed from the default layout with a margin of 5. The text bounds
            // copy the slot's position, keep width 200 and use height 30. The bubble is then moved
            // by the camera offset.
            int margin = 5;
            int[] bounds = defaultDialogLayout();
            windowIndex = SpeechBubble.placeBubble(1, bounds[1], bounds[2], bounds[3], bounds[4], margin, SpeechBubble.accentColor, true, 2);
            dialogLayout = (new int[] {0, SpeechBubble.slots[windowIndex][1],SpeechBubble.slots[windowIndex][2], bounds[3], 30});
            SpeechBubble.moveBubble(windowIndex, Camera.cameraX + dialogLayout[1], Camera.cameraY + dialogLayout[2]);
        }
        return false;
    }

    /**
     * dialogFlags must already be set by initDialog. The result is true only when the first sign
     * has type 1 and the text is empty.
     */
    public boolean isDialogEmpty()
    {
        if (dialogFlags.length > 0 && dialogFlags[1] == 1 && dialogText.length() <= 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns a new array on each call. Index 0 is not read here, x is 40, y is 220, the width is
     * 200 and the height is 50.
     */
    private int[] defaultDialogLayout()
    {
        return (new int[] {
            0, 40, 220, 200, 50
        });
    }

    /**
     * Ignored while another effect holds dialogOpen or when the id is the one already set, so an
     * effect plays at most once per page.
     */
    public final void setEffect(int effectId)
    {
        if (!dialogOpen && this.effectId != effectId)
        {
            this.effectId = effectId;
            spawnEffect(0);
            dialogOpen = true;
        }
    }

    /**
     * Maps the kind to an animation id. A clip is made only when the id equals the bubble or
     * portrait id, and only when that clip does not exist yet. Kinds 4 and 5 give no id.
     */
    public final void spawnEffect(int kind)
    {
        short animId = -1;
        switch (kind)
        {
            default:
                break;

            case 0:
            	animId = ResourceManager.bubbleAnimId;
                break;

            case 1:
            	animId = ResourceManager.portraitAnimId;
                break;

            case 2:
            	animId = ResourceManager.effectAnimId;
                break;

            case 3:
            	animId = ResourceManager.overlayAnimId;
                break;

            case 4:
                animId = -1;
                break;

            case 5:
                animId = -1;
                break;
        }
        if (bubbleAnim == null && animId == ResourceManager.bubbleAnimId)
        {
            // The bubble is centred between bounds[0] and bounds[2] and sits 20 pixels above
            // bounds[1]. At pixel x 100 with bounds -10 and 10 it starts at x 100. The actor's
            // clip must exist.
            int spawnX = (posX >> 8) + (animation.bounds[0] + animation.bounds[2]) / 2;
            int spawnY = (posY >> 8) + animation.bounds[1] - 20;
            bubbleAnim = new AnimationClip(ResourceManager.animSets[animId], spawnX, spawnY, effectId);
        }
        else if (portraitAnim == null && animId == ResourceManager.portraitAnimId)
        {
            portraitAnim = new AnimationClip(ResourceManager.animSets[animId]);
        }
    }

    /**
     * Ends the dialog. It frees the runner waiting on it, clears flag 0x20 so this actor's own
     * script can run again, and drops the text and portrait.
     */
    public void release()
    {
        dialogActive = false;
        windowIndex = -1;
        if (owner != null)
        {
            owner.waitingDialog = false;
            owner = null;
            clearFlags(-2147483616);
        }
        dialogText = null;
        dialogFlags = null;
        dialogLayout = null;
        portraitAnim = null;
    }

    /**
     * The row is the opcode. The byte width comes from Progress.paramSizes, so a width of 2 reads
     * two bytes and moves scriptPtr by 2.
     */
    public int readScriptInt(int row, int col)
    {
        byte len = Progress.paramSizes[row][col];
        
        int value = GameUtils.bytesToInt(scriptCode, scriptPtr, len);
        scriptPtr += len;
        return value;
    }

    // Starts the script of the first block, from the current index on, whose conditions hold.
    public void runNextBlock(GameObject target)
    {
        int blockIndex = target.scriptIndex;
        while (blockIndex < target.scripts.length)
        {
            target.currentBlock = target.scripts[blockIndex];
            switch (target.currentBlock[0])
            {
                default:
                    target.scriptCursor = 1;
                    if (checkConditions(target))
                    {
                        // The next search starts after the matched block and wraps: with 3 blocks,
                        // a match at block 2 sets the index to 0.
                        target.scriptIndex = (short)((blockIndex + 1) % target.scripts.length);
                        target.scriptRunning = true;
                        setScript(target, target.scriptBlocks[blockIndex]);
                        return;
                    }
                    blockIndex++;
                    continue;
            }
        }
        // With no match the search restarts from the first block on the next call.
        target.scriptIndex = 0;
    }

    /**
     * The first byte is the op count, and ops start at byte 1. The script is stored on the actor
     * this is called on.
     */
    public void setScript(GameObject runner, byte[] script)
    {
        scriptCode = script;
        scriptPtr = scriptPos = 0;
        scriptLen = scriptCode[scriptPtr++];
    }

    /**
     * The conditions are joined with AND. The loop stops at the first false one, and a block with
     * a count of 0 always passes.
     */
    private static boolean checkConditions(GameObject target)
    {
        boolean result = true;
        int count = 0;
        int checkPos = 0;
        byte condCount = target.currentBlock[(target.scriptCursor++)];
        while (result && count < condCount)
        {
            count++;
            byte op = target.currentBlock[(target.scriptCursor++)];
            switch (op)
            {
                default:
                    break;

                case 0:
                {
                    int first = Progress.readParam(target, op, 0);
                    int second = Progress.readParam(target, op, 1);
                    int third = Progress.readParam(target, op, 2);
                    int v1 = Progress.states[first];
                    result = Progress.compare(v1, second, third);
                    break;
                }

                case 2:
                {
                    int first = Progress.readParam(target, op, 0);
                    int second = Progress.readParam(target, op, 1);
                    int third = Progress.readParam(target, op, 2);
                    result = Progress.compare(Progress.variables[first], second, third);
                    break;
                }

                case 3:
                {
                    int first = Progress.readParam(target, op, 0);
                    int parsed = Integer.parseInt(Progress.texts[first].trim());
                    result = pendingChoice == parsed;
                    if (result)
                    {
                        pendingChoice = -1;
                    }
                    break;
                }

                case 5:
                {
                    int first = Progress.readParam(target, op, 0);
                    int second = Progress.readParam(target, op, 1);
                    result = Progress.checkKey(second);
                    if (result)
                    {
                        KeyInput.reset();
                    }
                    break;
                }

                case 6:
                {
                    int first = Progress.readParam(target, op, 0);
                    int second = Progress.readParam(target, op, 1);
                    int third = Progress.readParam(target, op, 2);
                    int fourth = Progress.readParam(target, op, 3);
                    GameObject other = Progress.getObjectById(first);
                    // If the actor is missing or the index is out of range, the result keeps its
                    // prior true value and the condition passes. Op 7 does the same for a missing
                    // actor.
                    if (other != null && other.vars != null && second < other.vars.length)
                    {
                        result = Progress.compare(other.vars[second], third, fourth);
                    }
                    break;
                }

                case 7:
                {
                    int first = Progress.readParam(target, op, 0);
                    int second = Progress.readParam(target, op, 1);
                    int third = Progress.readParam(target, op, 2);
                    GameObject other = Progress.getObjectById(first);
                    if (other != null)
                    {
                        if (third == 0)
                        {
                            result = other.vars[13] == second;
                        }
                        else
                        {
                            result = other.vars[14] == second;
                        }
                    }
                    break;
                }

                case 8:
                {
                    int first = Progress.readParam(target, op, 0);
                    int second = Progress.readParam(target, op, 1);
                    int third = Progress.readParam(target, op, 2);
                    GameObject objA = Progress.getObjectById(first);
                    GameObject objB = Progress.getObjectById(second);
                    // A third value of 1 passes when the two do not intersect, 0 passes when they
                    // do, and any other value fails.
                    if (!Progress.intersects(objA, objB) && third == 1)
                    {
                        result = true;
                    }
                    else if (Progress.intersects(objA, objB) && third == 0)
                    {
                        result = true;
                    }
                    else
                    {
                        result = false;
                    }
                    break;
                }

                case 9:
                {
                    int first = Progress.readParam(target, op, 0);
                    int second = Progress.readParam(target, op, 1);
                    result = Progress.states[first] == second;
                    break;
                }
            }
        }
        return result;
    }

    public void destroyAnim()
    {
        if (animation != null)
        {
            animation.release();
            animation = null;
        }
    }

    /**
     * When it returns true it also frees the slot by setting it to -1. It refuses for flag 0x200,
     * which despawn clears.
     */
    public boolean isDestroyable()
    {
        if (slot < 0)
        {
            return false;
        }
        if (GameCanvas.targetX >= 0 && targetState >= 0)
        {
            return false;
        }
        if (hasFlag(-2147483136))
        {
            return false;
        }
        slot = -1;
        return true;
    }

    /**
     * Does nothing for a negative dataIndex, so spawned copies never write into their template
     * record.
     */
    public void writeShort(short offset, int value)
    {
        if (dataIndex < 0)
        {
            return;
        }
        if (dataIndex >= 0)
        {
            ResourceManager.actorData[(offset & 0xff) + ResourceManager.actorOffsets[dataIndex]] = (short)value;
        }
    }

    private void setCommandVars(short first, short second)
    {
        vars[13] = second;
        vars[14] = first;
    }

    private void clearCommandVars()
    {
        vars[13] = -1;
        vars[14] = -1;
    }

    /**
     * Only the low 30 bits can be set. The same mask applies in clearFlags.
     */
    public void setFlags(int mask)
    {
        flags |= mask & 0x3fffffff;
    }

    public void clearFlags(int mask)
    {
        flags &= ~(mask & 0x3fffffff);
    }

    /**
     * Creates an actor from the template in actorSlots[index]. The template's type, class,
     * animation and layer are copied, with the position taken from the arguments unless they are
     * -1. If there is no template, the new actor is despawned and null is returned.
     */
    public static GameObject spawn(int index, int posX, int posY, boolean flipped)
    {
        GameCanvas.setPendingType(index);
        GameObject spawned = GameCanvas.activateActor(-1, true);
        if (spawned == null)
        {
            return null;
        }
        if (GameCanvas.actorSlots[index] != -1)
        {
            GameObject source = GameCanvas.actors[GameCanvas.actorSlots[index]];
            // A coordinate of -1 copies the template's. Other values are fixed point like posX.
            if (posX == -1)
            {
                spawned.posX = source.posX;
            }
            else
            {
                spawned.posX = posX;
            }
            if (posY == -1)
            {
                spawned.posY = source.posY;
            }
            else
            {
                spawned.posY = posY;
            }
            spawned.layer = source.layer;
            spawned.classId = source.classId;
            spawned.animIndex = source.animIndex;
            spawned.subType = source.subType;
            spawned.modelId = spawned.classId < 0 ? -1 : ResourceManager.classModels[spawned.classId];
            // Facing is set before reset. It is kept in flag bit 0x1, so setAnim inside reset
            // applies it to a clip created there.
            spawned.setFacing(flipped ? -1 : 1);
            spawned.reset();
            // From here on, readShort reads the template record.
            spawned.spawnIndex = index;
            if (spawned.animIndex != -1)
            {
                spawned.setAnim(spawned.animIndex);
            }
            spawned.setFlags(-2147483640);
            spawned.setFlags(-2147483644);
        }
        else
        {
            spawned.despawn(false);
            return null;
        }
        return spawned;
    }

    public static GameObject getObject(int index)
    {
        if (GameCanvas.actorSlots[index] >= 0)
        {
            return GameCanvas.actors[GameCanvas.actorSlots[index]];
        }
        else
        {
            return null;
        }
    }

    /**
     * animIndex is stored even without a clip, so reset can apply it later. The clip takes the
     * current facing and position, and flag 0x400000 is set.
     */
    public void setAnim(int animIndex)
    {
        this.animIndex = animIndex;
        if (animation == null)
        {
            return;
        }
        animation.setDirection(getFacing());
        animation.setPosition(posX >> 8, posY >> 8);
        animation.setAction(animIndex);
        setFlags(1077936128);
        stepCounter = 0;
    }

    /**
     * Marks the actor gone and writes its flags back to its record, then frees its slot and clip.
     */
    public void despawn(boolean immediate)
    {
        if (slot < 0)
        {
            return;
        }
        // Sets 0x100, clears 0x200 and sets 0x2, and immediate adds 0x400. Bit 0x2 is the one load
        // checks before reloading the record.
        setFlags(-2147483392);
        clearFlags(-2147483136);
        setFlags(-2147483646);
        if (immediate)
        {
            setFlags(-2147482624);
        }
        frameCounter = 0;
        if (dataIndex >= 0)
        {
            // Only the low 8 bits and bits 28 and 29 are written back to offset 2, where load
            // reads flags.
            writeShort((short)2, flags & 0x300000ff);
        }
        // The next actor is saved before deactivation so the draw list head can move to it if this
        // actor was first.
        int current = slot;
        int next = GameCanvas.nextActor[current];
        if (GameCanvas.deactivateActor(slot) != null)
        {
            destroyAnim();
            if (GameCanvas.drawFirst == current)
            {
                GameCanvas.drawFirst = next;
            }
        }
        writeShort((short)2, flags & 0x300000ff);
    }

    /**
     * A direction of 0 leaves the facing unchanged.
     */
    public void setFacing(int dir)
    {
        if (dir < 0)
        {
            setFlags(-2147483647);
            if (animation != null)
            {
                animation.setDirection(-1);
            }
        }
        else if (dir > 0)
        {
            clearFlags(-2147483647);
            if (animation != null)
            {
                animation.setDirection(1);
            }
        }
    }

    /**
     * True when any bit of attr is set in the class's attributes.
     */
    public boolean hasAttribute(int attr)
    {
        if ((ResourceManager.classAttributes[classId] & attr) != 0)
        {
            return true;
        }
        return false;
    }

    public boolean hasAnimFlag()
    {
        return animation.hasFlag(AnimationClip.FLAG_END);
    }

    /**
     * Takes values 0-3 when which is 1, otherwise values 4-7, and shifts them by the pixel
     * position. out needs room for 4 values.
     */
    public void copyBounds(int which, short[] out)
    {
        int offset = which != 1 ? 4 : 0;
        System.arraycopy(animation.bounds, offset, out, 0, 4);
        GameUtils.moveRect(out, posX >> 8, posY >> 8);
    }

    public void paintExtra(Graphics graphics)
    {
    }

    public void onEvent(int event, boolean flag)
    {
    }

    /**
     * Draws up to maxLines lines. In wrap mode lines split at '|'. Otherwise each line takes step
     * characters, cut back to the last space if there is one. Lines above y 0 are skipped. lineEnd
     * is -1 when all the text fit, or else the start of the rest.
     */
    public static boolean drawTextLines(Graphics graphics, String text, int start, int x, int y, int color, int maxLines, int step, boolean wrap, int lineHeight, int extra)
    {
        GameObject.lineHeight = lineHeight;
        graphics.setClip(0, 0, 240, 320);
        int end = start;
        int length = text.length();
        for (; maxLines > 0; maxLines--)
        {
            if (wrap)
            {
                while (end < length && text.charAt(end) != '|')
                {
                    end++;
                }
            }
            else
            {
                // For "hello world foo" with start 0 and step 8, end lands on 'r' at 8 and backs
                // up to the space at 5. end then becomes 6, so the line is "hello " and the next
                // one starts at 6.
                end += step;
                if (end < length)
                {
                    while (end > start && text.charAt(end) != ' ')
                    {
                        end--;
                    }
                    if (end > start)
                    {
                        end++;
                    }
                    else
                    {
                        // A word longer than step is cut at step characters.
                        end = start + step;
                    }
                }
                else
                {
                    end = length;
                }
            }
            // A line below 320 stops drawing and returns false without updating lineEnd.
            if (y > 320)
            {
                return false;
            }
            if (y > 0)
            {
                drawTextRun(graphics, text, start, end, x, y, color, extra);
            }
            if (end == length)
            {
                lineEnd = -1;
                return y < 0;
            }
            if (GameCanvas.font != null)
            {
                y += GameCanvas.font.getHeight();
            }
            else
            {
                y += lineAdvance;
            }
            if (wrap)
            {
                // This skips the '|' separator.
                end++;
            }
            start = end;
        }
        // Both point at the first undrawn character, so a caller can continue from there.
        lineEnd = start;
        textEnd = start;
        return y < 0;
    }

    /**
     * With the bitmap font, each character is drawn on its own with a fixed second colour of
     * 0xffe45f, and x advances by that character's width.
     */
    public static void drawTextRun(Graphics graphics, String text, int start, int end, int x, int y, int color, int extra)
    {
        int offset = 0;
        if (GameCanvas.font == null)
        {
            // Without the bitmap font the run is drawn in the system font.
            graphics.setColor(color);
            graphics.drawSubstring(text, start, end - start, x, y, 20);
            return;
        }
        for (int k = start; k < end; k++)
        {
            char ch = text.charAt(k);
            GameCanvas.font.drawString(graphics, String.valueOf(ch), x + offset, y, color, 0xffe45f, -1, (byte)0);
            offset += GameCanvas.font.stringWidth(String.valueOf(ch));
        }
    }
}
