import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;

/**
 * Runs ChicagoWars in the MicroEmulator window (under Xvfb) inside the test JVM and drives it as
 * the host does: key codes through the display, commands as the soft keys give them. The game's
 * timer thread runs beside the test, so every step waits, with a bound, for the state it leads to.
 * Each test class runs in its own JVM and starts at the main menu; a class that starts otherwise
 * declares its own startGame.
 */
public abstract class EmulatorHarness
{
    static final int FIRE = 53;
    static final int UP = 50;
    static final int DOWN = 56;
    static final int LEFT = 52;
    static final int RIGHT = 54;
    static final int STAR = 42;
    static final int POUND = 35;

    static ChicagoWars game;
    static Process scoreServer;
    static final List<String> scoreServerLog = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void startGame() throws Exception
    {
        game = startToMenu();
    }

    // a test that failed midway, or left the menus, leaves another screen: the next one starts
    // the game again
    @Before
    public void atMainMenu()
    {
        if(game.screenState != 2 || runningGame() != game)
            game = restartToMenu();
    }

    @AfterClass
    public static void stopScoreServer() throws Exception
    {
        if(scoreServer != null)
        {
            scoreServer.destroy();
            scoreServer.waitFor();
            scoreServer = null;
        }
    }

    // the game, with the score server's stand-in on a free port that the JVM takes as its proxy
    static ChicagoWars startToMenuWithScoreServer() throws Exception
    {
        try(ServerSocket socket = new ServerSocket(0))
        {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + socket.getLocalPort());
        }
        startScoreServer();
        return startToMenu();
    }

    // starts stubs/ScoreServer.java as the README's start command does
    static void startScoreServer() throws Exception
    {
        int port = Integer.parseInt(System.getProperty("http.proxyPort"));
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        scoreServer = new ProcessBuilder(java, "stubs/ScoreServer.java", "" + port).redirectErrorStream(true).start();
        Process process = scoreServer;
        Thread reader = new Thread(() -> {
            try(BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream())))
            {
                for(String line; (line = in.readLine()) != null;)
                    scoreServerLog.add(line);
            }
            catch(Exception e) { }
        });
        reader.setDaemon(true);
        reader.start();
        waitFor("the score server", 30000, () -> {
            try(Socket socket = new Socket("127.0.0.1", port))
            {
                return true;
            }
            catch(Exception e)
            {
                return false;
            }
        });
    }

    static ChicagoWars start()
    {
        org.microemu.app.Main.main(new String[] { "--rms", "memory", "--appclassloader", "system", "ChicagoWars" });
        return current(null);
    }

    // starts the MIDlet again in the same emulator, with the same record store
    static ChicagoWars restart()
    {
        ChicagoWars old = runningGame();
        ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return current(old);
    }

    private static ChicagoWars current(ChicagoWars old)
    {
        waitFor("the MIDlet to start", () -> runningGame() != null && runningGame() != old && runningGame().appStarted == 1);
        return runningGame();
    }

    static ChicagoWars runningGame()
    {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        return midlet instanceof ChicagoWars ? (ChicagoWars)midlet : null;
    }

    // the game destroyed and the emulator's launcher started in its place, showing its list; a
    // restart before the launcher has started races with it and can leave the game unshown
    static void waitForLauncher()
    {
        waitFor("the emulator's launcher in place of the game", () -> {
            DisplayAccess display = MIDletBridge.getCurrentMIDlet() instanceof Launcher ? MIDletBridge.getMIDletAccess().getDisplayAccess() : null;
            return display != null && display.getCurrent() instanceof javax.microedition.lcdui.List;
        });
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        waitFor(what, 10000, condition);
    }

    static void waitFor(String what, long millis, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + millis;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            sleep(10);
        }
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch(InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    static void press(int keyCode)
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
    }

    // presses the key again while the state it leads to has not come, as a key can be lost
    static void pressUntil(int keyCode, String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while(true)
        {
            press(keyCode);
            long next = System.currentTimeMillis() + 500;
            while(System.currentTimeMillis() < next)
            {
                if(condition.getAsBoolean())
                    return;
                sleep(10);
            }
            if(System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
        }
    }

    static Displayable shown()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    // the text of a form that holds only strings
    static String listed(Form form)
    {
        StringBuilder text = new StringBuilder();
        for(int i = 0; i < form.size(); i++)
            text.append(((StringItem)form.get(i)).getText());
        return text.toString();
    }

    // gives the command as the soft keys of the shown screen do
    static void command(String label)
    {
        try
        {
            Displayable displayable = shown();
            Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
            getCommands.setAccessible(true);
            for(Object command : (Vector<?>)getCommands.invoke(displayable))
                if(((Command)command).getLabel().equals(label))
                {
                    MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command)command, displayable);
                    return;
                }
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
        fail("no command " + label + " on " + shown());
    }

    static ChicagoWars startToMenu()
    {
        return toMenu(start());
    }

    static ChicagoWars restartToMenu()
    {
        return toMenu(restart());
    }

    // from the title screen to the main menu
    private static ChicagoWars toMenu(ChicagoWars game)
    {
        waitFor("the title", () -> game.screenState == 1);
        pressUntil(FIRE, "the main menu", () -> game.screenState == 2);
        return game;
    }

    // plays from the main menu until the run ends, staying in the lane the briefing leaves, then
    // fires on the result panel to reach the "submit your score" prompt
    static void playToPrompt(ChicagoWars game)
    {
        startPlay(game);
        resultToPrompt(game);
    }

    // waits for the run to end and fires on its result panel: the "submit your score" prompt
    static void resultToPrompt(ChicagoWars game)
    {
        waitFor("the end of the run", 90000, () -> game.gameState >= 1);
        waitFor("the result panel", () -> game.gameCanvas.promptTimer > 25);
        pressUntil(FIRE, "the submit prompt", () -> game.screenState == 13);
    }

    // the end of a run, fire on its result, No on the prompt: the name form
    static void noToNameForm(ChicagoWars game)
    {
        resultToPrompt(game);
        pressUntil(POUND, "the name form", () -> shown() == game.nameForm);
    }

    // from the main menu into play: the briefing, then fire closes it
    static void startPlay(ChicagoWars game)
    {
        choose(game, 1, 10);
        waitFor("the game canvas", () -> shown() == game.gameCanvas && game.showBriefing == 1);
        pressUntil(FIRE, "the briefing to close", () -> game.showBriefing == 0);
    }

    // an NPC car that is moving down its lane and is in its collision window (steps 11 to 19)
    // now or within ticks
    static boolean npcComing(ChicagoWars game, int lane, int ticks)
    {
        int active[] = { game.leftNpcActive, game.centerNpcActive, game.rightNpcActive };
        int step[] = { game.leftNpcStep, game.centerNpcStep, game.rightNpcStep };
        return active[lane - 1] == 1 && game.bossLane != lane && step[lane - 1] + ticks >= 11 && step[lane - 1] <= 19;
    }

    // plays as a player would until done or the run ends: keeps to the boss's lane, where no NPC
    // car moves, and fires there; leaves the lane of a boss shot about to land for a lane that no
    // NPC car will strike meanwhile
    static void playUntil(ChicagoWars game, BooleanSupplier done, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        while(!done.getAsBoolean() && game.gameState == 0)
        {
            if(System.currentTimeMillis() > end)
                fail("timed out playing");
            int lane = game.playerLane;
            boolean landing = game.enemyShotActive == 1 && game.enemyShotY >= 80 && game.enemyShotY <= 116;
            boolean safe[] = new boolean[4];
            for(int other = 1; other <= 3; other++)
                safe[other] = !(landing && other == game.gameCanvas.enemyFireLane) && !npcComing(game, other, other == lane ? 2 : 7);
            int target = safe[game.bossLane] ? game.bossLane : lane;
            for(int other = 1; other <= 3; other++)
                if(!safe[target] && safe[other] && Math.abs(other - lane) <= 1)
                    target = other;
            for(int other = 1; other <= 3; other++)
                if(!safe[target] && safe[other])
                    target = other;
            int next = lane + Integer.signum(target - lane);
            if(target != lane && (safe[next] || !safe[lane]))
            {
                press(next > lane ? RIGHT : LEFT);
                waitFor("the lane change", 500, () -> game.playerLane != lane || game.gameState != 0);
            } else
            if(target == lane && lane == game.bossLane)
            {
                press(FIRE);
                sleep(70);
            }
            sleep(10);
        }
    }

    // plays runs from the main menu until one destroys the boss; a lost run is left as a player
    // leaves it: fire on the panel, No on the prompt, Cancel on the name form
    static void winARun(ChicagoWars game)
    {
        for(int attempt = 1; ; attempt++)
        {
            startPlay(game);
            playUntil(game, () -> false, 120000);
            if(game.gameState == 2)
                return;
            if(attempt == 3)
                fail("three runs lost");
            noToNameForm(game);
            command("Cancel");
            waitFor("the main menu", () -> game.screenState == 2 && shown() == game.menuCanvas);
        }
    }

    // moves a menu cursor down to row
    static void cursorTo(ChicagoWars game, int row)
    {
        while(game.menuCursor != row)
        {
            int cursor = game.menuCursor;
            press(DOWN);
            waitFor("the cursor to move", () -> game.menuCursor != cursor);
        }
    }

    // moves the menu cursor to row and opens it with fire
    static void choose(ChicagoWars game, int row, int screenState)
    {
        cursorTo(game, row);
        pressUntil(FIRE, "screen " + screenState, () -> game.screenState == screenState);
    }
}
