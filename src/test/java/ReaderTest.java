/*
 * Runs MIDlet1 through the emulator as a reader would: splash and menu, paging within and across
 * chapters, backward layout, the font, theme and auto paging keys, pictures, the scroll bar
 * setting and bookmarks. The helpers read ReaderCanvas's static position. Its level is the char
 * offset where the shown page starts, rank the offset where it ends, and itemId the chapter
 * number. Most checks compare these. Each test starts with Phone.start or Phone.open, so it gets a
 * fresh record store.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The start, reading, appearance, picture and bookmark jobs, run in the emulator as a user runs them. */
public class ReaderTest
	{
	static int level()
		{
		return ((Integer)Phone.get("ReaderCanvas", "position", "level")).intValue();
		}

	static int rank()
		{
		return ((Integer)Phone.get("ReaderCanvas", "position", "rank")).intValue();
		}

	static int chapter()
		{
		return ((Integer)Phone.get("ReaderCanvas", "position", "itemId")).intValue();
		}

	static int textLength()
		{
		return ((Integer)Phone.field(Phone.reader(), "textLength")).intValue();
		}

	/**
	 * reader reads an instance field of the canvas object, while canvas reads a static field of
	 * ReaderCanvas.
	 */
	static Object reader(String name)
		{
		return Phone.field(Phone.reader(), name);
		}

	static Object canvas(String name)
		{
		return Phone.get("ReaderCanvas", name);
		}

	@Test
	public void startShowsSplashThenMenuWithBookTitleAndChapters() throws Exception
		{
		Phone.start();
		assertSame(Phone.reader(), Phone.current());
		// With no key pressed the splash shows on the reading canvas, in screenState 1.
		assertEquals(1, ((Integer)reader("screenState")).intValue());
		// 3.3 s outlasts the splash; the menu then holds two items, label 13 and the one chapter
		// DEMO mode offers.
		Thread.sleep(3300);
		List menu = (List)Phone.current();
		assertEquals("Свет на мысу", menu.getTitle());
		assertEquals(2, menu.size());
		assertEquals(Phone.label(13), menu.getString(0));
		assertEquals("Глава первая. Мыс", menu.getString(1));
		}

	@Test
	public void readingPagesForwardAndBackAcrossChapters() throws Exception
		{
		Phone.open();
		Phone.select(1);
		assertSame(Phone.reader(), Phone.current());
		// rank right after opening is the end of the first page, where the next page must start.
		int firstEnd = rank();
		assertTrue(firstEnd > 0);
		Phone.gameKey(Canvas.DOWN);
		assertEquals(firstEnd, level());
		Phone.gameKey(Canvas.UP);
		assertEquals(0, level());
		assertEquals(firstEnd, rank());
		// A held key pages just as a press does.
		Phone.display().keyRepeated(((Canvas)Phone.reader()).getKeyCode(Canvas.DOWN));
		Phone.settle();
		assertEquals(firstEnd, level());

		// Lifting the DEMO limits lets paging run past chapter 1's end.
		Phone.full();
		// Pages until the shown page ends at the chapter's text length; one more DOWN crosses to
		// chapter 2 at offset 0, and UP returns to a page that ends at chapter 1's end.
		while(rank() < textLength())
			Phone.gameKey(Canvas.DOWN);
		Phone.gameKey(Canvas.DOWN);
		assertEquals(2, chapter());
		assertEquals(0, level());
		Phone.gameKey(Canvas.UP);
		assertEquals(1, chapter());
		assertEquals(textLength(), rank());
		}

	@Test
	public void pagesLaidOutBackwardMeetThoseLaidOutForward() throws Exception
		{
		Phone.open();
		Phone.select(1);
		// starts[0] stays 0, the first page's start; three DOWN presses fill the rest, each
		// strictly after the one before.
		int[] starts = new int[4];
		for(int i = 1; i < starts.length; i++)
			{
			Phone.gameKey(Canvas.DOWN);
			starts[i] = level();
			assertTrue(starts[i] > starts[i - 1]);
			}
		// A page found backward may hold a few more chars at its top, but it ends where the page
		// after it starts: no text is skipped or shown twice.
		for(int i = starts.length - 2; i >= 0; i--)
			{
			Phone.gameKey(Canvas.UP);
			assertTrue(level() <= starts[i]);
			assertEquals(starts[i + 1], rank());
			}
		// Paging back from the fourth page reaches offset 0 again.
		assertEquals(0, level());
		}

	@Test
	public void appearanceKeysChangeFontThemeAndPaging() throws Exception
		{
		Phone.open();
		Phone.select(1);
		// End of the first page at the starting font size, kept to compare with after the size
		// grows.
		int smallEnd = rank();
		// Key 1 steps the font style, here to underlined.
		Phone.key(Canvas.KEY_NUM1);
		assertEquals(Font.STYLE_UNDERLINED, ((Integer)canvas("fontStyle")).intValue());
		// Key 7 steps the size; a medium font fits less text, so the page ends earlier.
		Phone.key(Canvas.KEY_NUM7);
		assertEquals(Font.SIZE_MEDIUM, ((Integer)canvas("fontSize")).intValue());
		assertTrue(rank() < smallEnd);
		Phone.key(Canvas.KEY_NUM7);
		// Two more presses reach -8, a size at which fontImage is loaded, and one more wraps back
		// to small.
		Phone.key(Canvas.KEY_NUM7);
		assertEquals(-8, ((Integer)canvas("fontSize")).intValue());
		assertNotNull(canvas("fontImage"));
		Phone.key(Canvas.KEY_NUM7);
		assertEquals(Font.SIZE_SMALL, ((Integer)canvas("fontSize")).intValue());

		// Key 9 sets theme 1, whose colour shows at pixel (1,1).
		Phone.key(Canvas.KEY_NUM9);
		assertEquals(1, ((Integer)canvas("colorTheme")).intValue());
		int[] pixel = new int[1];
		Phone.paint().getRGB(pixel, 0, 1, 1, 1, 1, 1);
		assertEquals(0xC0C0FF, pixel[0] & 0xFFFFFF);

		Phone.gameKey(Canvas.DOWN);
		// Key 3 jumps from the second page back to the chapter's start.
		Phone.key(Canvas.KEY_NUM3);
		assertEquals(0, level());

		// With the delay at 2500 ms, key 0 starts auto paging, and a DOWN while it runs lowers the
		// delay to 2000.
		Phone.set("ReaderCanvas", "autoPageDelay", Integer.valueOf(2500));
		Phone.key(Canvas.KEY_NUM0);
		assertEquals(Boolean.TRUE, reader("autoPlay"));
		Phone.gameKey(Canvas.DOWN);
		assertEquals(2000, ((Integer)canvas("autoPageDelay")).intValue());
		final int start = level();
		Phone.waitFor("a page turned by the timer", () -> level() > start);
		// Redraws while auto paging is on start no timer of their own: one turn within a delay.
		for(int i = 0; i < 3; i++)
			Phone.key(Canvas.KEY_NUM9);
		// 2.3 s is longer than one 2000 ms delay but shorter than two, so exactly one turn lands
		// and the page starts where the one before it ended.
		int pageEnd = rank();
		Thread.sleep(2300);
		assertEquals(pageEnd, level());
		// Key 0 again stops auto paging, and no turn follows within the same wait.
		Phone.key(Canvas.KEY_NUM0);
		assertEquals(Boolean.FALSE, reader("autoPlay"));
		int stopped = level();
		Thread.sleep(2300);
		assertEquals(stopped, level());

		// Label 49 rotates the screen.
		Phone.command(Phone.label(49));
		assertEquals(Boolean.TRUE, canvas("rotated"));
		}

	@Test
	public void picturesOpenStepAndJumpToTheirPlace() throws Exception
		{
		Phone.open();
		Phone.select(1);
		// The chapter lists two pictures; the first is tied to offset 214, the second has a file
		// and a caption.
		Vector pictures = (Vector)canvas("pictures");
		assertEquals(2, pictures.size());
		assertEquals(214, ((Integer)Phone.field(pictures.elementAt(0), "position")).intValue());
		assertEquals("pic2.png", Phone.field(pictures.elementAt(1), "path"));
		assertEquals("Почтовый пароход", Phone.field(pictures.elementAt(1), "text"));
		// readText(offset, count) returns count chars of the chapter from offset.
		assertEquals("Маяк стоял", Phone.call("readText", Integer.valueOf(0), Integer.valueOf(10)));

		// Key 5 opens the picture view, screenState 4, at the first picture; DOWN steps to the
		// next, and 5 again returns to reading, screenState 3, at the second picture's place,
		// offset 1010.
		Phone.key(Canvas.KEY_NUM5);
		assertEquals(4, ((Integer)reader("screenState")).intValue());
		assertEquals(0, ((Integer)reader("pictureIndex")).intValue());
		assertNotNull(Phone.paint());
		Phone.gameKey(Canvas.DOWN);
		assertEquals(1, ((Integer)reader("pictureIndex")).intValue());
		Phone.key(Canvas.KEY_NUM5);
		assertEquals(3, ((Integer)reader("screenState")).intValue());
		assertEquals(1010, level());
		}

	@Test
	public void fivePastTheLastPictureTogglesTheScrollBarAndItIsKept() throws Exception
		{
		Phone.open();
		Phone.select(1);
		for(int i = 0; i < 3; i++)
			Phone.gameKey(Canvas.DOWN);
		// Three pages down are past the last picture's offset 1010, so key 5 finds no picture and
		// toggles the scroll bar, staying in screenState 3.
		assertTrue(level() > 1010);
		Phone.key(Canvas.KEY_NUM5);
		assertEquals(3, ((Integer)reader("screenState")).intValue());
		assertEquals(Boolean.FALSE, canvas("showScrollBar"));
		Phone.key(Canvas.KEY_NUM5);
		assertEquals(Boolean.TRUE, canvas("showScrollBar"));
		Phone.key(Canvas.KEY_NUM5);
		// saveState stores the setting; forcing the field to true before loadState shows that the
		// false value comes back from the store.
		Phone.call("saveState");
		Phone.set("ReaderCanvas", "showScrollBar", Boolean.TRUE);
		Phone.call("loadState");
		assertEquals(Boolean.FALSE, canvas("showScrollBar"));
		}

	@Test
	public void bookmarksAreAddedListedOpenedAndDeleted() throws Exception
		{
		Phone.open();
		Phone.select(1);
		Phone.gameKey(Canvas.DOWN);
		int place = level();
		// Key * on the reader asks for a bookmark name in a TextBox titled label 19.
		Phone.key(Canvas.KEY_STAR);
		assertEquals(Phone.label(19), ((TextBox)Phone.current()).getTitle());
		Phone.type("Маяк");
		// Key 3 returns to the chapter start so that opening the bookmark must move the place; #
		// then lists the bookmarks.
		Phone.key(Canvas.KEY_NUM3);
		Phone.key(Canvas.KEY_POUND);
		List list = (List)Phone.current();
		assertEquals(Phone.label(1), list.getTitle());
		// An entry shows its name, then the chapter title.
		assertEquals("Маяк Глава первая. Мыс", list.getString(0));
		Phone.select(0);
		assertSame(Phone.reader(), Phone.current());
		assertEquals(place, level());

		Phone.command(Phone.label(1));
		// Label 4 clears every bookmark, in the List and in the static Vector alike.
		Phone.command(Phone.label(4));
		assertEquals(0, ((List)Phone.current()).size());
		assertEquals(0, ((Vector)canvas("bookmarks")).size());
		Phone.command(Phone.label(2));
		assertSame(Phone.reader(), Phone.current());

		// The Vector is filled directly with 25 copies of the current position; one more * then
		// shows an Alert with labels 17 and 18 instead of the name box.
		Vector bookmarks = (Vector)canvas("bookmarks");
		Object mark = Phone.get("ReaderCanvas", "position");
		for(int i = 0; i < 25; i++)
			bookmarks.addElement(mark);
		Phone.key(Canvas.KEY_STAR);
		assertEquals(Phone.label(17), ((Alert)Phone.current()).getTitle());
		assertEquals(Phone.label(18), ((Alert)Phone.current()).getString());
		}
	}
