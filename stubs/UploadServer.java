// Stand-in for the upload server that ServerUploader posts notes to
// (https://www.upload.example/servlet/app.SM4), which can't be had here.
// Start: java stubs/UploadServer.java PORT FOLDER, then run the MIDlet with
// -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT so that its request comes here, and with
// -Djavax.net.ssl.trustStore=FOLDER/upload.p12 -Djavax.net.ssl.trustStorePassword=changeit so
// that it trusts this server's certificate. The port takes only a proxy's CONNECT: it tunnels
// to an HTTPS server holding a certificate for www.upload.example, made by keytool on the first
// start, and refuses a request in clear.
// It reads what ServerUploader.run writes (writeUTF address, writeUTF note, writeBoolean,
// writeShort CRC-16 of the note's bytes), checks the CRC, appends the note to the mailbox file
// FOLDER/<address> and answers with a windows-1251 text.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UploadServer
	{
	public static void main(String[] args) throws Exception
		{
		final File folder = new File(args[1]);
		folder.mkdirs();
		File store = new File(folder, "upload.p12");
		char[] password = "changeit".toCharArray();
		if(!store.exists())
			{
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			new ProcessBuilder(keytool, "-genkeypair", "-alias", "upload", "-keyalg", "RSA", "-validity", "3650",
				"-dname", "CN=www.upload.example", "-ext", "SAN=dns:www.upload.example",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(password))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
			}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store))
			{
			keys.load(in, password);
			}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> answer(exchange, folder));
		server.start();
		ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("upload server on port " + args[0] + ", mailboxes in " + folder + ", certificate in " + store);
		while(true)
			{
			Socket client = proxy.accept();
			new Thread(() -> tunnel(client, server.getAddress().getPort())).start();
			}
		}

	// Answers a proxy's CONNECT and then carries the bytes both ways between the MIDlet and the
	// HTTPS server; any other request is refused.
	static void tunnel(Socket client, int port)
		{
		try (client)
			{
			StringBuilder head = new StringBuilder();
			int b;
			while(head.indexOf("\r\n\r\n") < 0 && (b = client.getInputStream().read()) != -1)
				head.append((char)b);
			if(!head.toString().startsWith("CONNECT "))
				{
				client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
				return;
				}
			try (Socket server = new Socket("127.0.0.1", port))
				{
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
				Thread back = new Thread(() -> copy(server, client));
				back.start();
				copy(client, server);
				back.join();
				}
			}
		catch(IOException | InterruptedException e)
			{
			}
		}

	static void copy(Socket from, Socket to)
		{
		try
			{
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
			}
		catch(IOException e)
			{
			}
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
