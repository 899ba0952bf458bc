/*
 * Shows the ReaderCanvas.bookmarks vector as a selectable list, with commands that open the chosen
 * entry, go back, or delete the chosen entry. refreshList must run before the list is shown.
 * commandAction uses the selected row directly as a vector index, so row i has to match element i.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class EntryList extends List implements CommandListener
	{
	/**
	 * Set by MIDlet1.showEntryList. It decides whether Back reopens the reader or returns to the
	 * main menu.
	 */
	public boolean fromReader;

	public EntryList()
		{
		super((String)MainMenu.labels.elementAt(1), List.IMPLICIT);

		setCommandListener(this);
		addCommand(new Command((String)MainMenu.labels.elementAt(2), Command.BACK, 1));
		addCommand(new Command((String)MainMenu.labels.elementAt(3), Command.ITEM, 1));
		addCommand(new Command((String)MainMenu.labels.elementAt(4), Command.SCREEN, 1));
		}
	public void refreshList()
		{
		while(size() > 0)
			{
			delete(0);
			}
		for(int i = 0; i < ReaderCanvas.bookmarks.size(); i++)
			{
			Entry current = (Entry)ReaderCanvas.bookmarks.elementAt(i);
			append(current.name + " " + MainMenu.getItemName(current.itemId), null);
			}
		}
	public void commandAction(Command c, Displayable s)
		{
		int currentIndex = getSelectedIndex();
		if((c == List.SELECT_COMMAND) || (c.getCommandType() == Command.ITEM))
			{
			if(currentIndex >= 0)
				{
				Entry current = (Entry)ReaderCanvas.bookmarks.elementAt(currentIndex);
				MIDlet1.instance.openEntry(current);
				}
			}
		else if(c.getCommandType() == Command.BACK)
			{
			if(fromReader)
				MIDlet1.instance.openEntry(null);
			else
				MIDlet1.instance.showMainMenu();
			}
		else if((c.getCommandType() == Command.SCREEN) && (currentIndex >= 0))
			{
			// Removing from both the vector and the list keeps row i pointing at vector element i.
			ReaderCanvas.bookmarks.removeElementAt(currentIndex);
			delete(currentIndex);
			}
		}
	}
