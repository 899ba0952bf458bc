/*
 * Posts two strings to a fixed HTTP endpoint on a background thread and reports the reply or error
 * as an alert over the reader canvas. Callers set emailAddress and noteBody, then call
 * startRequest, which refuses to start while an earlier request is still alive. The class also
 * supplies the table-driven CRC-16 used to tag the note and, from MainMenu, to check the content
 * resources.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;

public class ServerUploader implements Runnable
	{
	public String emailAddress, noteBody;
	private HttpConnection c = null;
	private Thread worker = null;

	public boolean isRunning()
		{
		return ((worker != null) && worker.isAlive());
		}
	public boolean startRequest()
		{
		if(isRunning())
			return false;

		// execute in a separate thread
		worker = new Thread(this);
		worker.start();

		return true;
		}
	public void run()
		{
		InputStream is = null;
		OutputStream os = null;

		int code;
		String errorMsg = null;

		try
			{
			c = (HttpConnection)Connector.open("https://www.upload.example/servlet/app.SM4");
			// Set the request method and headers
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Type", "application/octet-stream");
			c.setRequestProperty("Connection", "close");
    
			// Getting the output stream may flush the headers
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeUTF(emailAddress);
			dos.writeUTF(noteBody);
			dos.writeBoolean(false);
			dos.writeShort(crc16(noteBody.getBytes(), noteBody.getBytes().length));
			dos.close();
			bos.close();

			c.setRequestProperty("Content-Length", Integer.toString(bos.size()));
			os = c.openOutputStream();
			os.write(bos.toByteArray());

			// Getting the response code will open the connection,
			// send the request, and read the HTTP response headers.
			// The headers are stored until requested.
			code = c.getResponseCode();
			// On HTTP 200 the body is shown as an information alert. A short read gives the marker
			// 1-, and an unknown or zero length gives 2-.
			if (code == HttpConnection.HTTP_OK)
				{
				is = c.openInputStream();
				c.getType();
				int length = (int)c.getLength();
				if (length > 0) 
					{
					byte[] temp = new byte[length];
					if(ReaderCanvas.readFully(is, temp, 0, length) == length)
						{
						errorMsg = ReaderCanvas.decodeText(new String(temp));
						MainMenu.showAlert(44, -1, errorMsg, AlertType.INFO, MIDlet1.instance.controller);
						return;
						}
					else
						errorMsg = "1-";
					}
				else
					{
					errorMsg = "2-";
					}
				}
			else
				{
				// Any other status keeps up to 250 bytes of the error body and adds the marker 3-.
				// The numeric status code is appended to every non-exception error message.
				byte[] errData = new byte[250];
				is = c.openInputStream();
				int length = ReaderCanvas.readFully(is, errData, 0, errData.length);
				errorMsg = ReaderCanvas.decodeText(new String(errData, 0, length)) + " 3-";
				}
      	// Alert error message.
			String tempMsg = ((errorMsg != null) ? errorMsg : "") + code;
         MainMenu.showAlert(44, -1, tempMsg, AlertType.ERROR, MIDlet1.instance.controller);
         return;
			}
		catch(IOException e)
			{
			String tempMsg = e.toString();
         MainMenu.showAlert(44, -1, tempMsg, AlertType.ERROR, MIDlet1.instance.controller);
         return;
			}
		finally 
			{
			// Runs after each return above as well, closing the stream, the output and the
			// connection.
			try 
				{
				if (is != null) 
					is.close();
				if (os != null) 
					os.close();
				if (c != null) 
					c.close();
				} 
			catch (IOException ioe) 
				{ /* ignore */ }
			}
		}

	private static final int crcPolynomial = 0x1021;
	private static int crcTable[] = new int[256];
	/**
	 * For each byte value i, computes the remainder of i placed in the high byte under polynomial
	 * 0x1021, masking to 16 bits after each of the eight shifts.
	 */
	static
		{
		int crc;
		int c;

		for (int i = 0; i < 256; ++i)
			{
			crc = 0;
			c = (i << 8);

			for (int j = 0; j < 8; ++j)
				{
				if (((crc ^ c) & 0x8000) > 0)
					crc = ((crc << 1) ^ crcPolynomial);
				else
					crc = (crc << 1);

				c = (c << 1);
				crc &= 0xFFFF;
				}
			crcTable[i] = crc;
			}
		}
	/**
	 * Starts from 0xFFFF. For each of the first len bytes, it shifts the CRC left by 8 and XORs in
	 * the table entry for the old high byte and the data byte. With len 0 it returns
	 * (short)0xFFFF, which is -1.
	 */
	public static short crc16(byte buffer[], int len)
		{
		int crc = 0xFFFF;

		for (int i = 0; i < len; i++)
			{
			int h_crc = crc >> 8;
			h_crc &= 0xFF;
			crc = (((crc << 8) ^ crcTable[h_crc] ^ buffer[i]) & 0xFFFF);
			}
		return (short)crc;
		}  
	}
