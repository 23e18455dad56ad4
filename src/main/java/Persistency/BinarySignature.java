/*
 * Tells binary files from text by comparing a file's first 12 bytes with the fixed ASCII
 * signature, which every binary loader also skips before reading.
 */
package Persistency;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Currently all binary files begin with the String "BINARYFORMAT".
 * All file loading code must begin by checking for this string.
 *
 */
public class BinarySignature {

	public static boolean isBinaryFormat(String fileName) throws IOException {
    DataInputStream in = new DataInputStream(new FileInputStream(fileName));
		byte[] sig = new byte[BINARY_SIGNATURE.length];
		int nRead = in.read(sig);
		in.close();
		// Files shorter than 12 bytes are reported as text, including empty ones where read
		// returns -1.
		if (nRead == BINARY_SIGNATURE.length && isBinarySignature( sig ) ) return true;
		return false;
	}

	public static boolean isBinarySignature(byte[] array) {
		return Arrays.equals( array, BINARY_SIGNATURE );
	}

	public static final byte[] BINARY_SIGNATURE = "BINARYFORMAT".getBytes();
}
