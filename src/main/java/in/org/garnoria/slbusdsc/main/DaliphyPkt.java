package in.org.garnoria.slbusdsc.main;

/** A Daliphy packet of eight int values.
 *
 * Packet structure:
 * [address, size, Data 1, Data 2, Data 3, Data 4, flags, level]
 *
 * The slbusdsc names of the same values are
 * [bus_id, cnt, byte1, byte2, byte3, ans, flags, time].
 */
public class DaliphyPkt {
	private int address = 0;
	private int size = 0;
	private int first = 0;
	private int second = 0;
	private int third = 0;
	private int fourth = 0;
	private int flags = 0;
	/**
	 * A packet from the default constructor reports level 120 until setLevel is called; the
	 * factories and SLBusDsc.decode always overwrite it.
	 */
	private int level = 120;
    
    /** Default constructor **/
    public DaliphyPkt() {
        
    }

	public final void setAddress(final int address) {
		this.address = address;
	}

	public final void setSize(final int size) {
		this.size = size;
	}

	public final int getFirst() {
		return first;
	}

	public final void setFirst(final int first) {
		this.first = first;
	}

	public final void setSecond(final int second) {
		this.second = second;
	}

	public final void setThird(final int third) {
		this.third = third;
	}

	public final int getFourth() {
		return fourth;
	}

	public final void setFourth(final int fourth) {
		this.fourth = fourth;
	}

	public final void setFlags(final int flags) {
		this.flags = flags;
	}

	/**
	 * Tests only bit 7 of flags, e.g. flags 0xC0 makes both this and isMidFlagSet true.
	 */
	public final boolean isHighFlagSet() {
		return (this.flags & 0x80) == 0x80;
	}

	/**
	 * Tests only bit 6 of flags; bit 7 has no effect here.
	 */
	public final boolean isMidFlagSet() {
		return (this.flags & 0x40) == 0x40;
	}

	public final void setLevel(final int level) {
		this.level = level;
	}

	public final void setBus_id(final int bus_id) {
		this.address = bus_id;
	}

	public final void setCnt(final int cnt) {
		this.size = cnt;
	}

	public final void setByte1(final int byte1) {
		this.first = byte1;
	}

	public final void setByte2(final int byte2) {
		this.second = byte2;
	}

	public final void setByte3(final int byte3) {
		this.third = byte3;
	}

	/** The answer a device gives sits in the fourth data value. */
	public final int getAns() {
		return fourth;
	}

	public final void setAns(final int ans) {
		this.fourth = ans;
	}

	public final void setTime(final int time) {
		this.level = time;
	}

	/** Bit 7 of flags: the packet asks the device for an answer. */
	public final boolean checkFlags_IsAnsExpected() {
		return isHighFlagSet();
	}

	/** Bit 6 of flags: the device has put its answer in {@link #getAns()}. */
	public final boolean checkFlags_IsAnsReceived() {
		return isMidFlagSet();
	}

	// these two static methods are used to create
	// 2-byte and 3-byte packets

    /**
     * Create a short daliphy packet (2 byte data)
     * @param address       address
     * @param first         Daliphy Data 1
     * @param second        Daliphy Data 2
     * @param flags         flags
     * @param level         level
     * @return              a {@link DaliphyPkt}
     */
    public static DaliphyPkt createShort(final int address, final int first, final int second,
			final int flags, final int level) {
		DaliphyPkt p = new DaliphyPkt();
		p.address = address;
		// Size counts the meaningful data bytes, but third and fourth are still emitted as 0 by
		// toArray.
		p.size = 2;
		p.first = first;
		p.second = second;
		// third is 0 by default
		// fourth is 0 by default
		p.flags = flags;
		p.level = level;

		return p;
	}

    /**
     * create a long daliphy packet (3 byte data)
     * @param address       address
     * @param first         Daliphy Data 1
     * @param second        Daliphy Data 2
     * @param third         Daliphy Data 3
     * @param flags         flags
     * @param level         level
     * @return              a {@link DaliphyPkt}
     */
	public static DaliphyPkt createLong(final int address, final int first, final int second,
			final int third, final int flags, final int level) {
		DaliphyPkt p = new DaliphyPkt();
		p.address = address;
		p.size = 3;
		p.first = first;
		p.second = second;
		p.third = third;
		// fourth is 0 by default
		p.flags = flags;
		p.level = level;

		return p;
	}

    /**
     * Create an int array from packet data
     * @return int[8] of packet data
     */
	public final int[] toArray() {
		// This order is the wire order. SLBusDsc.decode assigns values back in the same sequence,
		// so both must change together. Each call returns a new array.
		return new int[] { address, size, first, second, third, fourth, flags, level };
	}

	/** The eight values in wire order, as {@link #toArray()}; SLBusDsc.encodePkt sends these. */
	public final int[] getData() {
		return toArray();
	}
}
