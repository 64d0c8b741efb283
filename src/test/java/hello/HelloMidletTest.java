/*
 * Checks the running MIDlet on its shared canvas. It confirms the canvas is current with soft-key
 * codes -6 and -7 and that the title is drawn in the accent colour. It also confirms that a pause
 * and resume keep the same canvas and page, and that TextLayout can draw centred text wider than
 * its box.
 */
package hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.DataSink;
import unnamed.TextLayout;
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
    // Counts accent-coloured pixels in the top 16 rows.
    for (int i = 0; i < canvas.getWidth() * 16; i++) {
      if (pixels[i] == Theme.getColorAccent()) ink++;
    }
    assertTrue("title ink pixels: " + ink, ink > 50);
  }

  @Test
  public void resumingAfterAPauseKeepsTheCanvasAndItsPage() throws Exception {
    // Opens item 3 before pausing, so the resume has a page other than the menu to keep.
    Phone.keys(canvas.getKeyCode(Canvas.DOWN), Phone.SELECT);
    MIDletAccess host = MIDletBridge.getMIDletAccess(Phone.midlet);
    host.pauseApp();
    host.startApp();
    assertSame(canvas, Phone.midlet.canvas);
    assertSame(canvas, Display.getDisplay(Phone.midlet).getCurrent());
    assertEquals(3, canvas.item);
  }

  @Test
  public void centredTextWiderThanItsBoxIsMeasuredWithinTheText() throws Exception {
    final Image image = Image.createImage(60, 20);
    // A length byte of 4, then four letters. The test passes if drawText returns without throwing,
    // since onEventThread rethrows any failure.
    final byte[] label = {4, 'W', 'W', 'W', 'W'};
    Phone.onEventThread(new Runnable() {
      public void run() {
        TextLayout.drawText(image.getGraphics(), label, 0, label.length, 30, 0, 1, true);
      }
    });
  }
}
