/*
 * Runs a three-lane car shooting game as a MIDlet laid out for a 128 by 128 screen. The player's
 * car dodges cars coming down the road and fires at a boss car sharing its lane, while a menu
 * canvas, a name form and two HTTP forms handle scores. One Timer calls TickTask every timerPeriod
 * milliseconds, and TickTask picks the work from screenState: GameCanvas.updateGame in state 10,
 * the global score form in 12, the submit form in 11, and MenuCanvas.updateMenu in every other
 * state. The key handlers on both canvases only set flags and fields on the shared ChicagoWars
 * instance, which each nested class receives in its constructor and reads and writes directly.
 * High scores, the last name, email and country, and the unlocked mission travel as one delimited
 * string that startApp reads through ScoreStore and NameEntryForm writes back.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Holds every piece of state that the canvases, forms and tick task share. The constructor builds
 * both canvases before startApp runs, and that order matters because resetState writes straight
 * into GameCanvas fields.
 */
public class ChicagoWars extends MIDlet {

Display display;

MenuCanvas menuCanvas;

GameCanvas gameCanvas;

/**
 * startApp replaces both the task and the timer with new instances before anything is scheduled,
 * so these first values only fill the fields until then.
 */
ChicagoWars.TickTask tickTask = new ChicagoWars.TickTask(this);
Timer timer = new Timer();
ChicagoWars.SubmitScoreForm submitForm;
ChicagoWars.GlobalScoreForm scoreForm;

Font textFont;

/**
 * Set by MenuCanvas.keyPressed on the submit prompt: true for the Yes key, false for the No key.
 * NameEntryForm's OK reads it to choose between opening SubmitScoreForm and going straight back to
 * the menu.
 */
public boolean submitOnline;
public boolean levelImagesLoaded;
public boolean soundOn;
public boolean musicOn;
/**
 * loadImages checks this flag when loading the level images, so the game-wide images (group 0) are
 * loaded first if they are not in memory yet.
 */
public boolean bossImagesLoaded;
int appStarted;
int keyDelay;
/**
 * resetState sets this to 7. While it is above 0, the boss may change lanes and eventDelay
 * restarts its cycle; at 0, stageEnding is raised. It also picks eventInterval: 6 or more gives 14
 * ticks, 4 to 5 gives 11, and 1 to 3 gives 8.
 */
int spawnCount;
/**
 * Counts game ticks; roadsideFrame advances each time this count is a multiple of spawnPeriod.
 */
int spawnTick;
/**
 * Set to 1 when an NPC car hits the player or spawnCount reaches 0. After that the player can no
 * longer change lanes, and eventDelay is never returned to 0, so no more NPCs start and the boss
 * stops switching lanes.
 */
int stageEnding;
int spawnPeriod;
int roadsideFrame;
int bonusCounter;
int unusedFrame;
int gameOverShown;
/**
 * Position of the player's car in the centre lane (x 47, y 96 after resetState). The left and
 * right lanes are drawn at fixed offsets from laneCenterX, and laneTopY to laneTopY + 20 is the
 * band in which enemy shots and lane checks count as hitting the player.
 */
int laneCenterX;
int laneTopY;
/**
 * 1 is left, 2 is centre and 3 is right. During the briefing it is held at -1, so no car is drawn
 * and no lane test can match it.
 */
int playerLane;
/**
 * Each step value indexes the 23-entry coordinate tables, moving the NPC one table entry down the
 * road per tick while it is active.
 */
int centerNpcStep;
int leftNpcStep;
int rightNpcStep;
/**
 * Each pose value indexes the four-image NPC arrays; updateGame derives it from the step, so cars
 * look larger as they come closer.
 */
int centerNpcPose;
int leftNpcPose;
int rightNpcPose;
int unusedCounter2;
/**
 * 0 means idle, 1 means moving, and 2 means it has hit the player. The update code only advances
 * an NPC while this is 1, so a value of 2 freezes the NPC where the collision happened.
 */
int leftNpcActive;
int centerNpcActive;
int rightNpcActive;
/**
 * 0 while playing, 1 after the player is destroyed, 2 after the boss is destroyed. Values 1 and 2
 * stop the normal game logic and run the explosion and end-of-round sequences instead.
 */
int gameState;
/**
 * Random lane from 1 to 3, chosen each time an NPC start is tried.
 */
int randomEvent;
/**
 * Starts at -1 and counts ticks once warmupTicks reaches 13. The value 0 triggers an NPC start
 * attempt and allows a boss lane change. When the chosen NPC is busy it is set to -1, so it
 * becomes 0 again in the same tick.
 */
int eventDelay;
/**
 * Number of ticks between NPC start attempts; see spawnCount for how it is chosen.
 */
int eventInterval;
int unusedFlag;
/**
 * No NPC is started in a lane while that lane's flag is 1; resetState sets all three to 0.
 */
int leftNpcBlocked;
int centerNpcBlocked;
int rightNpcBlocked;
int spareState;
int spareTimer;
/**
 * Counts the first 13 ticks of a round; eventDelay does not start counting until then, which gives
 * the player a quiet start.
 */
int warmupTicks;
int mapY;
int unusedCounter;
int unusedTick;
int unusedValue;
/**
 * Lane of the boss car, 1 to 3. An NPC in this lane neither moves nor is drawn, and the player can
 * only fire while in this lane.
 */
int bossLane;
int bossMidX;
int bossY;
/**
 * One shot position is shared by all three lane shots. Firing sets the x for that lane, and the
 * update code resets y to 98 whenever a shot ends.
 */
int shotY;
int shotX;
/**
 * Set when a shot hits the boss; renderFrame draws the hit flash once and clears it.
 */
int bossHitFlag;
int leftShotActive;
int centerShotActive;
int rightShotActive;
/**
 * Starts at 40 and drops by 1 per hit. The meter shows up to five icons by range. It is set to -1
 * right after reaching 0, so the boss-destroyed block runs only once.
 */
int bossHealth;
/**
 * resetState sets 4 lives, so the meter shows four icons. The round ends when a hit takes lives
 * below 1.
 */
int lives;
/**
 * 1 while the boss's shot is falling. Only one enemy shot exists at a time.
 */
int enemyShotActive;
int enemyShotX;
/**
 * Y of the scrolling briefing text. It starts at 124, below the clip band, and moves up one pixel
 * per tick.
 */
int briefingY;
int enemyShotY;
/**
 * Counts ticks while no enemy shot is in flight, and a shot fires once the count passes 30. After
 * a shot misses, the count restarts at 10, so the next one comes 21 ticks later instead of 31.
 */
int enemyShotTimer;
int score;
/**
 * 1 for the 20 ticks after the boss's shot hits the player; renderFrame draws the hit flash during
 * that time.
 */
int playerHit;
/**
 * Incremented each game tick and wrapped to 0 after passing 10000. Frame choices use it modulo 2,
 * 3 or 5.
 */
int animTick;
/**
 * 1 while the mission briefing covers the game. The fire key clears it, and starting or restarting
 * a game from the menus sets it.
 */
int showBriefing;
int bossLeftX;
int bossRightX;
/**
 * Current mission, 1 to 3. missionTexts is indexed with level - 1, and destroying the boss raises
 * it up to 3.
 */
int level = 1;
/**
 * Ticks since the current enemy shot fired; the boss's muzzle flash is drawn while this is below
 * 14.
 */
int enemyShotFrames;

/**
 * Milliseconds between ticks; 66 gives about 15 ticks per second.
 */
int timerPeriod;
/**
 * Highest mission the player may pick, restored from the number after "^^" in the save string.
 * Mission select greys out missions above it, and saves never store a level below it.
 */
int unlockedLevel;

/**
 * Created by the GameCanvas constructor, so it exists only once the constructor has built
 * gameCanvas.
 */
private Random random;

Runtime runtime;
/**
 * Screen positions of the three NPC cars, one entry per step (23 each). The y values grow from 29
 * to 128, so a car comes down the road as its step rises; the left car's x runs off the left edge.
 */
int centerNpcXs[];
int centerNpcYs[];
int leftNpcXs[];
int leftNpcYs[];
int rightNpcXs[];
int rightNpcYs[];
int carLaneOffsets[];
int leftFrameXs[];
int rightFrameXs[];
int thirdFrameXs[];
int bossFrameXs[];
int bossFrameYs[];
String bossNames[];
public Image mapImage;
public Image centerNpcImages[];
public Image rightNpcImages[];
public Image leftNpcImages[];
public Image shotImages[];
public Image levelBackImages[];
public Image levelFrontImages[];
public Image leftHitImages[];
public Image rightHitImages[];
public Image hitEffectImages[];
public Image bossHitEffectImages[];
public Image bossHitImages[];
public Image blastImages[];
/**
 * Three explosion frames, drawn with blastFrame - 1 as the index.
 */
public Image blastEffectImages[];
public Image bossLeftHitImages[];
public Image bossRightHitImages[];
public Image carImages[];
public Image playerCarImages[];
public Image enemyCarImages[];
public Image bossCarImages[];
/**
 * Entries 0, 1 and 2 are the car in the left, centre and right lane; entries 3 and 4, together
 * with 1, are used for the drive-away sequence after the boss is destroyed.
 */
public Image yourCarImages[];
/**
 * Menu state machine: 0 loading, 1 title, 2 main menu, 3 instructions, 4 top scores, 5 global
 * scorecard notice, 6 about, 7 exit, 8 mission select, 10 game, 11 score submission, 12 global
 * scorecard, 13 submit prompt, 15 in-game menu. TickTask and both canvases branch on it.
 */
int screenState;

/**
 * Incremented on every menu render. The loading screen uses it to draw its progress bar and resets
 * it when moving on.
 */
int screenTimer;

/**
 * Animation counter for the blinking prompt on the title screen.
 */
int pulseFrame;

/**
 * The title screen sets this to 5 on each render, and a select press is taken as leaving the title
 * only while it is 5.
 */
int introStep;
/**
 * 1-based row highlighted in the current menu. Its range depends on the state: 1 to 7 in the main
 * menu, 1 to 4 in the in-game menu, and 1 to 3 in mission select.
 */
int menuCursor;
/**
 * Key latches: MenuCanvas.keyPressed sets a latch to 1 only when it is 0, and updateMenu acts on
 * it at the next tick and puts it back to 0. This keeps key handling on the timer thread and turns
 * each press into at most one action.
 */
int upPressed;
int downPressed;
int selectPressed;


/**
 * 0 shows the "Sound ON" label and 1 shows "Sound OFF"; the main menu's fourth row toggles it.
 */
int soundChoice;


/**
 * 1 means the next switch into the game (state 10) starts a fresh level through resetLevel, and
 * the main menu shows "Play Again" instead of "Start Game".
 */
int restartPending;


/**
 * Fixed at 128 by startApp. Drawing uses these values for layout, while the offscreen buffers are
 * sized from the canvas's real width.
 */
int screenWidth;
int screenHeight;
/**
 * renderFrame counts it up to 5 and menu state 10 resets it. The game auto-pauses only after five
 * frames have been drawn and the canvas is no longer shown.
 */
int idleFrames;
int unusedInt;

/**
 * renderFrame sets it to 1 on every frame. While it is 1, the main menu leaves the first button
 * without a label; leaving the game sets it back to 0.
 */
int inGame;
int menuScroll;
int horizonY;
int introX;
/**
 * Up and down presses are latched only while this is 2, and the highlight in mission select and
 * the in-game menu also needs it.
 */
int menuNavEnabled;
/**
 * Selection in the pause overlay: 1 is Continue (lower button), 2 is Exit (upper button).
 */
int pauseCursor;
int creditsY;
int creditsEnd;
public Image introImage;
public Image joystickImage;
public Image loadingImage;
public Image arrowUpImage;
public Image arrowDownImage;
public Image levelOverlayImage;
public Image levelImage2;
public Image bossMidImage;
public Image bossRightImage;
public Image bossLeftImage;
public Image unusedImage;
public Image buttonImage;
public Image buttonSelectImage;
public Image livesBarImage;
public Image bossBarImage;
public Image lastMeterIconImage;
public Image meterIconImage;
public Image shotImage;
public Image enemyShotImage;
public Image unusedImage2;
public Image unusedImage3;
public Image menuBackgroundImage;
public Image unusedImage4;
public Image unusedImage5;
public Image unusedImage6;
public Image gameOverImage;
public Image panelImage;
public Image backgroundImage;
static final int MAX_LEVEL = 10;
/**
 * Built by NameEntryForm as
 * name0@score0/name1*score1~name2^score2(name3)score3!name4#score4%name5&score5, then "$", then
 * name::email::country::, then "^^" and the level. parseSaveData reads the score part and
 * NameEntryForm.loadFields reads the rest.
 */
String saveData;
String swapName;
String submittedName;
String saveLine;

/**
 * Working copy of the text after "$"; loadFields cuts one "::"-terminated field off its front per
 * loop.
 */
String savePayload;
/**
 * Six slots kept sorted by score. The newest score is written into slot 5 before sorting, and the
 * top-score screen shows only slots 0 to 4.
 */
String playerNames[] =
{
    "Ace", "Bella", "Cody", "Dana", "Eddie", "Fay"

};
/**
 * Default score for each slot until parseSaveData replaces them from the saved string.
 */
int playerScores[] =
{
    70, 70, 70, 70, 70, 70

};

/**
 * One briefing per mission, indexed with level - 1, so level must stay between 1 and 3.
 */
String missionTexts[] =
{
    "\u2018Mad Dog\u2019 Madden has hired professional killers and has ordered a hit on Paulo Manzetti. Your instructions are clear. Stop him at all costs and rid Chicago of scum like Madden.", "The Gambini\u2019s have gunned down Philly mob boss Vito Del Rio at the corner of Washington and Pasadena Avenue, leaving the hooch operations in disarray. The syndicate has ordered a hit on Marco Gambini. Your orders are to carry it out", "Sam Nitti has taken over day-to-day operations of the Chicago underworld while Capone is in prison. You are now serving as underboss. Chicago has become virtually united under the new regime except for opposition from Lupo Luziano. Take care of him to finally unite all Mafiosi"
};
String introText;
String defeatText;
/**
 * Text for menu buttons and titles, read by index in MenuCanvas. Index 11 is an empty prefix used
 * when building table cells.
 */
String menuLabels[] =
{
    "Play Again", "Start Game", "Instructions", "Sound ON", "Sound OFF", "Top Score", "Gobal Scorecard", "About Sampleworks", "top5", "Name", "score", "", "Exit", "Back", "Continue", "Madden Hit", "Gambini Contract", "Gambini Contract", "Luziano Whack"
};
/**
 * Index 0 is the global scorecard notice, 1 is the about page and 2 is the submit-score prompt.
 */
String helpTexts[];
String unusedText1;
String victoryText;



/**
 * Swap temporaries for sortScores; swapCount counts swaps in one pass so the sort can stop early.
 */
public int swapScore;

public int swapCount;
/**
 * Built in startApp. Its constructor creates the three text fields below, which SubmitScoreForm
 * also reads.
 */
public ChicagoWars.NameEntryForm nameForm;

/**
 * Created by NameEntryForm's constructor (lengths 20, 40 and 15). loadFields fills these fields
 * from the save string and NameEntryForm writes them back into it.
 */
public TextField nameField;

public TextField emailField;

public TextField countryField;

/**
 * While true, no NPC is started; resetState clears it.
 */
boolean bossFlag;
/**
 * Set by the # key or by the auto-pause in updateGame. It stops the game logic and switches
 * renderFrame to the pause overlay.
 */
public boolean paused;




/**
 * Builds the lookup tables, image arrays and texts, then both canvases. GameCanvas's constructor
 * creates the shared Random, so random is null until that call returns.
 */
public ChicagoWars()
{
    textFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    unusedValue = 0;
    showBriefing = 1;
    // Timer period in milliseconds; startApp schedules TickTask with it.
    timerPeriod = 66;
    unlockedLevel = 1;
    runtime = Runtime.getRuntime();
    centerNpcXs = (new int[] { 57, 57, 57, 56, 55, 55, 54, 53, 53, 53, 53, 53, 53, 53,
            53, 50, 50, 50, 50, 50, 50, 50, 50 });
    centerNpcYs = (new int[] { 29, 33, 38, 44, 49, 53, 57, 61, 65, 71, 75, 79, 84, 88, 
            92, 96, 100, 104, 109, 114, 120, 124, 128 });
    leftNpcXs = (new int[] { 
            37, 35, 34, 33, 32, 31, 29, 28, 26, 24, 
            22, 20, 19, 17, 15, 14, 12, 10, 9, 7, 
            4, 1, -2           });
    leftNpcYs = (new int[] { 29, 33, 36, 40, 44, 48, 53, 58, 63, 68, 73, 77, 81, 85, 
            89, 95, 100, 105, 110, 115, 120, 124, 128          });
    rightNpcXs = (new int[] { 74, 75, 75, 76, 76, 77, 78, 79, 80, 82, 83, 84, 85, 86, 
            87, 88, 88, 89, 90, 91, 92, 93, 94                  });
    rightNpcYs = (new int[] { 29, 33, 36, 40, 44, 48, 53, 58, 63, 68, 73, 77, 81, 85, 
            89, 95, 100, 105, 110, 115, 120, 124, 128          });
    carLaneOffsets = (new int[] { 77, 76, 75, 73, 72, 70, 69, 68, 66, 65, 63, 62, 61, 59, 
            58, 57, 55, 54, 53, 51                              });
    leftFrameXs = (new int[] { 67, 74, 82, 90, 97, 105, 113, 120, 128, 135, 143, 151, 158, 166, 
            173, 181, 188, 196, 204, 211                        });
    rightFrameXs = (new int[] { 57, 53, 49, 45, 41, 37, 33, 29, 25, 20, 16, 12, 8, 4, 
            0, -4, -8, -12, -16, -20                            });
    thirdFrameXs = (new int[] { 67, 74, 82, 90, 97, 105, 113, 120, 128, 135, 143, 151, 158, 166, 
            177, 181, 189, 196, 204, 211                        });
    bossFrameXs = (new int[] { 98, 100, 101, 103, 104, 106, 107, 109, 110, 112, 113, 115, 116, 117, 
            119, 120, 122, 123, 125, 126                        });
    bossFrameYs = (new int[] { 67, 74, 82, 90, 97, 105, 113, 120, 128, 135, 143, 151, 158, 166, 
            173, 181, 189, 196, 204, 211                        });
    bossNames = (new String[] { "Paul the Waiter Ricca", "Tough Tony Capezio", "Rocco Mr. Big DeGrazia"
            });
    // Array sizes match the loops in loadImages: two hit-effect frames, three blast and hit
    // frames, four NPC poses, five player-car images.
    centerNpcImages = new Image[4];
    rightNpcImages = new Image[4];
    leftNpcImages = new Image[4];
    shotImages = new Image[2];
    levelBackImages = new Image[3];
    levelFrontImages = new Image[3];
    leftHitImages = new Image[3];
    rightHitImages = new Image[3];
    hitEffectImages = new Image[2];
    bossHitEffectImages = new Image[2];
    bossHitImages = new Image[3];
    blastImages = new Image[3];
    blastEffectImages = new Image[3];
    bossLeftHitImages = new Image[3];
    bossRightHitImages = new Image[3];
    carImages = new Image[3];
    playerCarImages = new Image[5];
    enemyCarImages = new Image[5];
    bossCarImages = new Image[4];
    yourCarImages = new Image[5];
    restartPending = 0;
    inGame = 0;
    horizonY = 193;

    introText = "The year is 1932. Prohibition and the political machine in Chicago have come together to create one of the most notorious criminal organizations in America's history. The Mafia.\rAs the main hit man for the Manzetti family, you need to brutally unite the Chicago Families by eliminating any dissenting voices. Pursue them on the streets of Chicago and blow them up \rPress 4 / Joystick left to move left \rPress 6 / Joystick right to move right \rPress 5 / Fire to shoot, avoid return fire";
    defeatText = "You career with the Mafiosi has come to an abrupt end";
    helpTexts = (new String[] {
                "Retrieval of Global Scorecard will depend on carrier networks and handset compatibility", "Did you know that blowfish is a fatal delicacy? Now experience the same heart pounding but yet deliciously prepared menu of games @ www.sampleworks.example What r u  waiting for? Get Hooked!", "Submit your score to compete with gamers all round the globe. (This feature will depend on carrier networks and handset compatibility.)"
            });
    unusedText1 = "The Hit has been successful, you have lived up to your reputation as an enforcer";
    victoryText = "All opposition has been wiped out. You are now the Capo di tutti Capi";
    // Both canvases keep this instance and reach all state through it. They must exist before
    // startApp, which calls resetState, and resetState writes GameCanvas fields.
    menuCanvas = new MenuCanvas(this);
    gameCanvas = new GameCanvas(this);
    display = Display.getDisplay(this);
}

// leaves the game and shows the "submit your score?" prompt
public void resetGame()
{
    restartPending = 1;
    idleFrames = 0;
    inGame = 0;
    // State 13 is the "submit your score?" prompt. Because restartPending is 1, the next entry
    // into the game starts a fresh level.
    screenState = 13;
    display.setCurrent(menuCanvas);
}

// draws text centred at x = 64, breaking lines at the first space at or after `width` characters
public static void drawWrappedText(String s, int y, int width, Graphics g, Font font) {
 
    // end holds the position of the last space that still fits before width, and each loop looks
    // for the next space after it. When the next space is at or past width, or there is none, s[0,
    // end) is drawn and s is cut after that space. Example with "ab cd ef" and width 4: the space
    // at 2 fits, the next one at 5 does not, so "ab" is drawn and "cd ef" remains. With no space
    // after it, the whole rest is drawn as one line, so a final line can be longer than width.
    int end = 0;
    int more = 1;
    int lineHeight = font.getHeight();
    while (more != 0) 
    {
        String line;
 
        // Searching from end + 1 skips the space that ended the previous candidate, and a leading
        // space at index 0 is never found.
        int space = s.indexOf(" ", end + 1);
        if (space >= width || space == -1)
        {
            if (space == -1)
                end = s.length();
            line = s.substring(0, end);
            if (space != -1)
            {
                s = s.substring(end + 1, s.length());
            }
            // x = 64 centres the text on a 128-pixel-wide layout, whatever the canvas width.
            g.drawString(line, 64, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
            end = 0;
        } else
        {
            end = space;
        }
        if (space == -1)
            more = 0;
    }
}


// draws page `page` of the text (lines below maxY start a new page, "\r" forces a line break);
// returns true once the last line of the text has been reached
public boolean drawPagedText(String s, Graphics g, int width, int startY, int page, Font font, int maxY) {
 
    // end keeps its value between page passes, so the scan for the next page picks up exactly
    // where the last line of the previous page stopped.
    int end = 0;
    int lineHeight = font.getHeight();
    // Every page before the requested one is laid out again without drawing, only to use up its
    // text. Page n therefore costs n + 1 layout passes, and a pass that reaches the end of the
    // text returns true even before page itself is reached.
    for (int p = 0; p <= page; p++)
    {
        int y = startY;
        int more = 1;
        while (more != 0) 
        {
            String line;
            int space = s.indexOf(" ", end + 1); 

            if (space >= width || space == -1)
            {
                if (space == -1)
                    end = s.length();

                // Once y reaches maxY the page is full. The inner loop ends and the next pass
                // restarts at startY with the remaining text.
                if (y < maxY)
                {

                    line = s.substring(0, end);
                    int lineBreak = line.indexOf("\r");
                    // A "\r" at the very front is dropped without moving down a line, and the scan
                    // restarts from the new start of s.
                    if (lineBreak == 0)
                    {
                        s = s.substring(1, s.length());
                        end = 0;

                    } else
                    
                    if (lineBreak != -1)
                    {
                        // Text before the "\r" is drawn as its own line. Example: "ab\rcd ef"
                        // draws "ab", then continues with "cd ef", which is drawn on the next line
                        // and ends the text with a true result.
                        String head = line.substring(0, lineBreak);
                        if (page == p)
                            g.drawString(head, 64, y, Graphics.TOP | Graphics.HCENTER);
                        y += lineHeight;
                        end = 0;
                        s = s.substring(lineBreak + 1, s.length());
                    } else
                    {

                        if (page == p)
                            g.drawString(line, 64, y, Graphics.TOP | Graphics.HCENTER);

                        // space == -1 means this line held the rest of the text, which is how the
                        // caller learns the last page is on screen.
                        if (space != -1)
                            s = s.substring(end + 1, s.length());
                        else
                        if (space == -1)

                            return true;
                        y += lineHeight;
                        end = 0;
                    }
                    
                } else
                {
                    more = 0;
                }

            } else
            {
                end = space;
            }

 
        }


    }


    return false;
}

public void onLevelChange(int levelIndex)
{

    if (soundChoice == 0)
    return;

}

/**
 * Each separator is found with indexOf, the first occurrence, so a name containing one of @ / * ~
 * ^ ( ) ! # % & shifts every later field. Example: "A@90/B*80~C^70(D)60!E#50%F&40" fills names A
 * to F with scores 90 down to 40. Any failure (null s, missing separator, score that is not a
 * number) is swallowed: slots assigned before the failure keep their new values and later slots
 * keep their previous ones.
 */
void parseSaveData(String s) {
 
    try
    {
        playerNames[0] = s.substring(0, s.indexOf('@'));
        playerScores[0] = Integer.parseInt(s.substring(s.indexOf('@') + 1, s.indexOf('/')));
        playerNames[1] = s.substring(s.indexOf('/') + 1, s.indexOf('*'));
        playerScores[1] = Integer.parseInt(s.substring(s.indexOf('*') + 1, s.indexOf('~')));
        playerNames[2] = s.substring(s.indexOf('~') + 1, s.indexOf('^'));
        playerScores[2] = Integer.parseInt(s.substring(s.indexOf('^') + 1, s.indexOf('(')));
        playerNames[3] = s.substring(s.indexOf('(') + 1, s.indexOf(')'));
        playerScores[3] = Integer.parseInt(s.substring(s.indexOf(')') + 1, s.indexOf('!')));
        playerNames[4] = s.substring(s.indexOf('!') + 1, s.indexOf('#'));
        playerScores[4] = Integer.parseInt(s.substring(s.indexOf('#') + 1, s.indexOf('%')));
        playerNames[5] = s.substring(s.indexOf('%') + 1, s.indexOf('&'));
        playerScores[5] = Integer.parseInt(s.substring(s.indexOf('&') + 1, s.length()));
    }
    catch(Exception _ex) { }
}

/**
 * Bubble sort into descending score order, moving names with their scores. The strict < keeps
 * equal scores in their current order, so a new score in slot 5 that ties others stays below them.
 * Example: five 70s and a 120 in slot 5 take five passes to move 120 to slot 0; the sixth pass has
 * no pair to compare and stops the sort.
 */
public void sortScores() {
 
    for(int i = 0; i < playerScores.length; i++)
    {

        swapCount = 0;
        for(int j = 0; j < playerScores.length - i - 1; j++)
        {

            if(playerScores[j] < playerScores[j + 1])
            {
                // swapScore and swapName are fields used as swap temporaries, so every sort that
                // swaps overwrites swapName.
                swapScore = playerScores[j];
                swapName = playerNames[j];
                playerScores[j] = playerScores[j + 1];
                playerNames[j] = playerNames[j + 1];
                playerScores[j + 1] = swapScore;
                playerNames[j + 1] = swapName;
                swapCount++;
            }
        }

        if(swapCount == 0)
            break;
}
}

/**
 * Used when a game restarts from scratch. Besides the round state, it clears score and
 * gameOverShown, which resetState leaves alone, so calling resetState alone keeps the running
 * score.
 */
public void resetLevel() {
 
    menuCursor = 1;
    menuNavEnabled = 2;
    keyDelay = 3;
    resetState();
    gameOverShown = 0;
    score = 0;
}

/**
 * Puts the round back to its starting state on ChicagoWars and on gameCanvas. It is called from
 * startApp, from resetLevel and when the fire key dismisses the briefing. level, unlockedLevel,
 * score, enemyShotTimer and GameCanvas's promptTimer and drivePose keep their values.
 */
public void resetState()
{
    spawnCount = 7;
    spawnTick = 1;
    pauseCursor = 1;
    stageEnding = 0;
    spawnPeriod = spawnCount + 2 - spawnCount;
    bonusCounter = 0;
    unusedFrame = 0;
    laneCenterX = 47;
    laneTopY = 96;
    playerLane = 2;
    centerNpcStep = 0;
    leftNpcStep = 0;
    rightNpcStep = 0;
    centerNpcPose = 0;
    leftNpcPose = 0;
    rightNpcPose = 0;
    leftNpcActive = 0;
    centerNpcActive = 0;
    rightNpcActive = 0;
    gameState = 0;
    unusedFlag = 0;
    eventDelay = -1;
    leftNpcBlocked = 0;
    centerNpcBlocked = 0;
    rightNpcBlocked = 0;
    spareState = 0;
    roadsideFrame = 0;
    spareTimer = 0;
    warmupTicks = 0;
    unusedCounter = 0;
    mapY = 0;
    unusedTick = 0;
    unusedCounter2 = 0;
    bossLane = 2;
    shotY = 98;
    shotX = 80;
    bossMidX = 55;
    bossY = 44;
    bossHitFlag = 0;
    leftShotActive = 0;
    centerShotActive = 0;
    rightShotActive = 0;
    bossHealth = 40;
    enemyShotActive = 0;
    // 124 is below the briefing clip band (y 64 to 133), so the text scrolls up into view one
    // pixel per tick.
    briefingY = 124;
    gameCanvas.textY = 78;
    enemyShotX = 63;
    enemyShotY = 35;
    bossLeftX = 35;
    // Four lives: the meter shows four icons, and the fourth enemy hit ends the round.
    lives = 4;
    bossRightX = 75;
    enemyShotFrames = 0;
    bossFlag = false;
    gameCanvas.hitTimer = 0;
    gameCanvas.driveY = 0;
    playerHit = 0;
    gameCanvas.bossDead = false;
    gameCanvas.blastFrame = 0;
    gameCanvas.blastX = 0;
    gameCanvas.npcFrame = 0;
    gameCanvas.npcX = 0;
    gameCanvas.thirdFireFrame = 0;
    gameCanvas.rightFireFrame = 0;
    gameCanvas.leftFireFrame = 0;
    gameCanvas.hitX = 0;
    gameCanvas.enemyX = 0;
    gameCanvas.aimSide = 0;
}

/**
 * On IOException the stack trace is printed and null is returned, and callers store that null as
 * is. Other exceptions from createImage are not caught here.
 */
protected Image loadImage(String path)
{

    {
        try
        {
            return Image.createImage(path);
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            return null;
        }
    }
}

/**
 * load true with group 1 loads the level map and roadside frames, first loading group 0 if
 * bossImagesLoaded is false. load false with group 1 drops those references. load true with group
 * 0 loads the images used in every level. Any other pair does nothing.
 */
private void loadImages(boolean load, int group)
{

    if(load && group == 1)
    {
        // Group 1 depends on group 0 being present, which this recursive call ensures.
        if(!bossImagesLoaded)
            loadImages(true, 0);
        mapImage = loadImage("/lv1/ditu.png");
        levelOverlayImage = loadImage("/lv1/1.png");
        for(int j = 0; j < 3; j++)
        {
            levelBackImages[j] = loadImage("/lv1/donghua-" + j + ".png");
            levelFrontImages[j] = loadImage("/lv1/d" + j + ".png");
        }

        levelImagesLoaded = true;
    } else
    if(!load && group == 1)
    {

        mapImage = null;
        levelOverlayImage = null;
        for(int k = 0; k < 3; k++)
        {
            levelBackImages[k] = null;
            levelFrontImages[k] = null;
        }

    } else
    if(load && group == 0)
    {

        bossMidImage = loadImage("/game/bossCar/mid.png");
        System.gc();
        bossLeftImage = loadImage("/game/bossCar/left.png");
        bossRightImage = loadImage("/game/bossCar/Right.png");
        lastMeterIconImage = loadImage("/game/xue.png");
        meterIconImage = loadImage("/game/xue2.png");
        System.gc();
        livesBarImage = loadImage("/game/xuecao.png");
        System.gc();
        bossBarImage = loadImage("/game/xuecao2.png");
        System.gc();
        shotImage = loadImage("/game/xiao-zidan.png");
        enemyShotImage = loadImage("/game/zidan.png");
        panelImage = loadImage("/game/90.png");
        backgroundImage = loadImage("/game/128.png");
        // One loop fills arrays of four different sizes: l below 2 fills the two-frame arrays,
        // below 3 the three-frame ones, below 4 the NPC poses, and every l fills yourCarImages.
        for(int l = 0; l < 5; l++)
        {

            if(l < 2)
            {
                hitEffectImages[l] = loadImage("/game/hiteffect/jinchu-zhongdan-" + l + ".png");
                bossHitEffectImages[l] = loadImage("/game/hiteffect/yuanchu-zhongdan-" + l + ".png");
            }
            if(l < 3)
            {
                blastEffectImages[l] = loadImage("/game/carBlast/yuanchu---che-baozha" + (l + 1) + ".png");
                leftHitImages[l] = loadImage("/game/hit/mycarLeftEffect" + l + ".png");
                rightHitImages[l] = loadImage("/game/hit/mycarRightEffect" + l + ".png");
                bossLeftHitImages[l] = loadImage("/game/hit/bosscarLeftEffect" + l + ".png");
                bossRightHitImages[l] = loadImage("/game/hit/bosscarRightEffect" + l + ".png");
            }
            if(l < 4)
            {
                centerNpcImages[l] = loadImage("/game/NPC/npc1-zhengmian-" + l + ".png");
                rightNpcImages[l] = loadImage("/game/NPC/npc1-cemian-" + l + ".png");
                leftNpcImages[l] = loadImage("/game/NPC/npc1-left-" + l + ".png");
            }
            yourCarImages[l] = loadImage("/game/yourCar/" + l + ".png");
        }


        bossImagesLoaded = true;
    }
}

/**
 * load true with group 1 loads the loading, title and menu images. load false with group 1 drops
 * the menu images. load true with group 3 loads another button and background set. load false with
 * group 2 drops the loading and title images once the title screen is left. Other pairs do
 * nothing.
 */
private void loadIntroImages(boolean load, int group)
{

    if(load && group == 1)
    {
        loadingImage = loadImage("/intro/loading.png");
        System.gc();
        introImage = loadImage("/intro/intro_40.png");
        buttonImage = loadImage("/intro/btn_40over.png");
        buttonSelectImage = loadImage("/intro/btn_40.png");
        System.gc();
        joystickImage = loadImage("/intro/joystick.png");
        System.gc();
        arrowUpImage = loadImage("/intro/arrowup.png");
        arrowDownImage = loadImage("/intro/arrowdown.png");
        menuBackgroundImage = loadImage("/intro/menubg40.png");
        System.gc();
    } else
    if(!load && group == 1)
    {

        menuBackgroundImage = null;
        buttonImage = null;
        buttonSelectImage = null;
        arrowUpImage = null;
        arrowDownImage = null;
        System.gc();
    } else
    if(load && group == 3)
    {

        buttonImage = loadImage("/intro/btns2.png");
        buttonSelectImage = loadImage("/intro/btns3.png");
        menuBackgroundImage = loadImage("/intro/menubg.png");
        arrowUpImage = loadImage("/intro/arrowup.png");
        arrowDownImage = loadImage("/intro/arrowdown.png");
    } else
    if(!load && group == 2)
    {

        loadingImage = null;
        unusedImage2 = null;
        introImage = null;
        System.gc();
    }
}

/**
 * The order matters: nameForm must exist before loadFields because its constructor creates the
 * text fields, and gameCanvas must exist before resetState. If ScoreStore.load returns null, the
 * default score table and empty fields stay, because parseSaveData's catch and loadFields' null
 * check both handle it.
 */
public void startApp() 
{
    saveData = ScoreStore.load();

    nameForm = new NameEntryForm(this);
    parseSaveData(saveData);
    sortScores();
    // restores the form's fields and the unlocked missions
    nameForm.loadFields();


    menuCursor = 1;
    screenState = 0;

    // Fixed logical size; all layout code uses these values rather than the canvas size.
    screenWidth = 128;
    screenHeight = 128;

    appStarted = 1;
    // Any value other than 0 blocks select presses in MenuCanvas.keyPressed, so keys do nothing
    // until the title screen renders and resets it to 0.
    selectPressed = 5;
    menuNavEnabled = 2;
    keyDelay = 3;

    resetState();

    try
    {
        System.out.println(runtime.freeMemory());
        // Image loading failures here only print a trace, and the app still starts with whatever
        // images loaded.
        loadIntroImages(true, 1);
        loadImages(true, 0);
        System.out.println(runtime.freeMemory());
        loadImages(true, 1);
    }
    catch(Exception exception)
    {
        exception.printStackTrace();
    }
    tickTask = new TickTask(this);
    // pauseApp cancels the timer, so each start schedules a new one.
    timer = new Timer();
    timer.schedule(tickTask, 0L, timerPeriod);



    display.setCurrent(menuCanvas);
}

/**
 * A cancelled java.util.Timer cannot be scheduled again, which is why startApp creates a new Timer
 * and task on every start.
 */
public void pauseApp() {
    timer.cancel();
}

public void destroyApp(boolean unconditional) {
}


/**
 * Shows the top-ten list fetched over HTTP. updateMenu creates it with tickCounter 1 and sets
 * screenState 12, after which TickTask calls tick once per period. The fetch runs on the timer
 * thread from tick, and both success and failure end with the menu taking over again.
 */
static class GlobalScoreForm extends Form
implements CommandListener
{

    /**
     * tickCounter starts at 1: the first call appends the wait message, and each call counts up,
     * so fetchScores runs on the tenth call (about 660 ms) after the message has had time to
     * appear. parseScores sets the counter to 0, which stops both counting and fetching.
     */
    public void tick()
    {
        if(tickCounter == FETCH_TICKS)
            fetchScores();
        if(tickCounter == 1)
        {

   
            append("Please wait while retrieving online scores...");
        }
        if(tickCounter > 0)
            tickCounter++;
    }

    /**
     * Blocks the Timer thread until the server answers. Timer runs its tasks one after another on
     * a single background thread, so no game or menu tick runs during the request.
     */
    public void fetchScores()
    {

        try
        {
            scoreRows = null;
            scoreRows = new String[11][FIELD_COUNT];


            
            scoreBody = "";
            
            HttpConnection httpconnection = (HttpConnection)Connector.open("http://www.sampleworks.example/backend/globalhighscore.asp?game=CHICAGOWARS&series=S1&top=10");

            InputStream inputstream = httpconnection.openInputStream();
            httpconnection.getType();
            // getLength returns -1 when the length is unknown. In that case the body is read byte
            // by byte until end of stream; otherwise exactly that many bytes are read at once.
            int length = (int)httpconnection.getLength();
            httpconnection.getResponseCode();


            if(length > 0)
            {

                byte data[] = new byte[length];
                new DataInputStream(inputstream).readFully(data);
                for(int k = 0; k < data.length; k++)
                    scoreBody = scoreBody + (char)data[k];
            } else
            {
                int ch;
    
            while((ch = inputstream.read()) != -1) 
            {
                scoreBody += (char)ch;

            }      
                
            }
         
            inputstream.close();
            httpconnection.close();
            parseScores();
            return;
        }
        catch(Exception exception)
        {
            
            // Setting screenState 2 stops TickTask calling tick. The alert shows for its 3000 ms
            // timeout and then the menu canvas returns, and the form is emptied.
            game.screenState = 2;
            game.display.setCurrent(errorAlert, game.menuCanvas);
            for(; size() > 0; delete(size() - 1));
            exception.printStackTrace();
        }
    }

    // the response holds "name~~score~~name~~score..." pairs
    private void parseScores()
    {
        // scoreRows[i][0] is a name and scoreRows[i][1] a score. Each "~~" moves to the next
        // column, or to the next row after a score. Example: "A~~50~~B~~40" gives rows {A, 50} and
        // {B, 40}. More than 11 pairs overflows the array and is caught by the outer catch.
        try
        {
            // Removes the wait message, the form's only item at this point.
            delete(0);
            int i = 0;
            int j = 0;
            scoreRows[i][j] = "";

            for(int k = 0; k < scoreBody.length(); k++)
                if(scoreBody.charAt(k) == '~' && scoreBody.charAt(k + 1) == '~')
                {

                    if(j == 1)
                    {
                        j = 0;
                        i++;
                    } else
                    {
                        j++;
                    }
                    scoreRows[i][j] = "";
                    k++;
                } else
                {

                    scoreRows[i][j] += scoreBody.charAt(k);
                }
            try
            {
                while(size() > 0) 
                    delete(size() - 1);
            }
            
            catch(Exception exception1) { }


            append("Top 10 scores\n");
            // Rows the parser never reached still hold null. Calling length() on one throws, and
            // the outer catch ends the listing at that row. Rows whose name is empty or the text
            // null are skipped.
            for(int l = 0; l < ROW_COUNT; l++)
            {
                if(scoreRows[l][0].length() != 0 && !scoreRows[l][0].equals("null"))
                    append("" + (l + 1) + ". " + scoreRows[l][0] + " - " + scoreRows[l][1] + "\n");
                // A zero counter stops tick from counting, so the fetch is not repeated while the
                // list is shown.
                tickCounter = 0;
            }

        }
        catch(Exception exception) { }


        
        // Added outside the try, so a Back command appears even when parsing failed partway.
        addCommand(backCommand);
    }

    /**
     * Back returns to the main menu. The form is emptied and the command removed, though
     * updateMenu builds a new form on the next visit anyway.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        if(command == backCommand)
        {

            game.screenState = 2;
            game.display.setCurrent(game.menuCanvas);
            for(; size() > 0; delete(size() - 1));
            removeCommand(backCommand);
        }
    }

    private String scoreRows[][];
    private String scoreBody;
    private Command backCommand;
    private Alert errorAlert;
    /**
     * Tick counter that drives the delayed fetch; 0 means idle.
     */
    int tickCounter;
    public static final int FETCH_TICKS = 10;
    public static final int ROW_COUNT = 10;
    public static final int FIELD_COUNT = 2;
    private final ChicagoWars game;

    /**
     * The Back command is added only after a fetch is parsed, and the error alert is built once
     * here and reused.
     */
    GlobalScoreForm(ChicagoWars game)
    {
        super("Scorecard");
        this.game = game;

        backCommand = new Command("Back",  Command.BACK, 1);
        errorAlert = new Alert("Connection Error");

        errorAlert.setString("Couldn't retirve data from the server.");

        errorAlert.setType(AlertType.ERROR);
        errorAlert.setTimeout(3000);
        setCommandListener(this);
    }
}


/**
 * Sends the score to the server. NameEntryForm creates it, prepare fills the summary and adds OK,
 * and screenState 11 makes TickTask call tick. OK or Try Again sets submitting to 1, and tick runs
 * submitScore on the timer thread nine ticks later, so the wait message appears first.
 */
static class SubmitScoreForm extends Form
  implements CommandListener
{

    /**
     * submitting goes 1, 2, ... and submitScore runs when it reaches 10. Later ticks keep raising
     * it past 10, so one press causes one request.
     */
    public void tick()
    {
        if(submitting > 0)
            submitting++;
        if(submitting == 10)
            submitScore();
    }

    /**
     * On success the form is emptied and the menu returns with screenState 2. On failure OK is
     * swapped for Try Again and attemptCount is reset, so one more press is accepted.
     */
    public void submitScore()
    {

        try
        {
            // Spaces in the name become underscores before encoding, and the score sent is
            // game.score rather than the value passed to prepare.
            String url = "http://www.sampleworks.example/backend/scoresubmission.asp?game=CHICAGOWARS&name=" + encodeParam(playerNameText.replace(' ', '_')) + "&score=" + game.score + "&series=S1" + "&email=" + encodeParam(game.emailField.getString()) + "&country=" + encodeParam(game.countryField.getString());
            System.out.println(url);
            submitConnection = (HttpConnection)Connector.open(url);

            // Asking for the response code makes the HttpConnection send the request and read the
            // response headers, and throws when the server can't be reached; the body is not read.
            submitConnection.getResponseCode();
            submitConnection.close();

            // The first form item is kept only by the retry path below; after a success everything
            // is removed.
            while(size() > 0) 
                delete(size() - 1);
            removeCommand(okCommand);
            removeCommand(retryCommand);
            game.screenState = 2;
            game.display.setCurrent(game.menuCanvas);
        }
        
        catch(Exception exception)
        {
            removeCommand(okCommand);
            addCommand(retryCommand);
            while(size() >= 1) 
                delete(size() - 1);
            // Resetting attemptCount lets the next Try Again press start another attempt.
            attemptCount = 0;
            append("Connection Failed\n");

            if(submitConnection != null)
            {
                try
                {
                    submitConnection.close();
                }
                catch(Exception exception1) { }

                submitConnection = null;
            }
        }
    }

    // percent-encodes a query parameter value
    private static String encodeParam(String value)
    {
        // Letters, digits and - _ . @ pass through; every other character becomes % and two hex
        // digits of its low eight bits. Example: "a b&c" becomes "a%20b%26c".
        String hex = "0123456789ABCDEF";
        StringBuffer out = new StringBuffer();
        for(int i = 0; i < value.length(); i++)
        {
            char ch = value.charAt(i);
            if((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                    || ch == '-' || ch == '_' || ch == '.' || ch == '@')
            {
                out.append(ch);
            } else
            {
                out.append('%');
                out.append(hex.charAt((ch >> 4) & 0xF));
                out.append(hex.charAt(ch & 0xF));
            }
        }
        return out.toString();
    }

    /**
     * Cancel closes any connection still open, empties the form and writes the saved fields back
     * through saveFields before returning to the menu. OK and Try Again only start the delayed
     * submission, and attemptCount ignores repeated presses until a failure resets it.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        if(command == cancelCommand)
        {
            if(submitConnection != null)
            {
                try
                {
                    submitConnection.close();
                }
                catch(Exception exception) { }

                submitConnection = null;
            }
            while(size() > 0) 
                delete(size() - 1);
            removeCommand(okCommand);
            removeCommand(retryCommand);
            // Keeps the unlocked level in the save string even when the player gives up on
            // submitting.
            game.nameForm.saveFields();
            game.screenState = 2;
            game.display.setCurrent(game.menuCanvas);
            attemptCount = 0;
        } else
        if(command == okCommand)
        {
            // Only the first press counts; later presses raise attemptCount without starting
            // another request.
            attemptCount++;
            if(attemptCount == 1)
            {
                submitting = 1;

                append("Submiting your score please wait...");
            }
        } else
        if(command == retryCommand)
        {
            attemptCount++;
            if(attemptCount == 1)
            {
                submitting = 1;
                // After a failure the form holds only the "Connection Failed" line, which stays
                // while the wait message is added below it.
                while(size() > 1) 
                    delete(size() - 1);

                append("Submiting your score please wait...");
            }
        }
    }

    /**
     * Clears the submission counters, keeps a copy of the name and shows a summary of what will be
     * sent; the score shown is game.score.
     */
    public void prepare(int value, String s)
    {
        scoreValue = value;
        submitting = 0;
        attemptCount = 0;
        playerNameText = new String(s);

       
        append(

"Name: " + s +
           "\nEmail: " + game.emailField.getString() + "\nContrystr: " + game.countryField.getString() + "\nScore: " + game.score + "\n");

        addCommand(okCommand);
    }

    public int getScoreValue()
    {
        return scoreValue;
    }

    private Command cancelCommand;
    private Command okCommand;
    private Command retryCommand;

    private TextField nameField;

    private String playerNameText;
    private int scoreValue;
    /**
     * Number of OK or Try Again presses since the last reset; only the press that makes it 1
     * starts a request.
     */
    private int attemptCount;
    /**
     * 0 when idle; counts ticks from 1 once a submission is started (see tick).
     */
    public int submitting;
    HttpConnection submitConnection;
    private final ChicagoWars game;

    /**
     * Cancel is present from the start, and OK is added later by prepare.
     */
    SubmitScoreForm(ChicagoWars game)
    {
        super("Submit Points");
        this.game = game;

        okCommand = new Command("OK",  Command.SCREEN, 1);
        retryCommand = new Command("Try Again",  Command.SCREEN, 1);
        cancelCommand = new Command("Cancel",  Command.CANCEL, 1);
        addCommand(cancelCommand);
        setCommandListener(this);
    }
}


/**
 * Collects name, email and country, and writes the score table and these fields into the save
 * string. OK stores the score and either goes to SubmitScoreForm (when submitOnline) or back to
 * the menu; Cancel returns to the menu without saving.
 */
static class NameEntryForm extends Form
  implements CommandListener
{

    /**
     * The three TextFields live on the ChicagoWars instance so SubmitScoreForm and saveFields can
     * read them; building this form is what creates them.
     */
    NameEntryForm(ChicagoWars game)
    {
        super("Submit Your Score");

        this.game = game;
        savedFields = new String[] {
            "", "", ""
        };
        okCommand = new Command("OK", Command.SCREEN, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        game.nameField = new TextField("Your name:", "", 20, TextField.ANY);
        game.emailField = new TextField("Email:", "", 40, TextField.EMAILADDR);
        game.countryField = new TextField("Country", "", 15, TextField.ANY);
        addCommand(okCommand);
        addCommand(cancelCommand);
        append(game.nameField);
        append(game.emailField);
        append(game.countryField);
        setCommandListener(this);
    }

    // restores name, email, country and unlocked level from the part after "$"
    public void loadFields()
    {
        // Only the first "$" matters. Without one, indexOf gives -1 and the whole string becomes
        // the payload.
        if(game.saveData != null && game.saveData != "")
        {
            game.savePayload = game.saveData.substring(game.saveData.indexOf("$") + 1, game.saveData.length());
            // The level is read from after the first "^^" to the end. Example:
            // "...$N::e@x::C::^^2" sets unlockedLevel to 2, and the loop below fills the fields N,
            // e@x and C.
            if(game.saveData.indexOf("^^") != -1)
                game.unlockedLevel = Integer.parseInt(game.saveData.substring(game.saveData.indexOf("^^") + 2, game.saveData.length()));
            // Each pass cuts one "::"-terminated field off savePayload, and the "^^" part left
            // after the last "::" is ignored.
            for(int i = 0; game.savePayload.indexOf("::") != -1;)
            {
                savedFields[i] = game.savePayload.substring(0, game.savePayload.indexOf("::"));
                game.savePayload = game.savePayload.substring(game.savePayload.indexOf("::") + 2);
                i++;
            }

            game.nameField.setString(savedFields[0]);
            game.emailField.setString(savedFields[1]);
            game.countryField.setString(savedFields[2]);
        }
    }

    /**
     * Stores the highest level reached without touching the score part.
     */
    protected void saveFields()
    {
        int i;
        if(game.saveData != null)
            i = game.saveData.indexOf("^^");
        else
            i = -1;
        // When a "^^" suffix exists, only the level after it is replaced with the current level, or
        // with unlockedLevel when that is higher; name, email and country stay as stored.
        if(game.saveData != null && game.saveData != "" && i > 0)
        {
            String s = game.saveData.substring(0, i);
            game.saveData = s + "^^" + Math.max(game.level, game.unlockedLevel);
            ScoreStore.save(game.saveData);

        } else
        {

            // Level is clamped to 3 and never stored below unlockedLevel; the three empty fields
            // keep the layout loadFields expects.
            if(game.level == 4)
                game.level = 3;
            if(game.unlockedLevel > game.level)
                game.level = game.unlockedLevel;
            game.saveLine = "::::::^^" + game.level;
            game.saveData += "$" + game.saveLine;
            ScoreStore.save(game.saveData);

        }
    }

    /**
     * OK needs a non-empty name. The name form is also shown in place of a redrawn menu, so
     * screenState 11 or 2 set here decides what TickTask drives next.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        if(command == okCommand)
        {
            if(game.nameField.getString().length() != 0)
            {
                game.submittedName = game.nameField.getString();
                // Slot 5 holds the lowest score after every sort, so the new score replaces it and
                // sortScores moves it to its rank. If it ranks last, it stays in the slot the
                // table does not show.
                game.playerScores[5] = game.score;
                game.playerNames[5] = game.submittedName;
                game.restartPending = 1;
                game.inGame = 0;
                game.sortScores();

                // Rebuilt from the sorted table in the separator layout that parseSaveData reads
                // back.
                game.saveData =

                    game.playerNames[0] + "@" + game.playerScores[0] + "/" + game.playerNames[1] + "*" + game.playerScores[1] + "~" + game.playerNames[2] + "^" + game.playerScores[2] + "(" + game.playerNames[3] + ")" + game.playerScores[3] + "!" + game.playerNames[4] + "#" + game.playerScores[4] + "%" + game.playerNames[5] + "&" + game.playerScores[5];
                // This layout is read back by loadFields: three "::"-terminated fields, then "^^"
                // and the level, never below unlockedLevel.
                game.saveLine = game.nameField.getString() + "::" + game.emailField.getString() + "::" + game.countryField.getString() + "::" +

                "^^" + Math.max(game.level, game.unlockedLevel);
                game.saveData += "$" + game.saveLine;
                ScoreStore.save(game.saveData);
                game.idleFrames = 0;
                game.restartPending = 1;
                // screenState 11 makes TickTask call submitForm.tick, and a new form is built for
                // each submission.
                if(game.submitOnline)
                {
                    game.screenState = 11;
                    game.restartPending = 1;
                    game.inGame = 0;
                    game.submitForm = new SubmitScoreForm(game);
                    game.submitForm.prepare(game.score, game.submittedName);
                    game.display.setCurrent(game.submitForm);
                } else
                {

                    game.screenState = 2;
                    game.restartPending = 1;
                    game.inGame = 0;
                    game.display.setCurrent(game.menuCanvas);
                }
            }
        } else
        if(command == cancelCommand)
        {

            game.screenState = 2;
            game.restartPending = 1;
            game.inGame = 0;
            game.display.setCurrent(game.menuCanvas);
        }
    }

    private Command cancelCommand;
    private Command okCommand;

    String savedFields[];
    private final ChicagoWars game;
}

/**
 * Plays one round: updateGame moves everything once per tick, keyPressed changes lanes, fires and
 * pauses, and paint renders the whole scene into an offscreen image before copying it to the
 * screen. Round state lives mostly on ChicagoWars; the fields here hold explosion, drive-away,
 * text-scroll and hit-timer state.
 */
public static class GameCanvas extends Canvas

{

    /**
     * Draws the two road edge lines through several horizontal clip bands, so each line appears as
     * dashes. Every fifth tick pattern switches between two band sets: phases 0 and 1 use bands
     * starting at y 24, 44, 80 and 118, phases 2 to 4 use bands at 29, 55 and 90, so the dashes
     * seem to move.
     */
    public void drawRoadLanes(Graphics g, int tick)
    {
        // Frozen at phase 0 once the round has ended, so the road stops moving behind the end
        // panel.
        int phase = tick % 5;
        if(game.gameState == 1 || game.gameState == 2)
            phase = 0;
        if(phase < 2)
        {
            g.setClip(0, 24, game.screenWidth, 10);
            g.drawLine(61, 25, 33, 128);
            g.drawLine(70, 25, 94, 128);

            g.setClip(0, 44, game.screenWidth, 25);
            g.drawLine(61, 25, 33, 128);
            g.drawLine(70, 25, 94, 128);

            g.setClip(0, 80, game.screenWidth, 20);
            g.drawLine(61, 25, 33, 128);
            g.drawLine(70, 25, 94, 128);

            g.setClip(0, 118, game.screenWidth, 128);
            g.drawLine(61, 25, 33, 128);
            g.drawLine(70, 25, 94, 128);
        } else
        if(phase >= 2)
        {

            g.setClip(0, 29, game.screenWidth, 18);
            g.drawLine(61, 25, 33, 128);
            g.drawLine(70, 25, 94, 128);

            g.setClip(0, 55, game.screenWidth, 30);
            g.drawLine(61, 25, 33, 128);
            g.drawLine(70, 25, 94, 128);

            g.setClip(0, 90, game.screenWidth, game.screenHeight);
            g.drawLine(61, 25, 33, 128);
            g.drawLine(70, 25, 94, 128);

        }
        // The clip must be restored because renderFrame keeps drawing into the same Graphics after
        // this call.
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
    }

    public void renderFrame() { 
    // Set on every frame, which keeps the main menu's first label hidden while a game is in
    // progress.
    game.inGame = 1;
    try {
    	// While paused the scene is not redrawn, so the buffer keeps the last game frame and only
    	// an overlay is drawn on top of it.
    	if(!game.paused) {
    		offscreenGraphics.drawImage(game.mapImage, 0, game.mapY, Graphics.TOP | Graphics.LEFT);
    		// road surface
    		offscreenGraphics.setColor(0x666666);
    		offscreenGraphics.fillRect(0, 24, game.screenWidth, 104);
    		offscreenGraphics.setColor(0xffffff);
    		// The roadside frames are drawn after the lanes so they cover the line ends at the
    		// sides.
    		drawRoadLanes(offscreenGraphics, game.animTick);
    		// animated roadside
    		offscreenGraphics.drawImage(game.levelBackImages[game.roadsideFrame], game.screenWidth, 21, Graphics.TOP | Graphics.RIGHT);
    		
    		offscreenGraphics.drawImage(game.levelFrontImages[game.roadsideFrame], 0, 21, Graphics.TOP | Graphics.LEFT);
    		// The boss is drawn only while gameState is 0 or 1. In the centre lane the enemy shot
    		// is drawn before the muzzle flash, and in the side lanes after it.
    		if(game.bossLane == 2 && game.gameState <=1) {
    			if(game.bossHitFlag == 0)
    				offscreenGraphics.drawImage(game.bossMidImage, game.bossMidX, game.bossY, Graphics.VCENTER | Graphics.LEFT);
    			if(game.bossHitFlag == 1) {
    				offscreenGraphics.drawImage(game.bossMidImage, game.bossMidX, game.bossY, Graphics.VCENTER | Graphics.LEFT);
    				offscreenGraphics.drawImage(game.bossHitEffectImages[game.animTick % 2], game.bossMidX, game.bossY, Graphics.VCENTER | Graphics.LEFT);
    				game.bossHitFlag = 0;
    			}
    			// The muzzle flash shows for the first 14 ticks of a shot, while the shot itself
    			// is drawn until it is removed.
    			if(game.enemyShotActive == 1) {
    				offscreenGraphics.drawImage(game.enemyShotImage, game.enemyShotX, game.enemyShotY, Graphics.VCENTER | Graphics.LEFT);
    				if(game.enemyShotFrames < 14)
    					offscreenGraphics.drawImage(game.bossRightHitImages[game.animTick % 3], game.bossMidX, game.bossY, Graphics.VCENTER | Graphics.HCENTER);
    			}
    		} else if(game.bossLane == 1 && game.gameState <=1) {
    			if(game.bossHitFlag == 0)
    				offscreenGraphics.drawImage(game.bossLeftImage, game.bossLeftX, game.bossY, Graphics.VCENTER | Graphics.LEFT);
    			if(game.bossHitFlag == 1) {
    				offscreenGraphics.drawImage(game.bossLeftImage, game.bossLeftX, game.bossY, Graphics.VCENTER | Graphics.LEFT);
    				offscreenGraphics.drawImage(game.bossHitEffectImages[game.animTick % 2], game.bossLeftX, game.bossY, Graphics.VCENTER | Graphics.LEFT);
    				// In every lane the hit flash is cleared after one painted frame.
    				game.bossHitFlag = 0;
    			}
    			if(game.enemyShotActive == 1) {    				
    				if(game.enemyShotFrames < 14)
    					offscreenGraphics.drawImage(game.bossRightHitImages[game.animTick % 3], game.bossLeftX - 13, game.bossY, Graphics.VCENTER | Graphics.LEFT);
    				offscreenGraphics.drawImage(game.enemyShotImage, game.enemyShotX, game.enemyShotY, Graphics.VCENTER | Graphics.LEFT);
    			}
    		} else if(game.bossLane == 3 && game.gameState <=1) {
    			if(game.bossHitFlag == 0)
    				offscreenGraphics.drawImage(game.bossRightImage, game.bossRightX, game.bossY, Graphics.VCENTER | Graphics.LEFT);
    			if(game.bossHitFlag == 1) {
    				offscreenGraphics.drawImage(game.bossRightImage, game.bossRightX, game.bossY, Graphics.VCENTER | Graphics.LEFT);
    				offscreenGraphics.drawImage(game.bossHitEffectImages[game.animTick % 2], game.bossRightX, game.bossY, Graphics.VCENTER | Graphics.LEFT);
    				game.bossHitFlag = 0;
    			}
    			if(game.enemyShotActive == 1) {
    				if(game.enemyShotFrames < 14)
    					offscreenGraphics.drawImage(game.bossLeftHitImages[game.animTick % 3], game.bossRightX, game.bossY, Graphics.VCENTER | Graphics.LEFT);
    				offscreenGraphics.drawImage(game.enemyShotImage, game.enemyShotX, game.enemyShotY, Graphics.VCENTER | Graphics.LEFT);
    			}
    		}
    		// The player's car is drawn only while gameState is 0. Side lanes use offsets of -36
    		// and +41 from laneCenterX, and their hit and firing effects use their own offsets.
    		if(game.playerLane == 2 && game.gameState < 1) {
    			offscreenGraphics.drawImage(game.yourCarImages[1], game.laneCenterX, game.laneTopY, Graphics.TOP | Graphics.LEFT);
    			// On the tick of a hit, updateGame has already raised hitTimer to 1, so the flash
    			// shows at once and lasts until hitTimer reaches 20.
    			if(game.playerHit == 1 && hitTimer != 0)
    				offscreenGraphics.drawImage(game.hitEffectImages[game.animTick % 2], game.laneCenterX, game.laneTopY, Graphics.TOP | Graphics.LEFT);
    			if(game.centerShotActive == 1) {
    				offscreenGraphics.drawImage(game.leftHitImages[game.animTick % 3], game.laneCenterX, game.laneTopY, Graphics.TOP | Graphics.LEFT);
    			}
    		}
    		// The shot is drawn from its own flag, not the lane, so it stays visible if the player
    		// changes lanes after firing.
    		if(game.centerShotActive == 1) {
    			offscreenGraphics.drawImage(game.shotImage, game.shotX, game.shotY, Graphics.VCENTER | Graphics.LEFT);
    		}

    		if(game.playerLane == 1 && game.gameState < 1) {
    			offscreenGraphics.drawImage(game.yourCarImages[0], game.laneCenterX - 36, game.laneTopY, Graphics.TOP | Graphics.LEFT);
    			if(game.playerHit == 1 && hitTimer != 0)
    				offscreenGraphics.drawImage(game.hitEffectImages[game.animTick % 2], game.laneCenterX - 33, game.laneTopY, Graphics.TOP | Graphics.LEFT);
    			if(game.leftShotActive >= 1) {
    				offscreenGraphics.drawImage(game.rightHitImages[game.animTick % 3], game.laneCenterX - 50, game.laneTopY, Graphics.TOP | Graphics.LEFT);
    			}
    		}
    		if(game.leftShotActive >= 1) {
    			offscreenGraphics.drawImage(game.shotImage, game.shotX, game.shotY, Graphics.TOP | Graphics.LEFT);
    		}
    		if(game.playerLane == 3 && game.gameState < 1) {
    			offscreenGraphics.drawImage(game.yourCarImages[2], game.laneCenterX + 41, game.laneTopY, Graphics.TOP | Graphics.LEFT);
    			if(game.playerHit == 1 && hitTimer != 0)
    				offscreenGraphics.drawImage(game.hitEffectImages[game.animTick % 2], game.laneCenterX + 32, game.laneTopY, Graphics.TOP | Graphics.LEFT);
    			if(game.rightShotActive >= 1)
    				offscreenGraphics.drawImage(game.leftHitImages[game.animTick % 3], game.laneCenterX + 34, game.laneTopY, Graphics.TOP | Graphics.LEFT);
    		}
    		if(game.rightShotActive >= 1) {
    			offscreenGraphics.drawImage(game.shotImage, game.shotX, game.shotY, Graphics.VCENTER | Graphics.LEFT);
    		}
    		// The centre NPC is drawn for steps 0 to 21 and the side ones up to step 22. An NPC in
    		// the boss's lane is not drawn.
    		if(game.centerNpcStep < game.centerNpcXs.length - 1 && game.centerNpcActive >= 1 && game.bossLane != 2) 
    			offscreenGraphics.drawImage(game.centerNpcImages[game.centerNpcPose], game.centerNpcXs[game.centerNpcStep], game.centerNpcYs[game.centerNpcStep], Graphics.TOP | Graphics.LEFT);
    		if(game.leftNpcStep < game.leftNpcXs.length && game.leftNpcActive >= 1 && game.bossLane != 1) {
    			offscreenGraphics.drawImage(game.leftNpcImages[game.leftNpcPose], game.leftNpcXs[game.leftNpcStep], game.leftNpcYs[game.leftNpcStep], Graphics.TOP | Graphics.LEFT);
    		}
    		if(game.rightNpcStep < game.rightNpcXs.length && game.rightNpcActive >= 1 && game.bossLane != 3){
    			offscreenGraphics.drawImage(game.rightNpcImages[game.rightNpcPose], game.rightNpcXs[game.rightNpcStep], game.rightNpcYs[game.rightNpcStep], Graphics.TOP | Graphics.LEFT);
    		}
    		// The HUD goes over the road and cars; the briefing below is drawn over everything.
    		offscreenGraphics.drawImage(game.livesBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    		offscreenGraphics.drawImage(game.bossBarImage, game.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
    		// player's lives
    		if(game.lives == 5) {
    			// Lives icons sit 9 px apart from x 18. A single remaining life uses the last-icon
    			// image, and 0 lives draws none.
    			offscreenGraphics.drawImage(game.meterIconImage, 18, 2, Graphics.TOP | Graphics.LEFT);
    			offscreenGraphics.drawImage(game.meterIconImage, 27, 2, Graphics.TOP | Graphics.LEFT);
    			offscreenGraphics.drawImage(game.meterIconImage, 36, 2, Graphics.TOP | Graphics.LEFT);
    			offscreenGraphics.drawImage(game.meterIconImage, 45, 2, Graphics.TOP | Graphics.LEFT);
    			offscreenGraphics.drawImage(game.meterIconImage, 54, 2, Graphics.TOP | Graphics.LEFT);

    		} else if(game.lives == 4) {
    			offscreenGraphics.drawImage(game.meterIconImage, 18, 2, Graphics.TOP | Graphics.LEFT);
    			offscreenGraphics.drawImage(game.meterIconImage, 27, 2, Graphics.TOP | Graphics.LEFT);
    			offscreenGraphics.drawImage(game.meterIconImage, 36, 2, Graphics.TOP | Graphics.LEFT);
    			offscreenGraphics.drawImage(game.meterIconImage, 45, 2, Graphics.TOP | Graphics.LEFT);
    		} else if(game.lives == 3) {
    			offscreenGraphics.drawImage(game.meterIconImage, 18, 2, Graphics.TOP | Graphics.LEFT);
    			offscreenGraphics.drawImage(game.meterIconImage, 27, 2, Graphics.TOP | Graphics.LEFT);
    			offscreenGraphics.drawImage(game.meterIconImage, 36, 2, Graphics.TOP | Graphics.LEFT);
    		} else if(game.lives == 2) {
    			offscreenGraphics.drawImage(game.meterIconImage, 18, 2, Graphics.TOP | Graphics.LEFT);
    			offscreenGraphics.drawImage(game.meterIconImage, 27, 2, Graphics.TOP | Graphics.LEFT);
    		} else if(game.lives == 1) {
    			offscreenGraphics.drawImage(game.lastMeterIconImage, 18, 2, Graphics.TOP | Graphics.LEFT);
    		} else if(game.lives == 0) {
    			
    		}
    		// boss health
    		if(game.bossHealth > 35 && game.bossHealth <= 40) {
    			// Boss icons sit 8 px apart going left from x 110, one per range: 36 to 40 shows
    			// five, 26 to 35 four, 16 to 25 three, 6 to 15 two, 1 to 5 the last-icon image.
    			// Example: bossHealth 30 shows four icons.
    			offscreenGraphics.drawImage(game.meterIconImage, 110, 2, Graphics.TOP | Graphics.LEFT);
    			offscreenGraphics.drawImage(game.meterIconImage, 102, 2, Graphics.TOP | Graphics.LEFT);
    			offscreenGraphics.drawImage(game.meterIconImage, 94, 2, Graphics.TOP | Graphics.LEFT);
    			offscreenGraphics.drawImage(game.meterIconImage, 86, 2, Graphics.TOP | Graphics.LEFT);
    			offscreenGraphics.drawImage(game.meterIconImage, 78, 2, Graphics.TOP | Graphics.LEFT);
    		} else if(game.bossHealth > 25 && game.bossHealth <= 35) {
    			offscreenGraphics.drawImage(game.meterIconImage, 110, 2, Graphics.TOP | Graphics.LEFT);
    			offscreenGraphics.drawImage(game.meterIconImage, 102, 2, Graphics.TOP | Graphics.LEFT);
    			offscreenGraphics.drawImage(game.meterIconImage, 94, 2, Graphics.TOP | Graphics.LEFT);
    			offscreenGraphics.drawImage(game.meterIconImage, 86, 2, Graphics.TOP | Graphics.LEFT);
    		} else if(game.bossHealth > 15 && game.bossHealth <= 25) {
    			offscreenGraphics.drawImage(game.meterIconImage, 110, 2, Graphics.TOP | Graphics.LEFT);
    			offscreenGraphics.drawImage(game.meterIconImage, 102, 2, Graphics.TOP | Graphics.LEFT);
    			offscreenGraphics.drawImage(game.meterIconImage, 94, 2, Graphics.TOP | Graphics.LEFT);
    		} else if(game.bossHealth > 5 && game.bossHealth <= 15) {

    			offscreenGraphics.drawImage(game.meterIconImage, 110, 2, Graphics.TOP | Graphics.LEFT);
    			offscreenGraphics.drawImage(game.meterIconImage, 102, 2, Graphics.TOP | Graphics.LEFT);
    		} else if(game.bossHealth <= 5 && game.bossHealth > 0)
    			offscreenGraphics.drawImage(game.lastMeterIconImage, 110, 2, Graphics.TOP | Graphics.LEFT);
    		else if(game.bossHealth == 0) {
    		}
    		// mission briefing before the level starts
    		if(game.showBriefing == 1){		
    			offscreenGraphics.drawImage(game.backgroundImage, 0, 0, 0);
    			offscreenGraphics.drawImage(game.levelOverlayImage, game.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);

    			offscreenGraphics.setColor(0x000000);
    			offscreenGraphics.fillRect(0, 65, game.screenWidth, 64);
    			offscreenGraphics.setColor(0xffffff);
    			// Clips the scrolling mission text to the black band from y 64, so it appears to
    			// rise out of the panel's lower edge.
    			offscreenGraphics.setClip(0, game.screenHeight / 2, game.screenWidth, 70);
    			offscreenGraphics.setFont(game.textFont);
    			// level must be 1 to 3 here; each line holds up to about 19 characters before
    			// wrapping.
    			drawWrappedText(game.missionTexts[game.level - 1], game.briefingY, 19, offscreenGraphics, game.textFont);
    			offscreenGraphics.setClip(0, 0, game.screenWidth, game.screenHeight);		
    		}
    	}
    	
    	// These end sequences are drawn whether or not the game is paused, and the pause overlay
    	// is drawn only when gameState is neither 1 nor 2.
    	if(game.gameState == 1) {
	    				
	    	offscreenGraphics.setColor(16777215);
	    	offscreenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    		// updateGame raises blastFrame from 0 to at least 1 in the same tick that sets
    		// gameState, so blastFrame - 1 is 0 to 2 here. At 4 the panel replaces the explosion.
    		if(game.playerLane == 2 && blastFrame < 4)
    			offscreenGraphics.drawImage(game.blastEffectImages[blastFrame - 1], game.laneCenterX, game.laneTopY, Graphics.TOP | Graphics.LEFT);
    		else if(game.playerLane == 1 && blastFrame < 4)
    			offscreenGraphics.drawImage(game.blastEffectImages[blastFrame - 1], game.laneCenterX - 33, game.laneTopY, Graphics.TOP | Graphics.LEFT);
    		else if(game.playerLane == 3 && blastFrame < 4)
    			offscreenGraphics.drawImage(game.blastEffectImages[blastFrame - 1], game.laneCenterX + 30, game.laneTopY, Graphics.TOP | Graphics.LEFT);

    			     		
    		// The message is clipped to a 36 px band and scrolled with textY, which updateGame
    		// moves up one pixel per tick.
    		if(blastFrame == 4)
    		{	  			    			
    			offscreenGraphics.drawImage(game.panelImage, game.screenWidth / 2, game.screenHeight / 2 - 14, Graphics.VCENTER | Graphics.HCENTER);	    			  
    			offscreenGraphics.setColor(0);
    			offscreenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
    			offscreenGraphics.setColor(0xffffff);
    			offscreenGraphics.drawString("GAME OVER", game.screenWidth / 2, game.screenHeight / 2 - 51, Graphics.TOP | Graphics.HCENTER);
    			offscreenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
    			
    			offscreenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));	
    			offscreenGraphics.drawString("score:" + game.score, game.screenWidth / 2, game.screenHeight / 2 - 4,  Graphics.TOP | Graphics.HCENTER);
    			offscreenGraphics.setClip(0, game.screenHeight / 2 - 38, game.screenWidth, 36);
    			
    						  
    			drawWrappedText(game.defeatText,textY,16,offscreenGraphics,game.textFont);
    			offscreenGraphics.setClip(0, 0, game.screenWidth, game.screenHeight);
    			offscreenGraphics.setColor(0);
    			offscreenGraphics.fillRect(0,game.screenHeight-15,game.screenWidth,11);
    			// The continue prompt shows once promptTimer passes 28; keyPressed accepts
    			// continue from 26 onwards.
    			if(promptTimer>28)	    		
    		   offscreenGraphics.drawImage(game.joystickImage, game.screenWidth / 2, game.screenHeight -14, Graphics.TOP | Graphics.HCENTER);	    			
    		}
    		if(game.gameOverShown == 0 && game.soundChoice == 0)
    		{
    				game.gameOverShown = 1;
    		}
    		try
		    {
		        game.enemyShotActive = 0;
		    }
		    catch(Exception exception) { }
	    		
		} else  if(game.gameState == 2) {
				    	    
			// bossDead is set when the explosion finishes, so after that the boss's lane shows
			// nothing.
			if(game.bossLane == 2 && !bossDead && blastFrame < 4)
    			offscreenGraphics.drawImage(game.blastEffectImages[blastFrame - 1], game.bossMidX, game.bossY, Graphics.VCENTER | Graphics.LEFT);
    		else if(game.bossLane == 1 && !bossDead && blastFrame < 4)
    			offscreenGraphics.drawImage(game.blastEffectImages[blastFrame - 1], game.bossLeftX, game.bossY, Graphics.VCENTER | Graphics.LEFT);
    		else if(game.bossLane == 3 && !bossDead && blastFrame < 4)
    			offscreenGraphics.drawImage(game.blastEffectImages[blastFrame - 1], game.bossRightX, game.bossY, Graphics.VCENTER | Graphics.LEFT);
			 // drivePose follows driveY as the player's car drives up the screen (see updateGame);
			 // -1 draws nothing.
			 if(drivePose == 1)
			        offscreenGraphics.drawImage(game.yourCarImages[1], driveX, driveY,Graphics.TOP | Graphics.LEFT);
			    else
			    if(drivePose == 2)
			        offscreenGraphics.drawImage(game.yourCarImages[1], driveX, driveY,Graphics.TOP | Graphics.LEFT);
			    else
			    if(drivePose == 3)
			        offscreenGraphics.drawImage(game.yourCarImages[3], driveX, driveY,Graphics.TOP | Graphics.LEFT);
			    else
			    if(drivePose == 4)
			        offscreenGraphics.drawImage(game.yourCarImages[3], driveX, driveY,Graphics.TOP | Graphics.LEFT);
			    else
			    if(drivePose == 5)
			        offscreenGraphics.drawImage(game.yourCarImages[4], driveX, driveY,Graphics.TOP | Graphics.LEFT);	    		
    		// Victory panel, laid out like the game-over one but with the victory text and no
    		// title line.
    		if(blastFrame == 4) {
	    			offscreenGraphics.drawImage(game.panelImage, game.screenWidth / 2, game.screenHeight / 2 - 20, Graphics.VCENTER | Graphics.HCENTER);
	    			offscreenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));	
	    			offscreenGraphics.setColor(0xffffff);
	    			offscreenGraphics.drawString("score:" + game.score, game.screenWidth / 2, game.screenHeight / 2 - 12,Graphics.TOP | Graphics.HCENTER);
	    			
	    			offscreenGraphics.setClip(0, game.screenHeight / 2 - 40, game.screenWidth, 30);
	    			
	    			
	    			drawWrappedText(game.victoryText,textY,16,offscreenGraphics,game.textFont);
	    			offscreenGraphics.setClip(0, 0, game.screenWidth, game.screenHeight);
	    			offscreenGraphics.setColor(0);
	    			offscreenGraphics.fillRect(0,game.screenHeight-15,game.screenWidth,11);
	    			if(promptTimer>28)			    	
	    			offscreenGraphics.drawImage(game.joystickImage, game.screenWidth / 2, game.screenHeight -14, Graphics.TOP | Graphics.HCENTER);	    			 
	    	}
    		
		} else if(game.paused) {
			
				{
					
					// Continue is the lower button (y + 11) and Exit the upper one (y - 11); each
					// label is drawn black one pixel down-right and then white for a shadow.
					offscreenGraphics.drawImage(game.buttonImage, game.screenWidth / 2, game.screenHeight / 2 + 11, Graphics.VCENTER | Graphics.HCENTER);
					
					offscreenGraphics.drawImage(game.buttonImage, game.screenWidth / 2, game.screenHeight / 2 - 11, Graphics.VCENTER | Graphics.HCENTER);
					offscreenGraphics.setColor(0);
					offscreenGraphics.fillRect(0,game.screenHeight-15,game.screenWidth,11);
					offscreenGraphics.drawImage(game.joystickImage, game.screenWidth / 2, game.screenHeight -14, Graphics.TOP | Graphics.HCENTER);	    			
					if(game.pauseCursor == 1)
						offscreenGraphics.drawImage(game.buttonSelectImage, game.screenWidth / 2, game.screenHeight / 2 + 11, Graphics.VCENTER | Graphics.HCENTER);
					else if(game.pauseCursor == 2)
						offscreenGraphics.drawImage(game.buttonSelectImage, game.screenWidth / 2, game.screenHeight / 2 - 11, Graphics.VCENTER | Graphics.HCENTER);
					
						offscreenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
						offscreenGraphics.setColor(0);
						offscreenGraphics.drawString("Continue", game.screenWidth / 2 +1, game.screenHeight / 2 + 7,Graphics.TOP | Graphics.HCENTER);
						offscreenGraphics.setColor(0xffffff);
						offscreenGraphics.drawString("Continue", game.screenWidth / 2, game.screenHeight / 2 + 6,Graphics.TOP | Graphics.HCENTER);
						offscreenGraphics.setColor(0);
						offscreenGraphics.drawString("Exit", game.screenWidth / 2 +1, game.screenHeight / 2 - 13,Graphics.TOP | Graphics.HCENTER);
						offscreenGraphics.setColor(0xffffff);
						offscreenGraphics.drawString("Exit", game.screenWidth / 2, game.screenHeight / 2 - 14,Graphics.TOP | Graphics.HCENTER);
				}
				
			}
			    // Counting stops at 5, the value updateGame waits for before it may auto-pause.
			    game.idleFrames++;
			    if(game.idleFrames >= 5)
			        game.idleFrames = 5;

			}
			catch (Exception exception) 
			{

				exception.printStackTrace();
				System.out.print(exception);
			}
    }

    /**
     * True when x is within 20 px right of bossMidX and y is at or above bossY + 15. Example: with
     * bossY 44 a centre shot from y 98 moving up 9 per tick passes 89, 80, 71 and 62, and hits at
     * 53 on the fifth tick when x is 62.
     */
    public boolean hitsBoss(int x, int y, Image image)
    {
        if(x >= game.bossMidX && x <= 20 + game.bossMidX && y <= game.bossY + 15)
            return true;
        else
            return false;
    }

    /**
     * True when x is no more than 20 px right of limit.
     */
    public boolean reachedLeft(int x, int limit)
    {
        if(x <= limit + 20)
            return true;
        else
            return false;
    }

    /**
     * The x argument is ignored; only the lane and the y band laneTopY to laneTopY + 20 (96 to 116
     * after resetState) count.
     */
    public boolean inLane(int x, int y, int lane)
    {
        if(game.playerLane == lane && y >= game.laneTopY && y <= game.laneTopY + 20)
            return true;
        else
            return false;
    }

    /**
     * Same test as inLane with the lane given first and no x.
     */
    public boolean inLaneAt(int lane, int y)
    {
        if(lane == game.playerLane && y >= game.laneTopY && y <= game.laneTopY + 20)
            return true;
        else
            return false;
    }

    /**
     * One game tick on the timer thread. While playing it moves the boss, NPCs and shots and
     * checks hits; after the round ends it runs the explosion and scrolling-text sequences. It
     * ends with a repaint, so paint draws the state left by this tick.
     */
    public void updateGame()
    {
        // Frames picked with animTick % 2, % 3 and % 5 keep cycling across the wrap to 0.
        game.animTick++;
        if(game.animTick > 10000)
            game.animTick = 0;
        
        // pause automatically once the canvas is no longer shown
        if(!game.gameCanvas.isShown() && game.idleFrames == 5)
        {
            // isShown is false when the canvas is not the visible Displayable. The pause waits for
            // idleFrames 5, so a game just switched to is not paused before it has drawn five
            // frames.
            game.paused = true;
            repaint();
        } else
        if(!game.paused && game.gameState < 1)
        {
            // the boss car may switch lanes
            if(game.stageEnding == 0 && game.spawnCount > 0 && game.gameState == 0)
            {
                // Boss lane changes are tried only while the stage runs and only on ticks where
                // eventDelay is 0, the same ticks that try NPC starts.
                int roll = game.random.nextInt();
                // The tests together need a positive multiple of 6. The boss only moves into a
                // lane whose NPC is idle; from the centre it prefers the left lane and otherwise
                // takes the right one.
                if(Math.abs(roll % 2) == 0 && roll % 3 == 0 && game.eventDelay == 0 && roll > 0)
                {
                    if(game.bossLane == 1 && game.centerNpcActive == 0)
                        game.bossLane++;
                    else if(game.bossLane == 2)
                    {
                        if(roll >= 0)
                        {
                            if(game.leftNpcActive == 0)
                                game.bossLane--;
                            else
                            if(game.rightNpcActive == 0)
                                game.bossLane++;
                        }
                    } else
                    if(game.bossLane == 3 && game.centerNpcActive == 0)
                        game.bossLane--;
                }
                game.spawnTick++;
                // Always 2, so roadsideFrame cycles 0, 1, 2, advancing every second tick.
                game.spawnPeriod = game.spawnCount + 2 - game.spawnCount;
                if(game.spawnTick % game.spawnPeriod == 0)
                {
                    game.roadsideFrame++;
                    if(game.roadsideFrame == 3)
                        game.roadsideFrame = 0;
                    game.unusedFrame++;
                    if(game.unusedFrame == 2)
                        game.unusedFrame = 0;
                }
                // Fewer remaining spawns give a shorter interval; spawnCount 7 from resetState
                // gives 14 ticks.
                if(game.spawnCount >= 6)
                    game.eventInterval = 14;
                else
                if(game.spawnCount >= 4 && game.spawnCount < 6)
                    game.eventInterval = 11;
                else
                if(game.spawnCount >= 1 && game.spawnCount < 4)
                    game.eventInterval = 8;
            }
            
            // start one of the three NPCs
            if(game.eventDelay == 0)
            {
                // The lane is picked at random in 1 to 3. If the NPC picked is already moving,
                // eventDelay -1 is raised back to 0 later in this same tick, so the next tick
                // tries again instead of waiting a full interval.
                game.randomEvent = Math.abs(game.random.nextInt() % 3);
                game.randomEvent++;
                // An NPC may start in the boss's lane; its update needs bossLane to differ, so it
                // waits at step 0, undrawn, until the boss leaves.
                if(game.randomEvent == 1 && game.leftNpcBlocked != 1 && !game.bossFlag)
                {
                    if(game.leftNpcActive == 0)
                    {
                        game.leftNpcActive = 1;
                        game.leftNpcStep = 0;
                        game.leftNpcPose = 0;
                    } else
                    if(game.leftNpcActive == 1)
                        game.eventDelay = -1;
                } else
                if(game.randomEvent == 2 && game.centerNpcBlocked != 1 && !game.bossFlag)
                {
                    if(game.centerNpcActive == 0)
                    {
                        game.centerNpcActive = 1;
                        game.centerNpcStep = 0;
                        game.centerNpcPose = 0;
                    } else
                    if(game.centerNpcActive == 1)
                        game.eventDelay = -1;
                } else
                if(game.randomEvent == 3 && game.rightNpcBlocked != 1 && !game.bossFlag)
                {
                    if(game.rightNpcActive == 0)
                    {
                        game.rightNpcActive = 1;
                        game.rightNpcStep = 0;
                        game.rightNpcPose = 0;
                    } else
                    if(game.rightNpcActive == 1)
                        game.eventDelay = -1;
                }
            }
            // Latched once spawnCount reaches 0; from then on the stage stops spawning and the
            // player's lane is fixed.
            if(game.gameState == 0 && game.stageEnding == 0 && game.spawnCount == 0)
            {
                game.stageEnding = 1;
            }
            // eventDelay starts at -1 and counts only after 13 warm-up ticks, so it reaches 0 on
            // the 14th tick and the first start is tried on the 15th. After a start it counts 1 up
            // to eventInterval and is then put back to 0, so with interval 14 a start is tried
            // every 14 ticks, about 0.9 s.
            if(game.warmupTicks < 13)
                game.warmupTicks++;
            else
            if(game.warmupTicks >= 13)
                game.eventDelay++;
            // Once stageEnding is 1 or spawnCount is 0, eventDelay keeps growing and never returns
            // to 0, which ends both NPC starts and boss lane changes.
            if(game.eventDelay >= game.eventInterval && game.gameState == 0 && game.stageEnding == 0 && game.spawnCount > 0)
            {
                game.eventDelay = 0;
            }
            
            // the boss fires after a delay
            if(game.enemyShotActive == 0)
            {
                game.enemyShotTimer++;
                // Fires on the 31st tick without a shot in flight. enemyFireLane records the
                // boss's lane at that moment, so the shot stays aimed at that lane even if the
                // boss moves.
                if(game.enemyShotTimer > 30)
                {
                    switch(game.bossLane)
                    {
                    case 1:
                        enemyFireLane = 1;
                        break;

                    case 2:
                        enemyFireLane = 2;
                        break;

                    case 3:
                        enemyFireLane = 3;
                        break;

                    default:
                        break;
                    }
                    game.enemyShotActive = 1;
                    game.enemyShotFrames = 0;
                    game.enemyShotTimer = 0;
                }
                // While no shot is in flight, the start x follows the boss's lane each tick: 30,
                // 63 or 83.
                if(game.bossLane == 1)
                    game.enemyShotX = 30;
                else
                if(game.bossLane == 2)
                    game.enemyShotX = 63;
                else
                if(game.bossLane == 3)
                    game.enemyShotX = 83;
            }
            
            // The shot falls 5 px per tick. Clearing playerHit and hitTimer here ends any hit
            // flash once the next shot is in flight.
            if(game.enemyShotActive == 1)
            {
                game.enemyShotFrames++;
                game.enemyShotY += 5;
                game.playerHit = 0;
                this.hitTimer = 0;
                // Only a shot from the right lane drifts sideways, 2 px right per tick.
                if(game.bossLane == 3)
                    game.enemyShotX += 2;
            }
            
            // the boss's shot reaches the player
            if(inLane(game.laneCenterX, game.enemyShotY, enemyFireLane))
            {
                // The shot counts only if the player is still in the lane it was fired at.
                // Example: from y 35 it reaches 100, the first value in 96 to 116, on its 13th
                // move, so moving out of the lane before then dodges it.
                game.enemyShotActive = 0;
                enemyFireLane = 0;
                game.enemyShotY = 35;
                if(game.bossLane == 1)
                    game.enemyShotX = 30;
                else
                if(game.bossLane == 2)
                    game.enemyShotX = 78;
                else
                if(game.bossLane == 3)
                    game.enemyShotX = 83;
                // Each hit costs one life; with 4 lives the fourth hit ends the round.
                game.lives--;
                game.playerHit = 1;
                game.enemyShotTimer = 0;
                // textY 65 starts the game-over text at the top of its clip band.
                if(game.lives < 1)
                {
                    game.gameState = 1;
                    textY = 65;
                    game.enemyShotActive = 0;
                }
            }
            // The flash runs for 20 ticks. Since hitTimer is already 1 on the tick of the hit,
            // renderFrame shows it immediately.
            if(game.playerHit == 1)
            {
                this.hitTimer++;
                if(this.hitTimer >= 20)
                {
                    game.playerHit = 0;
                    this.hitTimer = 0;
                }
            }
            // A missed shot passes y 200 after 34 moves (at 205) and is reset. The shorter wait of
            // 10 means the next shot fires 21 ticks later.
            if(game.enemyShotY > 200)
            {
                game.enemyShotY = 35;
                game.enemyShotActive = 0;
                enemyFireLane = 0;
                game.enemyShotTimer = 10;
                if(game.bossLane == 1)
                    game.enemyShotX = 30;
                else
                if(game.bossLane == 2)
                    game.enemyShotX = 63;
                else
                if(game.bossLane == 3)
                    game.enemyShotX = 83;
            }
            
            // centre NPC comes down the road
            if(game.centerNpcActive == 1 && game.bossLane != 2)
            {
                // The step is advanced before the pose is chosen: steps 1 to 5 use pose 0, 6 to 8
                // pose 1, 9 to 13 pose 2, and 14 onwards pose 3.
                game.centerNpcStep++;
                if(game.centerNpcStep > 5 && game.centerNpcStep < 9)
                    game.centerNpcPose = 1;
                else
                if(game.centerNpcStep >= 9 && game.centerNpcStep < 14)
                    game.centerNpcPose = 2;
                else
                if(game.centerNpcStep >= 14 && game.centerNpcStep < 20)
                    game.centerNpcPose = 3;
                else
                if(game.centerNpcStep >= 20)
                {
                    game.centerNpcPose = 3;
                }
                // With 23 table entries the collision window is steps 11 to 19 (y 79 to 114).
                // Setting the NPC to 2 freezes it on screen, and stageEnding stops further lane
                // changes and spawns.
                if(game.centerNpcStep > game.centerNpcXs.length - 13 && game.centerNpcStep < game.centerNpcXs.length - 3 && game.playerLane == 2)
                {
                    textY = 65;
                    game.gameState = 1;
                    game.enemyShotActive = 0;
                    game.centerNpcActive = 2;
                    game.stageEnding = 1;
                }
                // Step 23 is past the table end, so the NPC goes back to idle before any index
                // could go out of range.
                if(game.centerNpcStep == game.centerNpcXs.length)
                {
                    game.centerNpcStep = 0;
                    game.centerNpcPose = 0;
                    game.centerNpcActive = 0;
                }
            }
            
            // player's shot from the centre lane
            if(game.centerShotActive >= 1)
            {
                if(game.centerShotActive >= 1)
                {
                    // The centre shot moves straight up 9 px per tick.
                    game.shotY -= 9;
                }
                if(game.bossLane == 2)
                {
                    // Each hit takes one point of boss health and adds 3 to the score, so the 40
                    // health points are worth 120 score.
                    if(hitsBoss(game.shotX, game.shotY, game.bossMidImage))
                    {
                        game.bossHitFlag = 1;
                        game.bossHealth--;
                        game.score += 3;
                        game.shotY = 98;
                        game.centerShotActive = 0;
                    }
                } else
                if(game.shotY < 80)
                {
                    // If the boss has left the centre, the shot is dropped once it passes above y
                    // 80: from 98 that happens at 71, on the third tick.
                    game.shotY = 98;
                    game.centerShotActive = 0;
                }
            }
            
            // left NPC comes down the road
            if(game.leftNpcActive == 1 && game.bossLane != 1)
            {
                game.leftNpcStep++;
                if(game.leftNpcStep > 5 && game.leftNpcStep < 9)
                    game.leftNpcPose = 1;
                else
                if(game.leftNpcStep >= 9 && game.leftNpcStep < 15)
                    game.leftNpcPose = 2;
                else
                if(game.leftNpcStep >= 15 && game.leftNpcStep < 19)
                    game.leftNpcPose = 3;
                else
                if(game.leftNpcStep >= 19)
                {
                    game.leftNpcPose = 3;
                }
                // Same 11 to 19 collision window as the centre lane, for a player in the left
                // lane.
                if(game.leftNpcStep > game.leftNpcXs.length - 13 && game.leftNpcStep < game.leftNpcXs.length - 3 && game.playerLane == 1)
                {
                    game.gameState = 1;
                    textY = 65;
                    game.leftNpcActive = 2;
                    game.enemyShotActive = 0;
                    game.stageEnding = 1;
                }
                // The left NPC is drawn up to step 22, and reaching 23 returns it to idle.
                if(game.leftNpcStep == game.leftNpcXs.length)
                {
                    game.leftNpcStep = 0;
                    game.leftNpcPose = 0;
                    game.leftNpcActive = 0;
                }
            }
            
            // player's shot from the left lane
            if(game.leftShotActive >= 1)
            {
                // The left shot moves diagonally, 2 px right and 7 px up per tick. From 98 it
                // reaches 28 on its tenth tick. It then counts as a hit only if the boss is still
                // in lane 1; no position test is made.
                game.shotX += 2;
                game.shotY -= 7;
                if(game.shotY <= 30 && game.leftShotActive == 1)
                {
                    game.shotY = 98;
                    game.shotX = 26;
                    game.leftShotActive = 0;
                    if(game.bossLane == 1)
                    {
                        game.bossHitFlag = 1;
                        game.bossHealth--;
                        game.score += 3;
                    }
                }
            }
            
            // right NPC comes down the road
            if(game.rightNpcActive == 1 && game.bossLane != 3)
            {
                game.rightNpcStep++;
                if(game.rightNpcStep > 5 && game.rightNpcStep < 9)
                    game.rightNpcPose = 1;
                else
                if(game.rightNpcStep >= 9 && game.rightNpcStep < 15)
                    game.rightNpcPose = 2;
                else
                if(game.rightNpcStep >= 15 && game.rightNpcStep < 19)
                    game.rightNpcPose = 3;
                else
                if(game.rightNpcStep >= 19)
                {
                    game.rightNpcPose = 3;
                }
                if(game.rightNpcStep > game.rightNpcXs.length - 13 && game.rightNpcStep < game.rightNpcXs.length - 3 && game.playerLane == 3)
                {
                    game.gameState = 1;
                    textY = 65;
                    game.rightNpcActive = 2;
                    game.stageEnding = 1;
                    game.enemyShotActive = 0;
                }
            }
            if(game.rightNpcStep == game.rightNpcXs.length)
            {
                game.rightNpcStep = 0;
                game.rightNpcPose = 0;
                game.rightNpcActive = 0;
            }
            
            // player's shot from the right lane
            if(game.rightShotActive == 1)
            {
                if(game.rightShotActive == 1)
                {
                    // The right shot moves 3 px left and 7 px up per tick and ends below y 38,
                    // which takes nine ticks (y 35). Like the left shot, it scores only if the
                    // boss is still in lane 3 at that point.
                    game.shotX -= 3;
                    game.shotY -= 7;
                }
                if(game.shotY < 38 && game.rightShotActive == 1)
                {
                    game.shotY = 98;
                    game.shotX = 135;
                    game.rightShotActive = 0;
                    if(game.bossLane == 3)
                    {
                        game.bossHitFlag = 1;
                        game.bossHealth--;
                        game.score += 3;
                    }
                }
            }
            // Shared shot position: any shot that climbs above y 30 restarts at 98.
            if(game.shotY < 30)
                game.shotY = 98;
            
            // boss destroyed
            if(game.bossHealth == 0)
            {
                // All NPCs are stopped so nothing moves behind the boss's explosion.
                game.gameState = 2;
                textY = 59;
                // -1 keeps this block from running again on later ticks, since the check is for
                // exactly 0.
                game.bossHealth = -1;
                game.enemyShotActive = 0;
                game.leftNpcActive = 0;
                game.centerNpcActive = 0;
                game.rightNpcActive = 0;
                // Bonus: 100 per level if no life was lost, plus 5 per remaining life. Example:
                // level 2 with all 4 lives adds 200 + 20 = 220.
                if(game.lives == 4)
                {
                    game.score += 100 * game.level;
                }
                game.score += 5 * game.lives;
                // The next mission opens; missionTexts has three.
                if(game.level < 3)
                    game.level++;
            }
            // The whole game keeps running under the briefing, but with playerLane at -1 no shot
            // or NPC can hit the player. Dismissing the briefing calls resetState, which clears
            // what happened meanwhile.
            if(game.showBriefing == 1)
            {
                game.gameState = 0;
                // Held at -1 every tick, which also undoes lane keys pressed during the briefing.
                game.playerLane = -1;
                game.briefingY--;
                if(game.level == 1 && game.briefingY < -66)
                    game.briefingY = 124;
            }
        }
        
        // player destroyed: explosion and scrolling message
        if(game.gameState == 1)
        {
            // The game-over text scrolls up through its clip band and restarts at y 60 after
            // passing -19.
            textY--;
            if(textY <= -19)
                textY = 60;
            if(promptTimer < 30)
                promptTimer++;
            // The explosion advances every fifth tick and stays on frame 4, the panel frame.
            if(game.animTick % 5 == 0)
            {
                blastFrame++;
                if(blastFrame == 5)
                    blastFrame = 4;
            }
            if(blastFrame == 0)
                blastFrame++;
        }
        
        // boss destroyed: explosion, the player's car drives away
        if(game.gameState == 2)
        {
            textY--;
            if(textY <= -30)
                textY = 59;
            if(promptTimer < 30)
                promptTimer++;
            // The boss explosion advances every second tick, twice as fast as the player's.
            // Reaching frame 5 marks the boss as gone and stays at 4.
            if(game.animTick % 2 == 0)
            {
                blastFrame++;
                if(blastFrame == 5)
                {
                    blastFrame = 4;
                    bossDead = true;
                }
            }
            if(blastFrame == 0)
                blastFrame++;
            // driveY 0 means the drive has not started; it starts at laneTopY in the player's
            // column. -10 marks it finished and stops it from starting again. With laneTopY 96 the
            // drawn values are 88, 80, ..., 32. The next move gives 24, which is below 30 and
            // becomes -10.
            if(driveY <= 0 && driveY != -10)
            {
                if(game.playerLane == 2)
                    driveX = game.laneCenterX;
                else
                if(game.playerLane == 1)
                    driveX = game.laneCenterX - 33;
                else
                if(game.playerLane == 3)
                    driveX = game.laneCenterX + 33;
                driveY = game.laneTopY;
            }
            if(driveY > 10)
                driveY -= 8;
            if(driveY < 30)
                driveY = -10;
            // Each tick the pose comes from the band driveY is in, and driveX moves toward the
            // centre: 3 to 5 px from the left lane, 1 to 3 px from the right lane, and 1 px from
            // the centre lane below y 80.
            if(driveY >= 90)
            {
                drivePose = 1;
                if(game.playerLane == 1)
                    driveX += 4;
                else
                if(game.playerLane == 3)
                    driveX -= 3;
            } else
            if(driveY < 90 && driveY >= 80)
            {
                drivePose = 2;
                if(game.playerLane == 1)
                    driveX += 5;
                else
                if(game.playerLane == 3)
                    driveX -= 2;
            } else
            if(driveY < 80 && driveY >= 60)
            {
                if(game.playerLane == 2)
                    driveX++;
                else
                if(game.playerLane == 1)
                    driveX += 4;
                else
                if(game.playerLane == 3)
                    driveX -= 2;
                drivePose = 3;
            } else
            if(driveY < 60 && driveY >= 40)
            {
                drivePose = 4;
                if(game.playerLane == 2)
                    driveX++;
                else
                if(game.playerLane == 1)
                    driveX += 3;
                else
                if(game.playerLane == 3)
                    driveX--;
            } else
            if(driveY < 40 && driveY >= 20)
            {
                drivePose = 5;
                if(game.playerLane == 2)
                    driveX++;
                else
                if(game.playerLane == 1)
                    driveX += 3;
                else
                if(game.playerLane == 3)
                    driveX--;
            } else
            if(driveY < 0)
                drivePose = -1;
        }
        // Repainting after the update makes paint render this tick's state; paint runs renderFrame
        // on the UI thread.
        repaint();
    }

    protected void paint(Graphics g)
    {
        renderFrame();
        g.drawImage(offscreenImage, 0, 0, 0);
        System.gc();
    }

    public void keyPressed(int keyCode) {
        // The negative codes are device-specific keys handled the same way as the keypad key
        // beside them.
        switch(keyCode)
        {
            case -5:
            case KEY_NUM5:
            	// The fire key first dismisses the briefing. resetState then puts playerLane back
            	// to 2 and clears everything that ran under the briefing. Otherwise a shot starts
            	// only when the player shares the boss's lane and that lane's shot is idle, so at
            	// most one shot per lane is in flight.
            	if(game.showBriefing == 1) {
            		game.resetState();
            		game.showBriefing = 0;
            	} else if(game.playerLane == 2 && game.bossLane == 2 && game.centerShotActive == 0) {
                    	game.centerShotActive = 1;
                    	game.shotX = 62;
                        // shotY keeps its last value unless it is above 30; the update code
                        // normally returns it to 98 whenever a shot ends.
                        if(game.shotY < 30)
                        {
                            game.shotY = 98;
                            game.shotX = 62;
                        }
                    } else if(game.playerLane == 1 && game.bossLane == 1 && game.leftShotActive == 0) {
                    	game.leftShotActive = 1;
                    	game.shotX = 26;
                        if(game.shotY < 30)
                        {
                            game.shotY = 98;
                            game.shotX = 26;
                        }
                    } else if(game.playerLane == 3 && game.bossLane == 3 && game.rightShotActive == 0) {
                    	game.rightShotActive = 1;
                    	game.shotX = 100;
                        if(game.shotY < 30)
                        {
                            game.shotY = 98;
                            game.shotX = 100;
                        }
                    }

            	// After 26 ticks of the end sequence, the same key leaves the round. resetGame
            	// shows the submit-score prompt, and restartPending makes the next game start
            	// fresh.
            	if(!game.paused && game.gameState == 1 && promptTimer > 25) {
        			game.inGame = 0;
            		game.showBriefing = 1;
            		promptTimer = 0; 
            		game.restartPending = 1;
            		game.resetGame();
            	} else if(!game.paused && game.gameState == 2 && promptTimer > 25) {
        			textY = 59;
            		game.showBriefing = 1;
            		promptTimer = 0; 
            		game.inGame = 0;
            		game.restartPending = 1;
            		game.resetGame();
            	} else if(game.paused) {
            		// In the pause overlay, cursor 1 resumes and cursor 2 closes the MIDlet.
            		if(game.pauseCursor == 1)
            			game.paused = false;
            		else if(game.pauseCursor == 2) {
            			game.destroyApp(false);
            			game.notifyDestroyed();
            		}
            	}

                break;

            case -4:
            case KEY_NUM6:
                // Lane changes are allowed only while playing, not paused and before stageEnding,
                // so a player hit by an NPC stays in that lane.
                if(!game.paused && game.stageEnding == 0 && game.gameState == 0 && game.playerLane < 3) {
                    game.playerLane++;
				}   
                break;

            case -3:
            case KEY_NUM4:
                if(!game.paused && game.stageEnding == 0 && game.gameState == 0 && game.playerLane > 1) {
                    game.playerLane--;
                }
                break;

            case -2:
            case KEY_NUM8:
            	// Down moves the pause cursor 1 to 2 and wraps to 1; up below does the reverse.
            	if(game.paused)
            	{
            		game.pauseCursor++;
            		
            		if(game.pauseCursor == 3)
            			game.pauseCursor = 1;
            		                 
            		repaint();
            	}
            	
                break;
            case -1:
            case KEY_NUM2:
            	if(game.paused)
            	{
            		if(game.paused)
            		{
            		
            			game.pauseCursor--;
            			if(game.pauseCursor == 0)
            				game.pauseCursor = 2;
            			
            		                 
            			repaint();
            		}
            	}
            	break;

            default:
                // * (or -6) leaves the round. After the round has ended it goes to the submit
                // prompt; during play it opens the in-game menu. Changing screenState from 10
                // stops TickTask updating the game, and the round state is kept for Continue.
                if((keyCode == KEY_STAR || keyCode == -6) && !game.paused)
                {

                    if(game.gameState >= 1)
                    {
                    	game.restartPending = 1;
                        game.resetGame();
                    } else
                    {

                        game.screenState = 15;
                        game.idleFrames = 0;
                        game.menuCursor = 1;
                        game.menuNavEnabled = 2;
                        game.selectPressed = 0;
                        game.display.setCurrent(game.menuCanvas);
                    }
                }
                // # (or -7) pauses, except during the briefing.
                if((keyCode == KEY_POUND || keyCode == -7) && !game.paused && game.showBriefing != 1) {
	               	game.paused = true;
	               	repaint();
                }
                break;
        }
    }

    public Image offscreenImage;

    Graphics offscreenGraphics;



    /**
     * Ticks since the player was hit. updateGame counts it to 20, and renderFrame shows the hit
     * flash while it is non-zero.
     */
    protected int hitTimer;
    int driveX;
    int driveY;
    int spareX;
    int spareY;
    int blastFrame;
    int drivePose;
    int npcFrame;
    int npcX;
    int npcY;
    int hitFrame;
    int leftFireFrame;
    int rightFireFrame;
    int thirdFireFrame;
    /**
     * Lane the current enemy shot was aimed at; 0 when no shot is in flight, so inLane cannot
     * match.
     */
    int enemyFireLane;
    int blastX;
    int hitX;
    /**
     * Ticks since the round ended, counting up to 30. It gates both the continue prompt and the
     * continue key, and only keyPressed resets it.
     */
    int promptTimer;
    int enemyX;
    int enemyY;
    /**
     * Y of the scrolling game-over or victory text. updateGame sets its starting value and moves
     * it up one pixel per tick.
     */
    int textY;
    int aimSide;
    boolean bossDead;
    boolean bossLeft;
    boolean pauseMenuOpen;

    private final ChicagoWars game;

    

    /**
     * Creating the shared Random here means game.random is set as soon as the canvas exists. The
     * buffer is as wide as the real canvas and 128 px high.
     */
    public GameCanvas(ChicagoWars game)
    {
        this.game = game;
        hitTimer = 0;
        game.random = new Random();
        
            offscreenImage = Image.createImage(getWidth(), 128);
            offscreenGraphics = offscreenImage.getGraphics();
    }
}


/**
 * Draws every screen outside the game, chosen by screenState. keyPressed only latches keys,
 * updateMenu runs once per tick to apply them and change state, and its repaint leads paint to
 * renderMenu. Some states switch the display to the game canvas or a form, and state 7 ends the
 * MIDlet.
 */
public static class MenuCanvas extends Canvas
{
    boolean lastPageShown; // set when the paged text shows its last page
    /**
     * Current page of the paged instructions or about text; going back to the main menu resets it
     * to 0.
     */
    int textPage;

    public MenuCanvas(ChicagoWars game) 
    {
        this.game = game;

        textPage = 0;
        // The buffer is as wide as the canvas and 128 px high; it is drawn at the top-left corner
        // of the screen.
        offscreenImage = Image.createImage(getWidth(), 128);
        System.out.println(getWidth());
    }

    public void paint(Graphics g)
    {
        // fill offscreen buffer then blit to screen
        renderMenu();
        g.drawImage(offscreenImage, 0, 0, 0);
        System.gc();
    }

    /**
     * Draws s centred, first in black one pixel down and right, then in white, which gives a drop
     * shadow.
     */
    public void drawShadowText(String s, int y, Graphics g)
    {
        g.setColor(0);
        g.drawString(s, game.screenWidth / 2 + 1, y + 2, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
        g.drawString(s, game.screenWidth / 2, y + 1, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Renders the current screenState into the offscreen image. States 7, 10 and 13 also change
     * the app's state while rendering, so renders have side effects.
     */
    public void renderMenu()
    {

        Graphics g = offscreenImage.getGraphics();
        // Counts every menu render; only the loading screen reads it.
        game.screenTimer++;
        switch(game.screenState)
        {
            case 0: // loading screen
                g.drawImage(game.loadingImage, game.screenWidth / 2, game.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                g.setColor(255, 0, 0);
                g.fillRect(12, 100, 105, 8);
                g.setColor(0, 0, 0);
                // The bar grows 5 px per render. After 21 renders it covers the full 105 px and
                // the title screen follows.
                g.fillRect(12, 100, game.screenTimer * 5, 8);
                if(game.screenTimer > 20)
                {
                    game.screenState = 1;
                    game.screenTimer = 0;
                    game.introStep = 0;
                }
                break;

            case 1: // title screen, waits for a key press
                g.drawImage(game.introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(0);
                g.fillRect(2, game.screenHeight - 13, game.screenWidth - 4, 10);
                // The prompt is hidden when pulseFrame is a multiple of 5. pulseFrame cycles 2 to
                // 9 after its first pass, so the prompt blinks off one frame in eight.
                if(game.pulseFrame % 5 != 0)
                    g.drawImage(game.joystickImage, game.screenWidth / 2, game.screenHeight - 13, Graphics.TOP | Graphics.HCENTER);
                game.pulseFrame++;
                if(game.pulseFrame >= 10)
                    game.pulseFrame = 2;
                // Rendering the title keeps introStep at 5 and clears selectPressed, so a select
                // press made on this screen takes the player to the main menu.
                game.introStep = 5;
                game.selectPressed = 0;
                break;

			case 2: // main menu
                game.menuScroll = 0;
                game.creditsY = -90;
                game.creditsEnd = 266;
                g.drawImage(game.menuBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Buttons are centred using the real canvas width, while text is centred on
                // screenWidth.
                int left = (getWidth() - game.buttonImage.getWidth()) / 2;
                int firstY = 15;
                int rowY = firstY;
                int buttonHeight = game.buttonImage.getHeight();
                for(int row = 0; row < 7; row++)
                {
                    g.drawImage(game.buttonImage, left, rowY, Graphics.TOP | Graphics.LEFT);
                    rowY += buttonHeight + 1;
                }
                g.setColor(0);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                // Rows follow the order used by updateMenu: 1 play, 2 instructions, 3 top scores,
                // 4 sound, 5 global scorecard, 6 about, 7 exit.
                if(game.menuCursor == 1) 
                	g.drawImage(game.buttonSelectImage, left, firstY, Graphics.TOP | Graphics.LEFT);
                else if(game.menuCursor == 2) {
                	g.drawImage(game.buttonSelectImage, left, (buttonHeight + 1) * game.menuCursor, Graphics.TOP | Graphics.LEFT);
                } else if(game.menuCursor == 3) {
                	g.drawImage(game.buttonSelectImage, left, (buttonHeight + 1) * game.menuCursor, Graphics.TOP | Graphics.LEFT);
                } else if(game.menuCursor == 4) {
                	g.drawImage(game.buttonSelectImage, left, (buttonHeight + 1) * game.menuCursor, Graphics.TOP | Graphics.LEFT);
                } else if(game.menuCursor == 5) {
                	g.drawImage(game.buttonSelectImage, left, (buttonHeight + 1) * game.menuCursor, Graphics.TOP | Graphics.LEFT);
                } else if(game.menuCursor == 6) {
                	g.drawImage(game.buttonSelectImage, left, (buttonHeight + 1) * game.menuCursor, Graphics.TOP | Graphics.LEFT);
                }else if(game.menuCursor == 7) {
                	g.drawImage(game.buttonSelectImage, left, (buttonHeight + 1) * game.menuCursor, Graphics.TOP | Graphics.LEFT);
                }
                // With a game in progress (inGame 1) the first row has no label; otherwise it
                // offers a fresh start or a new game.
                if(game.inGame != 1 && game.restartPending == 1)
                {
                    drawShadowText(game.menuLabels[0], firstY, g);
                } else
                if(game.inGame != 1 && game.restartPending != 1)
                {
                    drawShadowText(game.menuLabels[1], firstY, g);
                }
                firstY += buttonHeight + 1;
                drawShadowText(game.menuLabels[2], firstY, g);
                firstY += buttonHeight + 1;                                
                drawShadowText(game.menuLabels[5], firstY, g);
                firstY += buttonHeight + 1;
                if(game.soundChoice == 0)
                    drawShadowText(game.menuLabels[3], firstY, g); 
                else 
                    drawShadowText(game.menuLabels[4], firstY, g);
                firstY += buttonHeight + 1;
                drawShadowText(game.menuLabels[6], firstY, g);
                firstY += buttonHeight + 1;
                drawShadowText(game.menuLabels[7], firstY, g);
                firstY += buttonHeight + 1;
                drawShadowText(game.menuLabels[12], firstY, g);

                break;

            case 3: // instructions
                g.drawImage(game.menuBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                //Paint title shadow
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0);
		        g.drawString(game.menuLabels[2], 65, 16, Graphics.TOP | Graphics.HCENTER);			
		        	//Paint title
		        g.setColor(0xff2200);
				g.drawString(game.menuLabels[2], game.screenWidth/2, 15, Graphics.TOP | Graphics.HCENTER);
				
				g.setColor(0xffffff);
				Font font = Font.getFont(Font.FACE_SYSTEM,
					                          Font.STYLE_PLAIN, Font.SIZE_SMALL);
	            g.setFont(font);
	            // Instructions use 18 characters per line from y 30 to 120, showing page
	            // textPage. With a 13-pixel font that is seven lines per page (30, 43, ..., 108).
	            // The result tells updateMenu when the last page is on screen.
	            lastPageShown = game.drawPagedText(game.introText,  g, 18, 30,
					                        textPage, font, 120);
	        	  // The first page shows only a down arrow and the last page only an up arrow;
	        	  // pages in between show both.
	        	  if(textPage == 0) 
	                g.drawImage(game.arrowDownImage, game.screenWidth -2,game.screenHeight -20, Graphics.TOP | Graphics.RIGHT);
	        	  else if(lastPageShown) 
	        	    g.drawImage(game.arrowUpImage, game.screenWidth -2,game.screenHeight -12, Graphics.TOP | Graphics.RIGHT);

	        	  else
	        	  {
	        		  g.drawImage(game.arrowDownImage, game.screenWidth - 2,game.screenHeight - 12, Graphics.TOP | Graphics.RIGHT);
	        		  g.drawImage(game.arrowUpImage, game.screenWidth -2,game.screenHeight -20, Graphics.TOP | Graphics.RIGHT);
	        	  }              
	              break;
                
            case 4: // top scores
              g.drawImage(game.menuBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
              //Paint title shadow
              g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
              g.setColor(0);
	          g.drawString(game.menuLabels[5], game.screenWidth/2+1, 16, Graphics.TOP | Graphics.HCENTER);			
		        //Paint title
		      g.setColor(0xff2200);
		      g.drawString(game.menuLabels[5], game.screenWidth/2, 15, Graphics.TOP | Graphics.HCENTER);
		     //Draw table
              g.setColor(0xffffff);
              
              g.drawRoundRect(10, 15+game.textFont.getHeight()+5, game.screenWidth- 20, game.screenHeight - 36, 30, 25);
              int startY = 30+7+game.textFont.getHeight()+1;
              
              g.drawString(game.menuLabels[8], 18, 30+7, Graphics.TOP | Graphics.LEFT);
              
              g.drawString(game.menuLabels[9], 47, 30+7, Graphics.TOP | Graphics.LEFT);
              g.drawString(game.menuLabels[10], 82, 30+7, Graphics.TOP | Graphics.LEFT);
              // Shows slots 0 to 4, one fewer than the array; the first row is drawn in an orange
              // tone and the rest in white.
              for(int i = 0; i < game.playerScores.length-1; i++)
              {
                  g.drawLine(10,startY, game.screenWidth-10, startY);
                  if(i == 0)
                    g.setColor(0xFFBB44);
                 g.drawString("" + game.menuLabels[11] + (i + 1), 20, startY+2, Graphics.TOP | Graphics.LEFT);
                 g.drawString(""+game.menuLabels[11] + game.playerNames[i], 50, startY+2, Graphics.TOP | Graphics.LEFT);
                 g.drawString(""+game.menuLabels[11] + game.playerScores[i], 90, startY+2, Graphics.TOP | Graphics.LEFT);
                 startY += game.textFont.getHeight()+1;
                 g.setColor(0xffffff);
                 g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
               }             
              

                break;

            case 5: // global scorecard notice
                g.drawImage(game.menuBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                
                //Paint title shadow
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                
		        g.setColor(0);
		        
		        g.drawString(game.menuLabels[6], game.screenWidth/2 +1, 18, Graphics.TOP | Graphics.HCENTER);		       	
					
					//Paint title
		        g.setColor(0xff2200);		        
			    g.drawString(game.menuLabels[6], game.screenWidth/2, 17, Graphics.TOP | Graphics.HCENTER);
				g.setFont(game.textFont);
				g.setColor(0xffffff);
	            // Only the first page of the notice is drawn, and the result is not needed here.
	            game.drawPagedText(game.helpTexts[0], g, 20, 35, 0, game.textFont, 120);
	            
				g.setFont(Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD, Font.SIZE_SMALL));
	            
	            // # goes back and * continues to fetch the list, as handled in keyPressed.
	            g.drawString("" + game.menuLabels[13] + "(#)", getWidth() - 12, game.screenHeight - 17, Graphics.TOP | Graphics.RIGHT);
	            g.drawString("" + game.menuLabels[14] + "(*)",2, game.screenHeight - 17, Graphics.TOP | Graphics.LEFT);
				
                break;

            case 6: // about
            	g.drawImage(game.menuBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                //Paint title shadow
                g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
                g.setColor(0);
		        g.drawString(game.menuLabels[7], 65, 18, Graphics.TOP | Graphics.HCENTER);		
		        	//Paint title
		        g.setColor(0xff2200);
				g.drawString(game.menuLabels[7], game.screenWidth/2, 17, Graphics.TOP | Graphics.HCENTER);
				g.setColor(0xffffff);
	            g.setFont(game.textFont);
	            // The about text is paged like the instructions, with a lower bottom limit (110)
	            // and a down arrow until its last page.
	            lastPageShown = game.drawPagedText(game.helpTexts[1], g, 20, 35, textPage, game.textFont, 110);
        	    if(textPage == 0 || !lastPageShown){
        	        g.drawImage(game.arrowDownImage, game.screenWidth - 2,game.screenHeight - 12, Graphics.TOP | Graphics.RIGHT);
        	    }
        	    
				break;
                           

            // Reached from Exit in the main or in-game menu; rendering this state ends the MIDlet.
            case 7:
                game.destroyApp(false);
                game.notifyDestroyed();
                break;

            // Three mission buttons 16 px apart from y 30. A locked mission's name is drawn only
            // in black, so it looks greyed out against the button.
            case 8: // mission select
                g.drawImage(game.menuBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                int missionLeft = (getWidth() - game.buttonImage.getWidth()) / 2;
                int missionTop = 30;
                int missionRowY = missionTop;
                for(int l = 0; l < 3; l++)
                {
                    g.drawImage(game.buttonImage, missionLeft, missionRowY, Graphics.TOP | Graphics.LEFT);
                    missionRowY += 16;
                }

                // The highlight is drawn only while menuNavEnabled is 2, matching when up and down
                // are accepted.
                if(game.menuCursor == 1 && game.menuNavEnabled == 2)
                	g.drawImage(game.buttonSelectImage, missionLeft, missionTop , Graphics.TOP | Graphics.LEFT);
                else if(game.menuCursor == 2 && game.menuNavEnabled == 2)
                	g.drawImage(game.buttonSelectImage, missionLeft, missionTop + 16, Graphics.TOP | Graphics.LEFT);
                else if(game.menuCursor == 3 && game.menuNavEnabled == 2)                
                	g.drawImage(game.buttonSelectImage, missionLeft, missionTop + 32, Graphics.TOP | Graphics.LEFT); 

                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0);
                g.drawString(game.menuLabels[15], game.screenWidth / 2 + 1, missionTop + 5, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffff);
                g.drawString(game.menuLabels[15], game.screenWidth / 2, missionTop + 4, Graphics.TOP | Graphics.HCENTER);
                // Mission 2 is shown as open from unlockedLevel 2 and mission 3 only at exactly 3.
                if(game.unlockedLevel >= 2)
                {
                    g.setColor(0);
                    g.drawString(game.menuLabels[16], game.screenWidth / 2 + 1, missionTop + 21, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(0xffffff);
                    g.drawString(game.menuLabels[16], game.screenWidth / 2, missionTop + 20, Graphics.TOP | Graphics.HCENTER);
                } else
                {
                    g.setColor(0);
                    g.drawString(game.menuLabels[17], game.screenWidth / 2 + 1, missionTop + 21, Graphics.TOP | Graphics.HCENTER);
                }
                if(game.unlockedLevel == 3)
                {
                    g.setColor(0);
                    g.drawString(game.menuLabels[18], game.screenWidth / 2 + 1, missionTop + 37, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(0xffffff);
                    g.drawString(game.menuLabels[18], game.screenWidth / 2, missionTop + 36, Graphics.TOP | Graphics.HCENTER);
                } else 
                {
                    g.setColor(0);
                    g.drawString(game.menuLabels[18], game.screenWidth / 2 + 1, missionTop + 37, Graphics.TOP | Graphics.HCENTER);
                }
                g.setColor(0xffffff);
                g.drawString(game.menuLabels[13], game.screenWidth, game.screenHeight - 13, Graphics.TOP | Graphics.RIGHT);
                break;

            // Entering the game; TickTask runs updateGame from now on.
            case 10: // switch to the game
                // A pending restart clears score and round state. Without one, Continue from the
                // in-game menu resumes the round as it was left. level is kept either way, so
                // Start Game plays the current mission.
                if(game.restartPending == 1)
                {
                    game.restartPending = 0;
                    game.resetLevel();
                    game.resetState();
                    
                }
                game.idleFrames = 0;
                game.paused = false;

                game.display.setCurrent(game.gameCanvas);
                break;

            // The prompt drawn here keeps restartPending at 1 and inGame at 0 on every render, so
            // whatever the player picks, the next game starts fresh.
            case 13: // ask whether to submit the score
                g.setColor(0);
                game.restartPending = 1;
                game.inGame = 0;
                g.fillRect(0, 0, getWidth(), 128);
                g.setColor(0xffffff);				
	            g.setFont(game.textFont);
	            drawWrappedText(game.helpTexts[2],0 , 19, g, game.textFont);
		        
		        g.setFont(Font.getFont(Font.FACE_SYSTEM,
                        Font.STYLE_BOLD, Font.SIZE_SMALL));
		        g.drawString("Yes(*)", 5, game.screenHeight -17, Graphics.TOP | Graphics.LEFT);
		        g.drawString("No(#)",game.screenWidth - 25, game.screenHeight -17, Graphics.TOP | Graphics.RIGHT);

                break;

            // In-game menu reached with * during play: Continue, New Game, Main Menu, Exit.
            case 15: // in-game menu
            
                g.drawImage(game.menuBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                int pauseLeft = (getWidth() - game.buttonImage.getWidth()) / 2;
                int pauseTop = 30;
                int pauseRowY = pauseTop;
                for(int row = 0; row < 4; row++)
                {
                    g.drawImage(game.buttonImage, pauseLeft, pauseRowY, Graphics.TOP | Graphics.LEFT);
                    pauseRowY += 16;
                }

                g.setColor(0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
               
                if(game.menuCursor == 1 && game.menuNavEnabled == 2)
                	g.drawImage(game.buttonSelectImage, pauseLeft, pauseTop , Graphics.TOP | Graphics.LEFT);
                else if(game.menuCursor == 2 && game.menuNavEnabled == 2)
                	g.drawImage(game.buttonSelectImage, pauseLeft, pauseTop + 16, Graphics.TOP | Graphics.LEFT);
                else if(game.menuCursor == 3 && game.menuNavEnabled == 2)                
                	g.drawImage(game.buttonSelectImage, pauseLeft, pauseTop + 32, Graphics.TOP | Graphics.LEFT);
                else if(game.menuCursor == 4 && game.menuNavEnabled == 2) 
                	g.drawImage(game.buttonSelectImage, pauseLeft, pauseTop + 48, Graphics.TOP | Graphics.LEFT);
                g.setColor(0);
                g.drawString("Continue", game.screenWidth / 2 + 1, pauseTop + 5, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffff);
                g.drawString("Continue", game.screenWidth / 2, pauseTop + 4, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0);
                g.drawString("New Game", game.screenWidth / 2 + 1, pauseTop + 21, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffff);
                g.drawString("New Game", game.screenWidth / 2, pauseTop + 20, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0);
                g.drawString("Main Menu", game.screenWidth / 2 + 1, pauseTop + 37, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffff);
                g.drawString("Main Menu", game.screenWidth / 2, pauseTop + 36, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0);
                g.drawString("Exit", game.screenWidth / 2 + 1, pauseTop + 53, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffff);
                g.drawString("Exit", game.screenWidth / 2, pauseTop + 52, Graphics.TOP | Graphics.HCENTER);               
                break;

            default:
                break;
        }        
    }

    /**
     * Runs once per tick for the menu states. It applies at most one up, one down and one select
     * latch, each to the branch matching screenState, and clears only the latch it used. A latch
     * no branch uses stays set and takes effect in the next state that uses it.
     */
    public void updateMenu()
    {
        // Up wraps from the first row to the last: row 7 in the main menu and row 4 in the in-game
        // menu.
        if(game.upPressed == 1 && game.screenState == 2 && game.menuCursor > 1)
        {
            game.menuCursor--;            
            game.upPressed = 0;
        } else if(game.upPressed == 1 && game.screenState == 2 && game.menuCursor == 1)
        {
            game.menuCursor = 7;            
            game.upPressed = 0;
        } else if(game.upPressed == 1 && game.screenState == 15 && game.menuCursor > 1)
        {
            game.menuCursor--;            
            game.upPressed = 0;
        } else if(game.upPressed == 1 && game.screenState == 15 && game.menuCursor == 1)
        {
            game.menuCursor = 4;            
            game.upPressed = 0;
        } else if(game.upPressed == 1 && game.screenState == 8 && game.menuCursor > 1)
        {
            game.menuCursor--;           
            game.upPressed = 0;
        } else if(game.upPressed == 1 && game.screenState == 8 && game.menuCursor == 1)
        {
            // In mission select, up from row 1 wraps to the highest unlocked mission, so locked
            // rows are never selected.
            game.menuCursor = 3;
           
            game.upPressed = 0;
            if(game.unlockedLevel == 1)
                game.menuCursor = 1;
            else
            if(game.unlockedLevel == 2)
                game.menuCursor = 2;
        } else 
        if(game.upPressed == 1 && game.screenState == 3)
        {
            // Paging back clears lastPageShown, so the next render works it out again and down
            // paging is allowed.
            if(textPage > 0)
            {
                textPage--;
                lastPageShown = false;
            }
            game.upPressed = 0;
        } else
        if(game.screenState == 6 && game.upPressed == 1)
        {
            if(textPage > 0)
            {
                textPage--;
                lastPageShown = false;
            }
            game.upPressed = 0;
        }

        // Down wraps from the last row to the first in the main and in-game menus.
        if(game.downPressed == 1 && game.screenState == 2 && game.menuCursor < 7)
        {
            game.menuCursor++;            
            game.downPressed = 0;
        } else 
            if(game.downPressed == 1 && game.screenState == 2 && game.menuCursor == 7)
             {
            game.menuCursor = 1;           
            game.downPressed = 0;
         }else
        if(game.downPressed == 1 && game.screenState == 15 && game.menuCursor < 4)
        {
            game.menuCursor++;
            
            game.downPressed = 0;
        } else 
            
        if(game.downPressed == 1 && game.screenState == 15 && game.menuCursor == 4)
             {
        	game.menuCursor = 1;
        	game.downPressed = 0;
        }else if(game.downPressed == 1 && game.screenState == 8 && game.menuCursor < 3)
        {
            // With one mission unlocked the cursor stays on row 1; with two it moves between rows
            // 1 and 2; with three it moves freely.
            game.menuCursor++;   
            game.downPressed = 0;
            if(game.unlockedLevel == 1)
                game.menuCursor = 1;
            else
            if(game.unlockedLevel == 2 && game.menuCursor == 3)
                game.menuCursor = 1;
        } else if(game.downPressed == 1 && game.screenState == 8 && game.menuCursor == 3){
        	game.menuCursor = 1;
            game.downPressed = 0;

        }else         	
	        if(game.downPressed == 1 && game.screenState == 3)
	        {
	            if(!lastPageShown)
	                textPage++;
	            game.downPressed = 0;
	        } else
	        if(game.downPressed == 1 && game.screenState == 6 )	            
	        {	                
	            if(!lastPageShown)
	                textPage++;
	            game.downPressed = 0;
	        }


        // Leaving the title screen also frees the loading and title images.
        if(game.selectPressed == 1 && game.introStep == 5)
        {
            game.screenState = 2;
            game.introStep = 0;
            game.loadIntroImages(false, 2);
            game.selectPressed = 0;
        } else
        if(game.selectPressed == 1 && game.screenState == 2 && game.menuCursor == 1)
        {
            // Start Game keeps level as it is, so it plays the mission chosen earlier or reached
            // by the last win.
            game.screenState = 10;
            game.showBriefing = 1;
            game.selectPressed = 0;
        } else if(game.selectPressed == 1 && game.screenState == 15 && game.menuCursor == 1)
        {
            // Continue goes back to state 10 without setting restartPending, so the interrupted
            // round resumes.
            game.screenState = 10;  
            game.selectPressed = 0;
        }else 
         if(game.selectPressed == 1 && game.screenState == 15 && game.menuCursor == 2)
         {
            // New Game resets the level and goes to mission select. Picking a mission there sets
            // level and enters the game with the briefing.
            game.showBriefing = 1;
            game.resetLevel();
            game.selectPressed = 0;
            game.screenState = 8;
         }else
        if(game.selectPressed == 1 && game.screenState == 15 && game.menuCursor == 4)
        {
            game.screenState = 7;
        } else
        if(game.selectPressed == 1 && game.screenState == 15 && game.menuCursor == 3)
        {
            // Main Menu marks a restart as pending, so the first button offers a fresh game.
            game.menuCursor = 1;
            game.restartPending = 1;
            game.inGame = 0;
            game.selectPressed = 0;
            game.screenState = 2;
        } else
        if(game.selectPressed == 1 && game.screenState == 2 && game.menuCursor == 2)
        {
            game.screenState = 3;           
            game.selectPressed = 0;
        } else
        if(game.selectPressed == 1 && game.screenState == 3 && game.menuCursor == 2)
        {
            game.screenState = 2;
            lastPageShown = false;
            textPage = 0;
          
            game.selectPressed = 0;
        } else
        if(game.selectPressed == 1 && game.screenState == 2 && game.menuCursor == 3)
        {
            game.screenState = 4;  
            game.selectPressed = 0;
        } else
        if(game.selectPressed == 1 && game.screenState == 4 && game.menuCursor == 3)
        {
            game.screenState = 2;            
            game.selectPressed = 0;
        } else
        if(game.selectPressed == 1 && game.screenState == 2 && game.menuCursor == 4 && game.soundChoice == 0)
        {
            // Toggles soundChoice and with it the fourth row's label.
            game.soundChoice = 1;
            game.selectPressed = 0;
        } else
        if(game.selectPressed == 1 && game.screenState == 2 && game.menuCursor == 4 && game.soundChoice == 1)
        {
            game.soundChoice = 0;
            game.selectPressed = 0;
        } else
        if(game.selectPressed == 1 && game.screenState == 2 && game.menuCursor == 6)
        {
            game.screenState = 6;
            game.selectPressed = 0;
        } else
        if(game.selectPressed == 1 && game.screenState == 6 && game.menuCursor == 6)
        {
            game.screenState = 2;
            lastPageShown = false;
            textPage = 0;
         
            game.selectPressed = 0;
        } else
        if(game.selectPressed == 1 && game.screenState == 2 && game.menuCursor == 5)
        {
            game.screenState = 5;            
            game.selectPressed = 0;
        } else
        if(game.selectPressed == 1 && game.screenState == 5 && game.menuCursor == 5)
        {
            // A new form for each visit. screenState 12 makes TickTask call its tick, and
            // tickCounter 1 starts the delayed fetch.
            game.scoreForm = new GlobalScoreForm(game);
            game.screenState = 12;
            game.scoreForm.tickCounter = 1;
            game.display.setCurrent(game.scoreForm);
            game.selectPressed = 0;
        } else
        if(game.selectPressed == 1 && game.screenState == 2 && game.menuCursor == 7)
        {
            game.screenState = 7;            
            game.selectPressed = 0;
        } else
        if(game.selectPressed == 1 && game.screenState == 7 && game.menuCursor == 7)
        {
            game.screenState = 2;           
            game.selectPressed = 0;
        } else
        if(game.selectPressed == 1 && game.screenState == 8 && game.menuCursor == 1)
        {
            game.selectPressed = 0;
            // Each mission row sets level directly and enters the game.
            game.level = 1;
            game.screenState = 10;			
        } else
        if(game.selectPressed == 1 && game.screenState == 8 && game.menuCursor == 2)
        {
            game.selectPressed = 0;
            game.level = 2;
            game.screenState = 10;
        } else
        if(game.selectPressed == 1 && game.screenState == 8 && game.menuCursor == 3)
        {
            game.selectPressed = 0;
            game.level = 3;
            game.screenState = 10;
        }
        // A repaint on every tick keeps menu animations such as the loading bar and the blinking
        // prompt running.
        repaint();
    }

    public void keyPressed(int keyCode)
    {
        switch(keyCode)
        {
            case -5:
            case KEY_NUM5:
                // Select is latched only when it is clear and never on the submit prompt, which
                // handles the key here instead.
                if(game.selectPressed == 0)
                {
                    if(game.selectPressed == 0 && game.screenState != 13)
                    {
                        game.selectPressed = 1;
                    }
                
                    // On text and list screens (states 3 to 8 apart from 13 and 15) the press also
                    // re-enables up and down navigation.
                    if((game.screenState > 2 & game.screenState != 15) && game.screenState != 13)
                    {                       
                        game.menuNavEnabled = 2;
                        break;
                    }
                    // Yes on the submit prompt: the name form opens with its fields refreshed from
                    // the save string, and its OK will submit online.
                    if(game.screenState == 13)
                    {
                        game.inGame = 0;
                        game.restartPending = 1;
                        game.nameForm.loadFields();
                        game.display.setCurrent(game.nameForm);
                        game.submitOnline = true;
                    }
                }
                break;

            case -2:
            case KEY_NUM8:
                // Down (and -2) is latched only while navigation is enabled.
                if(game.downPressed == 0 && game.menuNavEnabled == 2)
                {
                    game.downPressed = 1;
                }
                break;

            case -1:
            case KEY_NUM2:
                if(game.upPressed == 0 && game.menuNavEnabled == 2)
                {
                    game.upPressed = 1;
                }
                break;

            default:
                // Only * (or -6) and # (or -7) get past this point. # is handled inside; * falls
                // through to select.
                if(keyCode != KEY_STAR && keyCode != -6)
                {
                    // # (or -7) acts as Back on the notice, about and mission-select screens.
                    if(keyCode != KEY_POUND && keyCode != -7)
                        break;
                	if(game.screenState == 6)
                	{
                		game.screenState = 2;
                		break;
                	}
                	if(game.screenState == 5)
                	{
                		game.screenState = 2;
                		break;
                	}
                	// No on the submit prompt still stores the score: it goes into slot 5 and the
                	// level is saved. Then the name form opens with online submission off, and its
                	// OK saves the table locally.
                	if(game.screenState == 13)
                	{
                        game.submitOnline = false;
                        game.playerScores[5] = game.score;
                        game.inGame = 0;
                        game.restartPending = 1;
                        game.nameForm.saveFields();
                        game.nameForm.loadFields();                    
                        game.screenState = 2;
                        game.display.setCurrent(game.nameForm);
                        break;
                	}
                	if(game.screenState == 8)
                	{
                		game.screenState = 2;
                	}
                    break;
                }
                // * (or -6) counts as select everywhere except the submit prompt.
                if(game.selectPressed == 0 && game.screenState != 13)
                {
                    game.selectPressed = 1;
                }
                // Yes via * also saves the level first, then opens the name form with online
                // submission on.
                if(game.screenState == 13)
            	{
                    game.inGame = 0;
                    game.restartPending = 1;
                    game.nameForm.saveFields();
                    game.nameForm.loadFields();
                    game.submitOnline = true;
                    game.display.setCurrent(game.nameForm);
            	}
                break;
        }
    }

    boolean unusedMenuFlag;
    public Image offscreenImage;
    private final ChicagoWars game;

}



/**
 * Scheduled at a fixed period by startApp. java.util.Timer runs each call on one background
 * thread, one after another, so game updates, menu updates and the blocking HTTP calls from the
 * forms never overlap each other. They do run alongside the key handlers on the UI thread.
 */
static class TickTask extends TimerTask
{

    public void run()
    {
        // State 10 runs the game, 12 the global scorecard, 11 score submission, and every other
        // state the menu. Which forms exist depends on these states, since scoreForm and
        // submitForm are created just before their states are set.
        if(game.screenState == 10)
            game.gameCanvas.updateGame();
      
        else if(game.screenState == 12)
                    
            game.scoreForm.tick();
            else if(game.screenState == 11)
            	game.submitForm.tick();
            else  	                      
            game.menuCanvas.updateMenu();
        }

    private final ChicagoWars game;

    TickTask(ChicagoWars game)
    {
        this.game = game;
    }
}

}
