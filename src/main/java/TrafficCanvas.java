/*
 * A full-screen canvas with two uses, chosen by bit 0x1000 of flags. As the game screen, keys go
 * to Traffic and run() ticks and repaints it. As a timed screen, run() waits up to timeout ms and
 * then calls handleCommand with the flags. start() sets the running and visible switches before
 * starting the thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TrafficCanvas extends Canvas
  implements Runnable
{
  private Traffic traffic;
  private int timeout;
  private int flags;
  public boolean running;
  public boolean visible;
  private long lastFrameTime;

  public TrafficCanvas(Traffic traffic, int timeout, int flags)
  {
    setFullScreenMode(true);
    this.traffic = traffic;
    this.timeout = timeout;
    this.flags = flags;
  }

  public void start(boolean running, boolean visible)
  {
    this.running = running;
    this.visible = visible;
    new Thread(this).start();
  }

  public void paint(Graphics graphics)
  {
    this.traffic.paintScreen(graphics);
  }

  protected void keyPressed(int keyCode)
  {
    if ((this.flags & 0x1000) != 0)
    {
      this.traffic.onKey(keyCode);
    }
    else
    {
      // any key ends the timed wait in run(); on its press, so that the release of the key
      // that chose this screen on the one before does not end it
      this.flags = 1028;
      synchronized (this)
      {
        notifyAll();
      }
    }
  }

  protected void keyRepeated(int keyCode)
  {
    if ((this.flags & 0x1000) != 0)
      this.traffic.onKey(keyCode);
  }

  protected void keyReleased(int keyCode)
  {
    if ((this.flags & 0x1000) != 0)
      this.traffic.onKeyRelease(keyCode);
  }

  public void run()
  {
    try
    {
      if ((this.flags & 0x1000) != 0)
      {
        do
        {
          if (this.visible)
          {
            this.traffic.runTick();
            repaint();
            serviceRepaints();
          }
          // at most one frame per 100 ms
          long elapsed = System.currentTimeMillis() - this.lastFrameTime;
          // lastFrameTime starts at 0, so the first frame never sleeps; a frame that took 30 ms is
          // followed by a 70 ms sleep.
          if (elapsed < 100L)
          {
            try
            {
              Thread.sleep(100L - elapsed);
            }
            catch (Exception e)
            {
            }
          }
          this.lastFrameTime = System.currentTimeMillis();
        }
        while (this.running);
      }
      else
      {
        synchronized (this)
        {
          try
          {
            // Ends on timeout or when keyPressed notifies; with a timeout of 0 only a key press
            // ends it.
            wait(this.timeout);
          }
          catch (Exception e)
          {
          }
        }
        // Passes the original flags after a timeout, or 1028 if a key press ended the wait.
        this.traffic.handleCommand(this.flags, false);
      }
    }
    catch (Exception e)
    {
    }
  }

  public void hideNotify()
  {
    // The first hidesToSkip hide events are consumed without pausing.
    if (this.traffic.hidesToSkip != 0)
    {
      this.traffic.hidesToSkip -= 1;
      return;
    }
    // Only sub-states 17, 18 and 26 pause the game, and they call audio.stop(12) when option 0 or
    // 1 is on.
    if ((this.traffic.subState == 18) || (this.traffic.subState == 17) || (this.traffic.subState == 26))
    {
      this.traffic.paused = true;
      if ((Traffic.options[1]) || (Traffic.options[0]))
        Traffic.audio.stop(12);
    }
  }

  public void showNotify()
  {
  }
}
