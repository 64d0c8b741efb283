package hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.DataSink;
import unnamed.Theme;

public class HelloMidletTest {
  private static DataSink canvas;

  @BeforeClass
  public static void startMidlet() throws Exception {
    canvas = Phone.start();
  }

  @Test
  public void startShowsTheCanvasWithTheEmulatorsSoftKeys() {
    assertSame(canvas, Display.getDisplay(Phone.midlet).getCurrent());
    assertEquals(-6, canvas.selectKey);
    assertEquals(-7, canvas.backKey);
  }

  @Test
  public void theFontDrawsTheTitleInTheTitleBar() throws Exception {
    int[] pixels = Phone.screen();
    int ink = 0;
    for (int i = 0; i < canvas.getWidth() * 16; i++) {
      if (pixels[i] == Theme.getColorAccent()) ink++;
    }
    assertTrue("title ink pixels: " + ink, ink > 50);
  }
}
