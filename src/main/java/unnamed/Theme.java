/*
 * Holds the screen size, the current palette colors and up to ten stored palettes in static state,
 * and draws screen chrome with them: background, rounded corners, framed buttons, headers, panels
 * and a scroll marker, passing text to TextLayout. storePalette writes into a 25-int slot, and
 * loadPalette copies that slot into the color fields that the draw methods read. The active flag
 * picks between two color sets in drawBackground and drawFrame, and contentWidth, copied from
 * width by setActive, sizes and centers panels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Theme
{
    /**
     * Nine (x, y) pairs that trace a curved corner from (0, 5) to (7, 0); drawCorners mirrors them
     * into all four corners.
     */
    private static final int[] cornerOffsets = {
        0, 5, 1, 4, 1, 3, 2, 2, 3, 1, 4, 0, 5, 0, 6, 0, 7, 0
    };
    private static int width = 176;
    private static int height = 200;
    /**
     * Stays 152 until setActive copies width into it; resolveWidth and drawPanel measure against
     * it.
     */
    private static int contentWidth = 152;
    private static boolean active;
    private static int themeIndex;
    /**
     * Ten slots of 25 ints each, allocated in the static block; only the first 19 of each slot are
     * ever written.
     */
    private static int[] palettes;
    private static int colorPrimary;
    private static int colorSecondary;
    private static int colorAccent;
    private static int colorHighlight;
    private static int colorPanel;
    private static int colorFrame;
    private static int colorFill;
    private static int colorTextDim;
    private static int colorTextLight;
    private static int colorTextDark;
    private static int colorFillAlt;
    private static int colorTextAlt;
    private static int colorMarker;
    private static int colorBackground;
    private static int colorSelected;
    private static int colorLabel;
    private static int colorLabelAlt;
    private static int colorSlider;

    /**
     * Resets themeIndex but leaves the colors and contentWidth alone; setActive must be called
     * afterwards for contentWidth to follow the new width.
     */
    public static void setSize(int nWidth, int nHeight)
    {
        width = nWidth;
        height = nHeight;
        themeIndex = 0;
    }

    public static void setActive(boolean nActive)
    {
        active = nActive;
        contentWidth = width;
    }

    public static int getContentWidth()
    {
        return contentWidth;
    }

    /**
     * Decodes a width code: 255 means the full contentWidth, a value below 100 is a percentage,
     * and 100 or more is an absolute width plus 100. With contentWidth 176, code 50 gives 88 and
     * code 140 gives 40.
     */
    private static int resolveWidth(int nWidth)
    {
        if(nWidth == 255)
        {
            return contentWidth;
        }
        if(nWidth < 100)
        {
            return contentWidth * nWidth / 100;
        } else
        {
            return nWidth - 100;
        }
    }

    /**
     * Writes 19 colors into slot paletteIndex % 10, so index 12 lands in slot 2 at base 50; a
     * negative index gives a negative base and an array index exception. bodyText goes to offset
     * 4, which loadPalette skips.
     */
    public static void storePalette(int paletteIndex, int primary, int secondary, int accent, int highlight, int bodyText,
        int panel, int frame, int fill, int textDim, int textLight, int textDark, int marker, int fillAlt,
        int textAlt, int background, int selected, int label, int labelAlt, int slider)
    {
        int base = 25 * (paletteIndex %= 10);
        palettes[base++] = primary;
        palettes[base++] = secondary;
        palettes[base++] = accent;
        palettes[base++] = highlight;
        palettes[base++] = bodyText;
        palettes[base++] = panel;
        palettes[base++] = frame;
        palettes[base++] = fill;
        palettes[base++] = textDim;
        palettes[base++] = textLight;
        palettes[base++] = textDark;
        palettes[base++] = marker;
        palettes[base++] = fillAlt;
        palettes[base++] = textAlt;
        palettes[base++] = background;
        palettes[base++] = selected;
        palettes[base++] = label;
        palettes[base++] = labelAlt;
        palettes[base] = slider;
    }

    /**
     * Copies a slot in the same order storePalette wrote it, so the draw methods use the new
     * colors on their next call.
     */
    public static void loadPalette(int paletteIndex)
    {
        themeIndex = paletteIndex % 10;
        int base = 25 * themeIndex;
        colorPrimary = palettes[base++];
        colorSecondary = palettes[base++];
        colorAccent = palettes[base++];
        colorHighlight = palettes[base++];
        // Skips offset 4, the bodyText value, which has no field here; without this step every
        // later color would shift by one.
        base++;
        colorPanel = palettes[base++];
        colorFrame = palettes[base++];
        colorFill = palettes[base++];
        colorTextDim = palettes[base++];
        colorTextLight = palettes[base++];
        colorTextDark = palettes[base++];
        colorMarker = palettes[base++];
        colorFillAlt = palettes[base++];
        colorTextAlt = palettes[base++];
        colorBackground = palettes[base++];
        colorSelected = palettes[base++];
        colorLabel = palettes[base++];
        colorLabelAlt = palettes[base++];
        colorSlider = palettes[base];
    }

    public static int getColorPrimary()
    {
        return colorPrimary;
    }

    public static int getColorSecondary()
    {
        return colorSecondary;
    }

    public static int getColorAccent()
    {
        return colorAccent;
    }

    public static int getColorHighlight()
    {
        return colorHighlight;
    }

    /**
     * The active flag chooses between the background and panel colors; the fill starts at row 16
     * and leaves the top 16 rows untouched.
     */
    public static void drawBackground(Graphics g)
    {
        if(active)
        {
            g.setColor(colorBackground);
        } else
        {
            g.setColor(colorPanel);
        }
        g.fillRect(0, 16, width, height);
    }

    /**
     * The first loop plots eight single pixels (drawLine with equal ends) in the secondary color
     * along each corner curve. The second loop, for pairs 1 to 5, draws primary-color lines from
     * the screen edge up to the curve. Top corners start at row 16, and bottom corners mirror to
     * row height - 15 - dy. For example, pair 5 = (4, 0) fills columns 0 to 3 on row 16 at the top
     * left.
     */
    public static void drawCorners(Graphics g)
    {
        g.setColor(colorSecondary);
        int point = 0;
        do
        {
            if(point >= 8)
            {
                break;
            }
            g.drawLine(cornerOffsets[point * 2], 16 + cornerOffsets[point * 2 + 1], cornerOffsets[point * 2], 16 + cornerOffsets[point * 2 + 1]);
            g.drawLine((width - cornerOffsets[point * 2]) - 1, 16 + cornerOffsets[point * 2 + 1], (width - cornerOffsets[point * 2]) - 1, 16 + cornerOffsets[point * 2 + 1]);
            g.drawLine(cornerOffsets[point * 2], (height - cornerOffsets[point * 2 + 1]) - 1 - 14, cornerOffsets[point * 2], (height - cornerOffsets[point * 2 + 1]) - 1 - 14);
            g.drawLine((width - cornerOffsets[point * 2]) - 1, (height - cornerOffsets[point * 2 + 1]) - 1 - 14, (width - cornerOffsets[point * 2]) - 1, (height - cornerOffsets[point * 2 + 1]) - 1 - 14);
            point++;
        } while(true);
        g.setColor(getColorPrimary());
        point = 1;
        do
        {
            if(point >= 6)
            {
                break;
            }
            g.drawLine(0, 16 + cornerOffsets[point * 2 + 1], cornerOffsets[point * 2] - 1, 16 + cornerOffsets[point * 2 + 1]);
            g.drawLine(width, 16 + cornerOffsets[point * 2 + 1], width - cornerOffsets[point * 2], 16 + cornerOffsets[point * 2 + 1]);
            g.drawLine(0, (height - cornerOffsets[point * 2 + 1]) - 1 - 14, cornerOffsets[point * 2] - 1, (height - cornerOffsets[point * 2 + 1]) - 1 - 14);
            g.drawLine(width, (height - cornerOffsets[point * 2 + 1]) - 1 - 14, width - cornerOffsets[point * 2], (height - cornerOffsets[point * 2 + 1]) - 1 - 14);
            point++;
        } while(true);
    }

    /**
     * Variant 3 is the button style, with centered text.
     */
    public static void drawButton(Graphics g, byte[] text, int textStart, int textEnd, int y, int panelHeight, int labelOffset)
    {
        drawFrame(g, 3, text, textStart, textEnd, y, panelHeight, true, labelOffset);
    }

    /**
     * Variant 3 insets the frame 10 pixels and every other variant 4 pixels, and frameWidth is
     * used as the right-edge coordinate, so at width 176 the frame covers columns 10 to 165 or 4
     * to 171. Text wraps from offset + 2 at y + labelOffset, within the inner width less 4,
     * bounded by the screen height.
     */
    public static void drawFrame(Graphics g, int variant, byte[] text, int textStart, int textEnd, int y,
        int panelHeight, boolean centered, int labelOffset)
    {
        int offset = 4;
        int frameWidth = width - 5;
        if(variant == 3)
        {
            offset = 10;
            frameWidth = width - 11;
        }
        if(variant == 3)
        {
            // The button body is a solid primary block whose last two rows lose one pixel per side
            // each, followed by secondary-color side edges and a bottom line.
            g.setColor(colorPrimary);
            g.fillRect(offset, y, frameWidth - offset, panelHeight - 3);
            g.drawLine(offset + 1, (y + panelHeight) - 3, frameWidth - 2, (y + panelHeight) - 3);
            g.drawLine(offset + 2, (y + panelHeight) - 2, frameWidth - 3, (y + panelHeight) - 2);
            g.setColor(colorSecondary);
            g.drawLine(offset + 4, (y + panelHeight) - 1, frameWidth - 5, (y + panelHeight) - 1);
            g.drawLine(offset, y, offset, (y + panelHeight) - 4);
            g.drawLine(frameWidth - 1, y, frameWidth - 1, (y + panelHeight) - 4);
            g.drawLine(offset + 1, (y + panelHeight) - 3, offset + 1, (y + panelHeight) - 3);
            g.drawLine(frameWidth - 2, (y + panelHeight) - 3, frameWidth - 2, (y + panelHeight) - 3);
            g.drawLine(offset + 2, (y + panelHeight) - 2, offset + 3, (y + panelHeight) - 2);
            g.drawLine(frameWidth - 3, (y + panelHeight) - 2, frameWidth - 4, (y + panelHeight) - 2);
        } else
        {
            // Variant 1 takes the selected or alternate fill; the other variants use the same
            // background or panel color as drawBackground.
            if(variant == 1)
            {
                if(active)
                {
                    g.setColor(colorSelected);
                } else
                {
                    g.setColor(colorFillAlt);
                }
            } else
            if(active)
            {
                g.setColor(colorBackground);
            } else
            {
                g.setColor(colorPanel);
            }
            // The body fills rows y + 4 to y + panelHeight - 4, and two shortened lines above and
            // below round off its ends.
            g.fillRect(offset + 1, y + 4, (frameWidth - offset) - 2, panelHeight - 7);
            g.drawLine(offset + 1, y + 3, frameWidth - 2, y + 3);
            g.drawLine(offset + 2, y + 2, frameWidth - 3, y + 2);
            g.drawLine(offset + 1, (y + panelHeight) - 3, frameWidth - 2, (y + panelHeight) - 3);
            g.drawLine(offset + 2, (y + panelHeight) - 2, frameWidth - 3, (y + panelHeight) - 2);
            if(active)
            {
                g.setColor(colorSlider);
            } else
            {
                g.setColor(colorMarker);
            }
            // Variant 4 gets no bottom line, although the color is still set above.
            if(variant != 4)
            {
                g.drawLine(offset + 3, y + panelHeight, frameWidth - 4, y + panelHeight);
            }
        }
        if(variant == 3)
        {
            g.setColor(colorAccent);
        } else
        if(variant == 1)
        {
            if(active)
            {
                g.setColor(colorLabelAlt);
            } else
            {
                g.setColor(colorTextAlt);
            }
        } else
        if(active)
        {
            g.setColor(colorLabel);
        } else
        {
            g.setColor(colorTextDark);
        }
        TextLayout.wrapText(g, text, textStart, textEnd, offset + 2, y + labelOffset, (frameWidth - offset) - 4, centered, height);
    }

    /**
     * The height parameter hides the field, so the screen width is reached as Theme.width. Draws a
     * 4-pixel gray strip at the right edge, 5 pixels below top.
     */
    public static void drawScrollMarker(Graphics g, int top, int height)
    {
        g.setColor(128, 128, 128);
        g.fillRect(Theme.width - 4, 5 + top, 4, height);
    }

    /**
     * Draws a rounded bar centered on the full screen width, not contentWidth, in the fill or
     * frame color depending on selected, with its label centered.
     */
    public static void drawHeader(Graphics g, int y, int widthPercent, int panelHeight, int labelDx, int labelDy,
        byte[] text, int textStart, int textEnd, boolean selected)
    {
        int panelWidth = resolveWidth(widthPercent);
        // labelDx and labelDy arrive as unsigned byte values and are read back as signed, so 250
        // becomes -6.
        if(labelDx >= 128)
        {
            labelDx -= 256;
        }
        if(labelDy >= 128)
        {
            labelDy -= 256;
        }
        int centerX = width / 2;
        if(selected)
        {
            g.setColor(colorFill);
        } else
        {
            g.setColor(colorFrame);
        }
        g.fillRect((centerX - panelWidth / 2), y + 2, panelWidth, panelHeight - 4);
        g.drawLine(((centerX - panelWidth / 2) + 1), y + 1, (((centerX + panelWidth / 2) - 2)), y + 1);
        g.drawLine(((centerX - panelWidth / 2) + 2), y, (((centerX + panelWidth / 2) - 3)), y);
        g.drawLine(((centerX - panelWidth / 2) + 1), (y + panelHeight) - 2, (((centerX + panelWidth / 2) - 2)), (y + panelHeight) - 2);
        g.drawLine(((centerX - panelWidth / 2) + 2), (y + panelHeight) - 1, (((centerX + panelWidth / 2) - 3)), (y + panelHeight) - 1);
        if(selected)
        {
            g.setColor(colorTextLight);
        } else
        {
            g.setColor(colorTextDim);
        }
        // The label area is narrowed by labelDx on each side, so a negative value widens it:
        // panelWidth 88 with labelDx -6 gives width 100, starting 6 pixels left of the bar.
        TextLayout.drawText(g, text, textStart, textEnd, centerX - panelWidth / 2 + labelDx, y + labelDy, panelWidth - labelDx * 2, true);
    }

    /**
     * Draws a box centered on contentWidth / 2 with a one-pixel outline, and wraps the text inside
     * it down to its bottom edge.
     */
    public static void drawPanel(Graphics g, int top, int widthPercent, int headerHeight, byte[] text,
        int textStart, int textEnd, boolean selected)
    {
        int panelWidth = resolveWidth(widthPercent);
        int drawX = contentWidth / 2;
        int left = drawX - panelWidth / 2;
        int right = drawX + panelWidth / 2;
        int bottom = top + headerHeight;
        if(selected)
        {
            g.setColor(colorFill);
        } else
        {
            // Whatever the palette, an unselected panel is white and its outline is 0x808080 gray.
            g.setColor(0xffffff);
        }
        g.fillRect(left + 2, top + 2, (right - left) - 4, (bottom - top) - 4);
        g.setColor(8421504);
        g.drawLine(left + 1, top + 1, right - 2, top + 1);
        g.drawLine(left + 1, top + 1, left + 1, bottom - 1);
        g.drawLine(left + 1, bottom - 1, right - 2, bottom - 1);
        g.drawLine(right - 1, top + 1, right - 1, bottom - 1);
        if(selected)
        {
            g.setColor(colorTextLight);
        } else
        {
            g.setColor(colorTextDim);
        }
        TextLayout.wrapText(g, text, textStart, textEnd, left + 3, top, (right - left) - 6, true, bottom);
    }

    /**
     * Default colors used until loadPalette runs. Values such as 208 and 240 are blue shades,
     * because setColor reads them as 0xRRGGBB.
     */
    static 
    {
        active = true;
        themeIndex = 0;
        palettes = new int[250];
        colorPrimary = 0x0fa0c0;
        colorSecondary = 0xffffff;
        colorAccent = 0x904000;
        colorHighlight = 0xffffff;
        colorPanel = 0xd0c0c0;
        colorFrame = 0x0fa0c0;
        colorFill = 0xe08040;
        colorTextDim = 0x606090;
        colorTextLight = 0xffffff;
        colorTextDark = 0x606090;
        colorFillAlt = 0xe08040;
        colorTextAlt = 0xffffff;
        colorMarker = 208;
        colorBackground = 0xe0e0f0;
        colorSelected = 0xc0b0b0;
        colorLabel = 0x606090;
        colorLabelAlt = 0xe08040;
        colorSlider = 240;
    }
}
