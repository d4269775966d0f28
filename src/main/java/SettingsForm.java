/*
 * Builds a settings form with a sound on/off checkbox and a numeric package size field, prefilled
 * from two record stores, and hands its Save and Cancel commands to the given listener. The static
 * loaders read the first record of each store. They fall back to a size of 10 and sound on when a
 * store is empty or reading fails.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SettingsForm extends Form
{
	/**
	 * NUMERIC limits entry to an integer, matching the parseInt in loadPackageSize.
	 */
	TextField packageSizeField = new TextField("File Package Size (KBs)", "", 10, TextField.NUMERIC);
        ChoiceGroup soundChoice = new ChoiceGroup("Audio Settings", ChoiceGroup.MULTIPLE);
	Command saveCommand = new Command("Save", Command.OK, 0);
	Command cancelCommand = new Command("Cancel", Command.CANCEL, 0);
	public SettingsForm(CommandListener cl)
	{
            super("Settings");
            soundChoice.append("Sound On/Off", null);

            this.append(soundChoice);
            this.append(packageSizeField);

            this.addCommand(saveCommand);
            this.addCommand(cancelCommand);
            this.setCommandListener(cl);
            // Shows the stored size, or 10 when none is stored or it cannot be parsed.
            packageSizeField.setString(loadPackageSize().toString());

            soundChoice.setSelectedIndex(0, loadSoundEnabled());
	}
	
	public static Integer loadPackageSize()
	{
		Integer size = new Integer(10);
		try {
			RecordStore rs =
				RecordStore.openRecordStore("CallOverFilePackageSize", true);
			// Only the first record is read, and the store is closed on both returns.
			if (rs.getNumRecords() == 0) { rs.closeRecordStore(); return size; }
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			byte[] data = re.nextRecord();
			rs.closeRecordStore();
			// The record holds the size as decimal text: the bytes of "25" give 25, while
			// unparsable text throws before size is reassigned, so 10 is kept.
			size = new Integer(Integer.parseInt(new String(data)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

        public static boolean loadSoundEnabled()
	{
                boolean enabled = true;
                try {
                        RecordStore rs =
                                RecordStore.openRecordStore("CallOverSoundStatus", true);
                        if (rs.getNumRecords() == 0) { rs.closeRecordStore(); return true; }
                        RecordEnumeration re = rs.enumerateRecords(null, null, false);
                        byte[] data = re.nextRecord();
                        rs.closeRecordStore();
                        // Only the first byte counts: 1 means on and any other value off; a record
                        // with no bytes throws here, so true is returned.
                        enabled = data[0] == 1;
                } catch (Exception e) {
                        e.printStackTrace();
                }
                return enabled;
	}


}
