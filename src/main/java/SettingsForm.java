import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

public class SettingsForm extends Form
	{
	public ChoiceGroup headerGroup = null;
	public ChoiceGroup scrollGroup = null;
	public ChoiceGroup textGroup = null;

	public SettingsForm()
		{
		super((String)MainMenu.labels.elementAt(30));

		headerGroup = new ChoiceGroup((String)MainMenu.labels.elementAt(33), Choice.EXCLUSIVE);
		headerGroup.append((String)MainMenu.labels.elementAt(31), null);
		headerGroup.append((String)MainMenu.labels.elementAt(32), null);
		scrollGroup = new ChoiceGroup((String)MainMenu.labels.elementAt(45), Choice.MULTIPLE);
		scrollGroup.append((String)MainMenu.labels.elementAt(46), null);
		textGroup = new ChoiceGroup((String)MainMenu.labels.elementAt(47), Choice.MULTIPLE);
		textGroup.append((String)MainMenu.labels.elementAt(48), null);

		append(headerGroup);
		append(scrollGroup);
		append(textGroup);
		}
	public void loadSettings()
		{
		headerGroup.setSelectedIndex(ReaderCanvas.compactHeader ? 1 : 0, true);
		boolean[] selected = new boolean[1];
		selected[0] = ReaderCanvas.horizontalScroll;
		scrollGroup.setSelectedFlags(selected);
		selected[0] = ReaderCanvas.justifyText;
		textGroup.setSelectedFlags(selected);
		}
	}
