/*
 * Acts as the MIDlet entry point and the switcher between screens. startApp builds the reader
 * canvas, the bookmark list and the main menu, restores saved state, builds the menu rows, then
 * calls the canvas's showSplash and askPassword. Other classes reach it through the static
 * instance and share search state through its static fields. Pausing or opening the main menu
 * saves state.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDlet1 extends MIDlet
	{
	public static MIDlet1 instance;
	public ReaderCanvas controller = null;
	private MainMenu mainMenu = null;
	private EntryList entryList = null;

	public static boolean searching = false;
	public static String searchText = "";
	public static boolean searchForward = true;
	public static Display display = null;

	public MIDlet1()
		{
		instance = this;
		}
	public void startApp()
		{
		controller = new ReaderCanvas();
		entryList = new EntryList();
		String title = null;
		if(MainMenu.itemNames.size() > 0)
			{
			title = (String)MainMenu.itemNames.elementAt(0);
			}
		else
			{
			title = (String)MainMenu.labels.elementAt(24);
			}
		mainMenu = new MainMenu(title);

		// restore previous state
		controller.loadState();

		mainMenu.buildMenu();
		display = Display.getDisplay(this);

		controller.showSplash(display, mainMenu, title);
		controller.askPassword();
		}
	public void pauseApp()
		{
		controller.autoPlay = false;
		controller.showingMessage = false;
		searching = false;
		showMainMenu();
		}
	public void destroyApp(boolean unconditional)
		{
		ReaderCanvas.saveState(); 
		}
	/**
	 * Saves state through destroyApp before notifying the platform, then clears the shared
	 * instance.
	 */
	public static void exitApp()
		{
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
		}

	/**
	 * A positive number opens that chapter. Zero or less, such as the menu's first row at index 0,
	 * calls openPosition with a null entry instead.
	 */
	public boolean selectItem(int itemNum)
		{
		if(itemNum > 0)
			{
			return (controller.openChapter(itemNum, null));
			}
		else
			{
			return (controller.openPosition((Entry)null));
			}
		}
	public void openEntry(Entry current)
		{
		searching = false;
		controller.openPosition(current);
		}
	public void showMainMenu()
		{
		ReaderCanvas.saveState(); 

		display.setCurrent(mainMenu);
		}
	public void showEntryList(boolean fromReader)
		{
		entryList.fromReader = fromReader;
		entryList.refreshList();
		display.setCurrent(entryList);
		}
	/**
	 * Called with 1 to start a search. If the chapter is 0 or less, or selectItem returns false,
	 * the search ends and a not-found alert is shown over the main menu.
	 */
	public void continueSearch(int chapter)
		{
		if(searching)
			{
			if(chapter > 0)
				{
				if(selectItem(chapter))
					return;
				}
			// the search text was not found
			controller.showingMessage = false;
			searching = false;
			MainMenu.showAlert(6, 28, "", AlertType.INFO, mainMenu);
			}
		}
	}
