/*
 * Shows pages of dictionary content on a full-screen canvas. loadResources runs on the midlet's
 * background thread: it loads a font and the dictionary streams, sets up palettes, starts a 100 ms
 * tick thread and asks resourceLoader for the first page. receiveData then copies incoming page
 * records into buffer and indexes them by item. Key presses go through configureSoftKeys and
 * getGameAction into handleKey codes, and ScriptPage's results choose an action such as following
 * a link, going back or switching palette. item, history and savedItemCount form the shared
 * navigation state, and pages below savedItemCount are the start pages that going back keeps.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/*  Full-screen canvas that loads the dictionary data and shows its pages. */
public final class DataSink extends Canvas implements Runnable {

  // page data buffer
  public int bufferSize = 12000;
  /**
   * Holds the payloads of all received pages back to back; itemStart and itemLength give each
   * page's start and length in it.
   */
  public byte[] buffer = new byte[bufferSize];
  public int bufferUsed = 0;
  
  /**
   * A record whose first payload byte is 200 or more is kept here in place, not copied, and is
   * shown as item -4.
   */
  public byte[] extraBuffer = null;
  public int extraBufferOffset = 0;
  public int extraBufferLen = 0;
  
  /**
   * Parallel per-page tables indexed by item number, each with room for 100 entries; history is a
   * stack of item numbers with historyCount as its size.
   */
  public int[] itemStart = new int[100];
  public int[] itemLength = new int[100];
  public int[] history = new int[100];
  public int[] itemAttrib = new int[100];
  public int activeItemCount = 0;
  public int historyCount = 0;
  /**
   * Current page: 0 and up index the tables, -4 shows extraBuffer, and -1 means no page yet.
   */
  public int item = -1;
  /**
   * savedItemCount and savedBufferUsed record activeItemCount and bufferUsed after the first batch
   * of pages, so goBack can drop the pages added later.
   */
  public int savedItemCount = 0;
  public int savedBufferUsed = 0;
  public int width;
  public int height;
  
  public String searchText = "";
  public MIDlet midlet = null;

  /**
   * While true, paint draws only the progress bar.
   */
  public boolean initialize = true;
  /**
   * During initialization this is the width of the progress bar; afterwards it is the offset of
   * the moving block.
   */
  public int title_progress = 0;
  
  /**
   * The label arrays are passed whole to TextLayout.drawText.
   */
  public byte[] titleText =       { 14,  69, 50,  66,  32, 68,  73,  67,  84,  73,  79,  78,  65,  82,  89 };
  public byte[] selectLabel =          { 6, 83, 101,108, 101, 99, 116, };
  public byte[] backLabel =          { 4,  66, 97, 99, 107, };
  public byte[] stopLabel =         { 4,  83, 116, 111, 112, };
  public byte[] ansLabel =        { 3,  65, 110, 115, };
  public byte[] menuLabel =            { 4,  77, 101,110, 117, };
  public byte[] clearLabel =          { 3,  67,108, 114, };
  public byte[] exitLabel =          { 4,  69, 120,105,116, };
  
  /**
   * Its pending flag switches paint, drawSoftKeys and handleKey to their loading behaviour.
   */
  public ResourceLoader resourceLoader = new ResourceLoader(this,8000);

  /**
   * Candidate key codes are compared column by column: configureSoftKeys tries index d of all
   * three arrays together and keeps the first column where at least two codes match by key name.
   */
  public int[] leftSoftKeys = new int[] { -6,-21, 21,105,-20,-11, -202, -1, };
  public int[] rightSoftKeys = new int[] { -7,-22, 22,106, -2, 0, -203, -4, };
  public int[] selectKeys = new int[] { -5,-20, 0, -5, 0,-10, -5, -26, };
  
  /**
   * softKeysSwapped makes drawSoftKeys put the two labels on opposite sides; backKey and selectKey
   * hold 256 until configureSoftKeys runs.
   */
  public boolean softKeysSwapped = false;
  public int backKey = 256;
  public int selectKey = 256;

  /**
   * Reads a byte as 0..255; for example (byte)0xC8, which is -56, gives 256-56 = 200.
   */
  private static int toUnsigned(byte _x) {
    if (_x < 0) return 256 + _x;
    return _x;
  }

  /** Creates a new instance of DataSink */
  public DataSink(Display display, MIDlet midlet ) {
    this.midlet = midlet;
  }

  /**
   * Resets the navigation state before loading, so every call starts with no page and empty
   * tables.
   */
  public final void loadResources() {
    configureSoftKeys();
    width = getWidth();
    height = getHeight();
    title_progress = 0;
    initialize = true;
    savedBufferUsed = 0;
    savedItemCount = 0;
    historyCount = 0;
    activeItemCount = 0;
    bufferUsed = 0;
    item = -1;
      
    // One try covers all loading, so a failure in any stream skips the remaining loads, and the
    // printed message names only the font.
    try {
      InputStream fontStream; int fontLength;
      fontStream = getClass().getResourceAsStream("/hello/unicode_font.vtmf");
      // Reads the stream to its end into buffer, however few bytes one read gives.
      fontLength = 0; int n;
      while ((n = fontStream.read(buffer,fontLength,bufferSize-fontLength))>0) fontLength += n;
      fontStream.close();
      TextLayout.loadFont(buffer,fontLength);

      HelpDictionary.load(getClass().getResourceAsStream("/hello/dict_data/key.txt"),195000);
      
      // Appends dict1.txt to dict5.txt in order; title_progress becomes 4, 8, 12, 16 and 20, so
      // the initializing bar grows with each file.
      for (int r=1;r<6;r++){
          String path="/hello/dict_data/dict"+String.valueOf(r)+".txt";
          HelpDictionary.appendStream(getClass().getResourceAsStream(path));
          title_progress = 4*r;
          repaint();
      }

    } catch (Exception e) { System.out.println("Problem loading font"); }

    System.gc();
   
    Theme.setSize(width,height);
    // Six palettes are stored under indices 0 to 5, and the saved choice is restored below.
    Theme.storePalette(0,0x0FA0C0,0xFFFFFF,0x904000,0xFFFFFF,0xC0C0C0,0xD0C0C0,0x0FA0C0,0xE08040,0x606090,0xFFFFFF,0x606090,0x9090C0,0xC0B0B0,0xFFFFFF,0xE0E0F0,0xC0B0B0,0x606090,0xFFFFFF,0x9090C0);
    Theme.storePalette(1,0x496C8C,0xC0C0C0,0xC0C0C0,0xFFFFFF,0xB0B0B0,0x9B9B99,0x496C8C,0xE08040,0xC0C0C0,0xFFFFFF,0x404080,0x505050,0x808080,0xFFFFFF,0xE0E0F0,0xC0B0B0,0x606090,0xFFFFFF,0x9090C0);
    Theme.storePalette(2,0x81BBE8,0x404040,0x404040,0xFFFFFF,0xA0A0A0,0xE6E7E3,0x81BBE8,0xFF8040,0x404080,0xFFFFFF,0x404080,0x9090C0,0xA0A0C0,0xFFFFFF,0xE0E0F0,0xC0B0B0,0x606090,0xFFFFFF,0x9090C0);
    Theme.storePalette(3,0xDD8844,0x808080,0x404080,0xFFFFFF,0xC0C0C0,0x88C2CD,0xDD8844,0xAF1C0C,0x004080,0xD0D0D0,0x404080,0x9090C0,0xA0A0C0,0xFFFFFF,0xE0E0F0,0xC0B0B0,0x606090,0xFFFFFF,0x9090C0);
    Theme.storePalette(4,0x808040,0x80C080,0xC0C0C0,0xFFFFFF,0xC0C0C0,0x9AD0CB,0x808040,0xCD8844,0xC0C0C0,0xFFFFFF,0x404080,0x9090C0,0xA0A0C0,0xFFFFFF,0xE0E0F0,0xC0B0B0,0x606090,0xFFFFFF,0x9090C0);
    Theme.storePalette(5,0x008000,0xB0B0C0,0xC0C0C0,0xFFFFFF,0xA0A0A0,0xDCB006,0x008000,0xE03828,0xC0C0C0,0xFFFFFF,0x404080,0x9090C0,0xA0A0C0,0xFFFFFF,0xE0E0F0,0xC0B0B0,0x606090,0xFFFFFF,0x9090C0);
    
    try {
      // Record 1 holds the palette number as text; a missing record or unparsable text falls back
      // to palette 0.
      int palette = Integer.parseInt(SaveStore.loadRecord(1));
      Theme.loadPalette(palette);
    } catch (Exception _ex) {  Theme.loadPalette(0); }
        
    
    Theme.setActive(false);
    ScriptPage.setSize(height,width);
    
    // Clearing initialize before the tick thread starts lets paint show the pages, or the moving
    // loading block, instead of the growing bar.
    initialize = false;
    (new Thread(this)).start();

    // Requests the first page; its data arrives later through receiveData.
    loadPage("?dict.nclp");

  }

  /**
   * Returns an upper-cased, trimmed key name, or "" for code 0 or when getKeyName throws, so the
   * name matching never meets null.
   */
  private String keyName(int _code) {
    if (_code==0) return ""; 
    try {
      return getKeyName(_code).toUpperCase().trim();
    } catch (Exception _ex) { return ""; }
  }
  
  // Finds the key codes of the soft keys and the select key; -512 marks a missing key.
  private void configureSoftKeys() {
    // backKey starts at -511, so when no column matches it stays at or below -256 and drawSoftKeys
    // centres a single label.
    softKeysSwapped=false;
    backKey = -511;
    selectKey = -512;
      int d;
     for (d=0;d<selectKeys.length;d++) {
        int leftKey = -512;
        int rightKey = -512;
        int middleKey = -512;
        
        String leftName= keyName(leftSoftKeys[d]);
        String rightName = keyName(rightSoftKeys[d]);
        String middleName = keyName(selectKeys[d]);
        
        int found = 0;
        if ((leftName.indexOf("LEFT")>=0)||(leftName.indexOf("SOFT1")>=0)) { leftKey = leftSoftKeys[d]; found++; }
        if ((rightName.indexOf("RIGHT")>=0)||(rightName.indexOf("SOFT2")>=0)) { rightKey = rightSoftKeys[d]; found++; }
        if ((middleName.startsWith("SELECT"))||(middleName.startsWith("MIDDLE"))) { middleKey = selectKeys[d]; found++; }

        // A column with fewer than two matching names is skipped; for example, if only the left
        // name contains LEFT, found is 1 and the next column is tried.
        if (found<2) continue;
        
        // When all three are found, select maps to the left key and back to the right key, and the
        // middle code is not stored.
        if (found==3) {
          softKeysSwapped=false;
          backKey =rightKey;
          selectKey = leftKey;
          break;
        } else {
          softKeysSwapped = false;
          
          // Without a middle key, a soft key whose game action is FIRE leaves selectKey at -512
          // and the other soft key becomes back, with select then reached through FIRE in
          // keyPressed; if neither is FIRE, left selects and right goes back.
          if (middleKey==-512) {
              if (getGameAction(leftKey)==Canvas.FIRE) {
                 backKey = rightKey;
                 break;
              }
              if (getGameAction(rightKey)==Canvas.FIRE) {
                  backKey = leftKey;
                  softKeysSwapped=true;
                  break;
              }
              
              selectKey = leftKey;
              backKey = rightKey;
              break;
              
          } else {
              // With a middle key only one soft key was found; the left one, if present, becomes
              // back and sets softKeysSwapped, otherwise the right one does.
              selectKey = middleKey;
              if (leftKey!=-512) {
                   backKey = leftKey;
                   softKeysSwapped=true;
              } else {
                  backKey = rightKey;
              }
          
              break;
          }
        }
     }
      
  }
  
  /**
   * Fills a 16-pixel band at the top; the title text is drawn only when the screen is at least 128
   * pixels wide.
   */
  private void drawTitleBar(Graphics g) {
     g.setColor( Theme.getColorPrimary() );
     g.fillRect(0,0,width,16);
     g.setColor( Theme.getColorSecondary() );
     g.drawLine(7,15,width-8,15);

     g.setColor(Theme.getColorAccent());
     
    if (width>=128) TextLayout.drawText(g,titleText,0,titleText.length,5,-2,width-10,true);
  }
  
  /**
   * Maps a ScriptPage code to a label; codes other than 1, 3, 5, 6 and 8 give null, and no label
   * is drawn.
   */
  private byte[] softKeyLabel(int _k) {
      byte[] label = null;
      if (_k==6) { label=ansLabel; }
      else if (_k==1) { label=backLabel; }
      else if (_k==5) { label=clearLabel; }
      else if (_k==8) { label=menuLabel; } 
      else if (_k==3) label=selectLabel;
      return label;
  }
  
  /**
   * Draws a 14-pixel bar at the bottom with a label for each soft key.
   */
  private void drawSoftKeys(Graphics g) {
      g.setColor(Theme.getColorPrimary());
      g.fillRect(0,height-14,width,14);
      g.setColor( Theme.getColorSecondary() );
      g.drawLine(7,height-14,width-8,height-14);
      g.setColor(Theme.getColorHighlight());
    
    
    byte[] leftLabel = null;
    byte[] rightLabel = null;
    
    // While a resource loads, both sides show the stop label; otherwise the labels come from
    // ScriptPage.leftKeyAction and ScriptPage.rightKeyAction, and page 0 replaces the right label
    // with exit.
    if (resourceLoader.pending) { 
        leftLabel = stopLabel;
        rightLabel  = stopLabel;
    
    } else {
        
        leftLabel = softKeyLabel(ScriptPage.leftKeyAction);
        rightLabel = softKeyLabel(ScriptPage.rightKeyAction);           

        if (item==0) rightLabel = exitLabel;        
    
    }

    // With no back key found only the left label is drawn, centred; when softKeysSwapped is set,
    // the two labels trade sides.
    if (backKey<=-256) {
          if (leftLabel!=null) TextLayout.drawText(g,leftLabel,0,leftLabel.length,width/2-15,height-16,40,false);
     } else if (!softKeysSwapped) {        
                if (rightLabel!=null) TextLayout.drawText(g,rightLabel,0,rightLabel.length,width-40,height-16,width-5,false);
                if (leftLabel!=null) TextLayout.drawText(g,leftLabel,0,leftLabel.length,5,height-16,40,false);

            } else {
                if (leftLabel!=null) TextLayout.drawText(g,leftLabel,0,leftLabel.length,width-40,height-16,width-5,false);        
                if (rightLabel!=null) TextLayout.drawText(g,rightLabel,0,rightLabel.length,5,height-16,40,false);
            }
     }
  
  /**
   * Reloads the current page into ScriptPage with _usePrev true, then repaints.
   */
  public final void refresh(){
    playCurrent(true);
    repaintCanvas();
  
  }
  
  /**
   * Tick loop started by loadResources: every 100 ms it calls tick, an exception only skips that
   * tick, and the loop never ends.
   */
  public final void run() {
      for (;;) {
        try{
          Thread.sleep(100);
          tick();
        } catch (Exception ex) {}
      }
   }
  /**
   * Only hands the address to resourceLoader, which reports back through receiveData.
   */
  private void loadPage(String _address) {
    resourceLoader.setResource(_address);
  }
  
  /**
   * Pops the history stack; when the stack is empty nothing happens.
   */
  private void goBack() {
    if (historyCount>0) {
        int previousItem = item;
    
        historyCount--;
        item = history[historyCount];
        
        // leaving the loaded pages for the start pages drops the loaded ones
        if ((previousItem>=savedItemCount ) && (item<savedItemCount)) {
            // For example, with savedItemCount 3, moving from item 5 to item 1 resets activeItemCount
            // to 3, so the next received page is stored as item 3 at savedBufferUsed.
            activeItemCount = savedItemCount;
            bufferUsed = savedBufferUsed;
        }
        
        playCurrent(true);
        repaintCanvas();
    }
  }
  
  /**
   * Clears the display and calls notifyDestroyed, which does not call destroyApp.
   */
  private void exitApp() {
    Display.getDisplay(midlet).setCurrent(null);
    midlet.notifyDestroyed();
  }

  /**
   * Item -4 loads from extraBuffer; items in the table load their slice of buffer, with the fourth
   * argument true only for item 0; any other item loads nothing. The third argument is an end
   * offset in both cases.
   */
  private void playCurrent(boolean _usePrev) {
    if (item==-4) {
        ScriptPage.load(extraBuffer,extraBufferOffset,extraBufferLen,false,_usePrev);
    } else        
    if ((item>=0)&&(item<activeItemCount)) {
       ScriptPage.load(buffer,itemStart[item],itemStart[item]+itemLength[item],item==0,_usePrev);
    } 
  }
  
  /**
   * While initializing or while a resource loads, draws a progress frame in place of the page and
   * returns early.
   */
  public final void paint(Graphics g) {
            
      if ((initialize)||(resourceLoader.pending)) {
        int canvasWidth=getWidth();
        int canvasHeight=getHeight();

        if (!initialize) {
            // Once initialized, the block moves in steps of 5 and wraps: 40 becomes 45, and 87
            // becomes (85+5)%90 = 0.
            title_progress = ((title_progress-title_progress%5)+5)%90;
        } else
        
        if ((initialize)&&resourceLoader.pending) { 
            // During initialization with a load pending, the bar grows by 2 on each paint.
            title_progress+=2;
        }

        
        g.setColor(0xE0E0F0); g.fillRect(0,0,canvasWidth,canvasHeight);
        g.setColor(0x000000); g.drawRect(canvasWidth/2-51,canvasHeight/2-31,103,16);
        g.setColor(0x8080F0); 
        
        // While initializing, title_progress is the bar width; afterwards a 10-pixel block is
        // drawn at that offset.
        if (initialize) {  g.fillRect(canvasWidth/2-49,canvasHeight/2-29,title_progress,13); }
        else {  g.fillRect(canvasWidth/2-49+title_progress,canvasHeight/2-29,10,13); }
        
        // The title bar, soft keys and grid are drawn over the progress frame only while a load is
        // pending.
        if (resourceLoader.pending ) {
          drawTitleBar(g);
          drawSoftKeys(g);
          Theme.drawCorners(g);
        }
        return;
      }
      ScriptPage.paint(g);    
      drawTitleBar(g);
      drawSoftKeys(g);
      Theme.drawCorners(g);
  }
  
  private void repaintCanvas() {
    repaint();
  }
  
  /**
   * Called every 100 ms from run; repaints while a load is pending, and on a table page repaints
   * when ScriptPage.tickRepeat returns 0.
   */
  private void tick() {
    if (resourceLoader.pending) repaintCanvas();
    if (item>=0) {
      if (ScriptPage.tickRepeat()==0) {
        repaintCanvas();
      }
    }
  }
    
  /**
   * Codes are -6 and -1 for back, 0 for select, -2 and 2 for up and down, plus characters;
   * ScriptPage.handleKey returns a result code that chooses the action below.
   */
  private void handleKey(int _key) {
    
    // While a resource is pending only 0 and -6 act, reloading and repainting the current page;
    // other keys are ignored.
    if (resourceLoader.pending) {
        if ((_key==0)||(_key==-6)) {
            playCurrent(true);
            repaintCanvas();
        } 
        return;
    }
    
    boolean hasPage = ((item>=0) || (item==-4) || (item==-5));
    
      // Back is folded into -1: with rightKeyAction 5 it becomes the ':' key for ScriptPage, and
      // with rightKeyAction 1 it goes back, or exits on page 0.
      if (_key==-6) _key=-1; 
      
    if ((_key==-1)&&hasPage&&(ScriptPage.rightKeyAction==5)) 
        {
            _key = ':'; 
        } else if ((_key==-1)&&hasPage&&(ScriptPage.rightKeyAction==1)) {
            if (item==0) { exitApp(); return; }
            goBack(); 
            return;        
        }
        
      // i stays -1 when no page is shown, so no branch below acts.
      int i = -1;
      
      if (item==-4) {
        i = ScriptPage.handleKey(_key);
      } else 
      if (item>=0) {
        i = ScriptPage.handleKey(_key);
      }

    if (i==0) {
        repaintCanvas();
        return;
    } else 
    if (i==5) {
        if (item==0) { exitApp(); return; }
        goBack();
        return;
    } else 
    if (i==6) {
        // Result 6 takes the palette number from Buffers.bytes[0], applies it and saves it in
        // record 1, which loadResources reads on the next start.
        int palette = toUnsigned(Buffers.bytes[0]);
        Theme.loadPalette(palette);
        repaintCanvas();
        SaveStore.saveRecord(1,String.valueOf(palette));
        return;
    } else        
    if (i==1) {
      // Result 1 is a link held in Buffers.bytes, and its first byte gives the link type.
      int pos = 0;
      int linkType = toUnsigned(Buffers.bytes[pos++]);
      
      if (linkType==1) { //file
        searchText = "";
        // The remaining bytes up to Buffers.counter, each taken as one char, form the address to
        // load.
        for (int q=pos; q<Buffers.counter; q++) 
            searchText+=(char)Buffers.bytes[q];
        loadPage(searchText);
        return;
      } else 
      if (linkType==0) { //link
        // The second byte is matched against itemAttrib from the newest page down; with itemAttrib
        // {10, 20, 10} and target 10, item 2 is chosen, and with no match the raw value is used as
        // the item number.
        int target = toUnsigned(Buffers.bytes[1]);
        int l;
        for (l=activeItemCount-1; l>=0; l--) {
            if (itemAttrib[l]==target) {
                target=l;
                break;
            }
        }
        
        // The current page is pushed only when the link leads elsewhere, so choosing the same page
        // adds no history entry.
        if (item>=0) { if (item!=target) { history[historyCount++] = item; } }
        item = target;
        
        playCurrent(false);
        
        // "?name=value&..." fills fields of the page
        if (Buffers.bytes[2]=='?') {
            // From byte 3 to Buffers.counter, each '=' moves fieldStart onto itself, and at '&' or
            // the end the key byte is at fieldStart-1 with the value from fieldStart+1 to m; for
            // "?a=xy&b=z" starting at byte 2, field 'a' gets bytes 5..7 and 'b' gets bytes 10..11.
            int m;
            int fieldStart = 3;
            for (m=3; m<=Buffers.counter; m++) {
                byte qchar = Buffers.bytes[m];                
                if ((m==Buffers.counter ) || (qchar=='&')) {
                    ScriptPage.setFieldValue( Buffers.bytes[fieldStart-1],Buffers.bytes,fieldStart+1,m );
                    fieldStart = m+1;
                } else if (qchar=='=') {
                    fieldStart = m;
                }
            }
            repaintCanvas();
            return;
        }
        
        repaintCanvas();
      }
    }
    
  }
  
  /**
   * Turns device key codes into handleKey codes.
   */
  public final void keyPressed(int _key) {
    int i;
    
    // On a table page, digits and letters go straight to ScriptPage, with upper-case letters
    // lowered by adding 32 (65 becomes 97); -8, -16 and -204 are sent as -6, the back code.
    if ((item>=0)&& ((_key==-8) || (_key==-16) || (_key==-204) || ( (_key>=Canvas.KEY_NUM0) && (_key<=Canvas.KEY_NUM9) ) || 
        ((_key>=65) && (_key<=90)) ||((_key>=97) && (_key<=122)))) {
    
        i=-1;

        if ((_key>=Canvas.KEY_NUM0) && (_key<=Canvas.KEY_NUM9)) {
            i = ScriptPage.handleKey(_key);
        } else if ((_key>=65) && (_key<=90)) {
            i = ScriptPage.handleKey(_key+32);
        } else if ((_key>=97) && (_key<=122)) {
            i = ScriptPage.handleKey(_key);
        } else handleKey(-6);

        if (i==0) {
            repaintCanvas();
            return;
        }
        return;
    }
    
    // The back key is checked before game actions, so a back key that also has a game action still
    // goes back.
    if (_key==backKey) {
        handleKey(-6);
        return;
    }
    
       // LEFT maps to -1, RIGHT and FIRE to 0, UP to -2 and DOWN to 2; keys with no such action
       // fall through to the backKey and selectKey checks.
       switch(getGameAction(_key))
       {
       case Canvas.LEFT:
           handleKey(-1);
           return;

       case Canvas.RIGHT:
       case Canvas.FIRE:
           handleKey(0);
           return;

       case Canvas.UP:
         handleKey(-2);
         return;

       case Canvas.DOWN:
         handleKey(2);
         return;

       case 0:
       case 3:
       case 4:
       case 7:
       default:
           if (_key==backKey) handleKey(-6);
           else if (_key==selectKey) { handleKey(0); }
           return;
       }
   
  }
  
  // Records: type byte, 2-byte big-endian length, payload; type 1 holds a page.
  public final void receiveData(int _ok, byte[] _bytes, int _len) {
     
      // A negative _ok only reloads and repaints the current page, and _bytes is not read.
      if (_ok<0) { 
       playCurrent(false);
       repaintCanvas();
       return;
      }
      
      int c=0;
      boolean _itemfound = false;
      int r,len,q;
      int lastitem = item;
      
      // For example, the bytes 1, 0x01, 0x02 give type 1 with length 258, and c then skips past
      // the payload; records of other types are skipped whole.
      while (c<_len) {
          r = _bytes[c++];
          len = toUnsigned(_bytes[c++])*256;
          len+= toUnsigned(_bytes[c++]);
          q = c; c+=len;
          if (r==1) {      
            // The first payload byte f is not copied. When f is 200 or more, the record stays in
            // _bytes with extraBufferLen as its end offset; the current page is pushed when pages
            // exist, and item -4 is shown at once.
            int f = toUnsigned(_bytes[q++]);
            
            if (f>=200) {
                extraBuffer = _bytes;
                extraBufferOffset = q;
                extraBufferLen = c;
                if (activeItemCount>0) { 
                    if (item>=0) history[historyCount++] = item;
                }
               item = -4;
               playCurrent(false);
               continue;
            }

            // Otherwise the rest of the payload is appended to buffer as a new item with f as its
            // attribute, which link targets are matched against.
            itemAttrib[activeItemCount] = f;
            itemStart[activeItemCount] = bufferUsed;
            itemLength[activeItemCount] = c-q;
            System.arraycopy(_bytes,q,buffer,bufferUsed,c-q);
            bufferUsed+=c-q;
            // Only the first page of a batch becomes current; the previous page is pushed first
            // when it is a table page and pages already exist.
            if (!_itemfound) { 
              if (activeItemCount>0 ) { if (item>=0) history[historyCount++] = item; }
              item = activeItemCount; 
            }
            
            activeItemCount++;
            _itemfound=true;
          }

      }
      
      // Landing on page 0 moves on to page 1, pushing 4 when ScriptPage.enabled is set and 0
      // otherwise, so back from page 1 returns to that page.
      if (item==0) { 
        if (ScriptPage.enabled) {
            history[historyCount++] = 4;
        } else {
             history[historyCount++] = item;
        }
        item = 1; 
      }
      
      // Only the first batch that adds pages sets savedItemCount, so those pages form the start set
      // that goBack returns to.
      if ((savedItemCount<=0)&&(activeItemCount>0)) { 
        savedItemCount = activeItemCount;
        savedBufferUsed = bufferUsed;
      }
      
      // Loads the new page unless the item is unchanged and was already a page; a lastitem below 0
      // always forces a load.
      if ((lastitem!=item) || (lastitem<0 )) {
          playCurrent(false);
          repaintCanvas();
      }
  }
 
}
