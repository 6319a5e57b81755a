// Stand-in for the absent Linux USB host library: the one host, with the stand-in surface
// (standin.StandInSurface) on port usb-1. It tells each new listener of the devices already
// present and reports devices added and removed from its own thread, a short time after the
// request that caused them; the thread ends when it has nothing left to deliver.
package usb.linux;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInSurface;
import usb.core.Device;
import usb.core.Host;
import usb.core.USBListener;

public class HostImpl implements Host {
	/** Only devices of this vendor are reported and returned (0: all). */
	public int vendorFilter;
	private final StandInSurface surface = StandInSurface.attached;
	private final Map<Integer, DeviceImpl> ports = new HashMap<Integer, DeviceImpl>();
	private final List<USBListener> listeners = new ArrayList<USBListener>();
	/** Pending events in time order: {due time, device, added, the one listener or null for all}. */
	private final List<Object[]> events = new ArrayList<Object[]>();
	private Thread worker;

	public HostImpl() {
		ports.put(1, new DeviceImpl(this, 1, surface, false));
	}

	public String toString() {
		return "Stand-in USB host, ports " + ports.keySet();
	}

	public synchronized Device getDevice(String portId) {
		try {
			DeviceImpl d = portId.startsWith("usb-") ? ports.get(Integer.parseInt(portId.substring(4))) : null;
			return matches(d) ? d : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public synchronized void addUSBListener(USBListener listener) {
		listeners.add(listener);
		for (DeviceImpl d : ports.values()) schedule(100, d, true, listener);
	}

	public synchronized void removeUSBListener(USBListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The device on the port stops answering at once, goes and comes back as a new Device: in
	 * DFU mode after a detach request, else in application mode.
	 */
	public synchronized void reset(int port) {
		DeviceImpl old = ports.get(port);
		if (old == null) return;
		boolean dfu = !old.dfu && surface.detachPending;
		surface.detachPending = false;
		old.attached = false;
		schedule(100, old, false, null);
		schedule(400, new DeviceImpl(this, port, surface, dfu), true, null);
	}

	private boolean matches(DeviceImpl d) {
		return d != null && (vendorFilter == 0 || d.getDeviceDescriptor().getVendorId() == vendorFilter);
	}

	private void schedule(long delayMs, DeviceImpl d, boolean added, USBListener only) {
		long due = System.currentTimeMillis() + delayMs;
		int i = events.size();
		while (i > 0 && (Long) events.get(i - 1)[0] > due) i--;
		events.add(i, new Object[] {due, d, added, only});
		if (worker == null) {
			worker = new Thread(this::deliver, "usb-host-events");
			worker.start();
		}
		notifyAll();
	}

	private void deliver() {
		while (true) {
			DeviceImpl d;
			boolean added;
			List<USBListener> to;
			synchronized (this) {
				if (events.isEmpty()) {
					worker = null;
					return;
				}
				Object[] e = events.get(0);
				long wait = (Long) e[0] - System.currentTimeMillis();
				if (wait > 0) {
					try { wait(wait); } catch (InterruptedException ex) { }
					continue;
				}
				events.remove(0);
				d = (DeviceImpl) e[1];
				added = (Boolean) e[2];
				if (e[3] != null) {
					to = listeners.contains(e[3]) && d.attached ? Collections.singletonList((USBListener) e[3]) : Collections.<USBListener>emptyList();
				} else {
					if (added) {
						ports.put(d.port, d);
					} else {
						ports.remove(d.port);
						d.attached = false;
					}
					to = new ArrayList<USBListener>(listeners);
				}
				if (!matches(d)) continue;
			}
			for (USBListener l : to) {
				try {
					if (added) l.deviceAdded(d); else l.deviceRemoved(d);
				} catch (IOException | RuntimeException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
}
