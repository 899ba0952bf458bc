// Stand-in for the upload server that ServerUploader posts notes to
// (http://www.upload.example/servlet/app.SM4), which can't be had here.
// Start: java stubs/UploadServer.java PORT FOLDER, then run the MIDlet with
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT so that its request comes here.
// It reads what ServerUploader.run writes (writeUTF address, writeUTF note, writeBoolean,
// writeShort CRC-16 of the note's bytes), checks the CRC, appends the note to the mailbox file
// FOLDER/<address> and answers with a windows-1251 text.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class UploadServer
	{
	public static void main(String[] args) throws IOException
		{
		final File folder = new File(args[1]);
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> answer(exchange, folder));
		server.start();
		System.out.println("upload server on port " + args[0] + ", mailboxes in " + folder);
		}

	static void answer(HttpExchange exchange, File folder) throws IOException
		{
		int status = 200;
		String text;
		try
			{
			DataInputStream in = new DataInputStream(exchange.getRequestBody());
			String address = in.readUTF();
			String note = in.readUTF();
			in.readBoolean();
			short crc = in.readShort();
			// The MIDlet sends each byte of the note as a char of the same value.
			byte[] bytes = note.getBytes("ISO-8859-1");
			if(address.length() == 0)
				{
				status = 400;
				text = "Не указан адрес";
				}
			else if(crc16(bytes) != crc)
				{
				status = 400;
				text = "Заметка повреждена";
				}
			else
				{
				try (OutputStream mailbox = new FileOutputStream(new File(folder, address), true))
					{
					mailbox.write((new String(bytes, "windows-1251") + "\n").getBytes("UTF-8"));
					}
				text = "Заметка (" + bytes.length + " байт) отправлена на адрес " + address;
				}
			}
		catch(IOException e)
			{
			status = 500;
			text = "Ошибка: " + e.getMessage();
			}
		byte[] body = text.getBytes("windows-1251");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
		}

	// CRC-16 with polynomial 0x1021 and start value 0xFFFF, each byte taken as ServerUploader.crc16
	// takes it: signed, so a byte above 0x7F sets the high bits before the mask.
	static short crc16(byte[] buffer)
		{
		int crc = 0xFFFF;
		for(byte b : buffer)
			crc = (((crc << 8) ^ table((crc >> 8) & 0xFF) ^ b) & 0xFFFF);
		return (short)crc;
		}

	static int table(int i)
		{
		int crc = 0;
		int c = i << 8;
		for(int j = 0; j < 8; j++)
			{
			crc = (((crc ^ c) & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
			c <<= 1;
			crc &= 0xFFFF;
			}
		return crc;
		}
	}
