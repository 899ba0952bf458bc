/*
 * Shows a book on a MIDP canvas: splash screens, paged chapter text, a notes chapter kept in
 * textData, and pictures tagged at text offsets. Text flows from loadChapter into the shared
 * chapterBuffer, then into bookText in openChapter. layoutPage breaks bookText into lines starting
 * at position.level and returns where the next page starts. paint draws into an off-screen
 * backBuffer and copies it to the screen, turned 90 degrees when rotated. Key handlers and timers
 * move position and set needsRepaint, a background thread runs searches, and saveState/loadState
 * keep settings, bookmarks and notes in record store "S" in one fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

//////////////////////////////////////////////////////////////////////////////
// CLASS ReaderCanvas ////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////
public class ReaderCanvas extends Canvas implements CommandListener, Runnable {
    /**
     * screenState picks what paint draws: the two splash states draw straight onto the screen,
     * while the picture and reading states draw through backBuffer.
     */
    final static int STATE_SPLASH = 1;
    final static int STATE_INTRO = 2;
    final static int STATE_READING = 3;
    final static int STATE_PICTURE = 4;
    int screenState = STATE_READING;
    /**
     * Scratch arrays refilled for every justified line; index i in both arrays describes the same
     * word.
     */
    String[] lineWords = new String[100];
    int[] lineWordWidths = new int[100];
    /**
     * Allocated once with bufferSize bytes by loadChapter and reused by every later load,
     * including splitByPlus. Each load overwrites the text that was there, so bookText must be
     * rebuilt from it straight after a load.
     */
    public static byte[] chapterBuffer = null;
    /**
     * Notes as bytes, one note per line, with lines split by '\r' and the newest first. Cyrillic
     * letters are stored as 0xC0 plus their cyrillicAlphabet index, so mapChar turns them back
     * into letters. Saved and restored with the rest of the state.
     */
    public static byte[] textData = null;
    /**
     * Sentinel value of fontSize that selects the image font. loadFont then returns null, and
     * every helper that gets a null Font falls back to fixed 6x9 cells.
     */
    public static final int bitmapFontSize = -8;
    /**
     * Upper bound on the bytes read for one chapter; readFully stops there, so longer text is cut
     * at that length.
     */
    public static int bufferSize = 31000;
    public static final boolean debugMode = false;
    /**
     * When set, openChapter refuses chapters above 3 and the notes chapter.
     */
    public static boolean trialMode = false;
    // Contents
    public static int contentsIndex = 0;
    /**
     * An empty password makes askPassword open no box.
     */
    public static String password = "";
    // Cyrillic
    public static String cyrillicAlphabet =
            "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдежзийклмнопрстуфхцчшщъыьэюя";
    /**
     * Chapter records from the current file's tag table; loadChapter clears and refills it on
     * every load.
     */
    static Vector pictures = new Vector();
    int pictureIndex = 0;
    /**
     * Byte count of the loaded chapter in chapterBuffer; openChapter reuses it when the same
     * chapter is opened again without reloading.
     */
    private int dataLength = 0;
    /**
     * Length of bookText: the end bound for paging and searching, and the divisor for the scroll
     * bar and the percent shown.
     */
    private int textLength = 0;
    /**
     * Entry bookmarks, at most 25 through addBookmark; written by saveState and read back by
     * loadState.
     */
    public static Vector bookmarks = new Vector();
    /**
     * Reading position shared with other classes: level is the offset where the current page
     * starts, rank is where the next page starts once a layout has run, and itemId is the chapter.
     */
    public static Entry position = null;
    /**
     * One uploader is used for every send: commandAction sets its address and body, then calls
     * startRequest.
     */
    private static ServerUploader serverUploader = new ServerUploader();
    // Menus
    private Command primaryCommand = null;
    private Command secondaryCommand = null;
    private Command sendNoteCommand = null;
    private Command sendAllNotesCommand = null;
    private Command rotateCommand = null;
    /**
     * The text box now open. commandAction tells its purpose by its maximum size, so each kind of
     * box must keep a distinct size.
     */
    private TextBox textBox = null;
    // Appearance
    public static int fontFace = Font.FACE_PROPORTIONAL;
    public static int fontStyle = Font.STYLE_PLAIN;
    public static int fontSize = Font.SIZE_SMALL;
    public static Image fontImage = null;
    /**
     * Off-screen image sized screenWidth by screenHeight, which swap when rotated; it is recreated
     * whenever rotation changes.
     */
    private Image backBuffer = null;
    /**
     * One-shot timer for the splash stages and for hiding the status overlay.
     */
    private Timer timer = null;
    /**
     * When false, paint only copies backBuffer and lays out nothing.
     */
    private boolean needsRepaint = true;
    /**
     * Index 0 to 4 into the colour switch in paint; key 9 cycles it.
     */
    public static int colorTheme = 0;
    /**
     * Busy flag set during loading and searching. While it is set, commandAction ignores every
     * command except Back, and paint shows the busy text instead of the page.
     */
    public boolean showingMessage = false;
    private String bookText = null;
    private static int counter = 0;
    private int chunkSize = 4096;
    /**
     * Turns pages on a repeating timer; paint starts that timer when this is on.
     */
    public boolean autoPlay = false;
    /**
     * Milliseconds between automatic pages. Paging by hand during auto play shortens it by 500
     * while above 1000, or lengthens it by 500 while below 20000.
     */
    public static int autoPageDelay = 10000;
    private Timer autoPlayTimer = null;
    /**
     * Pixel offset subtracted from the x of unjustified lines when panning in horizontal scroll;
     * openChapter resets it to 0.
     */
    private int scrollX = 0;
    /**
     * Besides drawing the bar, this narrows the text width from screenWidth - 3 to screenWidth - 7
     * and enables the status overlay.
     */
    private static boolean showScrollBar = true;
    /**
     * Turns on line scroll mode and moves the status overlay to the top of the screen.
     */
    public static boolean compactHeader = false;
    /**
     * Lines then break only at line ends, never for width, and the left and right keys pan by half
     * a screen.
     */
    public static boolean horizontalScroll = false;
    public static boolean justifyText = true;
    /**
     * Swaps the logical width and height, and drawBackBuffer turns the page 90 degrees.
     */
    public static boolean rotated = false;
    public static String bookName = "";
    public static String emailAddress = "";
    /**
     * Starting chapter taken from the first item of /t.t when that item parses as a short; -1
     * otherwise.
     */
    public static short initialChapter = -1;
    /**
     * Starts at -1 so that the first openChapter always loads its file.
     */
    private int currentChapter = -1;
    /**
     * Shared by the splash screens and the picture screen.
     */
    public static Image pageImage = null;
    /**
     * These three are set by showSplash; onSplashDone returns to previousScreen.
     */
    private Display display;
    private Displayable previousScreen;
    private String menuTitle;

    /**
     * One task class serves all three timers. At fire time it checks: a splash state moves the
     * splash on, a repeating task turns the page, and any other task hides the status overlay.
     */
    private static class TimerAction extends TimerTask {
        boolean repeating;
        private final ReaderCanvas reader;

        public TimerAction(ReaderCanvas canvas, boolean repeating) {
            reader = canvas;
            this.repeating = repeating;
        }

        /**
         * Runs on the timer thread and calls the canvas methods directly.
         */
        public void run() {
            if (reader.screenState == STATE_SPLASH || reader.screenState == STATE_INTRO) {
                reader.onSplashDone();
            } else if (repeating) {
                reader.autoPageTick();
            } else {
                reader.hideMessage();
            }
        }
    }

    /**
     * Reads /t.t into MainMenu.itemNames and /r.t into MainMenu.labels. Every label index used in
     * this class refers to /r.t, so this must run before any command or text box is built; the
     * Back command already uses label 2.
     */
    public ReaderCanvas() {
        splitByPlus(MainMenu.itemNames, "/t.t");
        splitByPlus(MainMenu.labels, "/r.t");
        String str;
        // A numeric first item, for example "5", becomes initialChapter 5 and is removed from the
        // list. A non-numeric first item stays in place and initialChapter stays -1.
        if ((str = (String) MainMenu.itemNames.elementAt(0)) != null) {
            try {
                initialChapter = Short.parseShort(str);
                MainMenu.itemNames.removeElementAt(0);
            } catch (NumberFormatException nfe) {
            }
        }
        position = new Entry();
        setCommandListener(this);
        addCommand(new Command((String) MainMenu.labels.elementAt(2), Command.BACK, 1));
        // Full screen mode gives the whole display to the page, so the size used for backBuffer is
        // the full screen.
        setFullScreenMode(true);
    }

    public void showNotify() {
        // The back buffer is made only once the canvas is shown and its size is known. The rotate
        // command and loadState recreate it when the size changes.
        if (backBuffer == null) {
            backBuffer = Image.createImage(screenWidth(), screenHeight());
        }
    }

    /**
     * With /splash2.png an intro shows for 1.5 s, then /splash.png for 3 s; without it, only the
     * splash shows. onSplashDone then returns to previousScreen, unless the password box from
     * askPassword has taken the splash's place: that box stays until it is passed.
     */
    public void showSplash(Display display, Displayable previousScreen, String title) {
        this.display = display;
        this.previousScreen = previousScreen;
        this.menuTitle = title;
        // loadImage returns null for a missing resource, and that null alone decides whether the
        // intro stage is shown.
        pageImage = loadImage("/splash2.png");
        if (pageImage != null) {
            screenState = STATE_INTRO;
            timer = new Timer();
            timer.schedule(new TimerAction(this, false), 1500);
        } else {
            // Show splash
            pageImage = loadImage("/splash.png");
            screenState = STATE_SPLASH;
            timer = new Timer();
            timer.schedule(new TimerAction(this, false), 3000);
        }
        // The canvas shows itself here, so onSplashDone later returns only if nothing else has
        // taken the display.
        display.setCurrent(this);
    }

    /**
     * Layout works in logical coordinates: when rotated, the logical width is the physical height,
     * because backBuffer is turned 90 degrees on output.
     */
    private int screenWidth() { return rotated ? getHeight() : getWidth(); }
    private int screenHeight() { return rotated ? getWidth() : getHeight(); }
    /**
     * Line scroll mode: a compact header, or the notes chapter.
     */
    private boolean isLineScrollMode() { return compactHeader || (currentChapter == contentsIndex); }

    /**
     * Returns false for a chapter above contentsIndex, a chapter barred by trial mode, or an empty
     * load; the current text then stays as it was, except that bookText is cleared. On success it
     * rebuilds the commands, loads the text into bookText and sets position.
     */
    public boolean openChapter(int chapter, Entry entry) {
        screenState = STATE_READING;
        if (chapter > contentsIndex) {
            return false;
        }
        if (trialMode && (chapter > 3 || chapter == contentsIndex)) {
            return false;
        }
        // Reopening the current chapter keeps the old dataLength and skips the file read.
        // needsReload records a fresh load: startLoadingThread then shows the busy text, and its
        // thread, with no search running, clears it again.
        int len = dataLength;
        boolean needsReload = false;
        if (chapter != currentChapter) {
            len = loadChapter("/" + chapter + ".t", 0, chapter == contentsIndex);
            needsReload = true;
        }
        bookText = null;
        if (len > 0) {
            MIDlet1.display.setCurrent(this);
            // The old commands are removed first, so none is doubled when switching between the
            // notes and a book chapter.
            if (primaryCommand != null) {
                removeCommand(primaryCommand);
            }
            if (secondaryCommand != null) {
                removeCommand(secondaryCommand);
            }
            if (sendNoteCommand != null) {
                removeCommand(sendNoteCommand);
            }
            if (sendAllNotesCommand != null) {
                removeCommand(sendAllNotesCommand);
            }
            if (rotateCommand != null) {
                removeCommand(rotateCommand);
            }
            // The notes chapter gets add-note, delete-note, send-one and send-all commands. Book
            // chapters get add-bookmark and bookmark-list commands; commandAction maps each to its
            // action by the chapter.
            if (chapter == contentsIndex) {
                primaryCommand = new Command((String) MainMenu.labels.elementAt(37), Command.SCREEN, 1);
                secondaryCommand = new Command((String) MainMenu.labels.elementAt(38), Command.SCREEN, 1);
                sendNoteCommand = new Command((String) MainMenu.labels.elementAt(41), Command.SCREEN, 1);
                sendAllNotesCommand = new Command((String) MainMenu.labels.elementAt(42), Command.SCREEN, 1);
            } else {
                primaryCommand = new Command((String) MainMenu.labels.elementAt(16), Command.SCREEN, 1);
                secondaryCommand = new Command((String) MainMenu.labels.elementAt(1), Command.SCREEN, 1);
            }
            rotateCommand = new Command((String) MainMenu.labels.elementAt(49), Command.SCREEN, 1);
            addCommand(primaryCommand);
            addCommand(secondaryCommand);
            if (chapter == contentsIndex) {
                addCommand(sendNoteCommand);
                addCommand(sendAllNotesCommand);
            }
            addCommand(rotateCommand);
            dataLength = len;
            // The bytes become a String with the platform's default encoding; decodeChar and
            // mapChar translate the code-page characters later, one at a time.
            bookText = new String(chapterBuffer, 0, dataLength);
            textLength = bookText.length();
            scrollX = 0;
            // currentChapter comes from the entry's itemId, not from the chapter argument;
            // openPosition passes both from the same entry, so they agree.
            if (entry != null) {
                ReaderCanvas.position = new Entry(entry);
                currentChapter = entry.itemId;
            } else {
                // Without an entry the page starts at offset 0 of the new chapter.
                position.level = position.rank = 0;
                currentChapter = position.itemId = chapter;
            }
            needsRepaint = true;
            if (MIDlet1.searching) {
                // A backward search must start from the last character; the search thread then
                // scans down from there.
                if (!MIDlet1.searchForward) {
                    position.level = textLength - 1;
                }
                startLoadingThread();
            } else if (needsReload) {
                startLoadingThread();
            }
            return true;
        }
        return false;
    }

    /**
     * Back, from the canvas or any of its text boxes, stops auto play, the busy message and any
     * search, then returns to the main menu.
     */
    public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.BACK) {
            autoPlay = false;
            showingMessage = false;
            MIDlet1.searching = false;
            MIDlet1.instance.showMainMenu();
        } else if (!showingMessage) {
            // The text boxes are told apart by their maximum size. 20 is the password box from
            // askPassword and 80/81 are the note boxes. The rest (30 for a bookmark name, 160 for a
            // new note) fall through to the last branch.
            if (d == textBox) {
                String text = textBox.getString();
                // OK with text equal to password goes on to the main menu. A mismatch shows an
                // alert and returns to the box. Any other command exits the app.
                if (textBox.getMaxSize() == 20) {
                    if (c.getCommandType() == Command.OK) {
                        if (password.equals(text)) {
                            MIDlet1.display.setCurrent(previousScreen);
                            return;
                        }
                        MainMenu.showAlert(39, 40, "", AlertType.ERROR, textBox);
                        return;
                    }
                    MIDlet1.exitApp();
                    return;
                } else if (textBox.getMaxSize() == 80 || textBox.getMaxSize() == 81) {
                    if (c.getCommandType() == Command.OK) {
                        String noteBody = "???";
                        if (textBox.getMaxSize() == 80) {
                            // position.level indexes textData directly, byte for character. The
                            // note is the run of bytes from just after the previous '\r' up to the
                            // next '\r'.
                            int start = findLineBoundary(true);
                            int end = findLineBoundary(false);
                            int sz = end - start;
                            if (sz > 0) {
                                byte[] note = new byte[sz];
                                System.arraycopy(textData, start, note, 0, sz);
                                noteBody = new String(note);
                            }
                        } else {
                            // Send-all sends the whole notes buffer as one string, line breaks
                            // included.
                            noteBody = new String(textData);
                        }
                        // The address is kept so that later send boxes open filled in; saveState
                        // stores it too.
                        emailAddress = textBox.getString();
                        serverUploader.emailAddress = emailAddress;
                        serverUploader.noteBody = noteBody;
                        serverUploader.startRequest();
                    }
                    MIDlet1.display.setCurrent(this);
                } else if (c.getCommandType() == Command.OK && text != null && text.length() > 0) {
                    if (currentChapter == contentsIndex) {
                        // The note is prefixed with "day/month hour:minute:second> ", with minutes
                        // and seconds padded to two digits.
                        Calendar cal = Calendar.getInstance();
                        int month = cal.get(Calendar.MONTH) + 1;
                        int day = cal.get(Calendar.DATE);
                        String date = "" + day + "/" + month;
                        String when = date + " " + cal.get(Calendar.HOUR_OF_DAY) +
                                ":" + (cal.get(Calendar.MINUTE) < 10 ? "0" : "") + cal.get(Calendar.MINUTE) +
                                ":" + (cal.get(Calendar.SECOND) < 10 ? "0" : "") + cal.get(Calendar.SECOND) +
                                "> " + text;
                        // The new record is stamp and text, then '\r', then the old notes, so the
                        // newest note comes first. Example: a 20-character stamped note over 50
                        // old bytes gives 71 bytes, with '\r' at index 20 and the old notes from
                        // index 21.
                        byte[] record = new byte[1 + when.length() + textData.length];
                        System.arraycopy(textData, 0, record, 1 + when.length(), textData.length);
                        record[0 + when.length()] = '\r';
                        // writeChars stores Cyrillic as 0xC0 plus the letter's index, the same
                        // bytes mapChar reads back.
                        writeChars(record, 0, when);
                        textData = record;
                        // The notes chapter is reloaded from textData and shown from the top.
                        dataLength = loadChapter("", 0, true);
                        position.level = position.rank = 0;
                        bookText = new String(chapterBuffer, 0, dataLength);
                        textLength = bookText.length();
                        needsRepaint = true;
                    } else {
                        // A bookmark is a copy of the current position carrying the typed name.
                        Entry entry = new Entry(position);
                        entry.name = text;
                        bookmarks.addElement(entry);
                    }
                }
                // Every non-password box, whether confirmed or cancelled, comes back to the
                // canvas.
                MIDlet1.display.setCurrent(this);
            } else if (c == primaryCommand) {
                if (currentChapter == contentsIndex) {
                    openTextBox(37, "", 160, 0);
                } else {
                    addBookmark();
                }
            } else if (c == secondaryCommand) {
                if (currentChapter == contentsIndex) {
                    deleteNote();
                } else {
                    MIDlet1.instance.showEntryList(true);
                }
            } else if (c == rotateCommand) {
                // The logical size swaps, so the back buffer is recreated at the new size before
                // the redraw.
                rotated = !rotated;
                backBuffer = Image.createImage(screenWidth(), screenHeight());
                needsRepaint = true;
                repaint();
            } else if (c == sendNoteCommand) {
                openTextBox(43, emailAddress, 80, TextField.EMAILADDR);
            } else if (c == sendAllNotesCommand) {
                openTextBox(43, emailAddress, 81, TextField.EMAILADDR);
            }
        }
    }

    // Draws bitmap text using bitmap font.
    // Default font is 6x9
    public void drawBitmapText(Graphics g, String text, int left, int top, int anchor) {
        // The caller's clip is saved here and restored at the end, because each glyph narrows the
        // clip to its own cell.
        int clipHeight = g.getClipHeight();
        int clipWidth = g.getClipWidth();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int letterWidth = 6;    // Letter width
        int letterHeight = 9;   // Letter height
        int width = letterWidth * text.length();
        int height = letterHeight;
        int x = left;
        int y = top;
        // The anchor bits move the origin. Example: "abc" is 18 px wide, so HCENTER at x 100
        // starts drawing at 91.
        if ((anchor & Graphics.BOTTOM) > 0) {
            y -= height;
        }
        if ((anchor & Graphics.VCENTER) > 0) {
            y -= height / 2;
        }
        if ((anchor & Graphics.RIGHT) > 0) {
            x -= width;
        }
        if ((anchor & Graphics.HCENTER) > 0) {
            x -= width / 2;
        }
        // Draw each letter
        for (int i = 0; i < text.length(); i++) {
            int xi = x + i * letterWidth;
            // Glyphs wholly outside the logical screen are skipped.
            if (xi + letterWidth < 0 || y + letterHeight < 0 || xi > screenWidth() || y > screenHeight()) {
                continue;
            }
            // Delta
            int dx, dy;
            dx = dy = -1;
            char c = text.charAt(i);
            // The glyph index is the character code minus 32, or 0xA0 plus the index for a letter
            // in cyrillicAlphabet. The sheet holds 16 cells of 6x9 per row. Example: 'A' is code
            // 65, giving glyph 33, so the cell is at dx 6, dy 18.
            int code = c - 32;
            int pos = cyrillicAlphabet.indexOf(c);
            if (pos != -1) {
                code = 0xA0 + pos;
            }

            dx = (code % 16) * 6;
            dy = (code / 16) * 9;
            // Characters below the space give a negative glyph index and draw nothing.
            if (dy < 0 || dx < 0) {
                continue;
            }
            // The clip shows one cell, and the whole sheet is drawn shifted so that only the
            // wanted glyph falls inside it.
            g.setClip(xi, y, letterWidth, letterHeight);
            g.drawImage(fontImage, xi - dx, y - dy, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private int lineHeight(Font font) {
        // A null font means the image font, whose cells are 9 px high.
        return (font == null) ? 9 : font.getHeight();

    }

    private int textWidth(Font font, String text) {
        // With the image font every character is 6 px wide.
        return (font == null) ? text.length() * 6 : font.stringWidth(text);
    }

    /**
     * Returns null when fontSize is the bitmap sentinel, loading the font sheet on first use; a
     * null result is the signal every draw helper checks.
     */
    private Font loadFont() {
        Font font = null;
        if (fontSize != bitmapFontSize) {
            font = Font.getFont(fontFace, fontStyle, fontSize);
        } else if (fontImage == null) {
            fontImage = loadImage("/Font.png");
        }
        return font;
    }

    /**
     * Splits on spaces into lineWords and lineWordWidths, which hold at most 100 words per line.
     * The leftover width is shared equally between the gaps. Example: maxWidth 160, words
     * totalling 130 px, 4 words gives 10 px per gap; integer division leaves any remainder at the
     * right. A single word is drawn left-aligned.
     */
    private void drawJustifiedText(Graphics g, String text, int x, int y, int maxWidth) {
        int wordCount = 0;
        int wordWidth = 0;
        Font font = loadFont();
        StringBuffer word = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch != ' ') {
                word.append(ch);
            } else if (word.length() > 0) {
                lineWords[wordCount] = new String(word.toString());
                lineWordWidths[wordCount] = textWidth(font, lineWords[wordCount]);
                wordWidth += lineWordWidths[wordCount++];
                word.setLength(0);
            }
        }
        // The last word has no trailing space, so it is stored after the loop.
        if (word.length() > 0) {
            lineWords[wordCount] = new String(word.toString());
            lineWordWidths[wordCount] = textWidth(font, lineWords[wordCount]);
            wordWidth += lineWordWidths[wordCount++];
            word.setLength(0);
        }
        int wordX = x;
        for (int i = 0; i < wordCount; i++) {
            String word2 = lineWords[i];
            if (font == null) {
                drawBitmapText(g, word2, wordX, y, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawString(word2, wordX, y, Graphics.LEFT | Graphics.TOP);
            }
            if (wordCount < 2) {
                break;
            }
            // The same gap width is computed in every pass, so each word after the first is
            // shifted by one gap.
            int spaceWidth = (maxWidth - wordWidth) / (wordCount - 1);
            wordX += lineWordWidths[i] + spaceWidth;
        }
    }

    /**
     * Lays out one screen of text: forward (direction true) from position.level, drawing into g
     * when it is not null, or backward with no drawing to find the start of the previous page. The
     * returned Entry has level as the page start and rank as the next page start; after a backward
     * pass the swap makes rank the old start and level the page start that was found.
     */
    private Entry layoutPage(boolean direction, Graphics g, Font font, int fontColor, int highlightColor) {
        Entry entry = new Entry(position);
        entry.rank = direction ? position.level : position.level - 1;
        boolean drawing = true;
        int breakPos = -1;
        int tempPos = -1;
        // The usable width leaves a 3 px margin, or 7 px when the scroll bar is shown.
        int maxWidth = screenWidth() - 3;
        if (showScrollBar) {
            maxWidth = screenWidth() - 7;
        }
        int padding2 = 1;
        StringBuffer sb = new StringBuffer();
        // tempOffset is the number of whole lines per screen; the loop runs one more so that a
        // partly visible last line is drawn too.
        int tempOffset = screenHeight() / lineHeight(font);
        int indent = 0;
        // A page that starts a paragraph, either at offset 0 or after '\r', is indented by a
        // twentieth of the width. Example: a width of 160 gives 8 px.
        if (!horizontalScroll && (position.level == 0 || decodeChar(position.level - 1, direction) == '\r')) {
            indent = maxWidth / 20;
        }
        boolean prevBreak = false;
        int i = entry.rank;
        for (int line = 0; line < tempOffset + 1; line++) {
            int lastSpace = 0;
            int nextPos = 0;
            while (true) {
                if (direction ? (i < textLength) : (i >= 0)) {
                    boolean clearOffset;
                    char ch = decodeChar(i, direction);
                    // Leading spaces of a line are dropped; other spaces are kept.
                    if (ch != ' ' && ch != '\u00A0' || sb.length() != 0) {
                        sb.append(ch);
                    }
                    clearOffset = false;
                    // A tab pads the line with spaces to the next multiple of 8 characters.
                    if (ch == '\t') {
                        while (sb.length() % 8 > 0) {
                            sb.append(' ');
                        }
                    }
                    // In horizontal scroll only a line end closes the line; width is never
                    // checked, and the line is panned instead.
                    if (horizontalScroll && currentChapter != contentsIndex) {
                        prevBreak = false;
                        if (ch == '\u00A0' || ch == '\r') {
                            clearOffset = true;
                            lastSpace = sb.length();
                            nextPos = direction ? (i + 1) : (i - 1);
                        } else {
                            tempPos = i;
                        }
                    } else {
                        // A line may break after a space, '\r', hyphen, period or comma, or at the
                        // last character in the scan direction.
                        boolean endOfFile = direction ? (i == textLength - 1) : (i == 0);
                        if (ch == ' ' || ch == '\u00A0' || ch == '\r' || ch == '-' || ch == '.' || ch == ',' || endOfFile) {
                            prevBreak = false;
                            // The line has run past the width at a break point, so it is cut back
                            // to the previous break and scanning resumes just after it.
                            if (lastSpace > 0 && textWidth(font, sb.toString()) > maxWidth - indent) {
                                clearOffset = true;
                            } else {
                                lastSpace = sb.length();
                                if (!isLineScrollMode()) {
                                    // In page mode tempPos tracks the offset after the latest
                                    // break; a backward pass uses it as the new page start.
                                    tempPos = i + 1;
                                }
                                if (endOfFile) {
                                    tempPos = 0;
                                }
                                nextPos = direction ? (i + 1) : (i - 1);
                                // '\r' or the end of the text ends the line at once. prevBreak
                                // marks the paragraph end: that line is drawn unjustified and the
                                // next one is indented.
                                if (ch == '\r' || endOfFile) {
                                    clearOffset = true;
                                    prevBreak = true;
                                }
                            }
                        } else {
                            // A single word wider than the line is cut at the character that
                            // overflowed. That character is removed from the line, and because i
                            // is not advanced it starts the next line.
                            if (lastSpace == 0 && textWidth(font, sb.toString()) > maxWidth - indent) {
                                clearOffset = true;
                            } else if (isLineScrollMode()) {
                                tempPos = i;
                            }
                        }
                    }
                    if (clearOffset) {
                        if (lastSpace == 0) {
                            sb = sb.deleteCharAt(sb.length() - 1);
                        } else {
                            sb.setLength(lastSpace);
                            i = nextPos;
                            // breakPos keeps the end of the first line only; line scroll mode
                            // moves by that much.
                            if (breakPos == -1) {
                                breakPos = direction ? i : tempPos;
                            }
                        }
                        break;
                    }
                    if (g != null) {
                        ++i;
                    } else {
                        --i;
                    }
                } else {
                    break;
                }
            }
            // rank follows only lines that fit fully. Example: a 160 px screen with 12 px lines
            // counts the line at y 145 (157 < 163) but not the one at 157, so a cut-off last line
            // shows again at the top of the next page.
            if (padding2 + lineHeight(font) < screenHeight() + 3) {
                entry.rank = direction ? i : tempPos;
            }
            if (sb.length() > 0) {
                if (g != null) {
                    // In the notes chapter the first note is highlighted until its paragraph ends;
                    // drawing then turns off so that later notes stay plain.
                    if (currentChapter == contentsIndex && drawing && !MIDlet1.searching) {
                        g.setColor(highlightColor);
                        g.fillRect(0, padding2, maxWidth, lineHeight(font));
                        g.setColor(fontColor);
                        if (prevBreak) {
                            drawing = false;
                        }
                    }
                    String tempText = sb.toString().trim();
                    // Horizontal scroll, justification off, or a paragraph's last line is drawn
                    // flush left.
                    if (horizontalScroll || !justifyText || prevBreak) {
                        if (font == null) {
                            drawBitmapText(g, tempText, 2 + indent - scrollX, padding2, Graphics.LEFT | Graphics.TOP);
                        } else {
                            g.drawString(tempText, 2 + indent - scrollX, padding2, Graphics.LEFT | Graphics.TOP);
                        }
                    } else {
                        drawJustifiedText(g, tempText, 2 + indent, padding2, maxWidth - indent);
                    }
                }
                sb.setLength(0);
                // After a paragraph end the next line is indented. Notes also get a double rule
                // under the note and 5 px of extra space.
                if (prevBreak) {
                    indent = maxWidth / 20;
                    if (currentChapter == contentsIndex) {
                        drawing = false;
                        if (g != null) {
                            g.drawLine(indent, padding2 + lineHeight(font) + 2, maxWidth - indent, padding2 + lineHeight(font) + 2);
                            g.drawLine(indent, padding2 + lineHeight(font) + 3, maxWidth - indent, padding2 + lineHeight(font) + 3);
                        }
                        padding2 += 5;
                    }
                } else {
                    indent = 0;
                }
            }
            padding2 += lineHeight(font);
            if (padding2 > screenHeight()) {
                break;
            }
        }
        // In line scroll mode the next page starts at the first line break, so each step scrolls by
        // one line instead of a whole page. With no break at all it goes to the text end, or to 0
        // when going backward.
        if (isLineScrollMode()) {
            if (breakPos == -1) {
                breakPos = direction ? textLength : 0;
            }
            entry.rank = breakPos;
        }
        // Going backward, offsets below 0 are clamped, then level and rank swap so the Entry reads
        // from page start to old page start.
        if (!direction) {
            if (entry.rank < 0) {
                entry.rank = 0;
            }
            int temp = entry.rank;
            entry.rank = entry.level;
            entry.level = temp;
        }
        return entry;
    }

    /**
     * The rotated path turns the logical-size buffer 90 degrees onto the physical screen.
     */
    private void drawBackBuffer(Graphics g) {
        if (rotated) {
            g.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), Sprite.TRANS_ROT90, 0, 0, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * The splash states return after drawing onto the screen directly, and the picture state after
     * drawing through the buffer. The reading state reuses the buffer unless needsRepaint is set;
     * otherwise it redraws the page, the scroll bar and the status overlay.
     */
    protected void paint(Graphics g) {
        Graphics bbg;
        if (screenState == STATE_SPLASH) {
            Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(smallFont);
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            // Show the splash image or the program name in the center of screen
            if (pageImage != null) {
                // The image is centred both ways; with no image the program name and label 34 are
                // drawn at the top instead.
                g.drawImage(pageImage, getWidth() / 2, (getHeight() - pageImage.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
            } else {
                g.setColor(0);
                g.drawString("mbReader", getWidth() / 2, 1, Graphics.HCENTER | Graphics.TOP);
                g.fillArc(getWidth() / 2, smallFont.getHeight() + 4, 4, 4, 0, 360);
                g.drawString((String) MainMenu.labels.elementAt(34), getWidth() / 2, smallFont.getHeight() + 15, Graphics.HCENTER | Graphics.TOP);
                g.drawString("[J2ME/MIDP 2.0]", getWidth() / 2, 2 * smallFont.getHeight() + 17, Graphics.HCENTER | Graphics.TOP);
            }
            return;
        } else if (screenState == STATE_INTRO) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(pageImage, getWidth() / 2, (getHeight() - pageImage.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
            return;
        } else if (screenState == STATE_PICTURE) {
            // Shows an "n/total" counter, the picture loaded by its path (a leading '/' is added
            // when missing) and its caption at the bottom.
            bbg = backBuffer.getGraphics();
            bbg.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            bbg.setColor(255, 255, 255);
            bbg.fillRect(0, 0, screenWidth(), screenHeight());
            bbg.setColor(0);
            bbg.drawString("" + (pictureIndex + 1) + "/" + pictures.size(), screenWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
            if (pictureIndex >= 0 && pictureIndex < pictures.size()) {
                Chapter picture = (Chapter) pictures.elementAt(pictureIndex);
                if (picture.path.startsWith("/")) {
                    pageImage = loadImage(picture.path);
                } else {
                    pageImage = loadImage("/" + picture.path);
                }
                bbg.drawImage(pageImage, screenWidth() / 2, (screenHeight() - pageImage.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
                bbg.drawString(picture.text, screenWidth() / 2, screenHeight() - 1, Graphics.BOTTOM | Graphics.HCENTER);
            }
            drawBackBuffer(g);
            return;
        }
        // The status overlay is drawn on g, not into backBuffer. A repaint with needsRepaint
        // false, as from hideMessage, therefore copies the clean buffer and removes the overlay.
        if (!needsRepaint) {
            drawBackBuffer(g);
            return;
        }
        Graphics backGraphics = backBuffer.getGraphics();
        Font font = loadFont();
        if (font != null) {
            backGraphics.setFont(font);
        }
        // Theme 0 is black on white and theme 1 is black on a tinted background; themes 2 to 4
        // keep white text and change only the background.
        int fontColor = 0x00FFFFFF;
        int backgroundColor = 0x00FFFFFF;
        int highlightColor = 0x00A0A0FF;
        switch (colorTheme) {
            case 0:
                fontColor = 0x00000000;
                highlightColor = 0x00FFFFA0;
                break;
            case 1:
                backgroundColor = 0x00C0C0FF;
                fontColor = 0x00000000;
                highlightColor = 0x00FFFFA0;
                break;
            case 2:
                backgroundColor = 0x00008080;
                break;
            case 3:
                backgroundColor = 0x0000A000;
                break;
            case 4:
                backgroundColor = 0x00000000;
                break;
        }
        backGraphics.setColor(backgroundColor);
        backGraphics.fillRect(0, 0, screenWidth(), screenHeight());
        // Highlight the matched text
        if (MIDlet1.searching && !showingMessage) {
            backGraphics.setColor(highlightColor);
            backGraphics.fillRect(0, 0, 3 + textWidth(font, readText(position.level, MIDlet1.searchText.length())), lineHeight(font) + 1);
        }
        backGraphics.setColor(fontColor);
        // The busy screen shows the searched text and chapter while searching, otherwise only the
        // chapter, and draws no page.
        if (showingMessage) {
            if (MIDlet1.searching) {
                if (font == null) {
                    drawBitmapText(backGraphics, (String) MainMenu.labels.elementAt(20), 5, 5, Graphics.LEFT | Graphics.TOP);
                    drawBitmapText(backGraphics, "" + position.itemId + (String) MainMenu.labels.elementAt(21), 5, 40, Graphics.LEFT | Graphics.TOP);
                    drawBitmapText(backGraphics, "'" + MIDlet1.searchText + "'", 15, 20, Graphics.LEFT | Graphics.TOP);
                } else {
                    backGraphics.drawString((String) MainMenu.labels.elementAt(20), 5, 5, Graphics.LEFT | Graphics.TOP);
                    backGraphics.drawString("" + position.itemId + (String) MainMenu.labels.elementAt(21), 5, 40, Graphics.LEFT | Graphics.TOP);
                    backGraphics.drawString("'" + MIDlet1.searchText + "'", 15, 20, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                if (font == null) {
                    drawBitmapText(backGraphics, "" + position.itemId + (String) MainMenu.labels.elementAt(21), 5, 5, Graphics.LEFT | Graphics.TOP);
                } else {
                    backGraphics.drawString("" + position.itemId + (String) MainMenu.labels.elementAt(21), 5, 5, Graphics.LEFT | Graphics.TOP);
                }
            }
            drawBackBuffer(g);
            return;
        }
        // Layout text from current position
        position = layoutPage(true, backGraphics, font, fontColor, highlightColor);
        // Draw scrollbar
        if (showScrollBar) {
            // The scroll bar thumb spans level to rank in proportion. Example: textLength 10000,
            // level 2500, rank 3000 and height 200 give a thumb from y 50 to y 60.
            int y1 = position.level * screenHeight() / textLength;
            int y2 = position.rank * screenHeight() / textLength;
            if (y1 > 1) {
                backGraphics.fillRect(screenWidth() - 2, 0, 2, y1 - 2);
            }
            backGraphics.fillRect(screenWidth() - 3, y1, 3, y2 - y1 + 1);
            if (y2 < screenHeight() - 3) {
                backGraphics.fillRect(screenWidth() - 2, y2 + 3, 2, screenHeight() - y2 - 3);
            }
        }
        drawBackBuffer(g);
        // The percent counts text up to the page end. Example: rank 3000 of 10000 in chapter 2
        // gives "2-30%".
        int percent = position.rank * 100 / textLength;
        String sPercent = "" + position.itemId + "-" + percent + "%";
        if (MIDlet1.searching) {
            sPercent = (String) MainMenu.labels.elementAt(22) + sPercent;
        } else if (autoPlay) {
            int delay = autoPageDelay;
            // Line scroll mode scrolls one line per tick, so the delay is split over the lines per
            // screen. Example: 10000 ms with 16 lines gives 625 ms.
            if (isLineScrollMode()) {
                delay /= screenHeight() / lineHeight(font);
            }
            sPercent = (String) MainMenu.labels.elementAt(23) + " " + delay + " " + sPercent;
            // One timer at a time: a redraw keeps the running one, and autoPageTick or paging by
            // hand clears it so that the next page starts a new one.
            if (autoPlayTimer == null) {
                autoPlayTimer = new Timer();
                autoPlayTimer.scheduleAtFixedRate(new TimerAction(this, true), delay, delay);
            }
        }
        needsRepaint = false;
        // The overlay appears only unrotated, with the scroll bar on, and not during line-scroll
        // auto play. The one-shot timer calls hideMessage 1 s later to remove it.
        if (!rotated && showScrollBar && !(isLineScrollMode() && autoPlay)) {
            int width = textWidth(font, sPercent);
            if (font != null) {
                g.setFont(font);
            }
            g.setColor(highlightColor);
            if (!compactHeader || currentChapter == contentsIndex) {
                g.fillRect(screenWidth() - width - 2, screenHeight() - lineHeight(font) - 2, width + 2, lineHeight(font) + 2);
                g.setColor(fontColor);
                if (font == null) {
                    drawBitmapText(g, sPercent, screenWidth() - width, screenHeight() - lineHeight(font), Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawString(sPercent, screenWidth() - width, screenHeight() - lineHeight(font), Graphics.LEFT | Graphics.TOP);
                }
            } else {
                g.fillRect(screenWidth() - width - 2, 0, width + 2, lineHeight(font) + 2);
                g.setColor(fontColor);
                if (font == null) {
                    drawBitmapText(g, sPercent, screenWidth() - width, 2, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawString(sPercent, screenWidth() - width, 2, Graphics.LEFT | Graphics.TOP);
                }
            }
            timer = new Timer();
            timer.schedule(new TimerAction(this, false), 1000);
        }
    }

    /**
     * On the picture screen a side key returns to the text; otherwise it pans only in horizontal
     * scroll.
     */
    private void onLeftKey() {
        if (screenState == STATE_PICTURE) {
            screenState = STATE_READING;
        } else if (horizontalScroll) {
            panLeft();
        }
    }

    private void onRightKey() {
        if (screenState == STATE_PICTURE) {
            screenState = STATE_READING;
        } else if (horizontalScroll) {
            panRight();
        }
    }

    /**
     * At the start of a book chapter above 1, this opens the previous chapter and lays out
     * backward from its end, so reading continues on its last page. In the notes chapter and in
     * chapter 1 it does nothing at offset 0.
     */
    private void onUpKey() {
        if (screenState == STATE_PICTURE) {
            retreatPage();
        } else if (MIDlet1.searching) {
            MIDlet1.searchForward = false;
            // A backward search restarts one character before the current match so that it does
            // not find the same match again.
            position.level--;
            startLoadingThread();
        } else if (position.level == 0) {
            if (currentChapter < contentsIndex && position.itemId > 1) {
                openChapter(position.itemId - 1, null);
                position.level = textLength;
                Font font = loadFont();
                position = layoutPage(false, null, font, 0, 0);
            }
        } else {
            retreatPage();
        }
    }

    /**
     * On the last page this asks for the next chapter; openChapter refuses numbers past the notes
     * chapter or past the trial limit.
     */
    private void onDownKey() {
        if (screenState == STATE_PICTURE) {
            advancePage();
        } else if (MIDlet1.searching) {
            MIDlet1.searchForward = true;
            position.level++;
            startLoadingThread();
        } else if (position.rank == textLength) {
            openChapter(position.itemId + 1, null);
        } else {
            advancePage();
        }
    }

    /**
     * Any key skips a splash stage. Digit and symbol keys change settings or open actions; the
     * arrows go through the game actions, remapped a quarter turn when rotated. A repaint is asked
     * for only when a handler set needsRepaint.
     */
    protected void keyPressed(int keyCode) {
        if (screenState == STATE_SPLASH || screenState == STATE_INTRO) {
            onSplashDone();
            return;
        }
        switch (keyCode) {
            case KEY_NUM1:
                // Cycle font style
                switch (fontStyle) {
                    // The style cycle runs plain, underlined, bold, italic, then plain again.
                    case Font.STYLE_PLAIN:
                        fontStyle = Font.STYLE_UNDERLINED;
                        needsRepaint = true;
                        break;
                    case Font.STYLE_BOLD:
                        fontStyle = Font.STYLE_ITALIC;
                        needsRepaint = true;
                        break;
                    case Font.STYLE_ITALIC:
                        fontStyle = Font.STYLE_PLAIN;
                        needsRepaint = true;
                        break;
                    case Font.STYLE_UNDERLINED:
                        fontStyle = Font.STYLE_BOLD;
                        needsRepaint = true;
                        break;
                    default:
                        break;
                }
                break;
            case KEY_NUM3:
                // Jump to start
                position.level = 0;
                autoPlay = false;
                needsRepaint = true;
                break;
            // Cycles small, medium, large, the bitmap font (bitmapFontSize), then back to small.
            case KEY_NUM7:
                // Change font size
                switch (fontSize) {
                    case Font.SIZE_SMALL:
                        fontSize = Font.SIZE_MEDIUM;
                        needsRepaint = true;
                        break;
                    case Font.SIZE_LARGE:
                        fontSize = bitmapFontSize;
                        needsRepaint = true;
                        break;
                    case Font.SIZE_MEDIUM:
                        fontSize = Font.SIZE_LARGE;
                        needsRepaint = true;
                        break;
                    case bitmapFontSize:
                        fontSize = Font.SIZE_SMALL;
                        needsRepaint = true;
                        break;
                }
                break;
            case KEY_NUM9:
                // The themes cycle 0 to 4 and wrap around.
                if (++colorTheme > 4) {
                    colorTheme = 0;
                }
                needsRepaint = true;
                break;
            // On the picture screen this jumps to that picture's text position. While searching it
            // ends the search. Otherwise it opens the first picture at or after the page start, and
            // where no picture lies ahead it toggles the scroll bar.
            case KEY_NUM5:
                if (screenState == STATE_PICTURE) {
                    Chapter picture = (Chapter) pictures.elementAt(pictureIndex);
                    position.level = position.rank = picture.position;
                    screenState = STATE_READING;
                    needsRepaint = true;
                    break;
                }
                // needsRepaint doubles as the "key 5 did something" flag; when no search ended and
                // no picture was found, it stays false and the scroll bar toggles.
                needsRepaint = MIDlet1.searching;
                if (MIDlet1.searching) {
                    MIDlet1.searching = false;
                    break;
                }
                for (int i = 0; i < pictures.size(); ++i) {
                    Chapter picture = (Chapter) pictures.elementAt(i);
                    if (picture.position >= position.level) {
                        screenState = STATE_PICTURE;
                        pictureIndex = i;
                        needsRepaint = true;
                        break;
                    }
                }
                if (!needsRepaint) {
                    // Toggle scrollbar
                    showScrollBar = !showScrollBar;
                    needsRepaint = true;
                }
                break;
            case KEY_POUND:
                if (currentChapter == contentsIndex) {
                    deleteNote();
                } else {
                    MIDlet1.instance.showEntryList(true);
                }
                break;
            case KEY_NUM0:
                autoPlay = !autoPlay;
                needsRepaint = true;
                break;
            case KEY_STAR:
                if (currentChapter == contentsIndex) {
                    openTextBox(37, "", 160, 0);
                } else {
                    addBookmark();
                }
                break;
            default:
                switch (getGameAction(keyCode)) {
                    case UP:
                        if (rotated) {
                            onLeftKey();
                        } else {
                            onUpKey();
                        }
                        break;
                    case DOWN:
                        if (rotated) {
                            onRightKey();
                        } else {
                            onDownKey();
                        }
                        break;
                    case LEFT:
                        if (rotated) {
                            onDownKey();
                        } else {
                            onLeftKey();
                        }
                        break;
                    case RIGHT:
                        if (rotated) {
                            onUpKey();
                        } else {
                            onRightKey();
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
        if (needsRepaint) {
            repaint();
        }
    }

    /**
     * On the picture screen this moves to the next picture, or back to the text after the last
     * one. In the text the next page starts at rank from the last layout, so a paint must have run
     * since position changed.
     */
    private void advancePage() {
        if (screenState == STATE_PICTURE) {
            if (pictureIndex < pictures.size() - 1) {
                pictureIndex = pictureIndex + 1;
            } else {
                screenState = STATE_READING;
            }
        } else {
            if (autoPlay) {
                // Paging by hand cancels the auto timer; the next paint starts a new one with the
                // changed delay, for example 10000 becomes 9500.
                if (autoPlayTimer != null) {
                    autoPlayTimer.cancel();
                    autoPlayTimer = null;
                }
                if (autoPageDelay > 1000) {
                    autoPageDelay -= 500;
                }
            }
            position.level = position.rank;
        }
        needsRepaint = true;
    }

    /**
     * On the picture screen this goes back one picture, or to the text from the first one. In the
     * text a backward layout finds the start of the previous page, and auto play delay grows by
     * 500.
     */
    private void retreatPage() {
        if (screenState == STATE_PICTURE) {
            if (pictureIndex > 0) {
                --pictureIndex;
            } else {
                screenState = STATE_READING;
            }
        } else {
            if (autoPlay) {
                if (autoPlayTimer != null) {
                    autoPlayTimer.cancel();
                    autoPlayTimer = null;
                }
                if (autoPageDelay < 20000) {
                    autoPageDelay += 500;
                }
            }
            Font font = loadFont();
            position = layoutPage(false, null, font, 0, 0);
        }
        needsRepaint = true;
    }

    /**
     * Pans left by half a screen width and stops at 0; panRight has no upper bound.
     */
    private void panLeft() {
        if (screenState == STATE_PICTURE) {
            screenState = STATE_READING;
        } else if (horizontalScroll && currentChapter != contentsIndex) {
            if ((scrollX -= screenWidth() / 2) < 0) {
                scrollX = 0;
            }
            needsRepaint = true;
        }
    }

    private void panRight() {
        if (screenState == STATE_PICTURE) {
            screenState = STATE_READING;
        } else if (horizontalScroll && currentChapter != contentsIndex) {
            scrollX += screenWidth() / 2;
            needsRepaint = true;
        }
    }

    /**
     * A held key pans, or repeats paging inside the chapter only; it never changes chapter and
     * does nothing while searching.
     */
    protected void keyRepeated(int keyCode) {
        switch (getGameAction(keyCode)) {
            case LEFT:
                panLeft();
                break;
            case RIGHT:
                panRight();
                break;
            case UP:
                if (!MIDlet1.searching && position.level > 0) {
                    retreatPage();
                }
                break;
            case DOWN:
                if (!MIDlet1.searching && position.rank < textLength) {
                    advancePage();
                }
                break;
            default:
                break;
        }
        if (needsRepaint) {
            repaint();
        }
    }

    /**
     * Bookmarks are capped at 25; the name box uses size 30, which commandAction treats as a
     * bookmark name in book chapters.
     */
    private void addBookmark() {
        if (bookmarks.size() < 25) {
            openTextBox(19, "", 30, 0);
        } else {
            MainMenu.showAlert(17, 18, "", AlertType.WARNING, this);
        }
    }

    /**
     * With no entry, the current position's chapter is reopened at its current offset.
     */
    public boolean openPosition(Entry fromEntry) {
        needsRepaint = true;
        if (fromEntry != null) {
            return openChapter(fromEntry.itemId, fromEntry);
        }
        return openChapter(position.itemId, position);
    }

    public void autoPageTick() {
        // Fired by the repeating timer. Once autoPlay is off it turns no page; at the chapter end
        // it turns autoPlay off instead of opening the next chapter.
        if (autoPlayTimer != null) {
            autoPlayTimer.cancel();
            autoPlayTimer = null;
        }
        // rank equal to textLength means the last page is on screen, so auto play stops there.
        if (position.rank == textLength) {
            autoPlay = false;
        } else if (autoPlay) {
            position.level = position.rank;
        }
        needsRepaint = true;
        repaint();
    }

    // Clears the message dialog
    public void hideMessage() {
        // Called by the one-shot timer after it has fired. The repaint, with needsRepaint still
        // false, redraws from the buffer and drops the overlay.
        timer.cancel();
        timer = null;
        repaint();
    }

    // Reads the next text fragment
    private String readText(int pos, int size) {
        // Used for the width of the search highlight; characters are decoded the same way as for
        // drawing.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < size; ++i) {
            char ch = decodeChar(pos + i, true);

            text.append(ch);
        }
        return text.toString();
    }

    /**
     * Control characters other than '\r' and tab become spaces; the soft hyphen and two dash codes
     * become '-'; every other character goes through mapChar.
     */
    private char decodeChar(int pos, boolean forward) {
        char ch = bookText.charAt(pos);
        // Decode character
        if (ch < ' ' && ch != '\r' && ch != '\t') {
            ch = ' ';
        } else if (ch == '\u00AD' || ch == '\u0096' || ch == '\u0097') {
            ch = '-';
        } else {
            // Map code page character
            ch = mapChar(ch);
        }
        return ch;
    }

    // Shows the busy message and starts the search thread
    private void startLoadingThread() {
        // run then performs the search when one is active, or only clears the busy text.
        setLoading(true);
        new Thread(this).start();
    }

    // Sets the busy message flag and repaints
    private void setLoading(boolean flag) {
        // Setting the flag and forcing a full redraw makes paint show or remove the busy text.
        showingMessage = flag;
        needsRepaint = true;
        repaint();
    }

    /**
     * Compares the char at position.level (not at pos) with text.charAt(pos) and returns the new
     * match length. A hit gives pos + 1. A miss gives 1 if the char starts the text again, else 0.
     * The book's char is lowercased first, Cyrillic through cyrillicAlphabet, so the text must be
     * lowercase to match.
     */
    private int matchChar(String text, int pos, boolean direction) {
        char ch = Character.toLowerCase(decodeChar(position.level, direction));
        // Convert to lowercase
        int delta = cyrillicAlphabet.indexOf(ch);
        if (delta >= 0 && delta < 32) {
            ch = cyrillicAlphabet.charAt(delta + 32);
        }
        if (text.charAt(pos) == ch) {
            ++pos;
        } else {
            pos = 0;
            if (text.charAt(pos) == ch) {
                ++pos;
            }
        }
        return pos;
    }

    /**
     * Search thread. The forward scan moves level past each compared char, and once the search
     * text has matched it moves level back by its length to the match start. The backward scan
     * compares the reversed text, so a full match leaves level on the first char. With no match,
     * level resets to 0 and the controller is handed the next chapter (forward) or the previous
     * one (backward).
     */
    public void run() {
        if (MIDlet1.searching) {
            int pos = 0;
            boolean found = false;
            if (MIDlet1.searchForward) {
                while (position.level < textLength) {
                    pos = matchChar(MIDlet1.searchText, pos, true);
                    ++position.level;
                    if (pos == MIDlet1.searchText.length()) {
                        // The match is complete with level past its last character, so the text
                        // length is subtracted. Example: "cat" completing at level 13 leaves level
                        // 10.
                        position.level -= MIDlet1.searchText.length();
                        found = true;
                    }
                    if (found) {
                        setLoading(false);
                        return;
                    }
                }
            } else {
                // The backward scan meets the text's characters last first, so it compares against
                // the reversed text.
                String reversed = new StringBuffer(MIDlet1.searchText).reverse().toString();
                while (position.level >= 0) {
                    pos = matchChar(reversed, pos, false);
                    if (pos == MIDlet1.searchText.length()) {
                        found = true;
                    }
                    if (found) {
                        setLoading(false);
                        return;
                    }
                    --position.level;
                }
            }
            // The whole chapter was scanned without a match, so the next chapter is searched from
            // its start.
            position.level = 0;
            // The next chapter is opened on the host's event thread: opening it changes the
            // canvas's commands, which the host also rebuilds there and does not guard.
            final int next = MIDlet1.searchForward ? position.itemId + 1 : position.itemId - 1;
            MIDlet1.display.callSerially(new Runnable() {
                public void run() {
                    MIDlet1.instance.continueSearch(next);
                }
            });
        } else {
            // Started without a search, the thread only clears the busy text.
            setLoading(false);
        }
    }

    /**
     * Cyrillic letters become 0xC0 plus their index; other characters keep only their low byte.
     * bBook must have room for offs plus the string length.
     */
    private static void writeChars(byte[] bBook, int offs, String body) {
        for (int i = 0; i < body.length(); i++) {
            char ch = body.charAt(i);
            int pos = cyrillicAlphabet.indexOf(ch);
            if (pos == -1) {
                bBook[i + offs] = (byte) ch;
            } else {
                bBook[i + offs] = (byte) (0xC0 + pos);
            }
        }
    }

    // Returns true if the saved state was loaded successfully
    public boolean loadState() {
        // Reads the single record in the order saveState writes it. The leading version number
        // gates the later fields: above 7 the book name and e-mail address, above 8 horizontal
        // scroll, above 9 the page delay, above 10 justify, an unused int and rotation. New fields
        // must be appended on both sides and gated by a higher version. An IOException keeps
        // whatever was read so far and still returns true.
        try {
            // One record holds the whole state; saveState deletes the store first, so the first
            // record read is the current one.
            RecordStore store = RecordStore.openRecordStore("S", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            int i;
            if (enumeration.hasNextElement()) {
                byte[] data = enumeration.nextRecord();
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dos = new DataInputStream(bis);
                try {
                    int temp = dos.readInt();
                    position.readFrom(dos);
                    bookmarks.removeAllElements();
                    i = dos.readInt();
                    while (i-- > 0) {
                        Entry entry = new Entry();
                        entry.readFrom(dos);
                        bookmarks.addElement(entry);
                    }
                    fontFace = dos.readInt();
                    fontStyle = dos.readInt();
                    fontSize = dos.readInt();
                    colorTheme = dos.readInt();
                    showScrollBar = dos.readBoolean();
                    compactHeader = dos.readBoolean();
                    int size = dos.readInt();
                    // A stored size of 0 leaves textData unchanged, so the default notes text is
                    // built on the next load.
                    if (size > 0) {
                        textData = new byte[size];
                        dos.readFully(textData);
                    }
                    password = dos.readUTF();
                    if (temp > 7) {
                        bookName = dos.readUTF();
                        emailAddress = dos.readUTF();
                    }
                    if (temp > 8) {
                        horizontalScroll = dos.readBoolean();
                    }
                    if (temp > 9) {
                        autoPageDelay = dos.readInt();
                    }
                    if (temp > 10) {
                        justifyText = dos.readBoolean();
                        i = dos.readInt();
                        rotated = dos.readBoolean();
                        // Rotation may have changed, so the buffer is remade at the matching
                        // logical size.
                        backBuffer = Image.createImage(screenWidth(), screenHeight());
                    }
                    dos.close();
                    bis.close();
                } catch (IOException ie) {
                }
            }
            store.closeRecordStore();
            return true;
        } catch (RecordStoreException e) {
            try {
                RecordStore.deleteRecordStore("S");    // Roll back
            } catch (RecordStoreException ie) {
            }
            MainMenu.showAlert(25, 26, "", AlertType.ERROR, null);
        }
        return false;
    }

    /**
     * Size 20 marks this box as the password box in commandAction.
     */
    public void askPassword() {
        if (password != null && password.length() > 0) {
            openTextBox(39, "", 20, TextField.PASSWORD);
        }
    }

    // Returns true if save state operation completed successfully
    public static boolean saveState() {
        try {
            // Deleting first leaves exactly one record after the add below; a missing store is
            // ignored.
            RecordStore.deleteRecordStore("S");
        } catch (RecordStoreException re) {
        }
        try {
            RecordStore store = RecordStore.openRecordStore("S", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try {
                // Version 11 tells loadState that every gated field follows.
                dos.writeInt(11);
                position.writeTo(dos);
                int size = bookmarks.size();
                dos.writeInt(size);
                for (int i = 0; i < size; ++i) {
                    ((Entry) bookmarks.elementAt(i)).writeTo(dos);
                }
                dos.writeInt(fontFace);
                dos.writeInt(fontStyle);
                dos.writeInt(fontSize);
                dos.writeInt(colorTheme);
                dos.writeBoolean(showScrollBar);
                dos.writeBoolean(compactHeader);
                if (textData == null) {
                    dos.writeInt(0);
                } else {
                    dos.writeInt(textData.length);
                    dos.write(textData);
                }
                dos.writeUTF(password);
                dos.writeUTF(bookName);
                dos.writeUTF(emailAddress);
                dos.writeBoolean(horizontalScroll);
                dos.writeInt(autoPageDelay);
                dos.writeBoolean(justifyText);
                // Spacer int kept for the layout; loadState reads it into a loop variable and
                // discards it.
                dos.writeInt(0);
                dos.writeBoolean(rotated);
                dos.close();
                bos.close();
            } catch (IOException ie) {
            }
            // The record is added even after an IOException, so whatever was written before it is
            // saved.
            store.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            MainMenu.showAlert(25, 27, "", AlertType.ERROR, null);
            return false;
        }
        return true;
    }

    // Reads from the stream into buf until len or the end of the stream
    public static int readFully(InputStream is, byte[] buf, int off, int len) {
        // Returns the offset reached, not the bytes read in this call. Reading stops at the end of
        // the stream or once off reaches len; starting at 1 after a first byte already stored, the
        // result equals the total byte count.
        int bytesRead = 0;
        try {
            while (true) {
                bytesRead = is.read(buf, off, len - off);
                if (bytesRead == -1 || off >= len) {
                    break;
                }
                off += bytesRead;
            }
        } catch (IOException e) {
        }
        return off;
    }

    /**
     * Fills chapterBuffer with a resource file, or with the notes from textData when useBinary,
     * and returns the byte count. pictures is cleared and rebuilt from the file's tag table.
     * maxSize 0 means the whole buffer. If the buffer cannot be allocated, the result is 0.
     */
    private static int loadChapter(String chapterName, int maxSize, boolean useBinary) {
        // The tag table and text format: a first byte of 0 means a tag table follows, with records
        // of an int text offset, a UTF path, an int length and caption bytes, ended by an offset
        // of -1, and then the chapter text. Any other first byte is the first text byte.
        int tagPosition = 0;
        int bytesRead = 0;
        String msg = null;
        String tag = null;
        // Use the default notes text when none is stored
        if (useBinary && (textData == null || textData.length == 0)) {
            msg = (String) MainMenu.labels.elementAt(36);
            textData = new byte[msg.length()];
            writeChars(textData, 0, msg);
        }
        pictures.removeAllElements();
        InputStream is;
        if (useBinary) {
            is = new ByteArrayInputStream(textData);
        } else {
            is = bookmarks.getClass().getResourceAsStream(chapterName);
        }
        // A missing resource gives a null stream, and the method returns 0.
        if (is != null) {
            if (chapterBuffer == null) {
                try {
                    chapterBuffer = new byte[bufferSize];
                } catch (OutOfMemoryError e) {
                    chapterBuffer = null;
                    msg = null;
                    return 0;
                }
            }
            StringBuffer sb = new StringBuffer();
            try {
                chapterBuffer[0] = (byte) is.read();
                if (chapterBuffer[0] == '\0') {
                    // sb only collects a trace of the tags, shown as the chapter text if reading
                    // fails.
                    sb.append("Loading tags...\n");
                    DataInputStream dis = new DataInputStream(is);
                    while ((tagPosition = dis.readInt()) != -1) {
                        sb.append("pos=" + tagPosition + " ");
                        tag = dis.readUTF();
                        sb.append("path=" + tag + " ");
                        int sz = dis.readInt();
                        byte[] utf = new byte[sz];
                        dis.read(utf);
                        // Decode code page text
                        msg = decodeText(new String(utf));
                        sb.append("text=" + msg + "\n");
                        pictures.addElement(new Chapter(tagPosition, tag, msg));
                    }
                    bytesRead = readFully(is, chapterBuffer, 0, ((maxSize > 0) ? maxSize : bufferSize));
                } else {
                    // No tags file
                    sb.append("Loading chapter...\n");
                    // The first byte, already read, stays at index 0 and reading continues at 1.
                    bytesRead = readFully(is, chapterBuffer, 1, ((maxSize > 0) ? maxSize : bufferSize));
                }
                is.close();
            } catch (IOException ie) {
                // A read error is written into the buffer and returned as the chapter text, so the
                // reader shows the error and the tags read so far.
                String errMsg = "Error " + ie.getMessage() + "\n" + sb.toString();
                byte[] bytes = errMsg.getBytes();
                System.arraycopy(bytes, 0, chapterBuffer, 0, bytes.length);
                bytesRead = bytes.length;
                bytes = null;
            }
            msg = null;
            tag = null;
        }
        return bytesRead;
    }

    /**
     * Applies mapChar to every character; tag captions and the /t.t and /r.t lists pass through
     * it.
     */
    public static String decodeText(String text) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            buffer.append(mapChar(text.charAt(i)));
        }
        return buffer.toString();
    }

    /**
     * The 0xA8 and 0xB8 codes become the capital and small Io letters, the no-break space becomes
     * a space, 0x85 becomes an ellipsis, and 0xC0 to 0xFF map in order onto cyrillicAlphabet;
     * every other character is unchanged.
     */
    private static char mapChar(char ch) {
        if (ch == '\u00A8') {
            ch = '\u0401';
        } else if (ch == '\u00B8') {
            ch = '\u0451';
        } else if (ch == '\u00A0') {
            ch = ' ';
        } else if (ch == '\u0085') {
            ch = '\u2026';
        } else if (ch >= '\u00C0' && ch <= '\u00FF') {
            ch = cyrillicAlphabet.charAt(ch - '\u00C0');
        }
        return ch;
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences into a String. Any malformed continuation
     * or four-byte lead byte returns null, and reading stops at the first zero byte or at the end
     * of the stream.
     */
    private static String readUtf8(InputStream in) {
        StringBuffer s = new StringBuffer();
        int offset = 0, count = 0, b, c, c2, c3;
        try {
            while ((b = in.read()) > 0) {
                count++;
                c = b & 0xff;
                if (((count == 1) && (c == (byte) 0xef)) ||
                        ((count == 2) && (c == (byte) 0xbb)) ||
                        ((count == 3) && (c == (byte) 0xbf))) {
                    continue;
                }
                switch (c >> 4) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        // 0xxxxxxx
                        s.append((char) c);
                        break;
                    case 12:
                    case 13:
                        // 110x xxxx 10xx xxxx
                        c2 = in.read();
                        if ((c2 & 0xC0) != 0x80) {
                            return null;
                        }
                        s.append((char) (((c & 0x1F) << 6) |
                                ((c2 & 0x3F) << 0)));
                        break;
                    case 14:
                        // 1110 xxxx 10xx xxxx 10xx xxxx
                        c2 = in.read();
                        c3 = in.read();
                        if (((c2 & 0xC0) != 0x80) || ((c3 & 0xC0) != 0x80)) {
                            return null;
                        }
                        s.append((char) (((c & 0x0F) << 12) |
                                ((c2 & 0x3F) << 6) |
                                ((c3 & 0x3F) << 0)));
                        break;
                    default:
                        // 10xx xxxx, 1111 xxxx
                        return null;
                }
            }
        } catch (IOException e) {
            return null;
        }
        return s.toString();
    }

    // Reads '+'-separated strings from the file into the vector
    private static int splitByPlus(Vector vector, String path) {
        int len = loadChapter(path, 0, false);
        String sline = null;
        sline = decodeText(new String(chapterBuffer, 0, len));
        int start = 0;
        int x;
        String item;
        while ((x = sline.indexOf("+", start)) != -1) {
            item = sline.substring(start, x);
            vector.addElement(new String(item));
            start = x + 1;
        }
        item = sline.substring(start);
        vector.addElement(new String(item));
        sline = null;
        return len;
    }

    /**
     * OK and Cancel use labels 10 and 11. maxSize also tags the box's purpose for commandAction,
     * and mode sets the input constraint, such as e-mail or password.
     */
    private void openTextBox(int labelIndex, String contents, int maxSize, int mode) {
        textBox = new TextBox((String) MainMenu.labels.elementAt(labelIndex), contents, maxSize, mode);
        textBox.setCommandListener(this);
        textBox.addCommand(new Command((String) MainMenu.labels.elementAt(10), Command.OK, 1));
        textBox.addCommand(new Command((String) MainMenu.labels.elementAt(11), Command.CANCEL, 1));
        MIDlet1.display.setCurrent(textBox);
    }

    // Calculates beginning/end of
    // line at the current position
    private int findLineBoundary(boolean goUp) {
        // Going up, this returns the index just after the previous '\r', or 0. Going down, it
        // returns the index of the next '\r', or textLength - 1.
        int pos = position.level;
        if (goUp) {
            while (pos > 0) {
                if (textData[pos] == '\r') {
                    return pos + 1;
                }
                --pos;
            }
            return pos;
        } else {
            while (pos < (textLength - 1)) {
                if (textData[pos] == '\r') {
                    break;
                } else {
                    ++pos;
                }
            }
            return pos;
        }
    }

    /**
     * Removes the current note together with its '\r' and reloads the notes from the top. Example:
     * begin 10 and end 25 remove 16 bytes.
     */
    private void deleteNote() {
        int begin = findLineBoundary(true);
        int end = findLineBoundary(false);
        int sz = end - begin + 1;
        if (sz > 0) {
            int newSize = textData.length - sz;
            byte[] buffer = new byte[newSize];
            System.arraycopy(textData, 0, buffer, 0, begin);
            System.arraycopy(textData, end + 1, buffer, begin, dataLength - end - 1);
            textData = buffer;
            dataLength = loadChapter("", 0, true);
            position.level = position.rank = 0;
            bookText = new String(chapterBuffer, 0, dataLength);
            textLength = bookText.length();
            needsRepaint = true;
            repaint();
        }
    }

    /**
     * Returns null for any failure, such as a missing resource.
     */
    Image loadImage(String name) {
        Image newImage = null;
        try {
            newImage = Image.createImage(name);
        } catch (Exception e) {
        }
        return newImage;
    }

    /**
     * The intro moves on to the 3 s splash; the splash ends by showing previousScreen, unless
     * another screen, such as the password box, has replaced it.
     */
    private void onSplashDone() {
        // Any running timer is cancelled first, so a key press and the timer do not both move the
        // splash on.
        pageImage = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (screenState == STATE_INTRO) {
            pageImage = loadImage("/splash.png");
            screenState = STATE_SPLASH;
            timer = new Timer();
            timer.schedule(new TimerAction(this, false), 3000);
            repaint();
        } else {
            // Return to the previous screen, unless the password box has taken the splash's place
            screenState = STATE_READING;
            // The splash hands back the display only if it still owns it.
            if (display.getCurrent() == this) {
                display.setCurrent(previousScreen);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // INNER CLASS Chapter ///////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    public static class Chapter {
        public int position;
        public String path;
        public String text;

        Chapter(int position, String path, String text) {
            this.position = position;
            this.path = path;
            this.text = text;
        }
    }

}
