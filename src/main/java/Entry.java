/*
 * Holds one bookmark entry, which is a name plus three ints, and serializes it to and from a data
 * stream. EntryList and MIDlet1 hand these objects to the reader canvas to reopen a position.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Entry
	{
	public int itemId = 1, level = 0, rank = 0;
	public String name = null;

	public Entry()
		{
		name = (String)MainMenu.labels.elementAt(0);
		}
	public Entry(Entry source)
		{
		name = (String)MainMenu.labels.elementAt(0);
		itemId = source.itemId; 
		level = source.level; 
      rank = source.rank;
		}

	/**
	 * Fields are read in the same order that writeTo writes them. Changing either order alone
	 * breaks data that is already stored.
	 */
	public void readFrom(DataInputStream dis) throws IOException
		{
		name = dis.readUTF();
		itemId = dis.readInt();
		level = dis.readInt();
      rank = dis.readInt();
		}
	public void writeTo(DataOutputStream dos) throws IOException
		{
		dos.writeUTF(name);
		dos.writeInt(itemId);
		dos.writeInt(level);
      dos.writeInt(rank);
		}
	}
