package quadevel.evmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quadevel.evmaps.editor.MappingEditor;
import standin.StandInSurface;

public class MapperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The test map: two hands, a chord template with actions and a slide, a macro, a zone and two surface keys. */
	static String testMap() throws Exception {
		// Resolved next to MapperTest's class file; toURI decodes characters such as spaces in the
		// path.
		return new File(MapperTest.class.getResource("testmap.xml").toURI()).getPath();
	}

	/** J12 -w, the calls main makes without -c: one S-record file per sector. */
	@Test
	public void writesSrecordFilePerSector() throws Exception {
		Mapper m = new Mapper(null, testMap(), null, null, null);
		assertTrue(m.send2SrecordFiles(tmp.getRoot().getPath() + "/konfig", ""));
		File[] files = tmp.getRoot().listFiles();
		assertEquals(2, files.length);
		for (File f : files) {
			String s = new String(Files.readAllBytes(f.toPath()));
			// Each file starts with an S0 header record and holds S2 data records.
			assertTrue(f.getName(), s.startsWith("S0") && s.contains("\nS2"));
		}
	}

	/** A main map for key matrix 32 keeps that version, and a save writes it again. */
	@Test
	public void keepsKeyMatrixVersion() throws Exception {
		File map = tmp.newFile("km.xml"), saved = tmp.newFile("saved.xml");
		Files.write(map.toPath(), new String(Files.readAllBytes(new File(testMap()).toPath()))
				.replace("<MTS_config ", "<MTS_config keymatrix_version=\"32\" ").getBytes());
		Mapper m = new Mapper(null, map.getPath(), null, "32", null);
		assertTrue(m.save2XML(saved, false, false, false, false));
		assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("keymatrix_version=\"32\""));
	}

	/** J12 -p usb-1 -M -d -e -m: the stand-in gets the configuration in the Mac context, then the save to sector 1. */
	@Test
	public void downloadsAndSavesToStandIn() throws Exception {
		// "-dem" combines -d, -e and -m.
		Mapper.main(new String[] {"-p", "usb-1", "-M", "-dem", testMap()});
		List<byte[]> got = new ArrayList<byte[]>(StandInSurface.attached.received);
		List<Integer> types = new ArrayList<Integer>();
		// Masked so type bytes above 0x7F compare as positive: byte 0x82 is -126 without it.
		for (byte[] p : got) types.add(p[0] & 0xFF);
		// The configuration packets lie between the first 0x82 and the first 0x8F.
		int start = types.indexOf(0x82), end = types.indexOf(0x8F);
		assertTrue(types.toString(), 0 <= start && start < end);
		// The packet right after the end must come next, with byte 1 set to 1.
		assertEquals(0x8C, (int) types.get(end + 1));
		assertEquals(1, got.get(end + 1)[1]);
		// the options carry the driver context in bytes 46-47: only the Mac platform bit left
		byte[] options = got.get(types.indexOf(0x70));
		assertEquals(OperatingSystem.OS_MAC.getValue(), options[2 + 46] & OperatingSystem.OS_ALL_PLATFORMS.getValue());
		// the right hand's chord goes out with its finger combo, the template's events after it
		int chord = -1;
		for (int i = start; i < end; i++)
			if (types.get(i) == 0x81 && got.get(i).length == 22 && new String(got.get(i), 10, 3).equals("TIM")) chord = i;
		assertTrue(chord > 0 && types.subList(chord, end).contains(0x88));
	}

	/** J14: MappingEditor loads the map, prints the summary for -specs and writes the S-record files for -w. */
	@Test
	public void mappingEditorCommandLine() throws Exception {
		// Taken before the run, so only konfig files this test created are deleted.
		List<String> before = Arrays.asList(new File(".").list());
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		List<File> written = new ArrayList<File>();
		try {
			System.setOut(new PrintStream(buf, true));
			MappingEditor.main(new String[] {"-specs", "-wm", testMap()});
		} finally {
			// Restored in finally, so output and the written files are handled even if main
			// throws.
			System.setOut(out);
			for (String name : new File(".").list())
				if (name.startsWith("konfig") && !before.contains(name)) written.add(new File(name));
			for (File f : written) f.delete();
		}
		// -w writes into the current directory, two files as with Mapper.
		assertEquals(2, written.size());
		assertTrue(buf.toString().contains("Finished XML MTS_config"));
		assertTrue(buf.toString().contains("Firmware Version"));
	}
}
