/*
 * Settings screen whose three choice groups mirror ReaderCanvas flags. One exclusive group with
 * two options sets compactHeader, and two single-option multiple-choice groups set
 * horizontalScroll and justifyText. MainMenu creates the form, calls loadSettings to copy the
 * flags in, then reads the selections back and saves when the form is left.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

public class SettingsForm extends Form
	{
	public ChoiceGroup modeGroup = null;
	public ChoiceGroup flagsGroup = null;
	public ChoiceGroup featureGroup = null;

	public SettingsForm()
		{
		super((String)MainMenu.labels.elementAt(30));

		modeGroup = new ChoiceGroup((String)MainMenu.labels.elementAt(33), Choice.EXCLUSIVE);
		modeGroup.append((String)MainMenu.labels.elementAt(31), null);
		modeGroup.append((String)MainMenu.labels.elementAt(32), null);
		flagsGroup = new ChoiceGroup((String)MainMenu.labels.elementAt(45), Choice.MULTIPLE);
		flagsGroup.append((String)MainMenu.labels.elementAt(46), null);
		featureGroup = new ChoiceGroup((String)MainMenu.labels.elementAt(47), Choice.MULTIPLE);
		featureGroup.append((String)MainMenu.labels.elementAt(48), null);

		append(modeGroup);
		append(flagsGroup);
		append(featureGroup);
		}
	/**
	 * Option index 1 means compactHeader is true. Each one-element array maps to its group's
	 * single box.
	 */
	public void loadSettings()
		{
		modeGroup.setSelectedIndex(ReaderCanvas.compactHeader ? 1 : 0, true);
		boolean[] selected = new boolean[1];
		selected[0] = ReaderCanvas.horizontalScroll;
		flagsGroup.setSelectedFlags(selected);
		selected[0] = ReaderCanvas.justifyText;
		featureGroup.setSelectedFlags(selected);
		}
	}
