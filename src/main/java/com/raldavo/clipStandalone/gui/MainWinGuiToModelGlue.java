/*
 * Moves values between the configuration window's controls and the page models. A page field
 * maps to the control whose key is the prefix ("CO ", "LEL ", …, or none for the factory and unit
 * pages, whose field names are whole keys) plus the field name: a spinner holds the number, a
 * check box 0 or 1, a text box the text. The set… calls fill the controls from a page; the get…
 * calls store the controls in the page and copy the page into its buffer.
 */
package com.raldavo.clipStandalone.gui;

import com.raldavo.microclip.data.ADataPage;
import com.raldavo.microclip.data.FactoryOptionsPage;
import com.raldavo.microclip.data.SensorDataPage;
import com.raldavo.microclip.data.UnitDataPage;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class MainWinGuiToModelGlue {
	/** Language radio key suffixes, in the order of the unit page's language numbers. */
	private static final String[] LANGUAGES = { "en", "fr", "gr", "es", "pr" };
	/** LEL fields shown in VolCH4 units, one twentieth of %LEL, while "LEL byVolCH4" is ticked. */
	private static final String[] LEL_BY_VOL_FIELDS = { "calGas", "lowAlarm", "highAlarm" };

	private static void setData(ADataPage page, String prefix, ControlHashMap controls) {
		for (String name : page.getFieldNames()) {
			Control control = controls.get(prefix + name);
			if (control instanceof Spinner)
				((Spinner) control).setSelection(page.getNumber(name));
			else if (control instanceof Button)
				((Button) control).setSelection(page.getNumber(name) != 0);
			else if (control instanceof Text)
				((Text) control).setText(page.getText(name).stripTrailing());
		}
	}

	private static void getData(ADataPage page, String prefix, ControlHashMap controls) {
		for (String name : page.getFieldNames()) {
			Control control = controls.get(prefix + name);
			if (control instanceof Spinner)
				page.setNumber(name, ((Spinner) control).getSelection());
			else if (control instanceof Button)
				page.setNumber(name, ((Button) control).getSelection() ? 1 : 0);
			else if (control instanceof Text)
				page.setText(name, ((Text) control).getText());
		}
	}

	public static void setCOData(SensorDataPage page, ControlHashMap controls) {
		setData(page, "CO ", controls);
	}

	public static void setH2SData(SensorDataPage page, ControlHashMap controls) {
		setData(page, "H2S ", controls);
	}

	public static void setO2Data(SensorDataPage page, ControlHashMap controls) {
		setData(page, "O2 ", controls);
	}

	/**
	 * Puts the LEL spinners back in %LEL units first, so the stored values fit their limits, then
	 * lets the controller rescale them if the page has by-volume display set.
	 */
	public static void setLELData(SensorDataPage page, ControlHashMap controls) throws Exception {
		Button byVolButton = (Button) controls.get("LEL byVolCH4");
		if (byVolButton.getSelection()) {
			byVolButton.setSelection(false);
			MainWinController.getInstance().modifyLELGuiElements(byVolButton, MainWinController.LEL_BYVOLCH4_BUTTON_TOGGLE_VALUE_SCALING);
		}
		setData(page, "LEL ", controls);
		MainWinController.getInstance().modifyLELGuiElements(byVolButton, MainWinController.LEL_DEVICE_OR_FILE_LOAD_VALUE_SCALING);
	}

	public static void setFactoryOptionsData(FactoryOptionsPage page, ControlHashMap controls) {
		setData(page, "", controls);
	}

	public static void setUnitData(UnitDataPage page, ControlHashMap controls) {
		setData(page, "", controls);
		for (int i = 0; i < LANGUAGES.length; i++)
			((Button) controls.get("unitOptions Language_" + LANGUAGES[i])).setSelection(page.getNumber(UnitDataPage.LANGUAGE) == i);
	}

	public static void getCOData(SensorDataPage page, ControlHashMap controls, byte[] buffer) {
		getData(page, "CO ", controls);
		page.writeTo(buffer);
	}

	public static void getH2SData(SensorDataPage page, ControlHashMap controls, byte[] buffer) {
		getData(page, "H2S ", controls);
		page.writeTo(buffer);
	}

	public static void getO2Data(SensorDataPage page, ControlHashMap controls, byte[] buffer) {
		getData(page, "O2 ", controls);
		page.writeTo(buffer);
	}

	/** Values shown in VolCH4 units are stored back in %LEL. */
	public static void getLELData(SensorDataPage page, ControlHashMap controls, byte[] buffer) {
		getData(page, "LEL ", controls);
		if (page.getNumber("byVolCH4") != 0)
			for (String name : LEL_BY_VOL_FIELDS)
				page.setNumber(name, page.getNumber(name) * 20);
		page.writeTo(buffer);
	}

	public static void getFactoryOptionsData(FactoryOptionsPage page, ControlHashMap controls, byte[] buffer) {
		getData(page, "", controls);
		page.writeTo(buffer);
	}

	public static void getUnitData(UnitDataPage page, ControlHashMap controls, byte[] buffer) {
		getData(page, "", controls);
		for (int i = 0; i < LANGUAGES.length; i++)
			if (((Button) controls.get("unitOptions Language_" + LANGUAGES[i])).getSelection())
				page.setNumber(UnitDataPage.LANGUAGE, i);
		page.writeTo(buffer);
	}
}
