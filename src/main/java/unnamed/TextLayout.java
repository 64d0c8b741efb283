/*
 * Renders and measures text with a vector font whose glyphs are short horizontal and vertical line
 * segments drawn with Graphics.drawLine. loadFont decodes the font bytes into static tables (a
 * 1024-slot character map in four planes, per-glyph advances and per-glyph ranges into the segment
 * arrays) and must run before any other call. drawText draws one unwrapped line of run-encoded
 * text, optionally centered. wrapText walks a command stream that mixes character runs with
 * drawing and spacing commands, wraps characters through addChar and flushLine, and returns the
 * lowest y reached; measureText runs the same walk without Graphics. The reader, line buffer and
 * cursor are static and shared by these calls, so one layout must finish before the next starts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextLayout
{
   private static int glyphCount;
   /**
    * Start of each glyph's segments; glyphCount + 1 entries so glyph g owns indices
    * glyphOffsets[g] up to but not including glyphOffsets[g + 1].
    */
   private static char[] glyphOffsets;
   /**
    * Advance of each glyph in pixels, read as signed bytes; addChar skips characters whose advance
    * is negative.
    */
   private static byte[] glyphAdvances;
   private static int dataCount;
   /**
    * Segment endpoints relative to the glyph position, already shifted by the font origin; equal
    * start and end draw one pixel.
    */
   private static byte[] startX;
   private static byte[] startY;
   private static byte[] endX;
   private static byte[] endY;
   private static int lineSpacing = 15;
   private static boolean[] breakable = new boolean[256];
   // Four planes of 256 entries: 0 = plain, 256 = tag 9, 512 = tag 3, 768 = tag 34
   private static char[] charIndex = new char[1024];
   /**
    * Lower cull limit for drawGlyph; drawText sets it from the Graphics clip and wrapText from its
    * clipBottom argument.
    */
   private static int clipHeight = 200;

   /**
    * Pending line of up to 100 charIndex slots with a y per slot, so wrapped leftovers can move
    * down a line and command 130 can shift text mid-line.
    */
   private static char[] lineChars = new char[100];
   private static int[] lineCharY = new int[100];
   private static int lineLength;
   private static int lineWidth;
   /**
    * Length and width of the line through its last breakable character, or breakIndex -1 when
    * there is none yet; breakChar is that character's low byte.
    */
   private static int breakIndex;
   private static int breakWidth;
   private static char breakChar;

   private static int left;
   private static int right;
   private static boolean centered;
   private static int cursorY;
   private static int maxY;
   public static Graphics graphics = null;
   /**
    * Set when wrapText has no Graphics, so flushLine lays lines out without drawing.
    */
   private static boolean measureOnly;
   private static ByteReader reader = new ByteReader();

   public static void loadFont(byte[] fontData, int length)
   {
      glyphCount = 0;
      try
      {
         ByteReader font = new ByteReader();
         font.reset(fontData, 0, length);
         // Leading header byte is not used
         font.readUnsignedByte();
         // After the unused byte: glyph count, signed origin x and y, a tag and codepoint per
         // glyph, advances, 16-bit segment offsets, segment count, then packed segments.
         glyphCount = font.readUnsignedShort();
         glyphOffsets = new char[glyphCount + 1];
         glyphAdvances = new byte[glyphCount];
         byte originX = font.readByte();
         byte originY = font.readByte();
         int index;
         // Clearing makes every unlisted code fall back to glyph 0 instead of a slot from an
         // earlier font.
         for (index = 0; index < 1024; ++index)
         {
            charIndex[index] = '\0';
         }

         // Tags other than 34, 3 and 9 go to the plain plane; a later glyph with the same tag and
         // codepoint overwrites an earlier one.
         for (index = 0; index < glyphCount; ++index)
         {
            int tag = font.readUnsignedByte();
            int codepoint = font.readUnsignedByte();
            if (tag == 34)
            {
               charIndex[768 + codepoint] = (char)index;
            }
            else if (tag == 3)
            {
               charIndex[512 + codepoint] = (char)index;
            }
            else if (tag == 9)
            {
               charIndex[256 + codepoint] = (char)index;
            }
            else
            {
               charIndex[codepoint] = (char)index;
            }
         }

         font.readBytes(glyphAdvances, 0, glyphCount);

         for (index = 0; index < glyphCount; ++index)
         {
            glyphOffsets[index] = font.readChar();
         }

         dataCount = font.readUnsignedShort();
         // Sentinel so the last glyph's segment range ends at the segment count.
         glyphOffsets[glyphCount] = (char)dataCount;
         startX = new byte[dataCount];
         startY = new byte[dataCount];
         endX = new byte[dataCount];
         endY = new byte[dataCount];

         // Each segment: top bit = vertical, then 5 bits x, 5 bits y, 5 bits length
         for (index = 0; index < dataCount; ++index)
         {
            // E.g. 35973 = 32768 + 3*1024 + 4*32 + 5: vertical, x 3 and y 4 before subtracting the
            // origin, endY 4 below startY, since length n covers n pixels.
            int packed = font.readUnsignedShort();
            boolean horizontal = true;
            if (packed >= 32768)
            {
               packed -= 32768;
               horizontal = false;
            }

            startX[index] = (byte)(packed / 1024 - originX);
            endX[index] = startX[index];
            packed %= 1024;
            startY[index] = (byte)(packed / 32 - originY);
            endY[index] = startY[index];
            packed %= 32;
            if (horizontal)
            {
               endX[index] += packed - 1;
            }
            else
            {
               endY[index] += packed - 1;
            }
         }
      }
      catch (Exception exception)
      {
         // A read failure leaves the tables as far as they were filled; the break table and
         // aliases below are still set.
         exception.printStackTrace();
      }

      // Nine low-byte codes become break points, among them ' ' and '\t', which addChar drops from
      // the end of a wrapped line.
      for (int i = 0; i < 256; ++i)
      {
         breakable[i] = false;
      }

      breakable[9] = true;
      breakable[8] = true;
      breakable[93] = true;
      breakable[125] = true;
      breakable[41] = true;
      breakable[46] = true;
      breakable[59] = true;
      breakable[44] = true;
      breakable[32] = true;
      // Each target is 256 plus its source, so for these eleven codes the tag-9 plane reuses the
      // plain glyph; this must follow the glyph table so the sources are filled.
      charIndex[302] = charIndex[46];
      charIndex[314] = charIndex[58];
      charIndex[315] = charIndex[59];
      charIndex[290] = charIndex[34];
      charIndex[301] = charIndex[45];
      charIndex[296] = charIndex[40];
      charIndex[297] = charIndex[41];
      charIndex[347] = charIndex[91];
      charIndex[349] = charIndex[93];
      charIndex[319] = charIndex[63];
      charIndex[295] = charIndex[39];
   }

   /**
    * Picks the plane by high byte: 9, 3 and 34 read slots at 256, 512 and 768, 0 the plain plane,
    * anything else gives 0. E.g. 2304 + 65 has high byte 9 and reads charIndex[256 + 65].
    */
   private static int advanceOf(char character)
   {
      int plane = character / 256;
      if (plane == 9)
      {
         return glyphAdvances[charIndex[256 + character % 256]];
      }
      else if (plane == 3)
      {
         return glyphAdvances[charIndex[512 + character % 256]];
      }
      else if (plane == 34)
      {
         return glyphAdvances[charIndex[768 + character % 256]];
      }
      else if (plane == 0)
      {
         return glyphAdvances[charIndex[0 + character % 256]];
      }
      return 0;
   }

   /**
    * Same plane choice as advanceOf but unknown high bytes fall back to the plain plane; segments
    * are drawn only for y from -14 up to the clip height, yet the advance is always returned so x
    * keeps moving.
    */
   private static int drawChar(Graphics graphics, char character, int x, int y)
   {
      int result = 0;
      int plane = character / 256;
      int glyph;
      if (plane == 9)
      {
         glyph = charIndex[256 + character % 256];
      }
      else if (plane == 3)
      {
         glyph = charIndex[512 + character % 256];
      }
      else if (plane == 34)
      {
         glyph = charIndex[768 + character % 256];
      }
      else
      {
         glyph = charIndex[character % 256];
      }

      if (y >= -14 && y < graphics.getClipHeight())
      {
         for (int index = glyphOffsets[glyph]; index < glyphOffsets[glyph + 1]; ++index)
         {
            graphics.drawLine(x + startX[index], y + startY[index], x + endX[index], y + endY[index]);
         }

         return glyphAdvances[glyph];
      }
      return glyphAdvances[glyph];
   }

   /**
    * Takes a charIndex slot rather than a character and draws through the static graphics field
    * when y is from -10 up to clipHeight; slots of 1024 or more give 0.
    */
   private static int drawGlyph(int glyph, int x, int y)
   {
      if (glyph >= 1024)
      {
         return 0;
      }
      char c = charIndex[glyph];
      if (c < 0)
      {
         return 0;
      }
      if (y >= -10 && y < clipHeight)
      {
         for (int index = glyphOffsets[c]; index < glyphOffsets[c + 1]; ++index)
         {
            graphics.drawLine(x + startX[index], y + startY[index], x + endX[index], y + endY[index]);
         }

         return glyphAdvances[c];
      }
      return glyphAdvances[c];
   }

   /**
    * Draws the first length buffered slots from left, or centered using width: left 10, right 110,
    * width 40 start at 10 + (100 - 40)/2 = 40.
    */
   private static void flushLine(int length, int width)
   {
      if (length <= 0)
      {
         return;
      }
      if (measureOnly)
      {
         return;
      }
      int startX = left;
      if (centered)
      {
         startX = left + (right - left - width) / 2;
      }

      for (int i = 0; i < length; ++i)
      {
         startX += drawGlyph(lineChars[i], startX, lineCharY[i]);
      }
   }

   /**
    * Returns false, dropping the character, when 100 slots are buffered, for '\n', or past the
    * table; '\r' is a forced line end that flushes and moves cursorY down one line.
    */
   private static boolean addChar(char character)
   {
      if (lineLength >= 100 || character == '\n' || character >= 1024)
      {
         return false;
      }
      if (character == '\r')
      {
         flushLine(lineLength, lineWidth);
         lineLength = 0;
         lineWidth = 0;
         breakIndex = -1;
         cursorY += lineSpacing;
         if (cursorY > maxY)
         {
            maxY = cursorY;
         }
         return true;
      }
      // Codes 32 and 44 always take the plain-plane glyph, whatever plane their run chose.
      if ((character & 255) == 32 || (character & 255) == 44)
      {
         character &= 255;
      }
      if (charIndex[character] < 0)
      {
         return true;
      }
      if (glyphAdvances[charIndex[character]] < 0)
      {
         return true;
      }
      lineCharY[lineLength] = cursorY;
      lineChars[lineLength++] = character;
      lineWidth += glyphAdvances[charIndex[character]];
      if (breakable[character & 255])
      {
         breakIndex = lineLength;
         breakWidth = lineWidth;
         breakChar = (char)(character & 255);
      }
      // Wrap once the width comes within 10 pixels of the right edge.
      if (left + lineWidth + 10 >= right)
      {
         // Break at the last break point only if more than three slots precede it; otherwise the
         // whole buffer is emitted and the line is cut mid-word.
         if (breakIndex > 3)
         {
            if (breakChar != ' ' && breakChar != '\t')
            {
               flushLine(breakIndex, breakWidth);
            }
            else
            {
               // A space or tab break point is left off the drawn line and its width removed.
               flushLine(breakIndex - 1, breakWidth - glyphAdvances[charIndex[breakChar]]);
            }

            int index;
            // Slots after the break move to the front, one line lower: with 12 buffered and a
            // break at 8, slots 8 to 11 become 0 to 3.
            for (index = 0; index < lineLength - breakIndex; ++index)
            {
               lineChars[index] = lineChars[index + breakIndex];
               lineCharY[index] = lineCharY[index + breakIndex] + lineSpacing;
            }

            lineLength -= breakIndex;
            lineWidth -= breakWidth;
            breakIndex = -1;
         }
         else
         {
            flushLine(lineLength, lineWidth);
            breakIndex = -1;
            lineLength = 0;
            lineWidth = 0;
         }

         cursorY += lineSpacing;
         if (cursorY > maxY)
         {
            maxY = cursorY;
         }
      }

      return true;
   }

   /**
    * Each run is a command byte whose top three bits pick a plane and low five bits count the
    * codes that follow. When centered, a first pass sums advances until width is reached and
    * drawing starts at x + (width - textWidth)/2; width 100 and textWidth 60 start 20 in, and text
    * reaching the width starts at or left of x.
    */
   public static void drawText(Graphics g, byte[] text, int position, int end, int x, int y, int width, boolean centered)
   {
      clipHeight = g.getClipHeight();
      reader.reset(text, position, end);
      graphics = g;
      int cursor = x;
      if (centered)
      {
         int textWidth = 0;
         measure: while (reader.remaining() > 0)
         {
            int command = reader.readUnsignedByte();
            int plane = command / 32;
            int count = command & 31;

            for (int index = 0; index < count; ++index)
            {
               int value = reader.readUnsignedByte();
               if ((value & 255) == 32 || (value & 255) == 44 || plane == 0)
               {
                  textWidth += advanceOf((char)value);
               }
               else if (plane == 1)
               {
                  // Run planes 1, 2 and 3 become high bytes 9, 3 and 34 so advanceOf reaches the
                  // slots the drawing pass uses; higher planes add nothing.
                  textWidth += advanceOf((char)(2304 + value));
               }
               else if (plane == 2)
               {
                  textWidth += advanceOf((char)(768 + value));
               }
               else if (plane == 3)
               {
                  textWidth += advanceOf((char)(8704 + value));
               }

               if (textWidth >= width)
               {
                  break measure;
               }
            }
         }

         cursor = x + (width - textWidth) / 2;
      }

      reader.rewind();

      while (reader.remaining() > 0)
      {
         int command = reader.readUnsignedByte();
         // Plane times 256 is the charIndex slot; planes 4 and up give slots of 1024 or more,
         // which drawGlyph skips.
         int offsetIndex = command / 32 * 256;
         int count = command & 31;
         for (int index = 0; index < count; ++index)
         {
            int character = reader.readUnsignedByte();
            if ((character & 255) == 32 || (character & 255) == 44)
            {
               cursor += drawGlyph(character, cursor, y);
            }
            else
            {
               cursor += drawGlyph(offsetIndex + character, cursor, y);
            }
         }

         // Checked only after a whole run, so the last run may extend past x + width.
         if (cursor >= x + width)
         {
            break;
         }
      }

   }

   /**
    * Lays out from 0,0 without drawing and returns the height; text wrapping once ends at 30,
    * since the closing forced line end adds another 15.
    */
   public static int measureText(byte[] text, int position, int end, int width)
   {
      return wrapText(null, text, position, end, 0, 0, width, false, 2000);
   }

   /**
    * Bytes below 128 are character runs, 255 ends the stream, and other bytes of 128 or more are
    * drawing, spacing or skip commands placed relative to left and cursorY. With g null nothing is
    * drawn but maxY is still tracked.
    */
   public static int wrapText(Graphics g, byte[] text, int position, int end, int x, int y, int width, boolean centered, int clipBottom)
   {
      reader.reset(text, position, end);
      if (g == null)
      {
         measureOnly = true;
      }
      else
      {
         measureOnly = false;
      }

      clipHeight = clipBottom;
      left = x;
      right = x + width;
      cursorY = y;
      TextLayout.maxY = y;
      TextLayout.centered = centered;
      graphics = g;
      lineLength = 0;
      lineWidth = 0;
      boolean hasLine = false;

      while (reader.remaining() > 0)
      {
         int command = reader.readUnsignedByte();
         if (command == 255)
         {
            break;
         }
         hasLine = true;
         // Commands 0..127 carry a character run: top bits pick the plane, low 5 bits the count
         int plane = command / 32;
         int count = command & 31;
         int base;
         // Added to each byte of the run to select the charIndex plane.
         if (plane == 0)
         {
            base = 0;
         }
         else if (plane == 1)
         {
            base = 256;
         }
         else if (plane == 2)
         {
            base = 512;
         }
         else if (plane == 3)
         {
            base = 768;
         }
         else
         {
            if ((command & 128) != 128)
            {
               reader.skip(count);
               continue;
            }
            // 129 sets the color; in measure mode one byte is skipped instead.
            if (command == 129)
            {
               if (g != null)
               {
                  g.setColor(reader.readColor());
               }
               else
               {
                  reader.skip(1);
               }
               continue;
            }
            if (command == 130)
            {
               // 130 moves the cursor by a signed byte: 250 becomes -6, moving up; only downward
               // moves raise maxY.
               int delta = reader.readUnsignedByte();
               if (delta >= 128)
               {
                  delta -= 256;
               }

               cursorY += delta;
               if (cursorY > TextLayout.maxY)
               {
                  TextLayout.maxY = cursorY;
               }
               continue;
            }
            if (command == 132)
            {
               if (g != null)
               {
                  g.drawLine(left, cursorY, right, cursorY);
               }
               continue;
            }
            // 133 draws one pixel at an offset from left and cursorY.
            if (command == 133)
            {
               int endX = left + reader.readUnsignedByte();
               int endY = cursorY + reader.readUnsignedByte();
               if (g != null)
               {
                  g.drawLine(endX, endY, endX, endY);
               }
               if (endY > TextLayout.maxY)
               {
                  TextLayout.maxY = endY;
               }
               continue;
            }
            // 134 to 138 draw a line, rectangle, filled rectangle, ellipse and filled ellipse
            // between two offset corners; second minus first gives the size.
            if (command >= 134 && command <= 138)
            {
               int startX = left + reader.readUnsignedByte();
               int startY = cursorY + reader.readUnsignedByte();
               int endX = left + reader.readUnsignedByte();
               int endY = cursorY + reader.readUnsignedByte();
               if (g != null)
               {
                  if (command == 134)
                  {
                     g.drawLine(startX, startY, endX, endY);
                  }
                  else if (command == 135)
                  {
                     g.drawRect(startX, startY, endX - startX, endY - startY);
                  }
                  else if (command == 136)
                  {
                     g.fillRect(startX, startY, endX - startX, endY - startY);
                  }
                  else if (command == 137)
                  {
                     g.drawArc(startX, startY, endX - startX, endY - startY, 0, 360);
                  }
                  else if (command == 138)
                  {
                     g.fillArc(startX, startY, endX - startX, endY - startY, 0, 360);
                  }
               }
               if (startY > TextLayout.maxY)
               {
                  TextLayout.maxY = startY;
               }
               if (endY > TextLayout.maxY)
               {
                  TextLayout.maxY = endY;
               }
               continue;
            }
            // The count byte counts coordinate bytes: 6 reads the first point, then loops for
            // indices 1 and 2, giving three points and two segments.
            if (command == 139 || command == 140)
            {
               int pointCount = reader.readUnsignedByte();
               if (pointCount <= 0)
               {
                  continue;
               }
               int startX = left + reader.readUnsignedByte();
               int startY = cursorY + reader.readUnsignedByte();
               int originX = startX;
               int originY = startY;
               if (startY >= TextLayout.maxY)
               {
                  TextLayout.maxY = startY;
               }

               for (int pointIndex = 1; pointIndex < pointCount / 2; ++pointIndex)
               {
                  int nextX = left + reader.readUnsignedByte();
                  int nextY = cursorY + reader.readUnsignedByte();
                  if (g != null)
                  {
                     g.drawLine(startX, startY, nextX, nextY);
                  }
                  startX = nextX;
                  startY = nextY;
                  if (nextY >= TextLayout.maxY)
                  {
                     TextLayout.maxY = startY;
                  }
               }

               // 140 closes the polygon
               if (command == 140 && g != null)
               {
                  g.drawLine(startX, startY, originX, originY);
                  continue;
               }
               continue;
            }
            if (command == 141)
            {
               reader.skip(reader.readUnsignedByte());
               continue;
            }
            // 142 draws two-byte characters through drawChar at an offset; this text changes
            // neither maxY nor the wrap buffer.
            if (command == 142)
            {
               int startX = left + reader.readUnsignedByte();
               int startY = cursorY + reader.readUnsignedByte();
               int byteCount = reader.readUnsignedByte();
               if (g != null)
               {
                  for (int glyphIndex = 0; glyphIndex < byteCount; glyphIndex += 2)
                  {
                     char glyph = reader.readChar();
                     startX += drawChar(g, glyph, startX, startY);
                  }
                  continue;
               }
               reader.skip(byteCount);
               continue;
            }
            // 143 ends the line, then starts the next 5 pixels below the lowest point so far.
            if (command == 143)
            {
               addChar('\r');
               TextLayout.maxY += 5;
               cursorY = TextLayout.maxY;
               continue;
            }
            // Any other command of 128 or more is followed by a length byte and that many bytes to
            // skip.
            reader.skip(reader.readUnsignedByte());
            continue;
         }

         for (int index = 0; index < count; ++index)
         {
            int value = reader.readUnsignedByte();
            addChar((char)(base + value));
         }

      }

      // Any command other than 255 sets hasLine; otherwise the final forced line end flushes
      // leftover text and counts its line.
      if (!hasLine)
      {
         return TextLayout.maxY;
      }
      addChar('\r');
      return TextLayout.maxY;
   }
}
