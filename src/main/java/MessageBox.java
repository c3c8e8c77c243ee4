/*
 * Lays out, draws and drives a modal message box for a MIDP game. show() computes the geometry of
 * up to three sections (a title, wrapped body text and an option list) into static fields and
 * marks the box dirty. paint() redraws the frame, text and options into an off-screen image when
 * dirty; otherwise it copies that image and adds only the changing parts. handleKey() moves the
 * selection, scrolls, finishes typed text or acts on the chosen option by mode, often hiding this
 * box and calling show() for the next one. All state is static and shared, so paint() and
 * handleKey() work on whatever the last show() set up, and processPendingKey() replays the stored
 * key until handleKey() stores 1000.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox
{
    public static int innerHeight;
    public static int boxHeight;
    /**
     * Vertical space for the icon row, or a 4-pixel margin, added to the y of every section below
     * it.
     */
    public static byte contentTop;
    /**
     * Gap kept above and below the text, counted twice when deciding whether it fits: 5 in
     * full-screen boxes, 1 otherwise.
     */
    public static byte lineInset;
    /**
     * Pixels left for wrapped text after the title, options, padding gaps and any scroll row are
     * taken out; 0 when there is no text.
     */
    public static int bodyHeight;
    public static int padding;
    /**
     * Index of the first wrapped line drawn; the up and down keys move it when the text scrolls.
     */
    public static int firstLine;
    /**
     * One more than the largest allowed firstLine, measured by the first unscrolled paint; 0 means
     * not yet measured.
     */
    public static int lineLimit;
    /**
     * Last key passed to handleKey; 1000 means nothing is pending for processPendingKey.
     */
    public static int lastKey;
    /**
     * Index into options of the entry with the markers; handleKey reads it to pick the action.
     */
    public static int selectedOption;
    public static int boxX;
    /**
     * Screen y of the box. Anything drawn straight onto the screen rather than into buffer adds
     * it.
     */
    public static int topOffset;
    public static int boxWidth;
    public static int titleHeight;
    /**
     * Option bytes, used as string ids or as indexes into Display.textIds depending on mode.
     */
    public static byte[] options;
    /**
     * Selects how lines and options are labelled and what a confirm key does next.
     */
    public static int mode;
    /**
     * Number of sections present, each costing one padding gap in the body height.
     */
    public static byte sectionCount;
    public static long[] nextTimes = new long[10];
    public static int typeLimit;
    public static boolean typing;
    /**
     * Characters revealed so far, counted across all wrapped lines in order.
     */
    public static int typedChars;
    public static byte leftPadding;
    public static int wrapWidth;
    public static byte scrollbarSize;
    public static String title;
    public static String[] lines;
    public static int totalChars;
    public static long lastTypeTime;
    public static int iconId;
    /**
     * True when the next paint must rebuild the whole box in buffer.
     */
    public static boolean dirty;
    public static int optionsHeight;
    /**
     * Cached image of the box in box-relative coordinates, reused across show() calls of the same
     * size.
     */
    public static Image buffer;
    public static boolean centered;
    public static long[] timeStamps;
    public static boolean visible;
    /**
     * Display given to show(), reused when handleKey opens follow-up boxes.
     */
    public static Display screen;
    
    /**
     * A boxWidth or boxHeight of 0 means full screen width or height. A zero boxHeight also
     * selects the full-screen look: a taller title, lineInset 5 and a raised box. A null or empty
     * title, lines or options removes that section. Layout runs title, options, then body, because
     * bodyHeight is what remains after the other two and the padding gaps.
     */
    public static void show(final Display d, final int mode, final long millis_current, final int boxWidth, final int boxHeight, final String title, final String lines, final byte[] options, final boolean centered, final boolean typing, final int icon) {
        MessageBox.screen = d;
        MessageBox.mode = mode;
        MessageBox.centered = centered;
        MessageBox.typing = typing;
        MessageBox.boxHeight = ((boxHeight == 0) ? Display.screenHeight : boxHeight);
        MessageBox.boxWidth = ((boxWidth == 0) ? Display.screenWidth : boxWidth);
        // Centers the box horizontally, e.g. a 240-pixel screen and a 200-pixel box give 20.
        MessageBox.boxX = Display.screenWidth - MessageBox.boxWidth >> 1;
        if (boxHeight == 0) {
            // boxHeight already equals screenHeight here, so this is (-10) >> 1 = -5 and the
            // full-screen box starts 5 pixels above the screen top.
            MessageBox.topOffset = Display.screenHeight - 10 - MessageBox.boxHeight >> 1;
            MessageBox.lineInset = 5;
        }
        else {
            MessageBox.topOffset = 0;
            MessageBox.lineInset = 1;
        }
        MessageBox.iconId = icon;
        // The icon row needs the height of sprite frame 10 plus 8 pixels; without an icon only 4
        // pixels are kept.
        MessageBox.contentTop = ((MessageBox.iconId > 0) ? (byte)(Display.frames[10].height + 8) : 4);
        MessageBox.leftPadding = 0;
        // innerHeight holds the usable vertical space: box height minus the icon
        // or top margin in contentTop. The bodyHeight and option layout are measured against it.
        MessageBox.innerHeight = MessageBox.boxHeight - MessageBox.leftPadding - MessageBox.contentTop;
        // Wrapped text is kept narrower than the box by twice the height of frame 0, the piece
        // drawn at the top-left corner.
        MessageBox.wrapWidth = MessageBox.boxWidth - (Display.frames[0].height << 1);
        MessageBox.sectionCount = 0;
        // Scales with screen width, e.g. 240 pixels gives 240 * 1000 / 25 = 9600; it caps the
        // value used to seed nextTimes below.
        MessageBox.typeLimit = Display.screenWidth * 1000 / 25;
        MessageBox.padding = 2;
        (MessageBox.timeStamps = new long[2])[1] = (MessageBox.timeStamps[0] = millis_current);
        if (title != null && title.length() > 0) {
            MessageBox.title = title;
            if (boxHeight == 0) {
                // Full-screen boxes get a title row one and a half times the height of frame 4,
                // e.g. 16 becomes 24.
                MessageBox.titleHeight = 3 * Display.frames[4].height / 2;
            }
            else {
                MessageBox.titleHeight = Display.frames[4].height;
            }
            ++MessageBox.sectionCount;
        }
        else {
            MessageBox.title = null;
            MessageBox.titleHeight = 0;
        }
        if (options != null && options.length > 0) {
            MessageBox.options = options;
            // Options need one text cell each plus one and a half frame-4 heights, e.g. 4 options
            // with 12-pixel cells and a 16-pixel frame: 48 + 24 = 72.
            MessageBox.optionsHeight = options.length * (Drawing.cellSizes[0] + 0) - 0 + 3 * Display.frames[4].height / 2;
            ++MessageBox.sectionCount;
        }
        else {
            MessageBox.options = null;
            MessageBox.optionsHeight = 0;
        }
        // The selection restarts at the first option on every show, which is why callers that want
        // another start set selectedOption after calling show.
        MessageBox.selectedOption = 0;
        if (lines != null && lines.length() > 0) {
            // Text is wrapped to wrapWidth with font 0; totalChars is the length of all wrapped
            // lines together, the end point of the typing effect.
            MessageBox.lines = Drawing.splitText(lines, 0, MessageBox.wrapWidth);
            MessageBox.totalChars = 0;
            for (int i = 0; i < MessageBox.lines.length; ++i) {
                MessageBox.totalChars += MessageBox.lines[i].length();
            }
            // New text starts untyped and unscrolled, with lineLimit 0 so the next paint measures
            // how many lines fit.
            MessageBox.typedChars = (MessageBox.firstLine = (MessageBox.lineLimit = 0));
            MessageBox.lastTypeTime = millis_current;
            // Example: innerHeight 300, two sections with padding 2, title 24 and options 72 leave
            // 300 - 4 - 24 - 72 = 200.
            MessageBox.bodyHeight = MessageBox.innerHeight - MessageBox.padding * MessageBox.sectionCount - MessageBox.titleHeight - MessageBox.optionsHeight;
            // The text needs one cell per line plus lineInset above and below, e.g. 16 lines of 12
            // pixels with inset 5 need 202, more than a 200-pixel body.
            if (MessageBox.lines.length * (Drawing.cellSizes[0] + 0) - 0 + MessageBox.lineInset * 2 > MessageBox.bodyHeight) {
                // text does not fit: reserve room for the scroll arrows
                MessageBox.scrollbarSize = (byte)(MessageBox.padding + Display.frames[19].height + 7);
                MessageBox.bodyHeight -= MessageBox.scrollbarSize;
                // The arrow row counts as a section of its own, so it also gets a padding gap.
                ++MessageBox.sectionCount;
            }
            else {
                MessageBox.scrollbarSize = 0;
            }
        }
        else {
            MessageBox.lines = null;
            MessageBox.bodyHeight = 0;
            MessageBox.scrollbarSize = 0;
        }
        // The smaller of typeLimit and the current time, so the value passed to Drawing.toMillis
        // never exceeds the clock reading.
        final long add_time = (MessageBox.typeLimit > millis_current) ? millis_current : MessageBox.typeLimit;
        // Only the first sectionCount entries are seeded; sectionCount reaches at most three here:
        // title, options and the scroll row.
        for (int i = 0; i < MessageBox.sectionCount; ++i) {
            MessageBox.nextTimes[i] = millis_current - Drawing.toMillis((int)add_time);
        }
        // The image is reused when its size matches. Otherwise the old reference is dropped and a
        // collection requested before allocating, so both images need not be held at once.
        if (MessageBox.buffer == null || MessageBox.buffer.getWidth() != MessageBox.boxWidth || MessageBox.buffer.getHeight() != MessageBox.boxHeight) {
            MessageBox.buffer = null;
            System.gc();
            MessageBox.buffer = Image.createImage(MessageBox.boxWidth, MessageBox.boxHeight);
        }
        // dirty makes the next paint rebuild the buffer; visible stays set until hide().
        MessageBox.dirty = true;
        MessageBox.visible = true;
    }
    
    /**
     * Works in one of two passes. When dirty, it draws the frame, title, icon, body and options
     * into buffer, then copies it to the screen. Otherwise it copies the buffer first and draws
     * only the parts that change. Selection markers and scroll arrows always go straight onto the
     * screen, so they add topOffset.
     */
    public static void paint(final Graphics g) {
        Graphics drawing_graphics = g;
        // A box taller than Display.centerY first blanks the whole screen to color 0.
        if (MessageBox.boxHeight > Display.centerY) {
            drawing_graphics.setColor(0);
            drawing_graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        }
        // On a clean frame the cached box is shown at once and later drawing goes to the screen
        // graphics. On a dirty frame all drawing goes into the buffer.
        if (!MessageBox.dirty) {
            g.drawImage(MessageBox.buffer, Display.centerX, MessageBox.topOffset, Graphics.HCENTER | Graphics.TOP);
        }
        else {
            drawing_graphics = MessageBox.buffer.getGraphics();
        }
        if (MessageBox.dirty || MessageBox.buffer == null) {
            int frame;
            // Top edge: corner frame 0 at x = 0, then frame 1 repeated. frame is set in the body
            // before the step reads its width, so each step advances by the piece just drawn.
            for (int x = 0; x < 0 + MessageBox.boxWidth; x += Display.frames[frame].width) {
                frame = (x == 0) ? 0 : 1;
                Drawing.drawSprite(drawing_graphics, Display.spriteSheet, frame, x, 0);
            }
            // Side edges: frame 3 on the left and frame 5 flush with the right edge, tiled
            // downward between the top row and the bottom row.
            for (int y = 0 + Display.frames[0].height; y < 0 + MessageBox.boxHeight - Display.frames[6].height; y += Display.frames[3].height) {
                Drawing.drawSprite(drawing_graphics, Display.spriteSheet, 3, 0, y);
                Drawing.drawSprite(drawing_graphics, Display.spriteSheet, 5, 0 + MessageBox.boxWidth - Display.frames[5].width, y);
            }
            // Bottom edge, tiled like the top with frames 6 and 7.
            for (int x = 0; x < 0 + MessageBox.boxWidth; x += Display.frames[frame].width) {
                final int y = 0 + MessageBox.boxHeight - Display.frames[7].height;
                frame = (x == 0) ? 6 : 7;
                Drawing.drawSprite(drawing_graphics, Display.spriteSheet, frame, x, y);
            }
            // The interior is filled with frame 4 tiles inside the edge pieces.
            for (int x = 0 + Display.frames[0].width; x < 0 + MessageBox.boxWidth - Display.frames[2].width; x += Display.frames[4].width) {
                for (int y = 0 + Display.frames[0].height; y < 0 + MessageBox.boxHeight - Display.frames[6].height; y += Display.frames[4].height) {
                    Drawing.drawSprite(drawing_graphics, Display.spriteSheet, 4, x, y);
                }
            }
            // The right-hand corners, frames 2 and 8, are drawn last so they cover the tiled edge
            // pieces under them.
            Drawing.drawSprite(drawing_graphics, Display.spriteSheet, 2, 0 + MessageBox.boxWidth - Display.frames[2].width, 0);
            Drawing.drawSprite(drawing_graphics, Display.spriteSheet, 8, 0 + MessageBox.boxWidth - Display.frames[2].width, 0 + MessageBox.boxHeight - Display.frames[7].height);
            if (MessageBox.titleHeight != 0) {
                // The title is centered vertically in its row and horizontally on Display.centerX,
                // and underlined two pixels above the row's bottom.
                final int title_y = 0 + (MessageBox.titleHeight - Drawing.cellSizes[0]) / 2;
                Drawing.drawText(drawing_graphics, Display.centerX - Drawing.textWidth(MessageBox.title, 0) / 2, title_y, MessageBox.title, 0);
                drawing_graphics.setColor(1);
                drawing_graphics.drawLine(0 + Display.frames[0].width, 0 + MessageBox.titleHeight - 2, MessageBox.boxWidth - Display.frames[2].width, 0 + MessageBox.titleHeight - 2);
            }
            if (MessageBox.iconId > 0) {
                // Precedence makes this (centerX - width of frame 13) >> 1. The chosen icon goes
                // at x and frame 10 at centerX + x, one sprite in each half.
                final int x = Display.centerX - Display.frames[13].width >> 1;
                int y = 0 + MessageBox.titleHeight + 3;
                if (!MessageBox.dirty && MessageBox.buffer != null) {
                    y += MessageBox.topOffset;
                }
                Drawing.drawSprite(drawing_graphics, Display.spriteSheet, MessageBox.iconId, 0 + x, y);
                Drawing.drawSprite(drawing_graphics, Display.spriteSheet, 10, 0 + Display.centerX + x, y);
                drawing_graphics.setColor(1);
                // The separator sits one pixel below the height of frame 10, inside the space
                // contentTop reserved.
                final int line_y = y + (Display.frames[10].height + 1);
                drawing_graphics.drawLine(0 + Display.frames[0].width, line_y, MessageBox.boxWidth - Display.frames[2].width, line_y);
            }
        }
        // Besides full redraws, the body pass runs on every frame while typing and in modes 4 and
        // 5, since typing adds characters and mode 4 redraws its bar.
        if (MessageBox.bodyHeight != 0 && (MessageBox.dirty || MessageBox.buffer == null || MessageBox.typing || MessageBox.mode == 5 || MessageBox.mode == 4)) {
            // top is the first body y: below the icon margin, the title and one padding gap.
            final int top = 0 + MessageBox.contentTop + MessageBox.titleHeight + MessageBox.padding;
            int draw_y = top + MessageBox.lineInset / 2;
            --draw_y;
            final int line_height = Drawing.cellSizes[0] + 0;
            // Ruled lines are drawn one pixel above each row boundary, from the second row to the
            // body bottom, in a fixed color.
            for (int n = top + MessageBox.lineInset / 2 + line_height; n < top + MessageBox.bodyHeight; n += line_height) {
                drawing_graphics.setColor(12895428);
                drawing_graphics.drawLine(0 + Display.frames[0].width, n - 1, MessageBox.boxWidth - Display.frames[2].width, n - 1);
            }
            if (MessageBox.scrollbarSize == 0 && !MessageBox.typing) {
                // vertically center the text on whole line positions
                final int free_space = MessageBox.bodyHeight - (MessageBox.lines.length * line_height - 0) >> 1;
                // Rounding to whole lines keeps text on the rules. Example: body 200 with 5 lines
                // of 12 gives free space (200 - 60) >> 1 = 70, 5 free lines and a shift of 60.
                // Mode 4 adds 2 lines for 84; modes 5 and 10 take 2 off for 36.
                final int free_lines = free_space / line_height;
                int shift = free_lines * line_height;
                if (MessageBox.mode == 4) {
                    shift += free_lines / 2 * line_height;
                }
                else if (MessageBox.mode == 5 || MessageBox.mode == 10) {
                    shift -= free_lines / 2 * line_height;
                }
                draw_y += shift;
            }
            // Clipping to the body keeps text out of the title and option areas.
            drawing_graphics.setClip(0, top, Display.screenWidth, MessageBox.bodyHeight);
            int char_count = 0;
            // char_count becomes the number of characters before firstLine, so each line's range
            // can be compared with typedChars.
            for (int i = 0; i < MessageBox.firstLine; ++i) {
                char_count += MessageBox.lines[i].length();
            }
            for (int i = MessageBox.firstLine; i < MessageBox.lines.length; ++i) {
                final int draw_x;
                if (MessageBox.centered) {
                    // Centered lines are centered on half the box width; the others start at x =
                    // 13.
                    draw_x = 0 + MessageBox.boxWidth / 2 - Drawing.textWidth(MessageBox.lines[i], 0) / 2;
                }
                else {
                    draw_x = 13;
                }
                if (MessageBox.typing) {
                    // typewriter effect: one more character every 100 ms
                    if (MessageBox.buffer != null && !MessageBox.dirty) {
                        if (MessageBox.typedChars >= char_count && MessageBox.typedChars < char_count + MessageBox.lines[i].length()) {
                            final Graphics buffer_graphics = MessageBox.buffer.getGraphics();
                            final int pos = MessageBox.typedChars - char_count;
                            Drawing.drawText(buffer_graphics, draw_x + Drawing.textWidth(MessageBox.lines[i].substring(0, pos), 0), draw_y, MessageBox.lines[i].substring(pos, pos + 1), 0);
                            // lastTypeTime moves by exactly 100 rather than to the current time,
                            // so the pace stays tied to the start even when frames are late.
                            if (Display.currentTime > MessageBox.lastTypeTime + 100L) {
                                ++MessageBox.typedChars;
                                MessageBox.lastTypeTime += 100L;
                            }
                        }
                    }
                    else if (MessageBox.typedChars >= char_count) {
                        int x;
                        if ((x = MessageBox.typedChars - char_count) > MessageBox.lines[i].length()) {
                            x = MessageBox.lines[i].length();
                        }
                        Drawing.drawText(drawing_graphics, draw_x, draw_y, (x > 0) ? MessageBox.lines[i].substring(0, x) : "", 0);
                        if (Display.currentTime > MessageBox.lastTypeTime + 100L) {
                            ++MessageBox.typedChars;
                            MessageBox.lastTypeTime += 100L;
                        }
                    }
                }
                else if (MessageBox.mode == 15) {
                    String s = "";
                    if (i < 3) {
                        Drawing.drawText(drawing_graphics, 5, draw_y, Drawing.getString(42 + i), 0);
                    }
                    if (i == 0) {
                        s = s + "" + Config.coins;
                    }
                    else if (i == 1) {
                        s = s + "" + Config.lives;
                    }
                    else if (i == 2) {
                        s = s + "" + Config.score;
                    }
                    if (i < 3) {
                        Drawing.drawText(drawing_graphics, 0 + MessageBox.boxWidth / 2, draw_y, s, 0);
                    }
                    // Points scale with the chosen slot. Example: slot 1 gives factor 120, so 10
                    // coins make 1200, 2 lives make -(2 * 120 * 5) = -1200, and score 3 makes 3 *
                    // 200 = 600.
                    final int factor = 100 + 20 * Display.selectedSlot;
                    int points = 0;
                    if (i == 0) {
                        points = Config.coins * factor;
                    }
                    else if (i == 1) {
                        points = -Config.lives * factor * 5;
                    }
                    else if (i == 2) {
                        points = Config.score * (100 * (Display.selectedSlot + 1));
                    }
                    if (i < 3) {
                        // Points start six digit-widths from the right edge. A negative value gets
                        // a minus sign one cell to its left and is drawn as its absolute value.
                        final int x = 0 + MessageBox.boxWidth - Drawing.textWidth("000000", 0);
                        if (points < 0) {
                            Drawing.drawText(drawing_graphics, x - Drawing.cellSizes[0], draw_y, "-", 0);
                        }
                        Drawing.drawText(drawing_graphics, x, draw_y, "" + Math.abs(points), 0);
                    }
                    if (i == 5) {
                        Drawing.drawText(drawing_graphics, 5, draw_y, Drawing.getString(50), 0);
                        Drawing.drawText(drawing_graphics, 0 + MessageBox.boxWidth - Drawing.textWidth("000000", 0), draw_y, "" + Config.getBalance(), 0);
                    }
                    if (i == 6) {
                        Drawing.drawText(drawing_graphics, 5, draw_y, Drawing.getString(47), 0);
                        Drawing.drawText(drawing_graphics, 0 + MessageBox.boxWidth - Drawing.textWidth("000000", 0), draw_y, "" + Config.progress, 0);
                    }
                }
                else if ((MessageBox.buffer != null && MessageBox.dirty) || MessageBox.buffer == null) {
                    Drawing.drawText(drawing_graphics, draw_x, draw_y, MessageBox.lines[i], 0);
                }
                draw_y += line_height;
                if (draw_y + line_height - 0 > top + MessageBox.bodyHeight) {
                    if (MessageBox.firstLine == 0 && MessageBox.lineLimit == 0) {
                        MessageBox.lineLimit = MessageBox.lines.length - i;
                    }
                    break;
                }
                char_count += MessageBox.lines[i].length();
            }
            // Mode 4 adds a bar below the text: frame 27 behind, a filled part whose width is
            // frame 26's width times Display.scalePercent / 100, then frame 26 on top.
            if (MessageBox.mode == 4) {
                if (!MessageBox.dirty || MessageBox.buffer == null) {
                    draw_y += MessageBox.topOffset;
                }
                draw_y += 4;
                final int x = Display.centerX - Display.frames[27].width / 2;
                Drawing.drawSprite(drawing_graphics, Display.spriteSheet, 27, x, draw_y);
                Drawing.fillBar(x, draw_y, Display.frames[26].width * Display.scalePercent / 100, Display.frames[26].height);
                Drawing.drawSprite(drawing_graphics, Display.spriteSheet, 26, x, draw_y);
                Drawing.restoreClip();
            }
            drawing_graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        }
        // Limits the option drawing to the box height.
        drawing_graphics.setClip(0, 0, Display.screenWidth, MessageBox.boxHeight);
        String curr_opt = "";
        int curr_y = 0;
        if (MessageBox.optionsHeight != 0) {
            // Options start below the body and a second padding gap, plus three quarters of a
            // frame-4 height.
            int draw_y = 0 + MessageBox.contentTop + MessageBox.titleHeight + MessageBox.padding * 2 + MessageBox.bodyHeight + 3 * Display.frames[4].height / 4;
            if (MessageBox.bodyHeight == 0) {
                // With no body, the options are centered in the space that is left. That space is
                // innerHeight minus their start y and their total height, halved.
                draw_y += MessageBox.innerHeight - draw_y - MessageBox.options.length * (Drawing.cellSizes[0] + 0) + 0 >> 1;
            }
            for (int i = 0; i < MessageBox.options.length; ++i) {
                String text;
                // Modes 6 and 11 add string 39 or 40 to each toggle from the current setting, so
                // the redraw after a toggle shows the new state.
                if (MessageBox.mode == 6 || MessageBox.mode == 11) {
                    text = Drawing.getString(MessageBox.options[i]) + " ";
                    switch (MessageBox.options[i]) {
                        case 31: {
                            text += Drawing.getString((ACode.vibration == 1) ? 39 : 40);
                            break;
                        }
                        case 27: {
                            text += Drawing.getString(Options.isSound() ? 39 : 40);
                            break;
                        }
                        case 32: {
                            text += Drawing.getString(Display.effectsOn ? 39 : 40);
                            break;
                        }
                        case 33: {
                            text += Drawing.getString(Config.hintOn ? 39 : 40);
                            break;
                        }
                    }
                }
                else if (MessageBox.mode == 7 || MessageBox.mode == 8) {
                    // Modes 7 and 8 use option bytes as string ids directly; other modes map them
                    // through Display.textIds first.
                    text = Drawing.getString(MessageBox.options[i]);
                }
                else {
                    text = Drawing.getString(Display.textIds[MessageBox.options[i]]);
                }
                final int x = Display.centerX - Drawing.textWidth(text, 0) / 2;
                if ((MessageBox.buffer != null && MessageBox.dirty) || MessageBox.buffer == null) {
                    Drawing.drawText(drawing_graphics, x, draw_y, text, 0);
                }
                // The selected option's text and y are kept for the markers drawn after the buffer
                // is shown.
                if (MessageBox.selectedOption == i) {
                    curr_opt = text;
                    curr_y = draw_y;
                }
                draw_y += Drawing.cellSizes[0] + 0;
            }
        }
        // A dirty frame has been drawn entirely into the buffer, so it is shown now.
        if (MessageBox.dirty) {
            g.drawImage(MessageBox.buffer, Display.centerX, MessageBox.topOffset, Graphics.HCENTER | Graphics.TOP);
        }
        // Markers are drawn on the screen every frame, so a selection move needs no redraw; the up
        // and down keys change selectedOption without setting dirty. Mode 15 shows none.
        if (MessageBox.optionsHeight != 0 && MessageBox.mode != 15) {
            // selection markers on both sides of the current option
            final int half_width = Drawing.textWidth(curr_opt, 0) / 2;
            final int mid_y = curr_y + (Drawing.cellSizes[0] + 0) / 2 + MessageBox.topOffset;
            Drawing.drawSprite(g, Display.spriteSheet, 24, Display.centerX - half_width - Display.frames[24].width - 2, mid_y - Display.frames[24].height / 2 - 0);
            Drawing.drawSprite(g, Display.spriteSheet, 25, Display.centerX + half_width + 2, mid_y - Display.frames[25].height / 2 - 0);
        }
        if (MessageBox.scrollbarSize != 0) {
            // The arrow row sits under the body and options, in screen coordinates.
            final int scroll_y = 0 + MessageBox.contentTop + MessageBox.titleHeight + MessageBox.padding * 1 + MessageBox.bodyHeight + MessageBox.optionsHeight + MessageBox.topOffset;
            paintScrollArrows(g, Display.centerX, scroll_y);
        }
        // Clearing dirty makes later frames reuse the buffer.
        MessageBox.dirty = false;
        g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
    }
    
    /**
     * Shows an up arrow (frame 19) when firstLine is above 0 and a down arrow (frame 20) while
     * firstLine is below lineLimit - 1. When both show, they are pushed apart by half of frame
     * 20's width plus 2, up on the right and down on the left; a lone arrow stays at mid_x.
     */
    private static void paintScrollArrows(final Graphics g, final int mid_x, final int y) {
        final int mid_y = y + 2;
        final boolean more_below;
        // The non-short-circuit & runs the assignment to more_below even when firstLine is 0.
        final boolean double_arrow = (MessageBox.firstLine > 0) & (more_below = (MessageBox.firstLine < MessageBox.lineLimit - 1));
        int draw_x = 0;
        if (double_arrow) {
            draw_x = Display.frames[20].width / 2 + 2;
        }
        if (MessageBox.firstLine > 0) {
            Drawing.drawSprite(g, Display.spriteSheet, 19, mid_x + draw_x, mid_y);
        }
        if (more_below) {
            Drawing.drawSprite(g, Display.spriteSheet, 20, mid_x - draw_x, mid_y);
        }
    }
    
    /**
     * Repeats the stored key while Display.scrolling and Display.active are both set; handleKey
     * stores 1000 when an action completes, which ends the repeats.
     */
    public static void processPendingKey() {
        if (Display.scrolling && Display.active && MessageBox.lastKey != 1000) {
            handleKey(MessageBox.lastKey);
        }
    }
    
    /**
     * Dispatches on the raw key code: -6 and 5 confirm, -7 leaves modes 3, 6, 8 and 11, and 2 and
     * 8 move. When Display.scrolling is clear, a confirm handles toggles, story steps and quest
     * steps. When it and Display.active are set, a confirm acts on the chosen option by mode.
     */
    public static void handleKey(final int key) {
        // Stored first so processPendingKey can repeat it.
        MessageBox.lastKey = key;
        boolean go_intro = false;
        switch (key) {
            case -7: {
                // Without scrolling, -7 only calls setBusy with true.
                if (!Display.scrolling) {
                    Display.setBusy(Display.currentTime, true);
                    return;
                }
                if (Display.active) {
                    switch (MessageBox.mode) {
                        case 3:
                        case 6: {
                            hide();
                            Display.navigate(2, 1);
                            break;
                        }
                        case 8:
                        case 11: {
                            hide();
                            Config.phase = 1;
                            Display.navigate(2, 0);
                            break;
                        }
                    }
                    // In every mode the box top is reset, busy cleared and the pending key
                    // cancelled.
                    Display.setBoxTop(Display.screenHeight - 10);
                    Display.setBusy(Display.currentTime, false);
                    MessageBox.lastKey = 1000;
                }
                break;
            }
            case -6:
            case Canvas.KEY_NUM5: {
                // While text is still typing, the first confirm jumps to the end and redraws; a
                // second confirm is needed to act.
                if (MessageBox.typing && MessageBox.typedChars < MessageBox.totalChars - 1) {
                    MessageBox.typedChars = MessageBox.totalChars - 1;
                    MessageBox.dirty = true;
                    return;
                }
                if (!Display.scrolling) {
                    // Modes 6 and 11 flip the setting for the selected option and redraw, keeping
                    // the box open.
                    if (MessageBox.mode == 6 || MessageBox.mode == 11) {
                        switch (MessageBox.options[MessageBox.selectedOption]) {
                            case 33: {
                                Config.hintOn = !Config.hintOn;
                                break;
                            }
                            case 27: {
                                Options.setSound(!Options.isSound());
                                if (!Options.isSound()) {
                                    Options.stopAll();
                                }
                                break;
                            }
                            case 31: {
                                ACode.vibration = (byte)((ACode.vibration == 1) ? 0 : 1);
                                break;
                            }
                            case 32: {
                                Display.effectsOn = !Display.effectsOn;
                                break;
                            }
                        }
                        MessageBox.dirty = true;
                        return;
                    }
                    // Story step: a next code from 250 to 499 is a text entry with text_id = code
                    // - 250 + 54, e.g. code 300 shows string 104. Phase 10 skips this.
                    if (Config.phase != 10 && (MessageBox.mode == 5 || MessageBox.mode == 15) && Config.index + 1 <= Config.codes.length - 1 && Config.codes[Config.index + 1] >= 250 && Config.codes[Config.index + 1] < 500) {
                        ++Config.index;
                        hide();
                        // Text id 234 opens the mode 15 score table, with eight blank lines to
                        // reserve its rows.
                        if (Config.codes[Config.index] - 250 + 54 == 234) {
                            String lines = "";
                            for (int i = 0; i < 8; ++i) {
                                lines += " \n";
                            }
                            show(MessageBox.screen, 15, Display.currentTime, 0, 0, Drawing.getString(28), lines, null, false, false, 0);
                            Options.open(2);
                        }
                        else {
                            final int text_id = Config.codes[Config.index] - 250 + 54;
                            // Ids 205 to 219 show centered and untyped under title 25. Other texts
                            // type out, titled 49 for 181 to 204 and 29 otherwise.
                            if (text_id >= 205 && text_id <= 219) {
                                show(MessageBox.screen, 5, Display.currentTime, 0, 0, Drawing.getString(25), Drawing.getString(text_id), null, true, false, Config.getFlags(text_id));
                            }
                            else {
                                final String title = (text_id >= 181 && text_id < 205) ? Drawing.getString(49) : Drawing.getString(29);
                                show(MessageBox.screen, 5, Display.currentTime, 0, 0, title, Drawing.getString(text_id), null, false, true, Config.getFlags(text_id));
                            }
                        }
                        Display.navigate(8, 0);
                        return;
                    }
                    // Mode 10 steps through the current quest, showing string 54 plus the step
                    // value in a 64-pixel box. After the last step the quest is finished and
                    // cleared.
                    if (MessageBox.mode == 10) {
                        if (Config.currentQuest != null) {
                            if (Config.currentQuest.index + 1 < Config.currentQuest.steps.length) {
                                ++Config.currentQuest.index;
                                hide();
                                final int text_id = 54 + Config.currentQuest.steps[Config.currentQuest.index];
                                final String title = (text_id >= 205 && text_id <= 219) ? Drawing.getString(25) : null;
                                show(ACode.menu, 10, Display.currentTime, 0, 64, title, Drawing.getString(text_id), null, false, true, Config.getFlags(text_id));
                                Display.navigate(8, 0);
                                return;
                            }
                            hide();
                            Config.currentQuest.finish();
                            Config.currentQuest = null;
                            Config.phase = 1;
                            Display.navigate(12, 0);
                            return;
                        }
                        hide();
                        if (Config.phase == 6) {
                            Config.phase = 1;
                        }
                        Display.navigate(12, 0);
                        return;
                    }
                    // Any other confirm without scrolling calls setBusy with true.
                    Display.setBusy(Display.currentTime, true);
                    return;
                }
                if (Display.active) {
                    switch (MessageBox.mode) {
                        case 1: {
                            // Mode 1 turns sound on exactly when option id 3 is chosen.
                            Options.setSound(MessageBox.options[MessageBox.selectedOption] == 3);
                            hide();
                            Display.navigate(2, 5);
                            Options.open(0);
                            break;
                        }
                        case 2: {
                            if (MessageBox.options[MessageBox.selectedOption] == 3) {
                                // Option id 3 in mode 2 clears Display.running.
                                Display.running = false;
                            }
                            hide();
                            Display.navigate(2, 5);
                            break;
                        }
                        case 5:
                        case 15: {
                            // Modes 5 and 15 advance the code index. Past the last code the score
                            // is inserted, saved, and menu screen 1 is set, returning before the
                            // shared cleanup.
                            ++Config.index;
                            hide();
                            if (Config.index > Config.codes.length - 1) {
                                Display.setBusy(Display.currentTime, false);
                                Display.insertScore(Config.progress);
                                Config.save(true);
                                ACode.menu.setScreen((byte)1);
                                return;
                            }
                            // A text code leaves the box hidden; any other code switches to screen
                            // 3 and shows the mode 4 box.
                            if (Config.codes[Config.index] >= 250 && Config.codes[Config.index] <= 500) {
                                break;
                            }
                            MessageBox.screen.setScreen((byte)3);
                            show(MessageBox.screen, 4, Display.currentTime, 0, 0, null, Drawing.getString(21), null, true, false, 0);
                            Display.navigate(0, 0);
                            break;
                        }
                        case 7: {
                            hide();
                            // Mode 7 takes the slot from the selected option and restarts at the
                            // first code, which opens either its story text or the mode 4 box on
                            // screen 3.
                            Display.selectedSlot = (byte)MessageBox.selectedOption;
                            Config.index = 0;
                            if (Config.codes[Config.index] >= 250 && Config.codes[Config.index] < 500) {
                                Config.progress = 0;
                                Config.setMode((byte)0);
                                Display.setBusy(Display.currentTime, false);
                                final int text_id = Config.codes[Config.index] - 250 + 54;
                                final String title;
                                if (text_id >= 181 && text_id < 205) {
                                    title = Drawing.getString(49);
                                }
                                else {
                                    title = Drawing.getString(29);
                                }
                                show(ACode.menu, 5, Display.currentTime, 0, 0, title, Drawing.getString(text_id), null, false, true, Config.getFlags(text_id));
                                Display.navigate(8, 0);
                            }
                            else {
                                show(MessageBox.screen, 4, Display.currentTime, 0, 0, null, Drawing.getString(21), null, true, false, 0);
                                MessageBox.screen.setScreen((byte)3);
                                Display.navigate(0, 0);
                            }
                            MessageBox.lastKey = 1000;
                            break;
                        }
                        case 8: {
                            hide();
                            switch (MessageBox.options[MessageBox.selectedOption]) {
                                // Option 1 restarts: it steps the index back, sets phase 4, copies
                                // the three slots to savedSlots and sets go_intro so busy stays
                                // set.
                                case 1: {
                                    --Config.index;
                                    Config.restoreSlots = true;
                                    Config.phase = 4;
                                    go_intro = true;
                                    Display.navigate(0, 0);
                                    for (byte i = 0; i < 3; ++i) {
                                        Config.savedSlots[i] = Config.slots[i];
                                    }
                                    break;
                                }
                                case 3: {
                                    show(ACode.menu, 9, Display.currentTime, 0, 0, null, Drawing.getString(51), null, true, false, 0);
                                    Display.navigate(8, 0);
                                    break;
                                }
                                case 5: {
                                    byte[] opts2;
                                    (opts2 = new byte[4])[0] = 27;
                                    opts2[1] = 31;
                                    opts2[2] = 32;
                                    opts2[3] = 33;
                                    show(ACode.menu, 11, Display.currentTime, 0, 0, Drawing.getString(5), null, opts2, true, false, 0);
                                    Display.navigate(2, 5);
                                    break;
                                }
                                case 24: {
                                    Config.phase = 1;
                                    Display.navigate(12, 0);
                                    break;
                                }
                                case 25: {
                                    // Option 25 shows string offsets[slot] + 204 under title 25
                                    // with icon 13.
                                    show(ACode.menu, 9, Display.currentTime, 0, 0, Drawing.getString(25), Drawing.getString(Config.offsets[Config.slot] + 205 - 1), null, true, false, 13);
                                    Display.navigate(8, 0);
                                    break;
                                }
                                case 26: {
                                    // Option 26 saves, resets and returns to menu screen 1.
                                    Config.save(false);
                                    ACode.reset();
                                    ACode.menu.setScreen((byte)1);
                                    break;
                                }
                            }
                            break;
                        }
                        case 9: {
                            hide();
                            Config.phase = 1;
                            break;
                        }
                        case 12: {
                            hide();
                            byte[] opts;
                            (opts = new byte[2])[0] = 3;
                            opts[1] = 4;
                            show(ACode.menu, 13, Display.currentTime, 0, 0, null, Drawing.getString(53), opts, true, false, 0);
                            Display.navigate(2, 0);
                            break;
                        }
                        case 13: {
                            hide();
                            // The first option repeats mode 8's restart; any other saves, resets
                            // and returns to the menu.
                            if (MessageBox.selectedOption == 0) {
                                --Config.index;
                                Config.restoreSlots = true;
                                Config.phase = 4;
                                go_intro = true;
                                Display.navigate(0, 0);
                                for (byte i = 0; i < 3; ++i) {
                                    Config.savedSlots[i] = Config.slots[i];
                                }
                                break;
                            }
                            hide();
                            Config.save(false);
                            ACode.reset();
                            ACode.menu.setScreen((byte)1);
                            break;
                        }
                        case 14: {
                            hide();
                            if (Config.currentQuest != null) {
                                Config.currentQuest.finish();
                                Config.currentQuest = null;
                            }
                            Config.phase = 1;
                            Display.navigate(12, 0);
                            break;
                        }
                        case 16: {
                            // Option id 3 in mode 16 opens the slot choice, mode 7 with options 34
                            // to 37. selectedOption is set after show(), which resets it to 0, so
                            // the second slot starts selected.
                            if (MessageBox.options[MessageBox.selectedOption] == 3) {
                                final byte[] opts = new byte[4];
                                for (byte i = 0; i < 4; ++i) {
                                    opts[i] = (byte)(34 + i);
                                }
                                show(MessageBox.screen, 7, Display.currentTime, 0, 0, Drawing.getString(30), null, opts, true, false, 0);
                                MessageBox.selectedOption = 1;
                                Config.progress = 0;
                                Display.navigate(8, 0);
                                Options.stopAll();
                                break;
                            }
                            hide();
                            break;
                        }
                    }
                    // Shared cleanup; go_intro keeps busy set on the restart paths.
                    Display.setBoxTop(Display.screenHeight - 10);
                    if (!go_intro) {
                        Display.setBusy(Display.currentTime, false);
                    }
                    MessageBox.lastKey = 1000;
                    return;
                }
                break;
            }
            case Canvas.KEY_NUM2: {
                if (!Display.scrolling) {
                    // Options come before scrolling: the selection moves through Drawing.clamp
                    // between 0 and the last index, with no redraw since markers are painted every
                    // frame.
                    if (MessageBox.optionsHeight > 0) {
                        --MessageBox.selectedOption;
                        MessageBox.selectedOption = Drawing.clamp(MessageBox.selectedOption, 0, MessageBox.options.length - 1);
                        return;
                    }
                    if (MessageBox.scrollbarSize > 0) {
                        // A scrolling body moves firstLine within 0 to lineLimit - 1 and redraws.
                        MessageBox.firstLine = Drawing.clamp(--MessageBox.firstLine, 0, MessageBox.lineLimit - 1);
                        MessageBox.dirty = true;
                        return;
                    }
                }
                break;
            }
            case Canvas.KEY_NUM8: {
                if (!Display.scrolling) {
                    // Same as KEY_NUM2, one step the other way.
                    if (MessageBox.optionsHeight > 0) {
                        ++MessageBox.selectedOption;
                        MessageBox.selectedOption = Drawing.clamp(MessageBox.selectedOption, 0, MessageBox.options.length - 1);
                        return;
                    }
                    if (MessageBox.scrollbarSize > 0) {
                        MessageBox.firstLine = Drawing.clamp(++MessageBox.firstLine, 0, MessageBox.lineLimit - 1);
                        MessageBox.dirty = true;
                        return;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Resetting lineLimit lets the next box be measured again, since paint only sets it while both
     * lineLimit and firstLine are 0; buffer is kept for reuse.
     */
    public static void hide() {
        MessageBox.visible = false;
        MessageBox.lineLimit = 0;
    }
}
