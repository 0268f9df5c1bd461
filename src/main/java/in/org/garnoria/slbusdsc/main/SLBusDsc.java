/*
 * Converts lists of DaliphyPkt frames to a printable string and back. encodePkt writes one 'w'
 * header, then each frame value as one character. It uses a ';', 'z', 'y' or 'x' prefix to shift
 * values of 59 or less, or of 119 or more, into range. decodePkt reverses these shifts, skips 'w',
 * and rebuilds a packet from every eight values.
 */
package in.org.garnoria.slbusdsc.main;

import java.util.ArrayList;
import java.util.List;

public class SLBusDsc {

	final int HEADER = 'w';
	final int ESCAPEH = 'x';
	final int ESCAPEM = 'y';
	final int ESCAPE = 'z';
	final int EXOR_CHAR = ';';

	public String encodePkt(List<DaliphyPkt> pkt_list) {
		StringBuilder outstr = new StringBuilder();
		outstr.append((char) HEADER);
		for (DaliphyPkt pkt : pkt_list) {
			int[] pkt_bin_frame = pkt.getData();
			for (int b : pkt_bin_frame) {
				// For example, 5 is written as ';' then '@' (64).
				if (b <= EXOR_CHAR) {
					outstr.append((char) EXOR_CHAR);
					b += EXOR_CHAR;
				} else if (b >= HEADER) {
					// high values are shifted down in steps of 63; the escape char tells how many steps
					b -= 63;
					// For example, 200 drops to 74, which is written as 'y' then 'J'.
					if (b >= HEADER) {
						b -= 63;
						if (b >= HEADER) {
							outstr.append((char) ESCAPEH);
							b -= 63;
						} else {
							outstr.append((char) ESCAPEM);
						}
					} else {
						outstr.append((char) ESCAPE);
					}
				}
				if (b == '\\') {
					outstr.append('\\');
					outstr.append('\\');
				} else {
					outstr.append((char) b);
				}
			}
		}
		return outstr.toString();
	}

	public List<DaliphyPkt> decodePkt(String encoded) {
		List<DaliphyPkt> pkt_list = new ArrayList<>();

		int[] framing = new int[8];
		int framing_cnt = 0;
		// A prefix as the last character makes charAt throw StringIndexOutOfBoundsException.
		for (int i = 0; i < encoded.length(); i++) {
			char b = encoded.charAt(i);

			switch (b) {
			case EXOR_CHAR:
				framing[framing_cnt] = encoded.charAt(++i) - EXOR_CHAR;
				framing_cnt++;
				break;
			case ESCAPE:
				framing[framing_cnt] = encoded.charAt(++i) + 63;
				framing_cnt++;
				break;
			case ESCAPEM:
				framing[framing_cnt] = encoded.charAt(++i) + 126;
				framing_cnt++;
				break;
			case ESCAPEH:
				framing[framing_cnt] = encoded.charAt(++i) + 189;
				framing_cnt++;
				break;
			case HEADER:
				break;
			default:
				framing[framing_cnt] = encoded.charAt(i);
				framing_cnt++;
			}
			// Eight values make one packet, and any values left over after the last full group are
			// dropped.
			if (framing_cnt != 0 && framing_cnt % (framing.length) == 0) {
				DaliphyPkt pkt = new DaliphyPkt();
				pkt.setBus_id(framing[0]);
				pkt.setCnt(framing[1]);
				pkt.setByte1(framing[2]);
				pkt.setByte2(framing[3]);
				pkt.setByte3(framing[4]);
				pkt.setAns(framing[5]);
				pkt.setFlags(framing[6]);
				pkt.setTime(framing[7]);
				pkt_list.add(pkt);
				framing = new int[8];
				framing_cnt = 0;
			}
		}
		return pkt_list;
	}

}
