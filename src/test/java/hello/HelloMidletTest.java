package hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class HelloMidletTest {

  @Test
  public void startShowsTheCanvasWithTheEmulatorsSoftKeys() throws Exception {
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "hello.HelloMidlet"});
    HelloMidlet midlet = (HelloMidlet) MIDletBridge.getCurrentMIDlet();
    Thread.sleep(1500);
    assertSame(midlet.canvas, Display.getDisplay(midlet).getCurrent());
    assertEquals(-6, midlet.canvas.selectKey);
    assertEquals(-7, midlet.canvas.backKey);
  }
}
