import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Entry
	{
	public int chapter = 1, start = 0, end = 0;
	public String name = null;

	public Entry()
		{
		name = (String)MainMenu.labels.elementAt(0);
		}
	public Entry(Entry source)
		{
		name = (String)MainMenu.labels.elementAt(0);
		chapter = source.chapter; 
		start = source.start; 
      end = source.end;
		}

	public void readFrom(DataInputStream dis) throws IOException
		{
		name = dis.readUTF();
		chapter = dis.readInt();
		start = dis.readInt();
      end = dis.readInt();
		}
	public void writeTo(DataOutputStream dos) throws IOException
		{
		dos.writeUTF(name);
		dos.writeInt(chapter);
		dos.writeInt(start);
      dos.writeInt(end);
		}
	}
