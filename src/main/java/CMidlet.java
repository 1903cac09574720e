/*
 * Builds one MIDlet that shows an AnimationCanvas and runs it on its own thread; quit ends the
 * app.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMidlet  extends MIDlet
{
    public static CMidlet instance;
    public AnimationCanvas canvas;    
    
    public CMidlet()
    {
        // Later constructions skip setup, leaving their canvas null.
        if (instance == null)
        {
            instance = this;
            canvas = new AnimationCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }
    
    public final void startApp() 
    {
    }

    public final void pauseApp() 
    {
    }

    public final void destroyApp(boolean unconditional) 
    {
    }

    public static void quit()
    {
        // Requires a prior constructor call, since instance starts null.
        instance.notifyDestroyed();
        instance = null;
    }
}
