// Stand-in for the absent Linux USB host library: a bus (only a callback parameter type here).
package usb.core;

public interface Bus {
}
