/*
 * Drives the dictionary page through the emulator and reads what it shows straight from the canvas
 * buffer: the typed field and ten entry slots, each a length byte followed by text. Before each
 * test, the start pages are reloaded and item 2 is opened, so one test's typing never reaches the
 * next. The later tests call HelpDictionary directly on the loaded data, to check where lookup
 * starts and where previous and next stop.
 */
package hello;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.DataSink;
import unnamed.HelpDictionary;

/** The dictionary page's jobs on the shipped data, and HelpDictionary's lookup rules. */
public class DictionaryTest {
  // dict.nclp's dictionary page: header, hidden field x, input field, then ten slots of 40 bytes
  private static final int FIELD = 4 + 6;
  /**
   * Slot i's length byte sits at the page start plus 45 + 40·i, so slot 9 is at offset 405.
   */
  private static final int FIRST_SLOT_TEXT = 4 + 6 + 27 + 8;
  private static final int SPAN = 40;
  private static DataSink canvas;

  @BeforeClass
  public static void startMidlet() throws Exception {
    canvas = Phone.start();
  }

  @Before
  public void openTheDictionaryPage() throws Exception {
    Phone.reload();
    Phone.keys(Phone.SELECT);
    assertEquals(2, canvas.item);
  }

  private static void type(String letters) throws Exception {
    for (int i = 0; i < letters.length(); i++) {
      Phone.keys(letters.charAt(i));
    }
    // Waits 1.2 s after the last key before any test reads the field or the slots.
    Thread.sleep(1200);
  }

  private static String word(byte[] bytes, int p) {
    // A negative length byte reads as an empty string, as with the -1 written for an empty slot.
    return bytes[p] < 0 ? "" : new String(bytes, p + 1, bytes[p]);
  }

  private static String slot(int i) {
    return word(canvas.buffer, canvas.itemStart[2] + FIRST_SLOT_TEXT + i * SPAN);
  }

  private static String field() {
    return word(canvas.buffer, canvas.itemStart[2] + FIELD + 6);
  }

  @Test
  public void aTypedWordShowsItsEntryFirst() throws Exception {
    type("horse");
    assertEquals("horse", field());
    assertEquals("Horse", slot(0));
    assertEquals("Hot", slot(1));
  }

  @Test
  public void multiTapTypesLettersAndCyclesOnOneKey() throws Exception {
    // Six presses of key 2 are expected to end on 'c'. The pause in type keeps the next 2 from
    // continuing the same cycle.
    type("222222");
    type("28");
    assertEquals("cat", field());
    assertEquals("Cat", slot(0));
  }

  @Test
  public void clrDeletesTheLastLetterAndTheEntriesFollow() throws Exception {
    type("cow");
    assertEquals("Cow", slot(0));
    Phone.keys(Phone.BACK);
    Thread.sleep(1200);
    assertEquals("co", field());
    assertEquals("Cold", slot(0));
  }

  @Test
  public void key1TypesASpaceThatStaysInTheWord() throws Exception {
    type("b1x");
    assertEquals("b x", field());
    assertEquals("Baby", slot(0));
  }

  @Test
  public void backOnAnEmptyWordAndSelectReturnToTheMenu() throws Exception {
    type("a");
    // The first BACK deletes the only letter, and the second, on an empty word, leaves the page.
    Phone.keys(Phone.BACK, Phone.BACK);
    assertEquals(1, canvas.item);
    Phone.keys(Phone.SELECT, Phone.SELECT);
    assertEquals(1, canvas.item);
  }

  @Test
  public void downAndUpScrollOneEntryInDictionaryOrder() throws Exception {
    type("be");
    assertEquals("Bear", slot(0));
    assertEquals("Book", slot(9));
    Phone.keys(canvas.getKeyCode(Canvas.DOWN));
    assertEquals("Bed", slot(0));
    assertEquals("Boy", slot(9));
    Phone.keys(canvas.getKeyCode(Canvas.UP));
    assertEquals("Bear", slot(0));
    assertEquals("Book", slot(9));
  }

  // HelpDictionary's rules, on the data the program loaded.

  private static String first(String typed) {
    // Room for ten 40-byte slots, the same span the page uses; only the first slot is read.
    byte[] out = new byte[400];
    HelpDictionary.lookup(typed, out, 0, 40);
    return word(out, 0);
  }

  @Test
  public void lookupShowsTheFirstWordNotBeforeTheTypedText() {
    assertEquals("Baby", first("b"));
    assertEquals("Boat", first("bo"));
    assertEquals("Bread", first("bre"));
    // "bih" has no entry, so the next entry after it, "Bird", comes first. "4x4" yields "Air", the
    // same entry an empty text gives.
    assertEquals("Bird", first("bih"));
    assertEquals("", first("yellowz"));
    assertEquals("Baby", first("b x"));
    assertEquals("Air", first("4x4"));
  }

  @Test
  public void previousStopsAtTheFirstEntry() {
    byte[] out = new byte[400];
    HelpDictionary.lookup("", out, 0, 40);
    assertEquals("Air", word(out, 0));
    assertEquals(0, HelpDictionary.previous(out, 0));
    assertEquals(-1, out[0]);
  }

  private static InputStream data(String name) {
    return DictionaryTest.class.getResourceAsStream("/hello/dict_data/" + name);
  }

  @Test
  public void nextStopsAtTheEndOfTheDataWhenTheDataFillsItsArray() throws Exception {
    int size = 0;
    // The five files' sizes are summed, so load sizes its array to exactly what appendStream then
    // adds.
    for (int r = 1; r < 6; r++) size += data("dict" + r + ".txt").available();
    HelpDictionary.load(data("key.txt"), size);
    for (int r = 1; r < 6; r++) HelpDictionary.appendStream(data("dict" + r + ".txt"));
    byte[] out = new byte[400];
    HelpDictionary.lookup("yellow", out, 0, 40);
    assertEquals("Yellow", word(out, 0));
    assertEquals(1, HelpDictionary.next(out, 0));
    assertEquals(-1, out[0]);
  }
}
