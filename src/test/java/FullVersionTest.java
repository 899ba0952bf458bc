/*
 * Drives the full-version jobs of MIDlet1 through Phone: search, notes, sending notes to the
 * upload server, and the start-up password. Setup launches stubs/UploadServer.java as a child JVM
 * on a free port. It then points this JVM's proxy and trust store settings at that server, which
 * the MIDlet sees because Phone runs it in this same JVM. Each upload so lands in a mailbox file
 * under a temporary folder, which the tests read back. Each test opens the MIDlet and calls
 * Phone.full before using a full-version command.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Search, notes, sending notes and the password: the jobs of the full version. Each test begins
 * behind the DEMO check by setting the reader's fields (Phone.full). Notes go to the upload
 * server's stand-in in stubs/, reached through the JVM's proxy setting.
 */
public class FullVersionTest
	{
	/**
	 * The upload server's child process, destroyed after the last test.
	 */
	static Process server;
	/**
	 * Temporary folder handed to the server, which writes upload.p12 and one mailbox file per
	 * address into it.
	 */
	static File mailboxes;

	@BeforeClass
	public static void startUploadServer() throws Exception
		{
		// Binding port 0 lets the OS pick a free port; the probe socket closes again so the server
		// can bind that port itself.
		int port;
		try (ServerSocket probe = new ServerSocket(0))
			{
			port = probe.getLocalPort();
			}
		mailboxes = Files.createTempDirectory("mailboxes").toFile();
		// Runs the server with the same Java as the tests, in single-file source mode, so it needs
		// no separate compile.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		server = new ProcessBuilder(java, "stubs/UploadServer.java", "" + port, mailboxes.getPath()).redirectErrorStream(true).start();
		// Blocks until the server prints its first line, which it does only once the key store
		// exists and both of its sockets are bound, so the trust store set below is ready before
		// any upload.
		assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().startsWith("upload server"));
		// The stand-in takes the upload through a proxy's tunnel alone and refuses it in clear.
		for(String scheme : new String[] {"http", "https"})
			{
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", "" + port);
			}
		// The trust store is the server's own key store, so the MIDlet's TLS connection accepts
		// its certificate; the password matches the one the server uses.
		System.setProperty("javax.net.ssl.trustStore", new File(mailboxes, "upload.p12").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		}

	@AfterClass
	public static void stopUploadServer()
		{
		server.destroy();
		// The folder holds only flat files, so deleting its entries one level deep empties it
		// before the folder itself goes.
		for(File mailbox : mailboxes.listFiles())
			mailbox.delete();
		mailboxes.delete();
		}

	static String text()
		{
		// decodeText is called statically on the canvas's raw bookText and turns the shown chapter
		// into a String.
		return (String)Phone.invoke(null, Phone.classOf("ReaderCanvas"), "decodeText", Phone.field(Phone.reader(), "bookText"));
		}

	/** The notes chapter, reached as a user does: down past the last chapter's end. */
	static void openNotes()
		{
		Phone.open();
		Phone.full();
		Phone.select(1);
		// Pages down until chapter 4, the notes chapter that Phone.full places after the book's
		// three; the cap of 40 presses turns a layout that never reaches it into a failed assert
		// rather than an endless loop.
		for(int i = 0; i < 40 && ReaderTest.chapter() < 4; i++)
			Phone.gameKey(Canvas.DOWN);
		assertEquals(4, ReaderTest.chapter());
		}

	/** Waits until the search thread has found the text and the busy screen is gone. */
	static void searched(String what) throws Exception
		{
		// The search runs on its own thread, so the check is polled until showingMessage is false.
		Phone.waitFor(what, () -> Boolean.FALSE.equals(Phone.field(Phone.reader(), "showingMessage")));
		}

	static Alert answer() throws Exception
		{
		Phone.waitFor("the server's answer", () -> Phone.current() instanceof Alert);
		Alert alert = (Alert)Phone.current();
		// Every server answer comes as an Alert titled with label 44, for a success or an error
		// status alike.
		assertEquals(Phone.label(44), alert.getTitle());
		return alert;
		}

	@Test
	public void searchFindsAcrossChaptersForwardAndBackward() throws Exception
		{
		Phone.open();
		Phone.full();
		// Search is a full-version command, given by label 6 and priority 3.
		Phone.menuCommand(6, 3);
		Phone.type("АЛЬБАТРОС");
		searched("the first match");
		// The first match lies in chapter 2, so the search went on past the chapter it started in.
		assertEquals(2, ReaderTest.chapter());
		int first = ReaderTest.level();
		// level is the char offset where the match starts; readText returns the 9 chars of the
		// word from there, lowered so the book's case does not matter.
		assertEquals("альбатрос", ((String)Phone.call("readText", Integer.valueOf(first), Integer.valueOf(9))).toLowerCase());
		int[] pixel = new int[1];
		// The match starts the page, so the pixel at (1,1) falls inside its highlight.
		Phone.paint().getRGB(pixel, 0, 1, 1, 1, 1, 1);
		assertEquals("the match is highlighted", 0xFFFFA0, pixel[0] & 0xFFFFFF);

		// Three steps forward end in chapter 3, and three back return to the very first match.
		for(int i = 0; i < 3; i++)
			{
			Phone.gameKey(Canvas.DOWN);
			searched("the next match");
			}
		assertEquals(3, ReaderTest.chapter());
		for(int i = 0; i < 3; i++)
			{
			Phone.gameKey(Canvas.UP);
			searched("the match before");
			}
		assertEquals(2, ReaderTest.chapter());
		assertEquals(first, ReaderTest.level());
		// Key 5 ends the search mode.
		Phone.key(Canvas.KEY_NUM5);
		assertEquals(Boolean.FALSE, Phone.get("MIDlet1", "searching"));

		// Label 2 leaves the reader so the search command can be given on the main menu again.
		Phone.command(Phone.label(2));
		Phone.menuCommand(6, 3);
		Phone.type("ёжик");
		// A search that finds nothing runs to the end of the book and ends in an Alert titled
		// label 6 with label 28 as its text.
		Phone.waitFor("the end of the book", () -> Phone.current() instanceof Alert);
		assertEquals(Phone.label(6), ((Alert)Phone.current()).getTitle());
		assertEquals(Phone.label(28), ((Alert)Phone.current()).getString());
		}

	@Test
	public void notesAreAddedSentDeletedAndKept() throws Exception
		{
		openNotes();
		// With no notes yet, the notes chapter holds label 36 alone.
		assertEquals(Phone.label(36), text());
		Phone.command(Phone.label(37));
		Phone.type("первая заметка");
		// Key * on the reader opens the same note box that label 37 opened, as its title shows.
		Phone.key(Canvas.KEY_STAR);
		assertEquals(Phone.label(37), ((TextBox)Phone.current()).getTitle());
		Phone.type("вторая");
		// Each note starts with a date and time stamp and ends with \r; the newest note comes
		// first and label 36 stays last.
		assertTrue(text(), text().matches("\\d+/\\d+ \\d+:\\d\\d:\\d\\d> вторая\r\\d+/.*> первая заметка\r" + Pattern.quote(Phone.label(36))));
		assertTrue(ReaderTest.rank() > 0);
		// paint throws any fault from drawing the changed chapter instead of letting the host only
		// print it.
		Phone.paint();

		// Label 41 sends one note; the mailbox shows it is the newest one alone, with the newline
		// the server adds.
		Phone.command(Phone.label(41));
		assertEquals(Phone.label(43), ((TextBox)Phone.current()).getTitle());
		Phone.type("reader@example.org");
		answer();
		// The server appends each note to a file named after the address, decoded from
		// windows-1251 and written in UTF-8.
		String mailbox = new String(Files.readAllBytes(new File(mailboxes, "reader@example.org").toPath()), "UTF-8");
		assertTrue(mailbox, mailbox.matches("\\d+/\\d+ \\d+:\\d\\d:\\d\\d> вторая\n"));
		Phone.command("OK");

		// Label 38 deletes the newest note, leaving the first.
		Phone.command(Phone.label(38));
		assertTrue(text(), text().matches("\\d+/.*> первая заметка\r" + Pattern.quote(Phone.label(36))));
		Phone.paint();
		// The record store survives the restart, but the MIDlet's classes load anew, so Phone.full
		// must set its fields again; menu item 0 then resumes in chapter 4 without the deleted
		// note.
		Phone.restart();
		Phone.key(Canvas.KEY_NUM1);
		Phone.full();
		Phone.select(0);
		assertEquals(4, ReaderTest.chapter());
		assertTrue(text(), text().matches("\\d+/.*> первая заметка\r" + Pattern.quote(Phone.label(36))));
		}

	@Test
	public void allNotesAreSentAndAnEmptyAddressIsRefused() throws Exception
		{
		openNotes();
		Phone.command(Phone.label(37));
		Phone.type("одна");
		// Label 42 sends the notes chapter whole.
		Phone.command(Phone.label(42));
		Phone.type("all@example.org");
		// textData holds the chapter's bytes; the server reports the byte count it received, which
		// must equal this length.
		int size = ((byte[])Phone.get("ReaderCanvas", "textData")).length;
		assertEquals("Заметка (" + size + " байт) отправлена на адрес all@example.org", answer().getString());
		String mailbox = new String(Files.readAllBytes(new File(mailboxes, "all@example.org").toPath()), "UTF-8");
		// The whole chapter arrives with its \r separators kept, plus the server's newline.
		assertTrue(mailbox, mailbox.matches("\\d+/.*> одна\r" + Pattern.quote(Phone.label(36)) + "\n"));
		Phone.command("OK");

		Phone.command(Phone.label(42));
		// An empty address still reaches the server, which answers status 400, and the Alert shows
		// that code.
		Phone.type("");
		assertTrue(answer().getString().contains("400"));
		}

	@Test
	public void passwordIsAskedAtTheNextStart() throws Exception
		{
		Phone.open();
		Phone.full();
		// Label 39 with priority 5 sets a password, another full-version command.
		Phone.menuCommand(39, 5);
		assertEquals(Phone.label(39), ((TextBox)Phone.current()).getTitle());
		Phone.type("ключ");
		assertTrue(Phone.current() instanceof List);

		Phone.restart();
		// 3.3 s outlasts the splash, so the password box is the next screen.
		Thread.sleep(3300);
		TextBox box = (TextBox)Phone.current();
		assertEquals(Phone.label(39), box.getTitle());
		Phone.type("не тот");
		// A wrong password shows an Alert with label 40, and OK returns to the very same TextBox
		// so the user can try again.
		assertEquals(Phone.label(40), ((Alert)Phone.current()).getString());
		Phone.command("OK");
		assertSame(box, Phone.current());
		Phone.type("ключ");
		assertEquals("Свет на мысу", ((List)Phone.current()).getTitle());

		Phone.restart();
		// At the next start, label 11 on the password box ends the MIDlet.
		Phone.command(Phone.label(11));
		Phone.waitFor("the MIDlet to end", Phone::ended);
		}
	}
