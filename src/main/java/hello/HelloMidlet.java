/*
 * Starts the application: startApp creates the full-screen DataSink canvas and makes it current,
 * then starts a thread whose run sleeps 500 ms and calls loadResources, so the loading runs
 * outside the lifecycle call. A later startApp, on resuming from a pause, keeps that canvas.
 */
package hello;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.DataSink;

public class HelloMidlet extends MIDlet implements Runnable, CommandListener {
   public DataSink canvas=null;
 
 
  public void startApp() {
    if (canvas!=null) return;
    System.gc();
    canvas = new DataSink(Display.getDisplay(this),this);
    canvas.setFullScreenMode(true);
    Display.getDisplay(this).setCurrent(canvas);
    canvas.setFullScreenMode(true);
    canvas.repaint();
    (new Thread(this)).start();
  }
  public void pauseApp() { }
  public void destroyApp(boolean unconditional) { }
  public void commandAction(Command c, Displayable d) {  } 
  
  /**
   * An interrupted sleep is ignored, and loading still goes ahead.
   */
  public void run() {
    try{
      Thread.sleep(500);
    } catch ( Exception ex ) {}
    canvas.loadResources();
  }

}
