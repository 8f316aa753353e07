/*
 * Converts bytes to standard Base64 and back as byte arrays, using an alphabet table and a reverse
 * table filled from it at class load. encode turns every 3 bytes into 4 characters and pads with
 * '='; decode drops trailing '=', maps characters to 6-bit values and rebuilds 3 bytes from each
 * 4.
 */
package common.utils;

class Base64Code {
	private Base64Code() {
	}
	
	// '+' = 62, '/' = 63, '=' = 61
	protected static byte[] _encode_map = {
		'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
		'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
		'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
		'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f',
		'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
		'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
		'w', 'x', 'y', 'z', '0', '1', '2', '3',
		'4', '5', '6', '7', '8', '9', '+', '/'
	};
	/**
	 * Indexed by ASCII code; characters outside the alphabet keep the default 0, so they decode as
	 * if they were 'A'.
	 */
	protected static byte[] _decode_map = new byte[128];
	
	// initialize _decode_map
	static {
		for (int i = 0; i < _encode_map.length; i++) {
			_decode_map[_encode_map[i]] = (byte) i;
		}
	}
	/**
	 * 将指定的字节数组编码成base64字节串
	 */
	public final static byte[] encode(byte[] data) {
		if (data == null)
			return null;
		// Rounded up to whole 4-character groups: 2 input bytes give 3 data characters and one
		// '='.
		byte[] dest = new byte[((data.length + 2) / 3) * 4];
		int data_len = data.length - 2, i = 0, j = 0;
		for (; i < data_len; i += 3) {
			dest[j++] = _encode_map[(data[i] >>> 2) & 0x3F];
			dest[j++] = _encode_map[((data[i + 1] >>> 4) & 0x0F) | ((data[i] << 4) & 0x3F)];
			dest[j++] = _encode_map[((data[i + 2] >>> 6) & 0x03) | ((data[i + 1] << 2) & 0x3F)];
			dest[j++] = _encode_map[data[i + 2] & 0x3F];
		}
		if (i < data.length) {
			dest[j++] = _encode_map[(data[i] >>> 2) & 0x3F];
			if (i < data.length - 1) {
				dest[j++] = _encode_map[((data[i + 1] >>> 4) & 0x0F) | ((data[i] << 4) & 0x3F)];
				dest[j++] = _encode_map[(data[i + 1] << 2) & 0x3F];
			}
			else {
				dest[j++] = _encode_map[(data[i] << 4) & 0x3F];
			}
		}
		for (; j < dest.length; j++) 
			dest[j] = '=';
		return dest;
	}

	/**
	 * 对base64字节串进行解码，返回原始数据字节
	 */
	public final static byte[] decode(byte[] data) {
		if (data == null)
			return null;
		int ending = data.length;
		if (ending < 1)
			return null;
		for (; data[ending - 1] == '='; --ending);
		// Each '=' stands for one missing byte, e.g. 8 characters ending in "==" leave ending 6
		// and yield 6 - 8/4 = 4 bytes.
		byte[] dest = new byte[ending - data.length / 4];
		// The input array is overwritten with 6-bit values, so callers must not rely on its
		// contents afterwards.
		for (int i = 0; i < data.length; i++)
			data[i] = _decode_map[data[i]];

		int dest_len = dest.length - 2, i = 0, j = 0;
		for (; j < dest_len; i += 4) {
			dest[j] = (byte) (((data[i] << 2) & 0xFF) | ((data[i + 1] >>> 4) & 0x03));
			dest[j + 1] = (byte) (((data[i + 1] << 4) & 0xFF) 
					| ((data[i + 2] >>> 2) & 0x0F));
			dest[j + 2] = (byte) (((data[i + 2] << 6) & 0xFF) | (data[i + 3] & 0x3F));
			j += 3;
		}

		if (j < dest.length)
			dest[j] = (byte) (((data[i] << 2) & 0xFF) | ((data[i + 1] >>> 4) & 0x03));
		j++;
		if (j < dest.length)
			dest[j] = (byte) (((data[i + 1] << 4) & 0xFF) | ((data[i + 2] >>> 2) & 0x0F));

		return dest;
	}

}
