package hello;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.DataSink;

/** Starts HelloMidlet in MicroEmulator's headless mode once per test JVM and drives its canvas. */
public final class Phone {
  /** The emulator's soft keys: left is select, right is back. */
  public static final int SELECT = -6;
  public static final int BACK = -7;
  public static HelloMidlet midlet;
  public static DataSink canvas;
  private static Display display;

  public static synchronized DataSink start() throws Exception {
    if (canvas == null) {
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "hello.HelloMidlet"});
      midlet = (HelloMidlet) MIDletBridge.getCurrentMIDlet();
      canvas = midlet.canvas;
      display = Display.getDisplay(midlet);
      settle();
    }
    return canvas;
  }

  /** Loads everything again, as at a start, and waits for the first page. */
  public static void reload() throws Exception {
    canvas.loadResources();
    settle();
  }

  /** Waits until loading has finished, no resource is pending and a page is shown. */
  public static void settle() throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while ((canvas.initialize || canvas.resourceLoader.pending || canvas.item == -1)
        && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    Thread.sleep(200);
  }

  /** Sends key presses on the emulator's event thread, where it sends them itself, between paints. */
  public static void keys(final int... codes) throws Exception {
    onEventThread(new Runnable() {
      public void run() {
        for (int i = 0; i < codes.length; i++) {
          canvas.keyPressed(codes[i]);
        }
      }
    });
  }

  /** Runs the call on the emulator's event thread, where paints and keys run, and waits for it. */
  static void onEventThread(final Runnable call) throws Exception {
    final CountDownLatch done = new CountDownLatch(1);
    final Throwable[] thrown = new Throwable[1];
    display.callSerially(new Runnable() {
      public void run() {
        try {
          call.run();
        } catch (Throwable t) {
          thrown[0] = t;
        }
        done.countDown();
      }
    });
    if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("the event thread did not run the call");
    if (thrown[0] instanceof RuntimeException) throw (RuntimeException) thrown[0];
    if (thrown[0] != null) throw new AssertionError(thrown[0]);
  }

  /** The canvas as DataSink.paint draws it, as 0xRRGGBB pixels. */
  public static int[] screen() throws Exception {
    final Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
    onEventThread(new Runnable() {
      public void run() {
        canvas.paint(image.getGraphics());
      }
    });
    int[] pixels = new int[image.getWidth() * image.getHeight()];
    image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    for (int i = 0; i < pixels.length; i++) {
      pixels[i] &= 0xFFFFFF;
    }
    return pixels;
  }
}
