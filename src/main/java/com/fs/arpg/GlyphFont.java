package com.fs.arpg;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text with the bitmap glyphs loaded from "/font.dat". Characters without a glyph are drawn with the
 * system font.
 */
public final class GlyphFont {

    /** The default system font. */
    public static final Font defaultFont = Font.getFont(0, 0, 8);

    /** The number of glyphs contained within the font. */
    private int glyphCount;

    /** The width of a wide glyph. */
    private int wideGlyphWidth;

    /** Header value read from the font file; not used when drawing. */
    private int ascent;

    /** The number of bitmap bytes of a wide glyph. */
    private int wideGlyphStride;

    /** The width of a single-width glyph. */
    int narrowGlyphWidth;

    /** Header value read from the font file; not used when drawing. */
    private int descent;

    /** The number of bitmap bytes of a narrow glyph. */
    private int narrowGlyphStride;

    /** The sorted characters that have a glyph, the same length as {@link #glyphCount}. */
    private char[] glyphChars;

    /** The glyph bitmaps, one bit per pixel. */
    private byte[] glyphBitmap;

    /** Offsets within {@link #glyphBitmap} for the start of the glyphs. */
    private int[] glyphOffsets;

    /** Horizontal offsets of the shadow copies of a character. */
    private int[] shadowDx = {1, 1, -1, -1};
    
    /** Vertical offsets of the shadow copies of a character. */
    private int[] shadowDy = {1, -1, 1, -1};

    /** The singleton instance of this class. */
    private static GlyphFont instance;

    /** A 12x12 ARGB buffer that a glyph is rendered into before it is drawn. */
    private int[] pixelBuffer;

    /** The alpha channel. */
    int alpha = 0xff;

    /** The end cap of the scrollbar. */
    private Image scrollTopImage;

    /** The thumb of the scrollbar. */
    private Image scrollThumbImage;
    
    /** Scroll offset for {@link #drawTextBox(Graphics, String, int, int, int, int, int)} */
    private int scrollOffset = 0;

    /** Frames to wait before scrolling in {@link #drawTextBox(Graphics, String, int, int, int, int, int)} */
    private int scrollPause = 0;

    /** The last text drawn by the scrolling method. */
    private String lastText;

    /** The number of scroll positions of the last drawn list page. */
    int pageCount;

    /** Return the singleton instance of the game font. */
    public static GlyphFont getInstance() {
        if (instance == null) {
            instance = new GlyphFont();
        }
        return instance;
    }

    /** Private constructor; only to be used by ourselves. */
    private GlyphFont() {
        // The font has to be loaded before any draw call. A failed load leaves glyphCount at 0,
        // and everything falls back to the system font.
        loadFont("/font.dat");
        // 12x12 is the largest glyph drawChar can render.
        pixelBuffer = new int[12 * 12];
        scrollTopImage = ImageCache.getInstance().getImage(95);
        scrollThumbImage = ImageCache.getInstance().getImage(96);
    }

    /**
     * Reset the alpha value back to full opacity (0xff).
     */
    public final void resetAlpha() {
        alpha = 0xff;
    }

    /**
     * Return the width of a wide character as an integer.
     *
     * @return An integer representing the width of the character. 
     */
    public final int getCharWidth() {
        // Matches getCharAdvance for characters above 127.
        return wideGlyphWidth+2;
    }

    /**
     * Read the font header and glyph bitmaps into memory. Errors leave the font partly loaded.
     */
    private void loadFont(String path) {
        try {
            DataInputStream stream = GameUtils.openDataStream(path);
            glyphCount = stream.readShort();
            glyphChars = new char[glyphCount];
            glyphOffsets = new int[glyphCount];
            wideGlyphWidth = stream.read();
            ascent = stream.read();
            wideGlyphStride = stream.readShort();
            narrowGlyphWidth = stream.read();
            descent = stream.read();
            narrowGlyphStride = stream.readShort();

            //because we don't know how big it is yet
            byte[] tmpbuf = new byte[glyphCount * wideGlyphStride];
            // This 32-bit header field is skipped.
            stream.readInt();
            int offset = 0;
            for (int i = 0; i < glyphCount; i++) {
                glyphChars[i] = (char) stream.readShort();
                int w = narrowGlyphStride;
                // Whether a glyph is stored with the wide or the narrow stride follows only from
                // its code being above 127. The file has to use the same rule, or all later
                // offsets shift.
                if (isWide(glyphChars[i])) {
                    w = wideGlyphStride;
                }
                try {
                // A short read is swallowed here. That glyph keeps whatever bytes were read, with
                // zeros after them, and its offset is still recorded.
                stream.readFully(tmpbuf, offset, w);
                } catch (Exception exception) {
                }
                glyphOffsets[i] = offset;
                offset += w;
            }
            try {
            stream.close();
            } catch (Exception exception) {
            }
            glyphBitmap = new byte[offset];
            System.arraycopy(tmpbuf, 0, glyphBitmap, 0, offset);
        } catch (Exception exception) {
        }
    }

    /**
     * Return whether the supplied character is a wide one, that is, its value is over 127. 
     */
    private static boolean isWide(char c) {
        if (c > 127) {
            return true;
        }
        return false;
    }

    /**
     * Draw coloured text. Characters between '{' and '}' are drawn in red.
     *
     * @param graphics the rendering graphics object
     * @param buffer a character array which contains the message to draw
     * @param offset the index of the first character to draw
     * @param count the number of characters to draw
     * @param x the desired x-position to draw the text at
     * @param y the desired y-position to draw the text at
     * @param color the desired color to draw the text in 
     * @param highlightColor not used; tagged text is always drawn in 0xF8382F
     *
     */
    public final void drawColoredText(Graphics graphics, char[] buffer, int offset, int count, int x, int y, int color, int highlightColor) {
        int dx = x;

        graphics.setColor(color);
        int currentColor = color;
        for (int i = offset; i < offset + count; i++) {
            char c = buffer[i];
            if (c == '{') {
                // Tags switch the colour without drawing or advancing. Nesting is not tracked, so
                // the first '}' restores the base colour.
                currentColor = 0xf8382f;
                continue;
            } else if (c == '}') {
                currentColor = color;
                continue;
            } else {
                graphics.setColor(currentColor);
                drawChar(graphics, c, dx, y);
                dx += getCharAdvance(c);
            }
        }        
    }

    /**
     * Draw text in the current color. Digits advance by 8 pixels.
     *
     * @param graphics the rendering graphics object
     * @param buffer a character array which contains the message to draw
     * @param offset the index of the first character to draw
     * @param count the number of characters to draw
     * @param x the desired x-position to draw the text at
     * @param y the desired y-position to draw the text at
     */
    public final void drawText(Graphics graphics, char[] buffer, int offset, int count, int x, int y) {
        char c;
        int dx = x;
        for (int i = 0; i < count; i++) {
            c = buffer[i + offset];
            drawChar(graphics, c, dx, y);
            // Digits use a fixed 8-pixel advance here, while getCharAdvance and measureRange give
            // them narrowGlyphWidth + 2.
            if(c >= '0' && c <= '9' ) {
                dx += 8;
            } else if (isWide(c)) {
                dx += wideGlyphWidth + 2;
            } else {
                dx += narrowGlyphWidth + 2;
            }
        }        
    }

    /**
     * Draw a given string at the x,y position.
     *
     * @param graphics the rendering graphics object
     * @param buffer a character array which contains the message to draw
     * @param x the desired x-position to draw the text at
     * @param y the desired y-position to draw the text at
     */
    public final void drawChars(Graphics graphics, char[] buffer, int x, int y) {
        drawText(graphics, buffer, 0, buffer.length, x, y);
    }

    /**
     * Draw the first characters of a buffer centred horizontally on the screen.
     *
     * @param graphics the rendering graphics object
     * @param buffer a character array which contains the string to render
     * @param x not used
     * @param count the number of characters to draw
     * @param clipRight not used
     * @param y the Y-position, in pixels, to draw the string at
     */
    public final void drawCentered(Graphics graphics, char[] buffer, int x, int count, int clipRight, int y) {
        // 160 is half the 320-pixel screen width. A 60-pixel text starts at x 130.
        drawText(graphics, buffer, 0, count, 160 - (measureRange(buffer, 0, count) >> 1), y);
    }

    /**
     * Draw a buffer centred horizontally on the screen at a fixed line.
     *
     * @param graphics a Graphics object that we will use to draw
     * @param buffer a character array containing the string to draw
     * @param clipRight not used
     * @param dist not used
     */
    public final void drawCenteredLine(Graphics graphics, char[] buffer, int clipRight, int dist) {
        int width = measureText(buffer);
        drawText(graphics, buffer, 0, buffer.length, 160 - (width >> 1), 91);
    }

    /**
     * Determine the height of a wrapped string. '&' and '|' start a new line; colour tags take no space.
     *
     * @param buffer the character array to measure
     * @param width the maximum wrapping width
     * @return the height of the string in pixels
     */
    public final int measureWrappedHeight(char[] buffer, int width) {
        int x = 0;
        int y = 0;
        // Break characters and tags consume no width. A character that would overflow moves to the
        // next line first, so a single over-wide character still gets its own line.
        for (int i = 0; i < buffer.length; i++) {
            char c = buffer[i];
            if (c == '&' || c == '|') {
                x = 0;
                y += 16;
                continue;
            }
            // Skip color tags
            if (c == '{' || c == '}') {
                continue;
            }
            int advance = getCharAdvance(c);
            if (x + advance > width) {
                x = 0;
                y += 16;
            }
            x += advance;
        }
        // Always counts the last line, so an empty buffer measures 16.
        return y += 16;
    }

    /**
     * Clear out the last recorded text string. 
     */
    public final void clearLastText() {
        lastText = "";
    }

    /**
     * Draw wrapped text clipped to a region. When the text is taller than the region it scrolls up after a
     * pause and starts over once it has scrolled out. A new text resets the scroll state.
     *
     * @param graphics a Graphics object which will be used to draw the text
     * @param buffer the text string that is to be drawn
     * @param x the x-position of the upper-left hand corner that this text will be drawn to
     * @param y the y-position of the upper-left hand corner that this text will be drawn to
     * @param width the maximum line width
     * @param height the height of the clip region
     * @param scrollHeight the amount of y-pixels to scroll per call
     * @return the height of the drawn text, or the height of the clip if that is smaller
     */
    public final int drawTextBox(Graphics graphics, String buffer, int x, int y, int width, int height, int scrollHeight) {
        // A new text restarts the scroll with a 20-call pause. clearLastText forces this on the
        // next call with any non-empty text.
        if (!buffer.equals(lastText)) {
            scrollOffset = 0;
            scrollPause = 20;
            lastText = buffer;
        }
        char[] buf = buffer.toCharArray();
        // Clips to full-width rows y through y + height - 1. It is restored to the whole 320x240
        // screen afterwards.
        graphics.setClip(0, y, 320, height);
        int rc = drawColorTagText(graphics, buf, x, y + scrollOffset, width, graphics.getColor());
        graphics.setClip(0, 0, 320, 240);
        if (rc > height) {
            if (scrollPause > 0) {
                scrollPause--;
            } else {
                scrollOffset -= scrollHeight;
                // Wraps once the text has moved its whole height above y. For example, rc = 64 and
                // scrollHeight = 2 take 32 calls after the pause.
                if (scrollOffset <= -rc) {
                    scrollOffset = 0;
                    scrollPause = 20;
                }
            }
        }

        if (rc <= height) {
            return rc;
        } else {
            return height;
        }
    }

    /**
     * Draw text wrapped at the given width. '&' and '|' start a new line.
     *
     * @return the height of the drawn text
     */
    public final int drawWrappedText(Graphics graphics, char[] buffer, int x, int y, int w) {
        int count = 0;
        int dx = x;
        int dy = y;
        for (int i = 0; i < buffer.length; i++) {
            char c = buffer[i];
            // Unlike measureWrappedHeight, colour tags are drawn as ordinary characters here.
            if (c == '&' || c == '|') {
                count = 0;
                dx = x;
                dy += 16;
                continue;
            }
            int advance = getCharAdvance(c);
            if (count + advance > w) {
                count = 0;
                dx = x;
                dy += 16;
            }
            drawChar(graphics, c, dx, dy);
            count += advance;
            dx += advance;
        }
        // One line gives 16, matching the line step used throughout this class.
        return (dy + 16) - y;
    }

    /**
     * Draw wrapped lines of text with the system font. '&' and '|' start a new line.
     *
     * @param graphics a Graphics object which will be used to draw the text
     * @param buffer the character array containing the text string that is to be drawn
     * @param x the x-position of the upper-left hand corner that this text will be drawn to
     * @param y the y-position of the upper-left hand corner that this text will be drawn to
     * @param width the maximum line width
     * @return the height of the drawn text
     */
    public static int wrapDrawHeight(Graphics graphics, char[] buffer, int x, int y, int width) {
        int count = 0;
        int dx = x;
        int dy = y;
        for (int i = 0; i < buffer.length; i++) {
            char c = buffer[i];
            if (c == '&' || c == '|') {
                count = 0;
                dx = x;
                dy += defaultFont.getHeight();
                continue;
            }
            int advance = defaultFont.charWidth(c);
            if (count + advance > width) {
                count = 0;
                dx = x;
                dy += defaultFont.getHeight();
            }
            graphics.drawChar(c, dx, dy, 0);
            count += advance;
            dx += advance;
        }
        return (dy + defaultFont.getHeight()) - y;
    }

    /**
     * Draw text starting at a given index, wrapped at a fixed width and stopping at a '$' marker, at the end
     * of the range or when the maximum height is exceeded. '&' starts a new line and characters between '{'
     * and '}' use the highlight color, also when the tag was opened before the start index.
     *
     * @param graphics the graphics to draw to
     * @param buffer the text to draw
     * @param start the index of the first character
     * @param count the number of characters to look at after the start
     * @param width not used
     * @param maxHeight the maximum height that may be drawn
     * @param x not used
     * @param y the y-position of the first line
     * @param color the normal text color
     * @param highlightColor the color of tagged text
     * @param shadowColor the shadow color, or a negative value for no shadow
     * @param spacing extra pixels added after each character
     * @return the index where drawing stopped, or the drawn height if the whole range was drawn
     */
    public final int drawFormattedText(
            Graphics graphics,
            char[] buffer,
            int start,
            int count,
            int width,
            int maxHeight,
            int x,
            int y,
            int color,
            int highlightColor,
            int shadowColor,
            int spacing) {
        int currentColor = color;
        // pick up a colour tag that was opened before the start index
        for (int i = start; i >= 0; i--) {
            char c = buffer[i];
            if (c == '{') {
                currentColor = highlightColor;
                break;
            }
            if (c == '}') {
                currentColor = color;
                break;
            }
        }
        int dx = 20;
        int dy = y;
        int lineWidth = 0;
        graphics.setColor(color);
        int end = start + count;
        // Inclusive end, so count + 1 characters are examined. Running past the buffer returns the
        // index, not a height.
        for (int i = start; i <= end; i++) {
            if (i >= buffer.length) {
                return i;
            }
            char c = buffer[i];
            if (c == '&') {
                dy += 16;
                dx = 20;
                lineWidth = 0;
            } else if (c == '{') {
                currentColor = highlightColor;
            } else if (c == '}') {
                currentColor = color;
            } else {
                // '$' stops drawing. Its index is returned so the caller can continue after it.
                if (c == '$') {
                    return i;
                }
                graphics.setColor(currentColor);
                // Lines run from x 20 and wrap once they would pass 280 pixels wide, which puts
                // the right edge at 300.
                if (lineWidth + getCharAdvance(c) + spacing > 280) {
                    dy += 16;
                    dx = 20;
                    lineWidth = 0;
                }
                // Checked after wrapping, so a character that would start a line below maxHeight
                // is not drawn. Its index is returned to resume from.
                if (dy - y > maxHeight) {
                    return i;
                }
                if (shadowColor < 0) {
                    drawChar(graphics, c, dx, dy);
                } else {
                    drawShadowedChar(graphics, c, dx, dy, currentColor, shadowColor);
                }
                dx += getCharAdvance(c) + spacing;
                lineWidth += getCharAdvance(c) + spacing;
            }
        }
        return dy - y;
    }

    /**
     * Draw a vertical scrollbar with end caps and a thumb.
     *
     * @param graphics the graphics to draw to
     * @param x the x-position of the bar
     * @param y the y-position of the bar
     * @param height the height of the bar
     * @param position the current scroll position
     * @param length the number of scroll positions; nothing is drawn unless it is above 1
     */
    public final void drawScrollBar(Graphics graphics, int x, int y, int height, int position, int length) {
        if (length > 1) {
            int top = y + 3 + 2;
            int trackHeight = height - 6 - 4;
            // The thumb travels over trackHeight - 8 pixels. With height 75 and length 4,
            // trackHeight is 65 and position 3 puts thumbY at y + 63. position is expected to be
            // in the range 0 to length - 1. The length > 1 guard also keeps the division by length
            // - 1 away from zero.
            int thumbY = top + 1 + (trackHeight - 8) * position / (length - 1);
            graphics.setColor(0x6e697d);
            graphics.fillRect(x, top, 3, trackHeight + 5);
            graphics.setColor(0x000000);
            graphics.fillRect(x + 1, top, 1, trackHeight + 5);

            // the bottom cap is the top cap drawn flipped
            GameUtils.drawRegionClipped(graphics, scrollTopImage, 0, 0,
                    scrollTopImage.getWidth(), scrollTopImage.getHeight(),
                    1,
                    x - 3, top + trackHeight + 5, 0);
            graphics.drawImage(scrollTopImage, x - 3, y - 2, 0);
            graphics.drawImage(scrollThumbImage, x - 2, thumbY, 0);
        }
    }

    /**
     * Draw a list page with the system font, clipped to the list area, and a scrollbar when the text is
     * taller than that area. The left, clipTop, clipLimit and color parameters are not used: the
     * body draws from x 35 in 0xA96D56, clipped from y 50 to at most 115 pixels, which are the
     * values every caller passes.
     *
     * @return the height of the drawn text
     */
    public final int drawListPage(Graphics graphics, char[] buffer, int left, int clipTop, int clipLimit, int startY,
            int size, int color, int startX, boolean isFullScreen) {
        // The clip height is the largest whole number of system-font lines that fits in 115
        // pixels. With a 13-pixel font, that is 104.
        int g = (115 / defaultFont.getHeight()) * defaultFont.getHeight();
        graphics.setClip(0, 50, 320, g);
        int count = 0;
        int x = 35;
        int y = startY;
        for (int i = 0; i < buffer.length; i++) {
            char c = buffer[i];
            if (c == '&' || c == '|') {
                count = 0;
                x = 35;
                y += defaultFont.getHeight();
                continue;
            }
            int advance = defaultFont.charWidth(c);
            // The list wraps at 230 pixels from x 35.
            if (count + advance > 230) {
                count = 0;
                x = 35;
                y += defaultFont.getHeight();
            }
            graphics.setColor(0xA96D56);
            graphics.drawChar(c, x, y, 0);
            count += advance;
            x += advance;
        }
        graphics.setClip(0, 0, 320, 240);


        int h = (y + defaultFont.getHeight()) - startY;
        if (h > g) {
            // This is the count of hidden lines plus one, rounded up. With h = 143, g = 104 and a
            // 13-pixel font, it gives 39 / 13 + 1 = 4.
            pageCount = (h - g) / defaultFont.getHeight() + 1;
            if ((pageCount * defaultFont.getHeight()) < (h - g)) {
                pageCount++;
            }
            // Scrolling moves startY up from 50, so the position is the number of lines scrolled.
            drawScrollBar(graphics, 300, 60, g - 20, ((50 - startY) / defaultFont.getHeight()), pageCount);
        }
        return h;
    }

    /**
     * Draw text with a shadow copy around it.
     *
     * @param graphics a Graphics object which will be used to draw the text
     * @param buffer the character array containing the text string that is to be drawn
     * @param x the x-position of the upper-left hand corner that this text will be drawn to
     * @param y the y-position of the upper-left hand corner that this text will be drawn to
     * @param color the text color
     * @param shadowColor the shadow color
     */
    final void drawShadowedText(Graphics graphics, char[] buffer, int x, int y, int color, int shadowColor) {
        // The four diagonal shadow copies are drawn first, so the text drawn last covers them.
        int a = shadowDx.length;
        graphics.setColor(shadowColor);
        for (int i = 0; i < a; ++i) {
            drawText(graphics, buffer, 0, buffer.length, x + shadowDx[i], y + shadowDy[i]);
        }
        graphics.setColor(color);
        drawText(graphics, buffer, 0, buffer.length, x, y);
    }

    /**
     * Draw a single character with a shadow copy around it.
     *
     * @param graphics the graphics context to draw this character to
     * @param c the character to draw
     * @param dx the `X` position to draw this character at
     * @param dy the `Y` position to draw this character at
     * @param color the character color
     * @param shadowColor the shadow color
     */
    private void drawShadowedChar(Graphics graphics, char c, int dx, int dy, int color, int shadowColor) {
        int a = shadowDx.length;
        // The shadow goes down before the character, so the character covers the overlapping
        // pixels.
        graphics.setColor(shadowColor);
        for (int i = 0; i < a; i++) {
            drawChar(graphics, c, dx + shadowDx[i], dy + shadowDy[i]);
        }
        graphics.setColor(color);
        drawChar(graphics, c, dx, dy);
    }

    /**
     * Draw a single character at the x, y position in the current color and alpha.
     *
     * @param graphics the rendering graphics object
     * @param c the character to draw
     * @param x the `X` position to draw this character at
     * @param y the `Y` position to draw this character at
     */
    public final void drawChar(Graphics graphics, char c, int x, int y) {
        // Space has no glyph and is not drawn at all, not even by the fallback font. Callers still
        // advance past it.
        if (c == ' ') {
            return;
        }
        char ch;
        int i = 0;
        int j = glyphCount - 1;
        int offset;
        ch = c;

        // search the sorted glyph table
        for (;;) {
            if (i > j) {
                offset = -1;
                break;
            }
            if (glyphChars[i] == ch) {
                offset = glyphOffsets[i];
                break;
            }
            if (glyphChars[j] == ch) {
                offset = glyphOffsets[j];
                break;
            }
            // The glyph table is searched as a sorted array: both ends and the midpoint are
            // compared, and the range shrinks by the halving step plus one from the opposite end.
            // glyphChars must be in ascending order, or present glyphs fall back to the system
            // font.
            int k = i + j >> 1;
            if (glyphChars[k] == ch) {
                offset = glyphOffsets[k];
                break;
            }
            if (glyphChars[k] > ch) {
                i++;
                j = k - 1;
            } else {
                i = k + 1;
                j--;
            }
        }

        // A character that is not in the table is drawn with the graphics' current font, anchored
        // top-left like a glyph.
        if (offset < 0) {
            graphics.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            int width = narrowGlyphWidth;
            int stride = narrowGlyphStride;
            if (isWide(c)) {
                width = wideGlyphWidth;
                stride = wideGlyphStride;
            }

            // getColor gives 24-bit RGB, so OR-ing in alpha as the top byte yields the ARGB ink.
            // Clear pixels use alpha 0 and are not drawn.
            int ink = graphics.getColor() | alpha << 24;
            int mult = 0;
            int yOff = 0;
            int idx = 0;
            // Bits are read most significant first and rows are packed without byte alignment, so
            // a row may continue into the next byte. With a width of 7, each row holds 7 pixels
            // and columns 7 to 11 are cleared to transparent. The width must not exceed 12, and
            // stride * 8 / width rows must fit in the 12 rows of pixelBuffer.
            for (int r = 0; r < stride; r++) {
                int b = glyphBitmap[offset + r] & 0x000000ff;
                for (int k = 7; k >= 0; k--) {
                    int bit = b >> k & 0x00000001;
                    if (bit != 0) {
                        pixelBuffer[idx++] = ink;
                    } else {
                        pixelBuffer[idx++] = 0x00ffffff;
                    }
                    mult++;
                    if (mult >= width) {
                        mult = 0;
                        yOff += 12;
                        for (int l = idx; l < yOff; l++) {
                            pixelBuffer[l] = 0x00ffffff;
                        }
                        idx = yOff;
                    }
                }
            }
            GameUtils.drawRgb(graphics, pixelBuffer, 0, 12, x, y, 12, 12, true);
        }
    }

    /**
     * Return the advance distance for the given character. '+' and '\\' advance by 6; other characters by
     * their glyph width plus 2.
     *
     * @param c the character in question
     * @return the advancing value for this character
     */
    public final int getCharAdvance(char c) {
        if (isWide(c)) {
            return 2 + wideGlyphWidth;
        } else {
            switch (c) {
                case '+':
                case '\\':
                    return 6;
                default:
                    return 2 + narrowGlyphWidth;
            }
        }
    }

    /**
     * Draw text aligned by a {@link Graphics} anchor. Other anchors draw at the given position.
     *
     * @param graphics the graphics to draw to
     * @param buffer the text to draw
     * @param x the anchor x-position
     * @param y the anchor y-position
     * @param alignment the anchor
     */
    public final void drawCharsAnchored(Graphics graphics, char[] buffer, int x, int y, int alignment) {
        int width = measureRange(buffer, 0, buffer.length);
        switch(alignment) {
            case (Graphics.TOP | Graphics.LEFT):
                break;
            case (Graphics.BOTTOM | Graphics.LEFT):
                // Bottom anchors lift the text by one 16-pixel line. Anchors not listed, such as
                // VCENTER or BASELINE combinations, leave x and y unchanged.
                y -= 16;
                break;
            case (Graphics.TOP | Graphics.HCENTER):
                x -= (width >> 1);
                break;
            case (Graphics.BOTTOM | Graphics.HCENTER):
                x -= (width >> 1);
                y -= 16;
                break;
            case (Graphics.TOP | Graphics.RIGHT):
                x -= width;
                break;
            case (Graphics.BOTTOM | Graphics.RIGHT):
                x -= width;
                y -= 16;
                break;
        }
        drawText(graphics, buffer, 0, buffer.length, x, y);
    }

    /**
     * Draw shadowed text aligned by a {@link Graphics} anchor.
     *
     * @param graphics the graphics to draw to
     * @param buffer the message to draw
     * @param x the anchor x-position
     * @param y the anchor y-position
     * @param alignment the anchor
     * @param color the text color
     * @param shadowColor the shadow color
     */
    public final void drawOutlined(Graphics graphics, String buffer, int x, int y, int alignment, int color, int shadowColor) {
        char [] tmp = buffer.toCharArray();
        int width = measureRange(buffer.toCharArray(), 0, tmp.length);
        switch(alignment) {
            case (Graphics.TOP | Graphics.LEFT):
                break;
            case (Graphics.BOTTOM | Graphics.LEFT):
                y -= 16;
                break;
            case (Graphics.TOP | Graphics.HCENTER):
                x -= (width >> 1);
                break;
            case (Graphics.BOTTOM | Graphics.HCENTER):
                x -= (width >> 1);
                y -= 16;
                break;
            case (Graphics.TOP | Graphics.RIGHT):
                x -= width;
                break;
            case (Graphics.BOTTOM | Graphics.RIGHT):
                x -= width;
                y -= 16;
                break;
        }

        drawShadowedText(graphics, tmp, x, y, color, shadowColor);
    }

    /**
     * Draw a string aligned by a {@link Graphics} anchor.
     *
     * @param graphics the graphics to draw to
     * @param buffer the message to draw
     * @param x the anchor x-position
     * @param y the anchor y-position
     * @param alignment the anchor
     */
    public final void drawString(Graphics graphics, String buffer, int x, int y, int alignment) {
        char [] tmp = buffer.toCharArray();
        int width = measureRange(buffer.toCharArray(), 0, tmp.length);
        switch(alignment) {
            case (Graphics.TOP | Graphics.LEFT):
                break;
            case (Graphics.BOTTOM | Graphics.LEFT):
                y -= 16;
                break;
            case (Graphics.TOP | Graphics.HCENTER):
                x -= (width >> 1);
                break;
            case (Graphics.BOTTOM | Graphics.HCENTER):
                x -= (width >> 1);
                y -= 16;
                break;
            case (Graphics.TOP | Graphics.RIGHT):
                x -= width;
                break;
            case (Graphics.BOTTOM | Graphics.RIGHT):
                x -= width;
                y -= 16;
                break;
        }

        drawText(graphics, tmp, 0, tmp.length, x, y);
    }

    /**
     * Measure the width of the entire string. 
     *
     * @param buffer the buffer to measure
     * @return the width of the string in pixels, according to the width specified in the "font.dat" file
     */
    public final int measureString(String buffer) {
        char [] tmp = buffer.toCharArray();
        return measureRange(buffer.toCharArray(), 0, tmp.length);
    }

    /**
     * Measure the width of the entire string. 
     *
     * @param buffer the buffer to measure
     * @return the width of the string in pixels, according to the width specified in the "font.dat" file
     */
    public final int measureText(char[] buffer) {
        return measureRange(buffer, 0, buffer.length);
    }

    /**
     * Measure the width of a range within the buffer. 
     *
     * @param buffer the buffer to measure
     * @param dx an offset to start at
     * @param count a maximum count of characters to read
     * @return the width of the string in pixels, according to the width specified in the "font.dat" file
     */
    public final int measureRange(char[] buffer, int dx, int count) {
        int dist = 0;
        int add = 0;
        for (int i = 0; i < count; i++) {
            int c = buffer[i + dx];

            // Skip special color tags.
            if (c == '{' || c == '}') {
                continue;
            }
            // Only the glyph width plus 2 is used. The 6-pixel '+' and '\\' advances and the
            // 8-pixel digit advance of drawText are not applied.
            if (c > 127) {
                add = 2 + wideGlyphWidth;
            } else {
                add = 2 + narrowGlyphWidth;
            }
            dist += add;
        }
        return dist;
    }

    /**
     * Draw a number right-aligned at a fixed position whose right edge depends on the number of digits.
     *
     * @param value the number to draw
     * @param x not used
     * @param y not used
     */
    public final void drawNumber(Graphics graphics, int value, int x, int y) {
        // The right edge moves 6 pixels per digit from 122. With digitCount(value) = 3, x is 140
        // and the digits are drawn at 140 - narrowGlyphWidth, then 6 and 12 pixels to its left.
        drawNumberRight(graphics, value, 122+GameUtils.digitCount(value)*6, 103);
    }

    /**
     * Draw a number from its last digit leftwards, 6 pixels per digit.
     *
     * @param graphics the graphics to draw to
     * @param value the number to draw
     * @param x the x-position of the last digit plus the narrow glyph width
     * @param y the y-position
     */
    public final void drawNumberRight(Graphics graphics, int value, int x, int y) {
        x -= narrowGlyphWidth;
        // Zero needs its own case because the digit loop does not run when num is 0.
        if (value == 0) {
            drawChar(graphics, '0', x, y);
            return;
        }
        // Digits are produced least significant first, so drawing steps leftwards.
        for (int num = value; num != 0; x -= 6) {
            drawChar(graphics, (char) (num % 10 + '0'), x, y);
            num /= 10;
        }
    }

    /**
     * Draw wrapped text with color tags. A '{' tag carries a hex color at offset 3 and skips 8 further
     * characters; '}' restores the base color. '&' and '|' start a new line unless the line is empty.
     *
     * @param graphics the graphics surface to draw with
     * @param buffer the text to draw
     * @param dx the initial `X` position
     * @param dy the initial `Y` position
     * @param width the maximum line width
     * @param color the base text color
     * @return the height actually used
     */
    public final int drawColorTagText(Graphics graphics, char[] buffer, int dx, int dy, int width, int color) {
        int x = dx;
        int xx = 0;
        int y = dy;

        graphics.setColor(color);
        int currentColor = color;
        final int length = buffer.length;
        for (int i = 0; i < length; i++) {
            char c = buffer[i];
            if (c == '&' || c == '|') {
                // A break at the start of a line is ignored, so '&' or '|' never produce empty
                // lines.
                if (xx != 0) {
                    y += 16;
                    x = dx;
                    xx = 0;
                }
                continue;
            } else if (c == '{') {
                // A tag is '{', two characters, six hex digits at i+3 to i+8, then one more
                // character. Skipping 8 here plus the loop increment resumes at i+9. A '{' needs
                // at least 8 characters after it, and the six must be valid hex, or this throws.
                StringBuffer sb = new StringBuffer();
                sb.append(buffer, i + 3, 6);
                currentColor = Integer.parseInt(sb.toString(), 16);

                // Skip the rest of the tag
                i += 8;
                continue;
            } else if (c == '}') {
                currentColor = color;
                continue;
            } else {
                graphics.setColor(currentColor);
                if (xx + getCharAdvance(c) > width) {
                    y += 16;
                    x = dx;
                    xx = 0;
                }
                drawChar(graphics, c, x, y);
                x += getCharAdvance(c);
                xx += getCharAdvance(c);
            }
        }
        // Always counts the last line, so even empty text reports 16.
        return y - dy + 16;
    }

    /**
     * Draw wrapped text in which characters between '{' and '}' use the highlight color. '&' starts a new line.
     *
     * @param graphics the graphics surface to draw to
     * @param buffer the buffer containing the text to paint
     * @param width the maximum line width
     * @param x the initial x-position
     * @param y the initial y-position
     * @param color the normal text color
     * @param highlightColor the color of tagged text
     * @param shadowColor the shadow color; if negative, no shadow is drawn
     * @return the distance drawn
     */
    public final int drawColorTextBlock(Graphics graphics, char[] buffer, int width, int x, int y, int color, int highlightColor, int shadowColor) {
        int dx = x;
        int xx = 0;
        int dy = y;

        graphics.setColor(color);
        int currentColor = color;
        for (char c : buffer) {
            if (c == '&') {
                dy += 16;
                dx = x;
                xx = 0;
                continue;
            } else if (c == '{') {
                currentColor = highlightColor;
                continue;
            } else if (c == '}') {
                currentColor = color;
                continue;
            } else {
                graphics.setColor(currentColor);
                if (xx + getCharAdvance(c) > width) {
                    dy += 16;
                    dx = x;
                    xx = 0;
                }
                if (shadowColor < 0) {
                    drawChar(graphics, c, dx, dy);
                } else {
                    drawShadowedChar(graphics, c, dx, dy, currentColor, shadowColor);
                }
                dx += getCharAdvance(c);
                xx += getCharAdvance(c);
            }
        }
        // Only line advances are counted, so a single line returns 0.
        return dy - y;
    }

    /**
     * Draw a string with the system font, wrapped at a fixed width from x 20.
     *
     * @param graphics the graphics to draw to
     * @param s the string to draw
     * @param x not used
     * @param y the y-position
     * @param width not used
     * @return the height of the drawn text
     */
    final int drawWrappedString(Graphics graphics, String s, int x, int y, int width) {
        return wrapDrawHeight(graphics, s.toCharArray(), 20, y, 280);
    }

}
