/*
 * Lists the connection points kept by ConnectionPreferenceManager in a read-only combo and edits
 * the selected one's properties in one text field per key. Edits go into the copies held in
 * mPoints, and nothing reaches the store until performOk writes them all back. init must run
 * before createContents, which loads mPoints into the combo, and createContents must run before
 * show, add, remove or browse, because they use mPointCombo and mFields. show is where field text
 * is copied into a point: selection changes, adding and OK all pass through it, so edits made
 * since the last switch are kept.
 */
package com.branerix.erpln.jca.connectivity.preferences;

import com.branerix.erpln.jca.connectivity.JCAPlugin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * JCAPreferencePage, the plug-in's root preference page, lets the user choose, add and remove
 * connection points and edit their properties.
 */
public class JCAPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Labels of the fields, in the order of ConnectionPointProperties.KEYS
	 */
	private static final String[] LABELS = { "Activation type:", "Host name:", "Port:", "BSE:",
			"Bshell:", "Environment:", "User:", "Password:", "Company:", "Trace backend:",
			"Shared with:", "Max connections:", "Max references:", "Timer delay:",
			"Configuration file class:" };

	/**
	 * Created in init rather than at construction, so it stays null until the workbench calls
	 * init.
	 */
	private ConnectionPreferenceManager mManager;
	/**
	 * The connection points being edited, by name
	 */
	private Map<String, ConnectionPointProperties> mPoints = new LinkedHashMap<String, ConnectionPointProperties>();
	/**
	 * The connection point shown in the fields, or null
	 */
	private ConnectionPointProperties mCurrent;
	/**
	 * Holds the same names as the keys of mPoints; add and remove update both together.
	 */
	private Combo mPointCombo;
	/**
	 * Field i edits property KEYS[i] and is labelled LABELS[i], so both arrays must keep the same
	 * order and length; browse fills the last field.
	 */
	private Text[] mFields = new Text[LABELS.length];

	public JCAPreferencePage() {
		super();
		setPreferenceStore(JCAPlugin.getDefault().getPreferenceStore());
		setDescription("Connection points to the backend");
		// Without Restore Defaults and Apply, OK is the only way edits are saved; cancelling drops
		// everything in mPoints.
		noDefaultAndApplyButton();
	}

	public void init(IWorkbench iWorkbench) {
		mManager = new ConnectionPreferenceManager();
		// LinkedHashMap keeps the stored order, so the combo lists points as stored and the first
		// stored one is shown first.
		for (String name : mManager.getConnectionPointNames()) {
			mPoints.put(name, mManager.getConnectionPointProperties(name));
		}
	}

	protected Control createContents(Composite iParent) {
		Composite composite = new Composite(iParent, SWT.NONE);
		// Three columns: the first row is label, combo and buttons; every property row is a label
		// plus a field spanning two columns, except the last row.
		composite.setLayout(new GridLayout(3, false));

		new Label(composite, SWT.NONE).setText("Connection point:");
		mPointCombo = new Combo(composite, SWT.READ_ONLY);
		mPointCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		mPointCombo.setItems(mPoints.keySet().toArray(new String[0]));
		// show saves the visible fields into the previous point before the selected one is loaded.
		mPointCombo.addListener(SWT.Selection, e -> show(mPointCombo.getText()));
		Composite buttons = new Composite(composite, SWT.NONE);
		buttons.setLayout(new RowLayout());
		addButton(buttons, "Add...", e -> add());
		addButton(buttons, "Remove", e -> remove());

		// The configuration file class comes last and leaves its third column to "Browse...".
		for (int i = 0; i < LABELS.length; i++) {
			new Label(composite, SWT.NONE).setText(LABELS[i]);
			// Masking is chosen by key, not by label, so it stays on the password field if labels
			// change.
			boolean password = ConnectionPointProperties.KEYS[i].equals("password");
			mFields[i] = new Text(composite, password ? SWT.BORDER | SWT.PASSWORD : SWT.BORDER);
			// The last field spans one column, which leaves the third column for the Browse button
			// that is added right after the loop.
			mFields[i].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
					i == LABELS.length - 1 ? 1 : 2, 1));
		}
		addButton(composite, "Browse...", e -> browse());

		// With no stored points, show(null) leaves every field empty and disabled; mCurrent is
		// still null here, so nothing is saved.
		show(mPoints.isEmpty() ? null : mPoints.keySet().iterator().next());
		return composite;
	}

	private void addButton(Composite iParent, String iText, Listener iListener) {
		Button button = new Button(iParent, SWT.PUSH);
		button.setText(iText);
		button.addListener(SWT.Selection, iListener);
	}

	/**
	 * Keeps the fields in the connection point shown, then shows the named one.
	 */
	private void show(String iName) {
		// mCurrent is null on the first call and after remove, so no stale fields are written into
		// a point.
		if (mCurrent != null) {
			for (int i = 0; i < mFields.length; i++) {
				mCurrent.set(ConnectionPointProperties.KEYS[i], mFields[i].getText());
			}
		}
		// A name missing from mPoints also gives null, so the fields are cleared and disabled.
		mCurrent = iName == null ? null : mPoints.get(iName);
		if (iName != null) {
			mPointCombo.select(mPointCombo.indexOf(iName));
		}
		for (int i = 0; i < mFields.length; i++) {
			mFields[i].setText(mCurrent == null ? "" : mCurrent.get(ConnectionPointProperties.KEYS[i]));
			mFields[i].setEnabled(mCurrent != null);
		}
	}

	private void add() {
		// Rejects empty names, names containing "," (the store joins names with ","), and names
		// already in use; returning null lets OK proceed.
		InputDialog dialog = new InputDialog(getShell(), "Add connection point", "Name:", "",
				text -> text.isEmpty() || text.contains(",") || mPoints.containsKey(text)
						? "Enter a new name without ','" : null);
		if (dialog.open() == Window.OK) {
			// A new point starts with every property "", since get returns "" for unset keys.
			mPoints.put(dialog.getValue(), new ConnectionPointProperties(dialog.getValue()));
			mPointCombo.add(dialog.getValue());
			show(dialog.getValue());
		}
	}

	private void remove() {
		if (mCurrent != null) {
			// mCurrent is cleared before show, so the removed point's fields are not saved back;
			// the first remaining point is shown, or empty disabled fields if none remain.
			mPoints.remove(mCurrent.getName());
			mPointCombo.remove(mCurrent.getName());
			mCurrent = null;
			show(mPointCombo.getItemCount() > 0 ? mPointCombo.getItem(0) : null);
		}
	}

	/**
	 * Takes the class of the configuration file chosen in SelectConfigFileDialog.
	 */
	private void browse() {
		SelectConfigFileDialog dialog = new SelectConfigFileDialog(getShell());
		// Only an OK with a non-empty return object changes anything; its third element goes into
		// the last field.
		if (dialog.open() == Window.OK && !dialog.getReturnObject().isEmpty()) {
			mFields[mFields.length - 1].setText(dialog.getReturnObject().get(2));
		}
	}

	public boolean performOk() {
		// Re-showing the current point copies the visible fields into it without changing the
		// selection. setConnectionPoints then resets the keys of every stored point and writes
		// mPoints, so removed points disappear from the store.
		show(mCurrent == null ? null : mCurrent.getName());
		mManager.setConnectionPoints(mPoints.values());
		return true;
	}
}
