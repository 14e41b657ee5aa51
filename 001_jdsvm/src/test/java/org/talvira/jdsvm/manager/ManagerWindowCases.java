/*
 * Tests a manager window by finding its Swing components in the tree under the root pane and
 * acting on them, with no real mouse or keyboard. A subclass's openWindow runs the window class's
 * main and calls showing to set window, which every helper and the @After step then use. Table
 * helpers read column 0 as the pid and column 1 as the program name, and historyItem reads the
 * first menu of the menu bar. Because the engine is a shared instance, every listed process is
 * killed after each test, so the next test starts with no rows.
 */
package org.talvira.jdsvm.manager;

import static org.junit.Assert.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.Test;
import org.talvira.jdsvm.Jdsvm;
import org.talvira.jdsvm.JdsvmCases;
import org.talvira.jdsvm.Wait;

/**
 * A manager window driven through its components, run by each part's
 * ManagerSwingTest and JdsvmManagerSwingTest.
 */
public abstract class ManagerWindowCases {
	protected JFrame window;

	/**
	 * Opens the window through its class's main.
	 */
	protected abstract void openWindow();

	/**
	 * If several matching frames are showing, the last in getFrames order wins; if none is, window
	 * stays null.
	 */
	protected void showing(Class windowClass) {
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++) {
			if (frames[i].isShowing() && windowClass.isInstance(frames[i])) {
				window = (JFrame) frames[i];
			}
		}
	}

	@After
	public void closeWindowAndKillPrograms() {
		window.dispose();
		Enumeration e = Jdsvm.getInstance().getProcessList().elements();
		while (e.hasMoreElements()) {
			Jdsvm.getInstance().killProcess((String) ((HashMap) e.nextElement()).get("pid"));
		}
	}

	protected Component find(Predicate<Component> matches) {
		return find(window.getRootPane(), matches);
	}

	/**
	 * Searches depth-first: each component is tested before its children, and the first match in
	 * that order is returned.
	 */
	private static Component find(Container container, Predicate<Component> matches) {
		Component[] components = container.getComponents();
		for (int i = 0; i < components.length; i++) {
			if (matches.test(components[i])) {
				return components[i];
			}
			// Only containers are searched into; a match stops the search at once.
			Component found = components[i] instanceof Container
					? find((Container) components[i], matches) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	protected Component named(String name) {
		return find(c -> name.equals(c.getName()));
	}

	protected Component button(String text) {
		return find(c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
	}

	/**
	 * Sends a synthetic single left click at (1,1) on the event thread and waits until it is
	 * handled. A button's ActionListeners fire on press and release, which this does not send, so
	 * the window's buttons must react to mouseClicked.
	 */
	protected static void click(Component button) throws Exception {
		SwingUtilities.invokeAndWait(() -> button.dispatchEvent(new MouseEvent(button,
				MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
	}

	protected JTable table() {
		return (JTable) find(c -> c instanceof JTable);
	}

	/**
	 * The first row holding the value in the column, or -1.
	 */
	protected int row(int column, String value) {
		// Scans the model, not the view, so row numbers are model rows.
		TableModel model = table().getModel();
		for (int i = 0; i < model.getRowCount(); i++) {
			if (value.equals(model.getValueAt(i, column))) {
				return i;
			}
		}
		return -1;
	}

	protected int rows(String name) {
		TableModel model = table().getModel();
		int rows = 0;
		for (int i = 0; i < model.getRowCount(); i++) {
			// Counts every row whose column 1 equals the name, so duplicates show as counts above
			// 1.
			rows += name.equals(model.getValueAt(i, 1)) ? 1 : 0;
		}
		return rows;
	}

	protected JMenuItem historyItem(String name) {
		// The History menu is taken to be the first menu of the bar.
		JMenu history = window.getJMenuBar().getMenu(0);
		for (int i = 0; i < history.getItemCount(); i++) {
			if (name.equals(history.getItem(i).getText())) {
				return history.getItem(i);
			}
		}
		return null;
	}

	@Test
	public void launchRelaunchFromHistoryKillAndRefresh() throws Exception {
		openWindow();
		// Painting into an offscreen image on the event thread runs the window's painting code
		// without a screen; an exception there fails the test.
		SwingUtilities.invokeAndWait(() -> window.paint(
				new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics()));

		((JTextField) named("programTextField")).setText(JdsvmCases.SAMPLE);
		((JTextField) named("classpathTextField")).setText("./");
		// The fields are filled straight into the model of each text field before the click reads
		// them.
		click(named("launchButton"));
		// Exactly one row, since the previous test's programs were killed.
		Wait.until("the launched program's row", () -> rows(JdsvmCases.SAMPLE) == 1);

		Wait.until("its History item", () -> historyItem(JdsvmCases.SAMPLE) != null);
		// doClick on the event thread fires the item's actions, relaunching the program from
		// History.
		SwingUtilities.invokeAndWait(() -> historyItem(JdsvmCases.SAMPLE).doClick());
		// A relaunch adds a second row with its own pid rather than replacing the first.
		Wait.until("the relaunched program's row", () -> rows(JdsvmCases.SAMPLE) == 2);

		// The first of the two rows; its pid is kept because rows shift once it is killed.
		int row = row(1, JdsvmCases.SAMPLE);
		String pid = (String) table().getModel().getValueAt(row, 0);
		SwingUtilities.invokeAndWait(() -> table().setRowSelectionInterval(row, row));
		click(button("Kill"));
		// Both conditions together show that the selected process is the one that went, not the
		// other.
		Wait.until("the killed program's row gone", () -> rows(JdsvmCases.SAMPLE) == 1 && row(0, pid) == -1);

		// Overwrites the name cell in the model, so only Refresh rebuilding the rows from the
		// engine's list brings the count back to one.
		table().getModel().setValueAt("stale", row(1, JdsvmCases.SAMPLE), 1);
		click(button("Refresh"));
		Wait.until("the refreshed row", () -> rows(JdsvmCases.SAMPLE) == 1);
	}

	@Test
	public void tableChangesOnlyOnTheEventThread() throws Exception {
		openWindow();
		boolean[] offEventThread = new boolean[1];
		// The array lets the lambda record it; |= keeps the flag true once any change arrives off
		// the event thread.
		table().getModel().addTableModelListener(e -> offEventThread[0] |= !SwingUtilities.isEventDispatchThread());
		Jdsvm.getInstance().launchProcess(JdsvmCases.SAMPLE, "./");
		// The launch comes from the test thread, so the window must move its own table update onto
		// the event thread.
		Wait.until("the program's row", () -> rows(JdsvmCases.SAMPLE) == 1);
		assertFalse("the table changed off the event thread", offEventThread[0]);
	}
}
