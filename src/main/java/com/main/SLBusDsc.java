package com.main;

import in.org.garnoria.slbusdsc.main.DaliphyPkt;

import java.util.ArrayList;
import java.util.List;

/** This class encodes and decodes slbus buffers.
 *
 * Values up to 59 are written as ';' followed by the value plus 59. Values from 119 up are
 * written as 'z', 'y' or 'x' followed by the value minus 63, 126 or 189. Other values are
 * written as a single character.
 */
public class SLBusDsc {
	/** Encodes a list of {@link DaliphyPkt} into an SL Bus buffer starting with 'w'.
	 *
	 * @param p {@link DaliphyPkt}
	 * @return encoded slbus buffer
	 */
	public static String encode(List<DaliphyPkt> p) {
		StringBuilder sb = new StringBuilder("w");

		for (DaliphyPkt pkt : p) {
			int[] ptr = pkt.toArray();
			for (int i : ptr) {

				// Values 60 to 118 go out as one character. That range never contains ';' (59) or
				// 'w' to 'z' (119 to 122), so markers stay unambiguous.
				if (i > 59) {
					// 119 to 181 become 'z' plus value − 63, 182 to 244 'y' plus value − 126, 245
					// and up 'x' plus value − 189. For example, 200 becomes 'y' then 74.
					if (i >= (64 + 55)) {
						i -= 63;
						if (i >= (64 + 55)) {
							i -= 63;
							if (i >= (64 + 55)) {
								sb.append('x');
								i -= 63;
							} else {
								sb.append('y');
							}
						} else {
							sb.append('z');
						}
					}
				} else {
					i += 59;
					sb.append(';');
				}

				if (i == 92) {
					sb.append("\\");
				} else {
					sb.append((char) i);
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Decodes a SL Bus buffer into a list of daliphy packets.
	 * @param s encoded slbus buffer.
	 * @return List of {@link DaliphyPkt}
	 */
	public static List<DaliphyPkt> decode(String s) {
		List<DaliphyPkt> p = new ArrayList<>();
		int[] ptr = new int[8];
		int i = 0;
		for (int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			// A marker consumes the next character. A buffer ending right after a marker throws
			// StringIndexOutOfBoundsException.
			switch (c) {
			case 'x':
				ptr[i++] = s.charAt(++x) + (63 * 3);
				break;
			case 'y':
				ptr[i++] = s.charAt(++x) + (63 * 2);
				break;
			case 'z':
				ptr[i++] = s.charAt(++x) + 63;
				break;
			case ';':
				ptr[i++] = s.charAt(++x) - 59;
				break;
			case 'w':
				break;
			default:
				ptr[i++] = s.charAt(x);
			}

			// The i != 0 guard stops a 'w', which adds no value, from emitting an empty packet. A
			// trailing group of fewer than eight values is dropped.
			if ((i != 0) && ((i % 8) == 0)) {
				// populate packet
				DaliphyPkt pkt = new DaliphyPkt();
				pkt.setAddress(ptr[0]);
				pkt.setSize(ptr[1]);
				pkt.setFirst(ptr[2]);
				pkt.setSecond(ptr[3]);
				pkt.setThird(ptr[4]);
				pkt.setFourth(ptr[5]);
				pkt.setFlags(ptr[6]);
				pkt.setLevel(ptr[7]);
				p.add(pkt);
				// create new ptr for next packet
				ptr = new int[8];
				// reset i to go along with ptr
				i = 0;
			}
		}

		return p;
	}
}
