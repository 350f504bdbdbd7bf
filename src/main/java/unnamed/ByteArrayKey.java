/*
 * Lets a byte array serve as a hash key, matched on its content and its tag.
 */
package unnamed;

import java.util.Arrays;

/**
 * Byte array with an integer tag, compared by content.
 */
public final class ByteArrayKey {

	public final byte[] bytes;

	public final int tag;

	public ByteArrayKey (byte[] bytes, int tag) {
		// Cloning keeps later changes to the caller's array out of this key; a null array throws
		// here.
		this.bytes = bytes.clone();
		this.tag = tag;
	}

	@Override
	public final boolean equals (Object other) {
		return (other instanceof ByteArrayKey)
				? (((ByteArrayKey) other).tag == tag) && Arrays.equals(bytes, ((ByteArrayKey) other).bytes)
				: false;
	}

	@Override
	public final int hashCode () {
		int hash;
		if (bytes == null) {
			hash = 0;
		} else {
			int index = bytes.length;
			hash = index + 1;
			// Walks from the last byte to the first: bytes {1,2} start at 3, then 3*257^2 = 769,
			// then 769*257^1 = 197632, which is then XORed with tag.
			while (--index >= 0) {
				hash = hash * 257 ^ bytes[index];
			}
		}
		return tag ^ hash;
	}
}
