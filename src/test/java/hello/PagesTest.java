/*
 * Runs the menu, the help page and the colour page from a fresh reload before each test. It also
 * feeds canvas.receiveData records built by page and button and joined by receive. Checks read the
 * shared canvas: item is the page shown, history holds earlier items with the newest last, and
 * activeItemCount and bufferUsed measure what is loaded.
 */
package hello;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.DataSink;
import unnamed.SaveStore;
import unnamed.Theme;

/** The start pages of dict.nclp, the help page, the menu and colour jobs, and receiveData's rules. */
public class PagesTest {
  private static DataSink canvas;
  private static int down;

  @BeforeClass
  public static void startMidlet() throws Exception {
    canvas = Phone.start();
    down = canvas.getKeyCode(Canvas.DOWN);
  }

  @Before
  public void startPages() throws Exception {
    Phone.reload();
  }

  private static int top() {
    return canvas.history[canvas.historyCount - 1];
  }

  @Test
  public void startShowsTheMenuWithItemZeroOnTheHistory() {
    assertEquals(1, canvas.item);
    assertEquals(1, canvas.historyCount);
    assertEquals(0, canvas.history[0]);
  }

  @Test
  public void aMenuLinkOpensItsPageAndBackReturns() throws Exception {
    Phone.keys(down, Phone.SELECT);
    assertEquals(3, canvas.item);
    assertEquals(1, top());
    Phone.keys(Phone.BACK);
    assertEquals(1, canvas.item);
  }

  @Test
  public void theHelpPageLoadsAsItemMinusFourAndBackReturns() throws Exception {
    Phone.keys(down, down, Phone.SELECT);
    Phone.settle();
    assertEquals(-4, canvas.item);
    assertEquals(1, top());
    Phone.keys(Phone.BACK);
    assertEquals(1, canvas.item);
  }

  @Test
  public void aColourIsAppliedSavedAndRestoredAtTheNextStart() throws Exception {
    // Opens the colour page (item 3) and picks its third entry, which saves "2" in record 1.
    Phone.keys(down, Phone.SELECT, down, down, Phone.SELECT);
    assertEquals(0x81BBE8, Theme.getColorPrimary());
    assertEquals("2", SaveStore.loadRecord(1));
    // Resets the palette to 0, so only the saved record can bring the colour back at reload.
    Theme.loadPalette(0);
    Phone.reload();
    assertEquals(0x81BBE8, Theme.getColorPrimary());
  }

  // Rules of receiveData and the links, on records built here.

  private static byte[] page(int f, byte[] items) {
    // The layout is type byte 1, a big-endian length of items plus 6, the attribute, four zero
    // bytes, the items, and a closing 255. With no items that is 9 bytes with length 6.
    byte[] r = new byte[items.length + 9];
    r[0] = 1;
    r[1] = (byte) ((items.length + 6) / 256);
    r[2] = (byte) (items.length + 6);
    r[3] = (byte) f;
    System.arraycopy(items, 0, r, 8, items.length);
    r[r.length - 1] = (byte) 255;
    return r;
  }

  private static byte[] button(String action) {
    byte[] r = new byte[] {(byte) 242, 90, 20, 0, 2, 2, 1, 'B', (byte) action.length()};
    // ISO-8859-1 turns each char 0–255 into one byte of that value, so a two-byte action gives an
    // 11-byte button.
    return (new String(r, StandardCharsets.ISO_8859_1) + action).getBytes(StandardCharsets.ISO_8859_1);
  }

  private static void receive(byte[]... records) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < records.length; i++) {
      out.write(records[i], 0, records[i].length);
    }
    canvas.receiveData(1, out.toByteArray(), out.size());
  }

  @Test
  public void aPaletteNumberFrom10WrapsAsStorePaletteDoes() throws Exception {
    // The action's second byte is 12. "12" is saved, yet the colour matches the one palette 2
    // gave.
    receive(page(9, button("\3\14")));
    Phone.keys(Phone.SELECT);
    assertEquals(0x81BBE8, Theme.getColorPrimary());
    assertEquals("12", SaveStore.loadRecord(1));
  }

  @Test
  public void recordsOfOtherTypesAreSkipped() {
    int n = canvas.activeItemCount;
    // A type-2 record with two data bytes and an empty type-5 record surround one page, and only
    // the page adds an item.
    receive(new byte[] {2, 0, 2, 9, 9}, page(7, new byte[0]), new byte[] {5, 0, 0});
    assertEquals(n + 1, canvas.activeItemCount);
    assertEquals(n, canvas.item);
    assertEquals(7, canvas.itemAttrib[n]);
    assertEquals(5, canvas.itemLength[n]);
  }

  @Test
  public void anAttributeOf200OrMoreIsShownAsItemMinusFour() {
    int n = canvas.activeItemCount;
    receive(page(200, new byte[0]));
    assertEquals(-4, canvas.item);
    assertEquals(1, top());
    assertEquals(n, canvas.activeItemCount);
  }

  @Test
  public void goingBackBelowTheStartPagesDropsTheLaterBatch() throws Exception {
    int savedItemCount = canvas.savedItemCount;
    receive(page(7, new byte[0]), page(8, new byte[0]));
    assertEquals(savedItemCount + 2, canvas.activeItemCount);
    Phone.keys(Phone.BACK);
    assertEquals(1, canvas.item);
    assertEquals(savedItemCount, canvas.activeItemCount);
    assertEquals(canvas.savedBufferUsed, canvas.bufferUsed);
  }

  @Test
  public void aLinkFindsTheNewestPageWithItsAttributeElseTheItemNumber() throws Exception {
    int n = canvas.activeItemCount;
    byte[] links = new byte[22];
    System.arraycopy(button("\0\062"), 0, links, 0, 11);
    System.arraycopy(button("\0" + (char) (n + 1)), 0, links, 11, 11);
    // Two pages share attribute 50. The first link, to 50, opens the later one at n+2, and the
    // second link names n+1 and opens that item.
    receive(page(9, links), page(50, new byte[0]), page(50, new byte[0]));
    Phone.keys(Phone.SELECT);
    assertEquals(n + 2, canvas.item);
    Phone.keys(Phone.BACK, down, Phone.SELECT);
    assertEquals(n + 1, canvas.item);
  }

  @Test
  public void aQueryLinkFillsThoseFieldsOfItsPage() throws Exception {
    int n = canvas.activeItemCount;
    byte[] fields = new byte[] {(byte) 245, 'n', 3, 0, 0, 0, 0, (byte) 245, 'm', 3, 0, 0, 0, 0};
    receive(page(9, button("\0\063?n=v&m=ww")), page(51, fields));
    Phone.keys(Phone.SELECT);
    assertEquals(n + 1, canvas.item);
    // p is the first field's tag. Each field is 7 bytes (tag, name, the byte 3, a length, text),
    // so the values read back as length 1 "v" and length 2 "ww".
    int p = canvas.itemStart[n + 1] + 4;
    assertEquals("n\3\1v", new String(canvas.buffer, p + 1, 4));
    assertEquals("m\3\2ww", new String(canvas.buffer, p + 8, 5));
  }
}
