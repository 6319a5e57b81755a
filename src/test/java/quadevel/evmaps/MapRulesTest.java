package quadevel.evmaps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Point2D;
import java.io.File;
import java.nio.file.Files;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MapRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A mapper whose parse messages are collected instead of ending the run. */
	static Mapper collectingMapper() {
		Mapper m = new Mapper(null, null, null, null, null);
		m.treeModel = new EventTreeModel(null);
		return m;
	}

	/** Each kind of reference finds the template registered under its name; an unknown one is reported. */
	@Test
	public void referencesResolveToRegisteredTemplates() throws Exception {
		Mapper m = collectingMapper();
		assertTrue(m.loadXmlFile(MapperTest.testMap(), 0));
		// The list is the assertion message, so a failure shows the parse errors.
		assertEquals(m.parseErrors.toString(), 0, m.parseErrors.size());
		ChordSettings chord = (ChordSettings) m.getRightHand().gestures.getFirst();
		assertSame(m.tapTemplates.get("Clip"), chord.chordTemplate);
		assertSame(m.zoneTemplates.get("Upper"), chord.zone);
		MacroRefEvent ref = (MacroRefEvent) chord.chordTemplate.slots[Chord.SLOT_MAIN].getEventList().get(0);
		assertSame(m.getEventMacros().get("Copy"), ref.getResolvedMacro());
		ContextualGesture slide = (ContextualGesture) chord.chordTemplate.slides.getFirst();
		assertEquals("Vertical", slide.template.getMacroName());

		File bad = tmp.newFile("bad.xml");
		Files.write(bad.toPath(), new String(Files.readAllBytes(new File(MapperTest.testMap()).toPath()))
				.replace("template_ref=\"Clip\" zone_ref", "template_ref=\"Nope\" zone_ref").getBytes());
		// An unknown reference still loads; it is reported and left null.
		assertTrue(m.loadXmlFile(bad.getPath(), 0));
		assertEquals(1, m.parseErrors.size());
		assertNull(((ChordSettings) m.getRightHand().gestures.getFirst()).chordTemplate);
	}

	/** The default map loads without a message; its tree holds the macro library, the surface keys and both hands. */
	@Test
	public void defaultMapBuildsTree() {
		Mapper m = collectingMapper();
		assertTrue(m.loadXmlFile("FW_main.xml", 0));
		assertEquals(m.parseErrors.toString(), 0, m.parseErrors.size());
		m.treeModel = null;		// as on the editor's first build
		EventTreeModel tree = m.createTreeModel();
		// Four: the macro library, the surface keys and the two hands.
		assertEquals(4, tree.getChildCount(tree.getRoot()));
		assertTrue(tree.getChildCount(m.getRightHand().getTreeNode()) > 0);
	}

	/** Contexts, categories and slide flags read back what they write; repeated axes set their bit once. */
	@Test
	public void flagSetsRoundTrip() {
		Element e = new Element("KeyEvent");
		OperatingSystem os = new OperatingSystem();
		os.setFlagsFromNames("Mac qwerty");
		os.saveToXML(e);
		assertEquals(0x202, new OperatingSystem(e).getValue());
		EventCategorySet cats = new EventCategorySet();
		cats.setFlagsFromNames("clipboard_op TEXT_NAV");
		cats.appendTo(e, "GestureCategories");
		assertEquals(cats.getValue(), new EventCategorySet(e.getChild("GestureCategories")).getValue());

		Element slide = new Element("SlideAxesTemplate");
		SlideAxes.writeFlags(slide, SlideAxes.REQUIRES_THUMB | SlideAxes.LOCKING);
		assertEquals(SlideAxes.REQUIRES_THUMB | SlideAxes.LOCKING, SlideAxes.readFlags(slide, null));
		slide.addContent(new Element("SlideDOF").addAttribute("axis", "horizontal"));
		slide.addContent(new Element("SlideDOF").addAttribute("axis", "horizontal"));
		SlideAxes axes = new SlideAxes(slide, collectingMapper());
		assertEquals(SlideAxes.REQUIRES_THUMB | SlideAxes.LOCKING | 1 << SlideAxes.AXIS_HORIZONTAL, axes.flags);
	}

	/** A key event's packet: type, delay, modifiers, characters and usage code; key and wheel packets the same after a write and read. */
	@Test
	public void keyEventPackets() {
		Mapper m = collectingMapper();
		Element e = new Element("KeyEvent");
		e.addAttribute("keyCode", "C");
		e.addAttribute("modifiers", "LeftCtrl LeftShift");
		e.addAttribute("delay", "20");
		// 'C' << 8 | 'c' packs both cases into one short: 0x43 << 8 | 0x63 = 0x4363.
		short[] expected = {128, 0, 20, 0, 3, 0, (short) ('C' << 8 | 'c'), 6};
		USBKeyEvent key = new USBKeyEvent(e, m);
		assertArrayEquals(expected, key.format4GestureProcessor());
		Element parent = new Element("Gesture");
		key.save2XML(parent);
		// Writing and reading back must give the same packet, not just similar attributes.
		assertArrayEquals(expected, new USBKeyEvent(parent.getChild("KeyEvent"), m).format4GestureProcessor());
		Element w = new Element("MouseEvent").addAttribute("subType", "wheel_up").addAttribute("xwheel", "1");
		// ywheel is added to w itself, so the reads of w below also see ywheel -2.
		new USBMouseEvent(w.addAttribute("ywheel", "-2"), m).save2XML(parent);
		assertArrayEquals(new USBMouseEvent(w, m).format4GestureProcessor(),
				new USBMouseEvent(parent.getChild("MouseEvent"), m).format4GestureProcessor());
		assertEquals(0, m.parseErrors.size());
		assertEquals(0x20F, USBMouseEvent.flagsFromString(USBMouseEvent.stringFromFlags(0x20F)));
	}

	/** A macro naming a missing macro saves that name; one with a bad function id still copies and compares. */
	@Test
	public void faultyMacrosSaveAndCopy() {
		Mapper m = collectingMapper();
		Element e = new Element("EventMacro").addAttribute("macro_name", "Outer");
		e.addContent(new Element("MacroRefEvent").addAttribute("macro_ref", "Nope"));
		Macro outer = new Macro(e, m);
		Element saved = new Element("EventMacro");
		((MacroRefEvent) outer.getEventList().get(0)).save2XML(saved);
		// The unresolved name is written back as given, not dropped.
		assertEquals("Nope", saved.getChild("MacroRefEvent").getAttributeValue("macro_ref"));

		Macro bad = new Macro(new Element("EventMacro").addAttribute("macro_name", "Bad")
				.addAttribute("internal_function_id", "0xZZ"), m);
		assertEquals(1, m.parseErrors.size());
		assertTrue(bad.equals(bad.clone()));
	}

	/** Gestures the editor makes: a ChordHold action with its default triggers, and a tap area placed at a point. */
	@Test
	public void editorMadeGestures() {
		Mapper m = collectingMapper();
		ChordAction hold = new ChordAction(m, 67108864, "Hold", null);
		assertEquals("ChordHold", hold.getCommonClassName());
		assertSame(ChordAction.chordHoldTooltip, hold.getToolTipText());
		SurfaceKey key = new SurfaceKey(m, new Point2D.Float(1, 2));
		SurfaceKey copy = (SurfaceKey) key.clone();
		// The clone has its own center point, so moving one key does not move the other.
		assertNotSame(key.center, copy.center);
		assertEquals(key.center, copy.center);
	}

	/** Numbers of four digits and more are written in a form the reader takes back. */
	@Test
	public void numberFormatRoundTrip() {
		Mapper m = collectingMapper();
		Element z = new Element("ZoneTemplate");
		z.addAttribute("max_offset_from_home_x", "1234.5");
		ZoneGesture zone = new ZoneGesture(z, m);
		Element lib = new Element("MacroLibrary");
		zone.appendToXML(lib, null);
		// Two decimals and no grouping comma: 1234.5 becomes "1234.50".
		assertEquals("1234.50", lib.getChild("ZoneTemplate").getAttributeValue("max_offset_from_home_x"));
		ZoneGesture back = new ZoneGesture(lib.getChild("ZoneTemplate"), m);
		assertEquals(0, m.parseErrors.size());
		// Delta 0: the bounds must match exactly after the round trip.
		assertArrayEquals(zone.bounds, back.bounds, 0f);
	}
}
