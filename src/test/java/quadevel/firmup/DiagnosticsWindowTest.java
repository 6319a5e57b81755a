package quadevel.firmup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import quadevel.hid.Packet;
import standin.StandInSurface;

public class DiagnosticsWindowTest {
	/**
	 * The tests change this shared surface, so close() puts back a fresh instance's diagnostics
	 * block and an empty sensor map for later test classes.
	 */
	static final StandInSurface surface = StandInSurface.attached;
	static DiagnosticsWindow window;
	static String pass;

	@BeforeClass
	public static void open() throws Exception {
		// A new StandInSurface's diagnostics block is the all-pass baseline that both tests start
		// from.
		surface.diagnostics = new StandInSurface().diagnostics;	// all pass
		surface.sensorMap = new byte[160];
		window = new DiagnosticsWindow(null, "usb-1");	// as main does for -p usb-1: runs at once
		// Drains the event queue so that the report written while the window opens is in the
		// document before it is read.
		SwingUtilities.invokeAndWait(() -> { });
		pass = report();
	}

	@AfterClass
	public static void close() {
		// mainFrame is static; clearing it means a later wait for mainFrame != null only succeeds
		// on a newly opened window.
		DiagnosticsWindow.mainFrame.dispose();
		DiagnosticsWindow.mainFrame = null;
		surface.diagnostics = new StandInSurface().diagnostics;
		surface.sensorMap = new byte[160];
	}

	static String report() throws Exception {
		return window.reportDocument.getText(0, window.reportDocument.getLength());
	}

	/** J6: -p runs at once and passes; RUN on a block with a bad sensor shows the map, cells in column order. */
	@Test
	public void reportsAndShowsTheSensorMap() throws Exception {
		assertTrue(pass, pass.contains("All sensor array tests PASSED!") && !pass.contains("ERROR"));

		surface.diagnostics[24] = 1;	// one bad sensor
		// Two bits per cell, 16 cells per 4-byte word, one word per column: 160 bytes hold 40
		// columns of 16 rows.
		surface.sensorMap[0] = (byte) (2 << 6);	// word 0, cell 3: row 3, column 0 heavy
		surface.sensorMap[4] = 1;	// word 1, cell 16: row 0, column 1 light
		surface.sensorMap[159] = (byte) (3 << 6);	// last cell: row 15, column 39 noisy
		while (window.deviceSelector.getSelectedDevice() == null) Thread.sleep(50);
		SwingUtilities.invokeAndWait(window.runButton::doClick);
		// Runs whatever the click queued before the report is read.
		SwingUtilities.invokeAndWait(() -> { });
		String fault = report();
		String dashes = "---------------------------------------";
		assertTrue(fault, fault.contains("ERROR: Found 1 bad sensors") && !fault.contains("PASSED"));
		// A row line is the row in hex, a space, then one character per column: '-' for a good
		// cell and L, H or N otherwise. So row 0 is "-L" plus 38 dashes, and row 3 is "H" plus 39
		// dashes.
		assertTrue(fault, fault.contains("\n0 -L" + dashes.substring(1) + "\n1 ") && fault.contains("\n3 H" + dashes + "\n4 "));
		assertTrue(fault, fault.contains("\nf " + dashes + "N\nLoaded 200"));
	}

	/**
	 * Builds a report from an all-pass block with one byte changed, without running the window;
	 * "warn" means it passed with warned set.
	 */
	static String verdict(int offset, int value) throws Exception {
		byte[] block = new StandInSurface().diagnostics;
		block[offset] = (byte) value;
		Packet p = new Packet();
		p.setData(block);
		DiagnosticsWindow.DiagnosticsReport r = window.new DiagnosticsReport(p);
		return r.sensorsPass() ? (r.warned ? "warn" : "pass") : "fail";
	}

	/** The window's checks: gain 84..110 else a warning, marginal sensors and backup mappings warn, the rest fail. */
	@Test
	public void checksPassWarnOrFail() throws Exception {
		assertEquals("pass", verdict(20, 84));
		assertEquals("warn", verdict(20, 83));
		assertEquals("pass", verdict(20, 110));
		assertEquals("warn", verdict(20, 111));
		assertEquals("warn", verdict(28, 1));	// too low
		assertEquals("warn", verdict(32, 1));	// too high
		assertEquals("warn", verdict(16, 0x82));	// konfig file 2: backup mappings
		assertEquals("fail", verdict(16, 0x80));	// no konfig file
		assertEquals("fail", verdict(18, 1));	// load errors
		assertEquals("fail", verdict(10, 1));	// left mux
		assertEquals("fail", verdict(11, 1));	// right mux
		assertEquals("fail", verdict(40, 0));	// no frames recognized
	}
}
