package hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.DataSink;

/** Ends the MIDlet, so it has a JVM of its own. */
public class ExitTest {
  @Test
  public void backFromItemZeroEndsTheMidlet() throws Exception {
    DataSink canvas = Phone.start();
    Phone.keys(Phone.BACK);
    assertEquals(0, canvas.item);
    Phone.keys(Phone.BACK);
    assertNull(MIDletBridge.getMIDletContext(Phone.midlet));
  }
}
