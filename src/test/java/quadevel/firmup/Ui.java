package quadevel.firmup;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/** Finds, waits for and clicks the windows and buttons that the upgrade and launcher tests drive. */
class Ui {

	/** The first component in the tree under c that passes the test, or null. */
	static Component find(Component c, Predicate<Component> test) {
		// Depth first, testing c before its children.
		if (test.test(c))
			return c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				Component found = find(child, test);
				if (found != null)
					return found;
			}
		return null;
	}

	static <T> T find(Component c, Class<T> type) {
		// Class.cast returns null for null, so no match gives null.
		return type.cast(find(c, type::isInstance));
	}

	/** The first button under c whose text starts with text, or null. */
	static AbstractButton button(Component c, String text) {
		// A prefix match, so a button whose text continues past the given words still matches.
		return (AbstractButton) find(c, b -> b instanceof AbstractButton && ((AbstractButton) b).getText() != null
				&& ((AbstractButton) b).getText().startsWith(text));
	}

	/** Clicks later on the event thread, so that a modal dialog it opens does not block the test. */
	static void click(AbstractButton b) {
		SwingUtilities.invokeLater(b::doClick);
	}

	/** The value once it is neither null nor false, polled for up to 20 s. */
	static <T> T await(Supplier<T> value) throws InterruptedException {
		// 200 polls of 100 ms make the 20 s limit.
		for (int i = 0; i < 200; i++) {
			T v = value.get();
			// Boolean.FALSE counts as not ready, so a condition can be awaited; TRUE is returned.
			if (v != null && !Boolean.FALSE.equals(v))
				return v;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	/** A showing window that holds a component of the type, or null. */
	static Window showing(Class<?> type) {
		// getWindows also lists hidden and closed windows, hence the isShowing test.
		for (Window w : Window.getWindows())
			if (w.isShowing() && find(w, type) != null)
				return w;
		return null;
	}

	/** Waits for a showing dialog with a line that holds message, and clicks its button. */
	static void answer(String message, String button) throws InterruptedException {
		// While the dialog is missing or has no such button yet, null keeps the wait polling.
		click(await(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && find(w, c -> c instanceof JLabel
						&& ((JLabel) c).getText() != null && ((JLabel) c).getText().contains(message)) != null)
					return button(w, button);
			return null;
		}));
	}
}
