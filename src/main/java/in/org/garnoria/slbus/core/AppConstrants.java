/*
 * Defines shared integer codes for device types and markers for a node that is absent. Any class
 * that implements this interface can use the constants without the interface prefix.
 */
package in.org.garnoria.slbus.core;

public interface AppConstrants {
	/**
	 * There are two separate absent markers, -1 and OLD_DALI_NODE_ABSENT. The 0xff value of
	 * OLD_DALI_NODE_ABSENT is also the value of MULTI_FUNC_DEVICE, so a raw 0xff does not say
	 * which one is meant.
	 */
	public static final int DALI_NODE_ABSENT = -1;
	public static final String NEW_FIRMWARE_FOR_NODE_ABSENT = "20210101";
	public static final int OLD_DALI_NODE_ABSENT = 0xff;

	public static final int DALI_SLSCH = 0xC8;
	public static final int DALI_SLIRC = 0xC9;
	public static final int DALI_SLFANC = 0x66;
	public static final int DALI_SLCMC = 0x67;
	public static final int DALI_SLDLC = 0x68;
	public static final int DALI_SLIRB = 0x69;
	public static final int DALI_SLAIRC = 0x6a;
	public static final int DALI_SLPLUG = 0x6b;
	public static final int DALI_SLWLC = 0x6c;
	public static final int DALI_SLSW = 0x64;
	public static final int DALI_SLDSW = 0x65;
	public static final int DALI_SLRGBC = 0x08;
	public static final int DALI_SLLEDM = 0x06;
	public static final int MULTI_FUNC_DEVICE = 0xff;
}
