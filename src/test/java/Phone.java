import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs MIDlet1 in MicroEmulator's headless host, with its own MIDlet class loader and memory RMS,
 * and works it as a phone's keys and soft keys would. The MIDlet's classes live in that class
 * loader, so their fields are reached by name.
 */
public class Phone
	{
	static boolean hostStarted = false;

	/** Starts MIDlet1 anew, with an empty record store; the host starts once. */
	public static void start()
		{
		if(!hostStarted)
			{
			hostStarted = true;
			Headless.main(new String[] {"--quiet", "MIDlet1"});
			settle();
			return;
			}
		MIDletBridge.notifyDestroyed();
		MIDletBridge.getRecordStoreManager().deleteStores();
		restart();
		}

	/** Starts MIDlet1 and skips its splash with a key, as a user may. */
	public static void open()
		{
		start();
		key(Canvas.KEY_NUM1);
		}

	/**
	 * Sets the reader's fields as the full version has them: no DEMO mode, and the notes chapter
	 * after the three chapters that the book ships. The DEMO check itself is left as it is.
	 */
	public static void full()
		{
		set("ReaderCanvas", "trialMode", Boolean.FALSE);
		set("ReaderCanvas", "contentsIndex", Integer.valueOf(4));
		}

	/** Waits up to ten seconds for the condition, then fails with the message. */
	public static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception
		{
		for(int i = 0; i < 200; i++)
			{
			settle();
			if(condition.call().booleanValue())
				return;
			Thread.sleep(50);
			}
		throw new AssertionError("timed out waiting for " + what);
		}

	/** Starts MIDlet1 again in the same host, in a new class loader; the record store stays. */
	public static void restart()
		{
		((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
		settle();
		}

	public static MIDlet midlet()
		{
		return MIDletBridge.getCurrentMIDlet();
		}

	/** True once MIDlet1 has ended and the host's launcher has taken its place. */
	public static boolean ended()
		{
		return (midlet() == null) || !midlet().getClass().getName().equals("MIDlet1");
		}

	/** The display of the running MIDlet, or null while none runs. */
	static DisplayAccess display()
		{
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		return (access == null) ? null : access.getDisplayAccess();
		}

	/** Waits until the host has handled every event queued so far, paints included. */
	public static void settle()
		{
		for(int i = 0; i < 3 && display() != null; i++)
			{
			final CountDownLatch done = new CountDownLatch(1);
			display().getDisplay().callSerially(new Runnable()
				{
				public void run()
					{
					done.countDown();
					}
				});
			try
				{
				done.await(5, TimeUnit.SECONDS);
				Thread.sleep(50);
				}
			catch(InterruptedException e)
				{
				throw new RuntimeException(e);
				}
			}
		}

	public static Displayable current()
		{
		settle();
		return display().getCurrent();
		}

	/** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT) on the reading screen. */
	public static void gameKey(int action)
		{
		key(((Canvas)reader()).getKeyCode(action));
		}

	public static void key(int keyCode)
		{
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		settle();
		}

	/** Gives the current screen the command that carries this label, as its soft key would. */
	public static void command(String label)
		{
		Displayable screen = current();
		Vector commands = (Vector)invoke(screen, Displayable.class, "getCommands");
		for(int i = 0; i < commands.size(); i++)
			{
			Command c = (Command)commands.elementAt(i);
			if(c.getLabel().equals(label))
				{
				act(c, screen);
				return;
				}
			}
		throw new AssertionError("no command " + label + " on " + screen.getTitle());
		}

	/**
	 * Gives the main menu one of its commands that only the full version offers, as its soft key
	 * would: MainMenu tells them apart by label and priority.
	 */
	public static void menuCommand(int label, int priority)
		{
		act(new Command(label(label), Command.OK, priority), current());
		}

	public static void select(int index)
		{
		List list = (List)current();
		list.setSelectedIndex(index, true);
		act(List.SELECT_COMMAND, list);
		}

	/** Hands a command to the screen on the host's event thread, as a soft key does. */
	static void act(final Command c, final Displayable screen)
		{
		display().getDisplay().callSerially(new Runnable()
			{
			public void run()
				{
				display().commandAction(c, screen);
				}
			});
		settle();
		}

	/** Types the text into the current text box and presses its OK command. */
	public static void type(String text)
		{
		((TextBox)current()).setString(text);
		command(label(10));
		}

	public static String label(int index)
		{
		return (String)((Vector)get("MainMenu", "labels")).elementAt(index);
		}

	/** The reading canvas. */
	public static Object reader()
		{
		return get("MIDlet1", "instance", "controller");
		}

	static Class classOf(String className)
		{
		try
			{
			return midlet().getClass().getClassLoader().loadClass(className);
			}
		catch(ClassNotFoundException e)
			{
			throw new RuntimeException(e);
			}
		}

	static Field field(Class c, String name) throws NoSuchFieldException
		{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
		}

	/** Reads a static field of the MIDlet's class, then fields of what it holds. */
	public static Object get(String className, String name, String... path)
		{
		try
			{
			Object value = field(classOf(className), name).get(null);
			for(int i = 0; i < path.length; i++)
				value = field(value.getClass(), path[i]).get(value);
			return value;
			}
		catch(ReflectiveOperationException e)
			{
			throw new RuntimeException(e);
			}
		}

	public static Object field(Object target, String name)
		{
		try
			{
			return field(target.getClass(), name).get(target);
			}
		catch(ReflectiveOperationException e)
			{
			throw new RuntimeException(e);
			}
		}

	public static void set(String className, String name, Object value)
		{
		try
			{
			field(classOf(className), name).set(null, value);
			}
		catch(ReflectiveOperationException e)
			{
			throw new RuntimeException(e);
			}
		}

	public static Object invoke(Object target, Class c, String name, Object... args)
		{
		try
			{
			for(Method m : c.getDeclaredMethods())
				{
				if(m.getName().equals(name) && m.getParameterTypes().length == args.length)
					{
					m.setAccessible(true);
					return m.invoke(target, args);
					}
				}
			throw new NoSuchMethodException(name);
			}
		catch(java.lang.reflect.InvocationTargetException e)
			{
			throw new RuntimeException(e.getCause());
			}
		catch(ReflectiveOperationException e)
			{
			throw new RuntimeException(e);
			}
		}

	/** Calls a method of the reading canvas, its static ones too. */
	public static Object call(String name, Object... args)
		{
		return invoke(reader(), reader().getClass(), name, args);
		}

	/**
	 * Lays out and draws the reading screen afresh on the host's event thread, as a repaint does;
	 * a fault in paint, which the host would only print, is thrown here.
	 */
	public static Image paint()
		{
		final Object reader = reader();
		final Image screen = Image.createImage(((Canvas)reader).getWidth(), ((Canvas)reader).getHeight());
		final RuntimeException[] fault = new RuntimeException[1];
		display().getDisplay().callSerially(new Runnable()
			{
			public void run()
				{
				try
					{
					field(reader.getClass(), "needsRepaint").set(reader, Boolean.TRUE);
					invoke(reader, reader.getClass(), "paint", screen.getGraphics());
					}
				catch(ReflectiveOperationException e)
					{
					fault[0] = new RuntimeException(e);
					}
				catch(RuntimeException e)
					{
					fault[0] = e;
					}
				}
			});
		settle();
		if(fault[0] != null)
			throw fault[0];
		return screen;
		}
	}
