package com.jallevex.mgp;

import java.util.ArrayList;

/**
 * Splits a GIF89a animation into standalone single-frame GIFs. Each is the shared head, one
 * frame's bytes and the closing part.
 */
public final class MgpGif {

	private int m_width;
	private int m_height;
	private ArrayList<byte[]> m_list;

	public MgpGif() {
		m_width = 0;
		m_height = 0;
		m_list = new ArrayList<byte[]>();
	}

	/**
	 * Width and height are little-endian at bytes 6 to 9, e.g. 0x40 0x01 gives 320. Only version
	 * 89 data is split; a bad header or 87a leaves the list empty, and the result is always true.
	 */
	public boolean make(byte[] data, int size) {
		assert (data != null);
		if (parseHeader(data, size)) {
			m_width = data[7] & 255;
			m_width = (m_width << 8) + (data[6] & 255);
			m_height = data[9] & 255;
			m_height = (m_height << 8) + (data[8] & 255);
			if (data[4] == '9') {
				int index = parseScreen(data, 6);
				parseFrame(data, size, index);
			}
		}
		return true;
	}

	static public boolean parseHeader(byte[] data, int size) { // header: "GIF89a" or "GIF87a", letters in either case
		if (size < 6) {
			return false;
		}
		if (data[0] != 'G' && data[0] != 'g') {
			return false;
		}
		if (data[1] != 'I' && data[1] != 'i') {
			return false;
		}
		if (data[2] != 'F' && data[2] != 'f') {
			return false;
		}
		if (data[3] != '8') {
			return false;
		}
		if (data[4] != '9' && data[4] != '7') {
			return false;
		}
		if (data[5] != 'a' && data[5] != 'A') {
			return false;
		}
		return true;
	}

	/**
	 * Returns the index after the 7-byte descriptor and the global color table. Example: flags
	 * 0x87 read at index 10 mean 256 entries of 768 bytes, so the result is 781.
	 */
	static private int parseScreen(byte[] data, int index) { // Logical Screen Descriptor
		// Packed fields byte: bit 7 is the Global Color Table Flag, bits 0 ~ 2 give the table size
		// Global Color Table Size: 3 * (1 << (1 + (flags & 0x07))) bytes
		int count;
		int size;
		count = index + 4;
		size = data[count++] & 255;
		size = (size & 0x80) != 0 ? 1 << (1 + (size & 0x07)) : 0;
		count += size * 3 + 2;
		return count;
	}

	/**
	 * Returns the index just past the zero-length terminator.
	 */
	static private int parseBlock(byte[] data, int index) { // Data Sub-blocks
		int count;
		int size;
		count = index;
		for (;;) {
			size = data[count++] & 255;
			if (size == 0) { // Block Terminator
				break;
			}
			count += size; // Data Sub-block
		}
		return count;
	}

	/**
	 * offset records where each Graphic Control Extension starts, and end is the index just past
	 * the last image. Frame j is data[0, offset[0]) + data[offset[j], offset[j+1] or end) +
	 * data[end, size). Example: offsets 800 and 1000, end 1500 and size 1501 give frames of 1001
	 * and 1301 bytes.
	 */
	private void parseFrame(byte[] data, int size, int index) { // Graphic Rendering Block
		ArrayList<Integer> offset = new ArrayList<Integer>();
		int end = 0;
		int length;
		int count;
		int value;
		for (count = index;;) {
			value = data[count++] & 255;
			if (value == 0x21) { // Extension Introducer
				value = data[count++] & 255;
				if (value == 0xf9) { // Graphic Control Label
					offset.add(count - 2);
					value = data[count++] & 255;
					if (value == 4) { // Block Size
						count += value; // Block Size
						count += 1; // Block Terminator
					} else {
						assert (false);
					}
				} else if (value == 0xff) { // Application Extension
					value = data[count++] & 255;
					if (value == 11) { // Block Size
						count += value; // Application Identifier
						count = parseBlock(data, count);
					} else {
						assert (false);
					}
				} else if (value == 0x01) { // Plain Text Extension
					value = data[count++] & 255;
					if (value == 12) { // Block Size
						count += value; // Grid Data
						count = parseBlock(data, count);
					} else {
						assert (false);
					}
				} else if (value == 0xfe) { // Comment Extension
					count = parseBlock(data, count);
				} else {
					assert (false);
				}
			} else if (value == 0x2c) { // Image Block
				// Skips left, top, width and height, two bytes each; the packed byte follows.
				count += 8; // Descriptor: 8 bytes
				// Descriptor: byte 9 - bit 0 ~ bit 2
				// Local Color Table Size: 3 * (1 << (1 + (data[count] & 0x07)))
				// Local Color Table Flag: (data[count] & 0x80) != 0
				value = data[count++] & 255;
				value = (value & 0x80) != 0 ? 1 << (1 + (value & 0x07)) : 0;
				// Skips 3 bytes per local table entry plus the single LZW minimum code size byte.
				count += value * 3 + 1; // Local Color Table and LZW minimum code size
				count = parseBlock(data, count); // Data Sub-blocks
				end = count; // end of current block
			} else if (value == 0x3b) { // Trailer
				break;
			} else {
				assert (false);
			}
		}
		// An image without its own control extension stays inside the preceding frame's span. No
		// frames result when no control extension is found.
		for (int j = 0; j < offset.size(); ++j) {
			count = offset.get(0); // head block
			if (j == offset.size() - 1) { // last block
				count += end - offset.get(j); // GCE + image block
			} else {
				count += offset.get(j + 1) - offset.get(j); // GCE + image block
			}
			count += size - end; // trailer part
			length = count;
			byte[] graphic = new byte [length];
			int t = 0;
			System.arraycopy(data, 0, graphic, t, offset.get(0)); // head block
			t += offset.get(0); // next
			if (j == offset.size() - 1) { // last block
				System.arraycopy(data, offset.get(j), graphic, t, end - offset.get(j)); // GCE + image block
				t += end - offset.get(j); // next
			} else {
				System.arraycopy(data, offset.get(j), graphic, t, offset.get(j + 1) - offset.get(j)); // GCE + image block
				t += offset.get(j + 1) - offset.get(j); // next
			}
			System.arraycopy(data, end, graphic, t, size - end); // trailer part
			t += size - end; // next
			assert (t == length);
			m_list.add(graphic);
		}
	}

	public int width() {
		return m_width;
	}

	public int height() {
		return m_height;
	}

	public int size() {
		return m_list.size();
	}

	public byte[] get(int index) {
		assert (index >= 0);
		assert (index < size());
		return m_list.get(index);
	}

}
