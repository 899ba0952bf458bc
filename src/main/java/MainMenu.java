/*
 * Builds and drives the main list: a first row that opens the saved position, then one row per
 * numbered resource found in the jar. Which commands are added depends on whether a checksum of
 * those resources matches ReaderCanvas.initialChapter. Commands are told apart by priority,
 * because most of them share Command.OK. The same listener also serves the settings form and a
 * text box reused for search and password entry. All text comes from the static vectors below,
 * which must be filled before any screen is built.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class MainMenu extends List implements CommandListener
	{
	/**
	 * Element 0 is used as the title, element 1 as the message for the priority-7 command, and
	 * element k+1 as the name of item k (see getItemName).
	 */
	public static Vector itemNames = new Vector();
	public static Vector labels = new Vector();

	private TextBox inputBox = null;
	private SettingsForm settingsForm = null;

	public MainMenu(String title)
		{
		super(title, List.IMPLICIT);
      setCommandListener(this);
		}
	/**
	 * Probes the resources /1.t, /2.t and so on until one is missing. For each resource found it
	 * appends a row and adds the bytes from one read of up to 128 bytes to initStream. Example: if
	 * /1.t to /3.t exist, rows 1 to 3 are added and index stops at 4.
	 */
	public void buildMenu()
		{
		int index = 1;

		// delete old contents
		while(size() > 0)
			{
			delete(0);
			}

      append((String)labels.elementAt(13), null);

		ByteArrayOutputStream initStream = new ByteArrayOutputStream();
		while(true)
			{
			String sectionDir = new StringBuffer().append("/").append(index).append(".t").toString();
			InputStream is = getClass().getResourceAsStream(sectionDir);
			if(is == null)
				{
				try
					{
					initStream.close();
					}
				catch(IOException e)
					{}

				addCommand(new Command((String)labels.elementAt(3), Command.OK, 1));
  				addCommand(new Command((String)labels.elementAt(1), Command.OK, 2));
				// Trial mode stays on unless a stored checksum exists (not -1) and equals the
				// CRC-16 of the collected resource bytes.
				ReaderCanvas.trialMode = true;
				if((ReaderCanvas.initialChapter != -1) && 
					(ServerUploader.crc16(initStream.toByteArray(), initStream.toByteArray().length) == ReaderCanvas.initialChapter))
					{
					ReaderCanvas.trialMode = false;
					}
				
				if(!ReaderCanvas.trialMode)
					{
					addCommand(new Command((String)labels.elementAt(6), Command.OK, 3));
					addCommand(new Command((String)labels.elementAt(39), Command.OK, 5));  
					}
				else
					{
					// In trial mode the menu is cut to row 0 plus item 1, and index is reset to 2.
					// Example: with four resources, index 5 becomes 2 and rows 2 to 4 are deleted.
					ReaderCanvas.bufferSize = 10 * 1024;
					if(index > 2)
						{
						while(size() > 2)
							{
							delete(2);
							}
						index = 2;
						}
					}
				addCommand(new Command((String)labels.elementAt(30), Command.OK, 4));
  				addCommand(new Command((String)labels.elementAt(7), Command.OK, 6));
				addCommand(new Command((String)labels.elementAt(8), Command.OK, 7));
				addCommand(new Command((String)labels.elementAt(9), Command.OK, 8));
				addCommand(new Command((String)labels.elementAt(12), Command.EXIT, 9));
				// One past the highest item number left on the menu, e.g. 4 when items 1 to 3 are
				// shown.
				ReaderCanvas.contentsIndex = index;
				return;
				}
			byte[] buffer = new byte[128];
			int length = 0;
			try
				{
				length = is.read(buffer);
				initStream.write(buffer, 0, length);
				is.close();
				}
			catch(IOException e)
				{
				}
			append(getItemName(index), null);
			++index;
			}
		}
	/**
	 * The settings form and input box are checked first because their own commands also have
	 * priority 1. Without that order, they would fall into the item-selection branch.
	 */
	public void commandAction(Command c, Displayable s)
		{
		if(s == settingsForm)
			{
         // settings changes are made
         ReaderCanvas.compactHeader = settingsForm.modeGroup.getSelectedIndex() == 1;

         // A one-element array is enough because each multiple-choice group has a single option.
         boolean selected[] = new boolean[1];

         settingsForm.flagsGroup.getSelectedFlags(selected);
         ReaderCanvas.horizontalScroll = selected[0];

         settingsForm.featureGroup.getSelectedFlags(selected);
         ReaderCanvas.justifyText = selected[0];

			// save preferences
			ReaderCanvas.saveState();

         MIDlet1.display.setCurrent(this);
         }
      else if(s == inputBox)
			{
			// input box finished
			MIDlet1.display.setCurrent(this);
			String resultString = inputBox.getString();

			if(c.getCommandType() == Command.OK)
				{
				// A maximum size of 30 marks the search box; the password box is created with 20.
				if(inputBox.getMaxSize() == 30)
					{
					if((resultString != null) && (resultString.length() > 0))
						{
						MIDlet1.searching = true;
               			MIDlet1.searchText = resultString.toLowerCase();
						// The text is lower-cased first, then passed through normalize, so the
						// search text is held in one form.
						MIDlet1.searchText = normalize(MIDlet1.searchText);
						MIDlet1.searchForward = true;
						// The search starts at chapter 1 and moves forward.
						MIDlet1.instance.continueSearch(1);
						}
					}
				else
					{
					// Any string is stored as the password, including an empty one, and saved at
					// once.
					ReaderCanvas.password = resultString;
					ReaderCanvas.saveState();
					}
				}
			// Cleared so that a later event cannot match a box that is already finished.
			inputBox = null;
			}
		else if((c == List.SELECT_COMMAND) || (c.getPriority() == 1))
			{
			// The selected row becomes the item number, and row 0 means the saved position.
			int currentIndex = getSelectedIndex();
			MIDlet1.instance.selectItem(currentIndex);
			}
		else if(c.getPriority() == 2)
			{
			// bookmarks
			MIDlet1.instance.showEntryList(false);
			}
		else if(c.getPriority() == 6)
			{
			showAlert(7, 14, "", AlertType.INFO, this);
			}
		else if((c.getPriority() == 3) || (c.getPriority() == 5))
			{
			// search or password
			if(c.getPriority() == 3)
				{
				// search
				inputBox = new TextBox((String)labels.elementAt(6), MIDlet1.searchText, 30, TextField.ANY);
				}
			else
				{
				inputBox = new TextBox((String)labels.elementAt(39), "", 20, TextField.ANY);
				}
			inputBox.setCommandListener(this);
  			inputBox.addCommand(new Command((String)labels.elementAt(10), Command.OK, 1));
			inputBox.addCommand(new Command((String)labels.elementAt(11), Command.CANCEL, 1));
			MIDlet1.display.setCurrent(inputBox);
			}
		else if(c.getPriority() == 4)
			{
			// settings
			settingsForm = new SettingsForm();
         		settingsForm.setCommandListener(this);
         		settingsForm.addCommand(new Command((String)labels.elementAt(2), Command.BACK, 1));
         		settingsForm.loadSettings();
         		MIDlet1.display.setCurrent(settingsForm);
			}
		else if(c.getPriority() == 7)
			{
			String tempMsg = null;
			if(itemNames.size() > 1)
				{
				tempMsg = (String)itemNames.elementAt(1);
				}
			else
				{
				tempMsg = (String)labels.elementAt(15);
				}
			// A message index of -1 shows tempMsg without a label prefix.
			showAlert(8, -1, tempMsg, AlertType.INFO, this);
			}
		else if(c.getPriority() == 8)
			{
			String demoMsg = " ";
			if(ReaderCanvas.trialMode)
				demoMsg = " [DEMO] ";
			String tempMsg = demoMsg + "для мобильных устройств с Java, ExampleSoft (C) 2003-2005 John Doe";
			showAlert(9, 34, tempMsg, AlertType.INFO, this);
			}
		else if(c.getCommandType() == Command.EXIT)
			{
			MIDlet1.exitApp();
			}
		}
	/**
	 * Replaces each character found at positions 0 to 31 of ReaderCanvas.cyrillicAlphabet with the
	 * character 32 positions later and leaves all other characters unchanged. Example: the
	 * character at position 5 becomes the one at position 37.
	 */
	private static String normalize(String source)
		{
		StringBuffer result = new StringBuffer();

		for(int i = 0; i < source.length(); ++i)
			{
			char temp = source.charAt(i);
			int index = ReaderCanvas.cyrillicAlphabet.indexOf(temp);
			if((index >= 0) && (index < 32))
				{
				temp = ReaderCanvas.cyrillicAlphabet.charAt(index + 32);
				}
			result.append(temp);
			}
		return result.toString();
		}
	/**
	 * Looks up itemNames[itemId + 1]. If that element is out of range, null or empty, it returns
	 * label 5 followed by the number. Example: item 3 with a vector of size 3 gives label 5 plus
	 * "3".
	 */
	public static String getItemName(int itemId)
		{
		if((MainMenu.itemNames.size() > (itemId + 1)) && 
			(((String)MainMenu.itemNames.elementAt(itemId + 1)) != null) && 
         	(((String)MainMenu.itemNames.elementAt(itemId + 1)).length() > 0))
			{
			return new String((String)MainMenu.itemNames.elementAt(itemId + 1));
			}
		else
			{
			return ((String)labels.elementAt(5)) + (itemId);
			}
		}
	/**
	 * title and message are indexes into labels, and the message label is prefixed to tempMsg. The
	 * alert stays until dismissed, then shows back if one was given.
	 */
	public static void showAlert(int title, int message, String tempMsg, AlertType alertType, Displayable back)
		{
		if(message >= 0)
			{
			tempMsg = (String)labels.elementAt(message) + tempMsg;
			}
		Alert alert = new Alert((String)labels.elementAt(title), tempMsg, null, alertType);
      	alert.setTimeout(Alert.FOREVER);
      	if(back == null)
        		MIDlet1.display.setCurrent(alert);
      	else
        		MIDlet1.display.setCurrent(alert, back);
		}
	}
