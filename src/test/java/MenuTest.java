/*
 * Checks the main menu's own jobs in the emulator: the settings form, the help and about alerts,
 * exit and pause, and the DEMO limits. Settings are changed by setting the form's ChoiceGroups
 * directly and are confirmed with the label 2 command. Restarts keep the record store, so
 * ReaderCanvas values read afterwards show what was saved and loaded. No test here calls
 * Phone.full, so every test runs as the DEMO version.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** The main menu's settings, alerts, exit and pause, the saved state, and the DEMO check. */
public class MenuTest
	{
	@Test
	public void settingsAreAppliedAndKept() throws Exception
		{
		Phone.open();
		// Label 30 opens the settings Form.
		Phone.command(Phone.label(30));
		Form form = (Form)Phone.current();
		assertEquals(Phone.label(30), form.getTitle());
		((ChoiceGroup)Phone.field(form, "modeGroup")).setSelectedIndex(1, true);
		((ChoiceGroup)Phone.field(form, "flagsGroup")).setSelectedFlags(new boolean[] {true});
		((ChoiceGroup)Phone.field(form, "featureGroup")).setSelectedFlags(new boolean[] {false});
		// Label 2 applies the choices and returns to the menu.
		Phone.command(Phone.label(2));
		assertTrue(Phone.current() instanceof List);

		Phone.restart();
		// Key 1 skips the splash after the restart; the values read next were loaded from the
		// store by the new class loader.
		Phone.key(Canvas.KEY_NUM1);
		assertEquals(Boolean.TRUE, ReaderTest.canvas("compactHeader"));
		assertEquals(Boolean.TRUE, ReaderTest.canvas("horizontalScroll"));
		assertEquals(Boolean.FALSE, ReaderTest.canvas("justifyText"));
		Phone.select(1);
		Phone.gameKey(Canvas.RIGHT);
		// One right step scrolls by half the canvas width, and left brings scrollX back to 0.
		int half = ((Canvas)Phone.reader()).getWidth() / 2;
		assertEquals(half, ((Integer)Phone.field(Phone.reader(), "scrollX")).intValue());
		Phone.gameKey(Canvas.LEFT);
		assertEquals(0, ((Integer)Phone.field(Phone.reader(), "scrollX")).intValue());
		// With horizontal scroll a line runs to its paragraph's end, and a compact header scrolls
		// line by line: down moves to the second paragraph, which starts at char 214.
		Phone.gameKey(Canvas.DOWN);
		assertEquals(214, ReaderTest.level());
		}

	@Test
	public void helpAndAboutAlerts() throws Exception
		{
		Phone.open();
		// Label 7 opens an Alert whose text is label 14.
		Phone.command(Phone.label(7));
		assertEquals(Phone.label(14), ((Alert)Phone.current()).getString());
		Phone.command("OK");
		Phone.command(Phone.label(8));
		assertTrue(((Alert)Phone.current()).getString().startsWith("Короткая повесть"));
		Phone.command("OK");
		Phone.command(Phone.label(9));
		Alert about = (Alert)Phone.current();
		assertEquals(Phone.label(9), about.getTitle());
		// The about text puts [DEMO] right after label 34.
		assertTrue(about.getString(), about.getString().startsWith(Phone.label(34) + " [DEMO] "));
		Phone.command("OK");
		assertTrue(Phone.current() instanceof List);
		}

	@Test
	public void exitAndPauseKeepThePlace() throws Exception
		{
		Phone.open();
		Phone.select(1);
		Phone.gameKey(Canvas.DOWN);
		int place = ReaderTest.level();
		// Key 9 changes the colour theme, so the restart below can show it was saved along with
		// the place.
		Phone.key(Canvas.KEY_NUM9);
		// pauseApp is called the way the host would; the menu must be showing afterwards.
		Phone.midlet().getClass().getMethod("pauseApp").invoke(Phone.midlet());
		assertTrue(Phone.current() instanceof List);
		// Label 12 exits; waitFor returns once the host's launcher replaces MIDlet1.
		Phone.command(Phone.label(12));
		Phone.waitFor("the MIDlet to end", Phone::ended);

		Phone.restart();
		Phone.key(Canvas.KEY_NUM1);
		assertEquals(1, ((Integer)ReaderTest.canvas("colorTheme")).intValue());
		// Menu item 0 resumes reading in chapter 1 at the page left.
		Phone.select(0);
		assertSame(Phone.reader(), Phone.current());
		assertEquals(1, ReaderTest.chapter());
		assertEquals(place, ReaderTest.level());
		}

	@Test
	public void demoOffersOnlyTheFirstChapter() throws Exception
		{
		Phone.open();
		// DEMO mode keeps a 10 KiB buffer.
		assertEquals(Boolean.TRUE, ReaderTest.canvas("trialMode"));
		assertEquals(10 * 1024, ((Integer)ReaderTest.canvas("bufferSize")).intValue());
		// getCommands is read by reflection; neither label 6 nor label 39, both full-version
		// commands, may appear.
		Vector commands = (Vector)Phone.invoke(Phone.current(), Displayable.class, "getCommands");
		for(int i = 0; i < commands.size(); i++)
			{
			String label = ((Command)commands.elementAt(i)).getLabel();
			assertFalse(label.equals(Phone.label(6)) || label.equals(Phone.label(39)));
			}
		Phone.select(1);
		// Ten pages down cannot leave chapter 1; the shown page ends at textLength, the chapter's
		// end.
		for(int i = 0; i < 10; i++)
			Phone.gameKey(Canvas.DOWN);
		assertEquals(1, ReaderTest.chapter());
		assertEquals(ReaderTest.textLength(), ReaderTest.rank());
		// the notes chapter comes after the one chapter offered, and stays closed too
		assertEquals(Boolean.FALSE, Phone.call("openChapter", Integer.valueOf(2), null));
		assertEquals(1, ReaderTest.chapter());
		}
	}
