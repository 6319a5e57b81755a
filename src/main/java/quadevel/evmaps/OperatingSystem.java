/*
 * Bit set of platform bits (1 to 128) and keyboard layout bits (0x200 to 0x8000), stored under the
 * "driverContext" XML attribute. Each named constant adds itself to a static list that
 * getConstants returns. The combined constants use the unnamed int constructor and do not join
 * that list. mergeOs clears the given bits from this set; an empty set is first widened to the
 * whole group that the argument touches.
 */
package quadevel.evmaps;

import java.util.LinkedList;

import org.jdom.Element;

public class OperatingSystem
extends BitFlagSet
{
	public void mergeOs(OperatingSystem os)
	{
		// An empty set is treated as everything in each touched group. Merging OS_WIN (4) into an
		// empty set first adds 2|4|8|16|32|128 = 190, then removes 4, leaving 186. OS_RESERVED and
		// OS_FUTURE are never added this way.
		if(getValue() == 0)
		{
			if(os.getValue() != 0)
			{
				if(os.andValue(OS_MAC) != 0 ||
						os.andValue(OS_WIN) != 0 ||
						os.andValue(OS_CUSTOM) != 0 ||
						os.andValue(OS_LINUX) != 0 ||
						os.andValue(OS_UNIX) != 0 ||
						os.andValue(OS_EMACS) != 0)
				{
					this.addFlag(OS_MAC);
					this.addFlag(OS_WIN);
					this.addFlag(OS_CUSTOM);
					this.addFlag(OS_LINUX);
					this.addFlag(OS_UNIX);
					this.addFlag(OS_EMACS);
				}
				
				if(os.andValue(LAYOUT_QWERTY) != 0 ||
						os.andValue(LAYOUT_DVORAK) != 0 ||
						os.andValue(LAYOUT_QWERAK) != 0 ||
						os.andValue(LAYOUT_QWACK) != 0 ) 
				{
					this.addFlag(LAYOUT_QWERTY);
					this.addFlag(LAYOUT_DVORAK);
					this.addFlag(LAYOUT_QWERAK);
					this.addFlag(LAYOUT_QWACK);
				}
			}
		}
		// Runs in every case, so a non-empty set just loses the argument's bits.
		this.removeFlag(os);
	}
	
	/**
	 * Must be declared before the constants: static initializers run in textual order, and each
	 * named constructor adds to this list.
	 */
	private static LinkedList allInstances = new LinkedList();

	public static final OperatingSystem OS_RESERVED = new OperatingSystem(1,"RESERVED_OS");
	public static final OperatingSystem OS_MAC = new OperatingSystem(2, "MAC");
	public static final OperatingSystem OS_WIN = new OperatingSystem(4, "WIN");
	public static final OperatingSystem OS_CUSTOM = new OperatingSystem(8, "CUSTOM_OS");
	public static final OperatingSystem OS_LINUX = new OperatingSystem(16, "LINUX");
	public static final OperatingSystem OS_UNIX = new OperatingSystem(32, "UNIX");
	public static final OperatingSystem OS_FUTURE = new OperatingSystem(64, "FUTURE");
	public static final OperatingSystem OS_EMACS = new OperatingSystem(128, "EMACS");
	/**
	 * Built with the private int constructor, so it has no name and is not in allInstances.
	 */
	public static final OperatingSystem OS_ALL_PLATFORMS = new OperatingSystem(
	        	OS_MAC.getValue() | OS_WIN.getValue() | OS_LINUX.getValue()| 
	        	OS_CUSTOM.getValue() | OS_UNIX.getValue() | OS_EMACS.getValue());

	public static final OperatingSystem LAYOUT_QWERTY =  new OperatingSystem(0x200, "QWERTY");
	public static final OperatingSystem LAYOUT_DVORAK =  new OperatingSystem(0x400, "DVORAK");
	public static final OperatingSystem LAYOUT_QWERAK =  new OperatingSystem(0x800, "QWERAK");
	/**
	 * QWACK sits at 0x8000, not next to the other layout bits.
	 */
	public static final OperatingSystem LAYOUT_QWACK =  new OperatingSystem(0x8000, "QWACK");
	public static final OperatingSystem ALL_LAYOUTS = new OperatingSystem(
			LAYOUT_QWERTY.getValue() | LAYOUT_DVORAK.getValue() | LAYOUT_QWERAK.getValue() | LAYOUT_QWACK.getValue());

	protected LinkedList getConstants()
	{
		return allInstances;
	}

	protected String getXmlAttributeName()
	{
		return "driverContext";
	}

	private OperatingSystem(int v, String t)
	{
		flags = v;
		name = t;
		allInstances.add(this);
	}

	private OperatingSystem(int v)
	{
		super.setFlags(v);
	}

	public OperatingSystem(Element e)
	{
		super(e);
	}

	public OperatingSystem()
	{
		flags = 0;
		name = "";
	}
}
