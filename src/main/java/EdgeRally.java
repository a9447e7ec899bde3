import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once, shows it and starts its thread.
 */
public class EdgeRally extends MIDlet
{
    public RallyCanvas canvas;

    protected void startApp()
    {
        if (canvas == null)
        {
            canvas = new RallyCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
        }
        else
        {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}
