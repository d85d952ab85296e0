/*
 * Runs the game as a MIDlet. One static GameCanvas is created on the first start and reused after
 * that. Its paused flag is set before each resume or pause call, and on destroy it is shut down
 * and dropped.
 */
import javax.microedition.midlet.MIDlet;

public class PP extends MIDlet
{

    private static GameCanvas game = null;

    protected final void startApp()
    {
        if(null == game)
            game = new GameCanvas(this);
        game.paused = false;
        game.resumeGame();
    }

    protected final void pauseApp()
    {
        if(null != game)
        {
            game.paused = true;
            game.pauseGame();
        }
        System.gc();
        notifyPaused();
    }

    protected final void destroyApp(boolean unconditional)
    {
        if(null != game)
            game.shutdown();
        game = null;
        notifyDestroyed();
    }

    public PP()
    {
        System.gc();
    }
}
