/*
 * Shows the Baan Windows configuration files found in the Windows registry as a sortable
 * three-column tree and hands the row the user chose back to the caller. updateTree builds one row
 * per registry entry and stores a ConfigurationFile on each row. Sorting copies those objects into
 * m_configFileArray, sorts the array, and rebuilds every row from it. A click or double-click
 * copies the selected row's three texts into m_selectedRow and enables OK, which starts out
 * disabled. Callers read the result with getReturnObject after the dialog closes.
 */
package com.branerix.erpln.jca.connectivity.preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;

public class SelectConfigFileDialog extends Dialog {

	private Composite composite;
	/**
	 * Holds the chosen row's file name, path and class ID, in column order; it is cleared and
	 * refilled on every selection.
	 */
	private List<String> m_selectedRow = new ArrayList<String>();

	/**
	 * These values serve as column insertion indexes, row text slots and sort keys, so the
	 * addColumn calls must create the columns in this order.
	 */
	private final static int CONFIG_FILE = 0;
	private final static int CONFIG_PATH = CONFIG_FILE + 1;
	private final static int CONFIG_CLASSID = CONFIG_FILE + 2;

	/**
	 * A fresh snapshot of the rows' data, rebuilt from the tree on each sort; it is the source
	 * used to repopulate the rows.
	 */
	private ConfigurationFile[] m_configFileArray;

	public SelectConfigFileDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Select a Configuration File.");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		this.composite = (Composite) super.createDialogArea(parent);
		GridLayout compositeLayout = new GridLayout();
		compositeLayout.numColumns = 4;
		compositeLayout.makeColumnsEqualWidth = false;

		composite.setLayout(compositeLayout);
		final GridData compGridData = new GridData();
		compGridData.horizontalAlignment = GridData.FILL_HORIZONTAL;
		composite.setLayoutData(compGridData);

		addConfigFileGrid(this.composite);
		
		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.branerix.erpln.jca.connectivity.help.SelectConfigFileDialog");

		return composite;
	}

	private void addConfigFileGrid(Composite connectivityGroup) {
		final int mask = SWT.SINGLE | SWT.FULL_SELECTION | SWT.HIDE_SELECTION
				| SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER;
		final Tree treeConfigFiles = new Tree(connectivityGroup, mask);
		treeConfigFiles.setHeaderVisible(true);
		treeConfigFiles.setLinesVisible(true);

		final GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalSpan = 1;
		gridData.widthHint = 380;
		gridData.heightHint = 300;
		gridData.grabExcessHorizontalSpace = true;
		treeConfigFiles.setLayoutData(gridData);

		// Every selection overwrites the return value and enables OK.
		treeConfigFiles.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Tree tbl = (Tree) e.widget;
				setReturnObject(tbl);
			}

		});
		treeConfigFiles.addMouseListener(getMouseListener());

		addColumn(treeConfigFiles, "Configuration File", 150, SWT.LEFT,
				CONFIG_FILE);
		addColumn(treeConfigFiles, "Full Path", 300, SWT.LEFT, CONFIG_PATH);
		addColumn(treeConfigFiles, "Class ID ", 100, SWT.LEFT, CONFIG_CLASSID);
		// addSortListeners must run before doSortArray, because it sets the initial sort column
		// (file name) that doSortArray reads; SWT.DOWN gives ascending order.
		addSortListeners(treeConfigFiles);
		updateTree(treeConfigFiles);
		doSortArray(treeConfigFiles, SWT.DOWN);
		updateSortedTableData(treeConfigFiles, m_configFileArray);

		// Selecting a row from code sends no selection event, so OK stays disabled until the user
		// picks a row.
		if (treeConfigFiles.getItemCount() > 0) {
			treeConfigFiles.setSelection(treeConfigFiles.getItem(0));
		}
	}

	private MouseListener getMouseListener() {
		return new MouseListener() {

			public void mouseDoubleClick(MouseEvent e) {
				Tree tbl = (Tree) e.widget;
				// Sorting clears the selection, so a double-click on empty space may find no row.
				if (tbl.getSelectionCount() == 0)
					return;
				setReturnObject(tbl);
				// close() is called directly, so the dialog ends without going through the OK
				// button handler.
				closeBrowseDialog();
			}

			public void mouseDown(MouseEvent e) {
			}

			public void mouseUp(MouseEvent e) {
			}

		};
	}

	private void setReturnObject(Tree tbl) {
		m_selectedRow.clear();
		// Only the first selected item is used; the tree is SWT.SINGLE, and both callers run only
		// when a row is selected.
		TreeItem treeItem = tbl.getSelection()[0];

		m_selectedRow.add(treeItem.getText(CONFIG_FILE));
		m_selectedRow.add(treeItem.getText(CONFIG_PATH));
		m_selectedRow.add(treeItem.getText(CONFIG_CLASSID));

		super.getButton(OK).setEnabled(true);
	}

	private void closeBrowseDialog() {

		this.close();
	}

	private void addColumn(Tree tree, String nameColumn, int columnSize,
			int style, int index) {
		// The column is inserted at the given index, so each column lands in the slot named by its
		// constant.
		final TreeColumn column = new TreeColumn(tree, style, index);
		column.setText(nameColumn);
		column.setWidth(columnSize);
	}

	private void updateTree(Tree tree) {
		Iterator<BaanWindowsConfiguration> iterator = WindowsRegistry
				.getBaanApplicationCommands().listIterator();
		while (iterator.hasNext()) {
			BaanWindowsConfiguration bwc = iterator.next();
			String configFile = bwc.getConfigurationFile();
			// The entry is split at the last backslash, for example "C:\cfg\erp.bwc" into path
			// "C:\cfg" and file name "erp.bwc".
			int pathPos = configFile.lastIndexOf ("\\");
			String fullPath = configFile.substring (0,pathPos);
			String fileName = configFile.substring(pathPos + 1);
			TreeItem row = new TreeItem(tree, SWT.NONE);
			row.setText(new String[] { fileName, fullPath, bwc
					.getClassName() });
			ConfigurationFile cf = new ConfigurationFile();
			cf.setFileName(fileName);
			cf.setFilePath(fullPath);
			cf.setClassID(bwc.getClassName());
			// Attaching the data object lets setConfigFilesArray recover each row's values when it
			// re-sorts.
			row.setData(cf);
		}
	}

	/**
	 * A plain holder for one row's three values, so the rows can be rebuilt after the widget items
	 * are removed.
	 */
	private class ConfigurationFile {

		private String fileName;
		private String filePath;
		private String classID;

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public String getFilePath() {
			return filePath;
		}

		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}

		public String getClassID() {
			return classID;
		}

		public void setClassID(String classID) {
			this.classID = classID;
		}

	}

	private void addSortListeners(final Tree treeConfigFiles) {
		Listener sortListener = new Listener() {
			public void handleEvent(Event e) {
				TreeColumn sortColumn = treeConfigFiles.getSortColumn();
				TreeColumn currentColumn = (TreeColumn) e.widget;
				int dir = treeConfigFiles.getSortDirection();
				// Clicking the current sort column flips the direction; clicking another column
				// makes it the sort column and starts at SWT.UP, which is descending.
				if (sortColumn == currentColumn) {
					dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
				} else {
					treeConfigFiles.setSortColumn(currentColumn);
					dir = SWT.UP;
				}

				doSortArray(treeConfigFiles, dir);
				updateSortedTableData(treeConfigFiles, m_configFileArray);

				// The direction indicator is set only after the rows are rebuilt, so doSortArray
				// works from the direction computed above.
				treeConfigFiles.setSortDirection(dir);
			}
		};
		treeConfigFiles.getColumn(CONFIG_FILE).addListener(SWT.Selection,
				sortListener);
		treeConfigFiles.getColumn(CONFIG_PATH).addListener(SWT.Selection,
				sortListener);
		treeConfigFiles.getColumn(CONFIG_CLASSID).addListener(SWT.Selection,
				sortListener);
		treeConfigFiles.setSortColumn(treeConfigFiles.getColumn(CONFIG_FILE));
		treeConfigFiles.setSortDirection(SWT.DOWN);
	}
	
	private void doSortArray(Tree treeConfigFiles,int direction) {
		// If the sort column matches none of the three columns, the index stays 0 and rows sort by
		// file name.
		final int index = getIndexForColumn(treeConfigFiles);
		setConfigFilesArray(treeConfigFiles);

		Arrays.sort(m_configFileArray, new Comparator<ConfigurationFile>() {
			public int compare(ConfigurationFile cfA, ConfigurationFile cfB) {
				String compareA = "";
				String compareB = "";
				
				switch (index) {
				case CONFIG_FILE:
					compareA = cfA.getFileName();
					compareB = cfB.getFileName();
					
					break;
				case CONFIG_PATH:
					compareA = cfA.getFilePath();
					compareB = cfB.getFilePath();
					break;
				case CONFIG_CLASSID:
					compareA = cfA.getClassID();
					compareB = cfB.getClassID();
					break;
				default:
					break;
				}
				// Equal keys return 0, so the ternaries below only see strictly ordered pairs.
				if (compareA.equals(compareB)) {
					return 0;
				}
				// SWT.UP sorts descending: for "a.bwc" against "b.bwc", compareTo is negative, so
				// 1 is returned and "b.bwc" comes first.
				if (direction == SWT.UP) {
					return compareA.compareTo(compareB)<1 ? 1 : -1;
				}

				// SWT.DOWN sorts ascending: the same pair returns -1, so "a.bwc" comes first.
				return compareA.compareTo(compareB)<1 ? -1 : 1;
			}
		});
	}

	/**
	 * The array is sized to the current item count and filled in on-screen order from each item's
	 * attached data.
	 */
	private void setConfigFilesArray(Tree treeConfigFiles) {
		int items = treeConfigFiles.getItemCount();
		m_configFileArray = new ConfigurationFile[items];

		for (int i = 0; i < items; i++) {
			TreeItem tri = treeConfigFiles.getItem(i);
			m_configFileArray[i] = (ConfigurationFile) tri.getData();
		}

	}


	private int getIndexForColumn(Tree treeConfigFiles) {
		TreeColumn currentColumn = treeConfigFiles.getSortColumn();
		int index = 0;
		if (currentColumn == treeConfigFiles.getColumn(CONFIG_FILE)) {
			index = CONFIG_FILE;
		} else if (currentColumn == treeConfigFiles.getColumn(CONFIG_PATH)) {
			index = CONFIG_PATH;
		} else if (currentColumn == treeConfigFiles.getColumn(CONFIG_CLASSID)) {
			index = CONFIG_CLASSID;
		}
		return index;
	}

	private void updateSortedTableData(Tree treeConfigFiles,
			ConfigurationFile[] data) {
		// clear entire table before refilling it.
		treeConfigFiles.removeAll();

		// With a null array the tree is simply left empty.
		if (null != data) {
			for (int i = 0; i < data.length; i++) {
				TreeItem row = new TreeItem(treeConfigFiles, SWT.NONE);
				ConfigurationFile cf = data[i];
				row.setText(CONFIG_FILE, cf.getFileName());
				row.setText(CONFIG_PATH, cf.getFilePath());
				row.setText(CONFIG_CLASSID, cf.getClassID());
				row.setData(cf);
			}
		}

	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar (parent);
		// OK starts disabled, so the dialog can only be confirmed after setReturnObject has run.
		super.getButton(OK).setEnabled (false);
	}

	/**
	 * The same list is returned every time; it is empty if no row was ever selected.
	 */
	public List<String> getReturnObject() {
		return m_selectedRow;
	}

}
