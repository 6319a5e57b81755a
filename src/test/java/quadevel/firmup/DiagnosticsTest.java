package quadevel.firmup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Test;

import standin.StandInSurface;
import usb.core.ControlMessage;

public class DiagnosticsTest {

	static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A console slow to take the first line: the host's report of the device already present
		// arrives meanwhile, and must not start a second report.
		System.setOut(new PrintStream(new FilterOutputStream(bytes) {
			boolean first = true;
			public void write(byte[] b, int off, int len) throws IOException {
				if (first) {
					first = false;
					try { Thread.sleep(300); } catch (InterruptedException e) { }
				}
				bytes.write(b, off, len);
			}
		}, true));
		try {
			Diagnostics.main(args);
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	/** J5: summary and one report from the surface's block, sensor map on a fault, Q ends each run. */
	@Test
	public void reportsFromTheDevicesBlock() {
		// One stream for both runs below, each ended by one Q.
		System.setIn(new ByteArrayInputStream("Q\nQ\n".getBytes()));
		String pass = run("-p", "usb-1", "-v");
		assertTrue(pass, pass.contains("Firmware Version:  1.46") && pass.contains("ALL PASS"));
		// Counts the phrase as pieces minus one, which holds as long as the output does not end
		// with it.
		assertEquals(pass, 1, pass.split("Reading diagnostics").length - 1);

		StandInSurface.attached.diagnostics[24] = 1;	// one bad sensor
		StandInSurface.attached.sensorMap[0] = (byte) (2 << 6);	// cell (3,0) heavy
		String fault = run("-p", "usb-1");
		assertTrue(fault, fault.contains("FAILURE!") && fault.contains("Creating sensor map 16X40"));
		assertTrue(fault, fault.contains("31;47m\007H"));
	}

	/** A sensor map whose cells end inside a 4-byte word: 15 rows of 40, 37 words and a half. */
	@Test
	public void readsAMapEndingInsideAWord() {
		byte[] settings = new StandInSurface().settings;
		// 15 rows of 40 is 600 cells, which fill 37 and a half words, so the last word is only
		// half used.
		settings[8] = 15;
		Diagnostics diag = new Diagnostics();
		// Other control requests leave the buffer as it was.
		diag.device = new USBupgraderTest.ScriptedDfu() {	// answers the settings request only
			public void control(ControlMessage m) {
				if (m.getRequest() == 0x21)
					System.arraycopy(settings, 0, m.getBuffer(), 0, settings.length);
			}
		};
		assertEquals(15, diag.getSensorMap().cells.length);
	}
}
