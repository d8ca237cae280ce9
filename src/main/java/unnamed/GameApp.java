/*
 * Runs the game as a full-screen canvas driven by one background thread that ticks about every 100
 * ms. Key and pointer events only latch a code in pendingKey. Each tick copies that code into the
 * static currentKey, lets the active screen update when a key is present, calls show on it, and
 * paints it with any dialog on top. showScreen swaps which of the five screens built in the
 * constructor is active, and startThread must be called before the loop begins. The loop ends once
 * the static quit flag is set, and then it destroys the MIDlet.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import screen.DanceMidlet;

public final class GameApp extends Canvas
    implements Runnable
{

    public MainGameScreen homeScene;
    public GameScene gameScene;
    public GameState concertScene;
    public GameScreen titleScene;
    public ConcertScreen concertScreen;
    private DanceMidlet midlet;
    private Thread gameThread;
    private Screen currentScreen;
    public boolean concertHeld;
    public static boolean quit = false;
    /**
     * Written by keyPressed and pointerPressed and cleared by run, always under this object's
     * lock, so a later event overwrites an earlier one within the same tick.
     */
    private int pendingKey;
    public static int currentKey;
    private boolean hidden;


    /**
     * Every screen is given this canvas, and the first one shown is concertScreen. The thread is
     * only created here and does not run until startThread is called.
     */
    public GameApp(DanceMidlet midlet)
    {
        homeScene = new MainGameScreen(this);
        gameScene = new GameScene(this);
        concertScene = new GameState(this);
        titleScene = new GameScreen(this);
        concertScreen = new ConcertScreen(this);
        new IrisTransition();
        concertHeld = false;
        currentScreen = concertScreen;
        ProgressView pv = ProgressView.getInstance();
        pv.frontImage = GraphicsUtil.loadImage("/image/load/load1.png");
        pv.backImage = GraphicsUtil.loadImage("/image/load/load2.png");
        this.midlet = midlet;
        Hud.getInstance().loadImages();
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    protected final void paint(Graphics g)
    {
        try
        {
            g.setFont(GameData.textFont);
            currentScreen.paint(g);
            DialogManager.getInstance().paint(g);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public final void run()
    {
        while(!quit)
        {
            try
            {
                // Each tick is timed so the sleep below tops it up to 100 ms. A tick slower than
                // that gives a negative delay, sleep throws, and the empty catch skips the wait.
                int st = (int)System.currentTimeMillis();
                // While the canvas is hidden there is no input, update or paint, but the loop
                // keeps sleeping between ticks.
                if(!hidden)
                {
                    // Only the last key latched by keyPressed or pointerPressed since the previous
                    // tick is seen, and none latched while it is taken is lost.
                    synchronized(this)
                    {
                        currentKey = pendingKey;
                        pendingKey = 0;
                    }
                    MusicManager mm = MusicManager.getInstance();
                    // started is a one-shot flag: the dialog sound plays on the next tick after it
                    // is set, and then the flag is cleared.
                    if(mm.started)
                    {
                        mm.dialog.play();
                        mm.started = false;
                    }
                    // Any key first dismisses a pending dialog, and then the screen gets its
                    // update. show and paint run on every tick, key or not.
                    if(currentKey != 0)
                    {
                        DialogManager.getInstance().dismissOnInput();
                        currentScreen.update();
                    }
                    currentScreen.show();
                    // serviceRepaints makes paint finish before currentKey is cleared, so paint
                    // still sees this tick's key.
                    repaint();
                    serviceRepaints();
                    currentKey = 0;
                }
                int elapsed = (int)System.currentTimeMillis() - st;
                int delay = 100 - elapsed;
                try
                {
                    Thread.sleep(delay);
                }
                catch(Exception ex) { }
            }
            catch(Throwable t)
            {
                // An error in one tick is printed, and the loop goes on to the next tick.
                t.printStackTrace();
            }
        }
        // Reached only after quit is set, and quit is checked once per tick.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public final void showScreen(int to)
    {
        // The old screen is hidden first, so an unknown code hides it but leaves it as the current
        // screen.
        currentScreen.hide();
        switch(to)
        {
        case 2:
            currentScreen = titleScene;
            break;

        case 3:
            currentScreen = homeScene;
            return;

        case 4:
            currentScreen = gameScene;
            return;

        case 5:
            // The game state is saved before concertScene becomes active.
            SaveStore.getInstance().saveState();
            currentScreen = concertScene;
            return;

        case 6:
            currentScreen = concertScreen;
            return;

        default:
            break;
        }
    }

    protected final synchronized void keyPressed(int keyCode)
    {
        pendingKey = keyCode;
    }

    public final void startThread()
    {
        gameThread.start();
    }

    public final MIDlet getMidlet()
    {
        return midlet;
    }

    public final void hideNotify()
    {
        // Pauses run through the hidden flag, stops sound and sends the current screen back.
        // showNotify resumes ticking but does not restart the sound.
        hidden = true;
        SoundPlayer.getInstance().stop();
        currentScreen.back();
    }

    public final void showNotify()
    {
        hidden = false;
    }

    protected final synchronized void pointerPressed(int x, int y)
    {
          // Taps in the row y 291..319 become key codes for run: x 1..49 gives -6, x 191..239
          // gives -7 and x 96..144 gives -5. Any other tap is ignored.
          if(x > 0 && x < 50 && y > 290 && y < 320)
          {
              pendingKey = -6;
              return;
          }
          if(x > 190 && x < 240 && y > 290 && y < 320)
          {
              pendingKey = -7;
              return;
          }
          if(x > 95 && x < 145 && y > 290 && y < 320)
              pendingKey = -5;
    }

    public final void pointerReleased(int x, int y) {
    }

}
