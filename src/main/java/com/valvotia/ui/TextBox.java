/*
 * Breaks a string into a fixed-size array of lines and draws them inside a box in one of four
 * ways: scrolling upward, as plain stacked lines, as a single bouncing marquee line, or one page
 * at a time. setText allocates the lines array with the capacity chosen by setPaged and calls
 * layoutText. layoutText fills lines and lineCount and, when paging, pageCount and linesPerPage.
 * drawText reads those fields each frame, and handleKeys changes pageIndex between draws. Widths
 * come from the BitmapFont or from SystemFont's fixed character width for fontId, as bitmapFont
 * selects.
 */
package com.valvotia.ui;

import game.GameCanvas;
import game.GameUtils;
import game.key.KeyInput;

import com.valvotia.font.BitmapFont;
import com.valvotia.font.SystemFont;

import javax.microedition.lcdui.Graphics;

public class TextBox extends UiWidget {
    public int maxLines = 15;
    public BitmapFont font;
    public String text;
    byte fontId;
    public boolean bitmapFont;
    /**
     * Static, so it picks the wrapping method for every TextBox at once: per character when true,
     * per space-split word when false.
     */
    public static boolean fastWrap = true;
    public String[] lines;
    public int lineCount;
    private String defaultText = "";
    boolean paged = false;
    boolean singleLine = false;
    /**
     * Marquee direction, -1 or 1; scrollX is the offset it moves.
     */
    public int scrollDir = -1;
    public short scrollX;
    public int textWidth;
    public int pageIndex;
    public int pageCount;
    int linesPerPage;
    int scrollY;
    boolean autoScroll;

    public void setFontId(byte fontId) {
        this.fontId = fontId;
    }

    public TextBox(int formId, int itemId) {
        scrollX = 0;
        textWidth = 0;
        pageIndex = 0;
        pageCount = 0;
        scrollY = 0;
        autoScroll = false;
        font = GameCanvas.font;
        short[] rect = UiFormBank.getFrameRect(formId, itemId);
        bounds = new Box(rect);
        layer = 3;
        enabled = true;
        // -1 means drawText leaves the font palette untouched.
        color = -1;
        lineCount = 0;
    }

    /**
     * Paging sets this box's line capacity, which its next setText allocates.
     */
    public void setPaged(boolean enable) {
        paged = enable;
        if (paged) {
            maxLines = 150;
        } else {
            maxLines = 15;
        }
    }

    public void setText(String s) {
        // A fresh array every time means layoutText starts with all slots null, which the null
        // checks that end its loops depend on.
        text = s;
        lines = null;
        if (lines == null) {
            lines = new String[maxLines];
        }
        layoutText(text);
    }

    /**
     * lineCount starts again from 0, so it counts the lines of this text only.
     */
    public void layoutText(String s) {
        if (lines == null) {
            lines = new String[maxLines];
        }
        lineCount = 0;
        if (s == null) {
            return;
        }
        // A single-line box keeps the whole string unwrapped and measures its width for the
        // marquee in drawText. It resets the marquee to offset 0, moving left.
        if (singleLine) {
            lines[0] = s;
            lineCount = 1;
            if (bitmapFont) {
                textWidth = font.stringWidth(s);
            } else {
                textWidth = SystemFont.charWidth(fontId) * s.length();
            }
            scrollDir = -1;
            scrollX = 0;
            return;
        }
        int start = 0;
        int end = 0;
        int lineWidth = 0;
        int lineIndex = 0;
        if (fastWrap) {
            // '|' forces a line break; otherwise wrap by character width
            for (int pos = 0; pos < s.length() && lineIndex < lines.length; pos++, end++) {
                int glyphWidth = 0;
                // A '|' or the last character closes the current line; for the last character, end
                // is bumped so the substring includes it. Example: "ab|cd" gives "ab" then "cd",
                // with start skipping past the '|'.
                if (s.charAt(pos) == '|' || pos == s.length() - 1) {
                    if (pos == s.length() - 1) {
                        end++;
                    }
                    String line = s.substring(start, end);
                    lines[lineIndex++] = line;
                    start = end + 1;
                    lineWidth = 0;
                    lineCount++;
                    continue;
                }
                if (bitmapFont) {
                    glyphWidth = font.substringWidth(s, pos, 1);
                } else {
                    String ch = s.substring(pos, pos + 1);
                    glyphWidth = SystemFont.charWidth(fontId) * ch.length();
                }
                // Overflow closes the line before the current character, which then opens the next
                // line with its width already counted. Example: box width 10 and glyphs 4 wide
                // turn "abcd" into "ab" and "cd". Text beyond lines.length slots is dropped by the
                // loop condition.
                if (lineWidth + glyphWidth > bounds.width) {
                    String line = s.substring(start, end);
                    lines[lineIndex++] = line;
                    start = end;
                    lineWidth = glyphWidth;
                    lineCount++;
                } else {
                    lineWidth += glyphWidth;
                }
            }
        } else {
            // split at '|' first, then wrap each segment word by word
            String[] segments = new String[maxLines];
            // This first pass only cuts the text into '|' segments, at most maxLines of them.
            for (int pos = 0; pos < s.length() && lineIndex < segments.length; pos++, end++) {
                if (s.charAt(pos) == '|' || pos == s.length() - 1) {
                    if (pos == s.length() - 1) {
                        end++;
                    }
                    segments[lineIndex++] = s.substring(start, end);
                    start = end + 1;
                    lineWidth = 0;
                }
            }

            int wordWidth = 0;
            lineIndex = 0;
            int seg = 0;
            for (; seg < segments.length && lineIndex < lines.length; seg++) {
                if (segments[seg] == null) {
                    break;
                }
                String[] words = GameUtils.splitChars(segments[seg], ' ');
                if (words != null) {
                    for (int word = 0; word < words.length; word++) {
                        wordWidth = font.stringWidth(words[word]);
                        // A word that does not fit goes to the next slot, while there is one; words
                        // are joined as they are because each keeps the space splitting ended it at.
                        if (lineWidth + wordWidth > bounds.width) {
                            // When lines has no slot after the current one, the rest of this
                            // segment's words are dropped and the outer loop then ends.
                            if (lineIndex + 1 == lines.length) {
                                break;
                            }
                            if (lines[lineIndex + 1] == null) {
                                lines[++lineIndex] = words[word];
                            } else {
                                lines[++lineIndex] = lines[lineIndex] + words[word];
                            }
                            lineCount++;
                            lineWidth = wordWidth;
                        } else {
                            if (lines[lineIndex] == null) {
                                lines[lineIndex] = words[word];
                            } else {
                                lines[lineIndex] = lines[lineIndex] + words[word];
                            }
                            lineWidth += wordWidth;
                        }
                    }

                    // Each segment ends its line, so the next segment starts on a fresh slot with
                    // zero width.
                    lineIndex++;
                    lineCount++;
                    lineWidth = 0;
                }
            }
        }
        // Pages are counted by adding each line's height until the next line would pass
        // bounds.height; linesPerPage is the count before the first break. Example: height 40,
        // 12-pixel lines and 7 lines give 3 on page one, a second page at row 3 and a third at row
        // 6, so pageCount is 3.
        if (paged) {
            int usedHeight = 0;
            int pages = 1;
            boolean pageBroken = false;
            int row = 0;
            int perPage = 0;
            pageCount = 0;
            pageIndex = 0;
            for (; row < lines.length; row++) {
                if (lines[row] == null) {
                    break;
                }
                if (bitmapFont) {
                    if (usedHeight + font.getHeight() > bounds.height) {
                        usedHeight = 0;
                        pages++;
                        pageBroken = true;
                        pageCount = pages;
                    }
                } else if (usedHeight + SystemFont.charHeight(fontId) > bounds.height) {
                    usedHeight = 0;
                    pages++;
                    pageBroken = true;
                    pageCount = pages;
                }
                if (bitmapFont) {
                    usedHeight += font.getHeight();
                } else {
                    usedHeight += SystemFont.charHeight(fontId);
                }
                if (!pageBroken) {
                    perPage++;
                    linesPerPage = perPage;
                }
            }

            // With no break, pageCount was never set, so a text that fits counts as one page.
            if (pageCount <= 0) {
                pageCount = 1;
            }
        }
    }

    public void setAutoScroll(boolean enable) {
        autoScroll = enable;
    }

    public void drawText(Graphics g) {
        if (!enabled || text == null || text == "") {
            return;
        }
        int savedPalette = 0;
        if (color != -1) {
            // The palette is swapped only for this draw and is restored on both exits below.
            savedPalette = font.getPalette();
            font.setPalette(color);
        }
        if (autoScroll) {
            // lines move up 3 pixels per call and restart below the box
            int overflow = 0;
            if (lineCount * font.getHeight() > bounds.height) {
                overflow = 1;
            }
            // Once the whole block has moved above the top edge it restarts at bounds.height, just
            // below the box. Example: 5 lines of 12 pixels restart when scrollY reaches -60.
            if (scrollY + lineCount * font.getHeight() <= 0) {
                scrollY = bounds.height;
            }
            g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
            for (int row = 0; row < lines.length && lines[row] != null && row <= lineCount; row++) {
                font.drawString(g, lines[row], bounds.x, bounds.y + font.getHeight() * row + scrollY, 0);
            }

            g.setClip(0, 0, 240, 320);
            scrollY -= 3;
            if (color != -1) {
                font.setPalette(savedPalette);
            }
            return;
        }
        if (!paged && !singleLine) {
            for (int row = 0; row < lines.length && lines[row] != null && row <= lineCount; row++) {
                if (bitmapFont) {
                    font.drawString(g, lines[row], bounds.x, bounds.y + font.getHeight() * row, 0);
                } else {
                    // System-font lines are centred horizontally, and the first one vertically,
                    // with later rows stacked below it. Example: width 100, 6-pixel characters and
                    // "abcd" give drawX = x + 38.
                    int lineW = SystemFont.charWidth(fontId) * lines[row].length();
                    int lineH = SystemFont.charHeight(fontId);
                    int drawX = bounds.x + (bounds.width - lineW) / 2;
                    int drawY = bounds.y + (bounds.height - lineH) / 2;
                    SystemFont.drawColoredString(lines[row], fontId, drawX, drawY + SystemFont.charHeight(fontId) * row, g, color);
                }
            }

        } else if (!paged && singleLine) {
            // marquee: bounce the line back and forth when it is wider than the box
            g.setClip(bounds.x, bounds.y, bounds.width, bounds.height + 5 * 4);
            if (bitmapFont) {
                font.drawString(g, lines[0], bounds.x + scrollX, bounds.y, 0);
            } else {
                SystemFont.drawString(lines[0], fontId, bounds.x + scrollX, bounds.y, g);
            }
            // Text wider than the box bounces: scrollX moves 3 pixels per call and flips direction
            // once it passes -excess or +excess. Example: textWidth 130 in a 100-wide box gives
            // excess 30, and scrollX runs to -33, turns, and runs to 33.
            if (textWidth > bounds.width) {
                int excess = textWidth - bounds.width;
                if (bounds.x + scrollX < bounds.x - excess || bounds.right + scrollX > bounds.right + excess) {
                    scrollDir = -scrollDir;
                }
                scrollX += 3 * scrollDir;
            }
            g.setClip(0, 0, 240, 320);
        } else {
            int row = 0;
            // Shows linesPerPage slots starting at pageIndex * linesPerPage, with row restarting
            // at the box top. A null slot within lineCount is skipped without taking a row.
            for (int line = pageIndex * linesPerPage; line < pageIndex * linesPerPage + linesPerPage && line < lines.length; line++) {
                if (lines[line] != null && line <= lineCount) {
                    if (bitmapFont) {
                        font.drawString(g, lines[line], bounds.x, bounds.y + font.getHeight() * row, 0);
                    } else {
                        SystemFont.drawString(lines[line], fontId, bounds.x, bounds.y + SystemFont.charHeight(fontId) * row, g);
                    }
                } else if (line <= lineCount) {
                    continue;
                }
                row++;
            }

        }
        if (color != -1) {
            font.setPalette(savedPalette);
        }
    }

    /**
     * Only a paged box consumes keys, and it returns true when it does. Keys 1 and 2 are consumed
     * without change, key 4 steps back a page and key 8 steps forward, both wrapping round.
     * Example: with pageCount 3, key 4 on page 0 goes to page 2.
     */
    public boolean handleKeys() {
        if (paged) {
            if (KeyInput.isPressed(1) || KeyInput.isPressed(2)) {
                return true;
            }
            if (KeyInput.isPressed(4)) {
                if (pageIndex - 1 < 0) {
                    pageIndex = pageCount - 1;
                } else {
                    pageIndex--;
                }
                return true;
            }
            if (KeyInput.isPressed(8)) {
                if (pageIndex + 1 >= pageCount) {
                    pageIndex = 0;
                } else {
                    pageIndex++;
                }
                return true;
            }
        }
        return false;
    }
}
