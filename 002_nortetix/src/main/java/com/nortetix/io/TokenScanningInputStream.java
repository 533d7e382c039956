package com.nortetix.io;

import com.nortetix.shared.DebugTimer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * This an InputStream for use in finding byte strings (tokens) that separate elements of input.
 * This InputStream will read data from the input stream passed in, and scans for a token.
 * Everything until the first token is scanned (or all the input if no token can be found) is then readable.
 * Use the {@link #nextToken()} method to make the next element of data readable.
 * <p/>
 * A danger with this is that read(byte[] b, int off, int len) and read(byte[] b) will not necessarily read
 * as much data as you request.  If you need that, call read() in a while loop rather than read(byte[] b).
 * <p/>
 * This inputstream can be useful when reading structured data, such as in a servlet, where each element
 * of data can be processed discretely.
 * <p/>
 */
public class TokenScanningInputStream extends InputStream {

	// The default buffer is the same size used in IOUtils.
	public static final int DEFAULT_BUFFER_SIZE = 8192;

	// Structures used to lay out a buffer and ability to read elements of data.
	private InputStream input;
	/**
	 * Used as a ring, and every index wraps to 0 at buffer.length.
	 */
	private byte[] buffer;

	// The token stuff.
	private final int tokenLength;
	private final byte[] token;
	/**
	 * Length of the longest token prefix that the bytes scanned so far end with.
	 */
	private int tokenMark = 0;

	// buffer stuff/.
	// bufferMark points to the next byte to hand out; at the beginning of the next chunk, to the first byte
	// after the token.
	private int bufferMark = 0;
	/**
	 * Runs ahead of bufferMark, so a byte is handed out only after it has been compared against
	 * the token.
	 */
	private int bufferScanMark = 0;
	/**
	 * Number of bytes from bufferMark to bufferScanMark: scanned but not yet handed out.
	 */
	private int scanLead = 0;
	/**
	 * End of the data loaded from input. When the scan reaches it, the buffer is refilled.
	 */
	private int refillMark = 0;
	/**
	 * Stays -1 until input ends. It then holds the scan position where the end was seen; _read
	 * hands out the bytes still behind it and then returns -1.
	 */
	private int bufferEndMark = -1;

	// A flag that is set to true the first time the user reads in a line, so we can tell if we're at the beginning
	// of the buffer, or just started.
	private boolean initialized = false;

	/**
	 * Create a new InputStream that reads the stream passed in but scans for the token passed in.
	 *
	 * @param input already-created input stream that gets filtered.  Once this stream finds the token passed
	 *              to the constructor calls to read() return -1.  Once you want to get the next element of input, you
	 *              must call {@link #nextToken()}
	 * @param token What to use to delimit elements of data.
	 * @param bufferSize size of the internal buffer; must be non-zero and larger than the token.
	 */
	public TokenScanningInputStream(InputStream input, byte[] token, int bufferSize) {
		if (input == null || token == null) throw new NullPointerException("Cannot pass a null input or token parameter");
		// Also rejects negative sizes, since any token length is >= a negative size. The scan's
		// lead over the output has to fit in the buffer.
		if (token.length >= bufferSize || bufferSize == 0) {
			throw new IllegalArgumentException("The buffer size must be a non-zero number larger than the token size.");
		}
		this.input = input;
		this.token = token;
		tokenLength = token.length;
		bufferMark = 0;
		bufferScanMark = 0;
		buffer = new byte[bufferSize];
		refillMark = 0;
	}

	/**
	 * Create a scanning stream with the default buffer size.
	 *
	 * @param input
	 * @param token
	 */
	public TokenScanningInputStream(InputStream input, byte[] token) {
		this(input, token, DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Read up one byte of data.  As in other InputSteams, implementers must
	 * override this, but using this to read in many bytes is inefficient, so use read(byte[] b)
	 *
	 * @return
	 */
	@Override
	public final int read() throws IOException {
		while (!initialized) {
			// Before an element's first byte is returned, the scan is run tokenLength bytes ahead
			// (or to the end of input).
			if (scanLead == tokenLength || bufferScanMark == bufferEndMark) {
				initialized = true;
			} else {
				scan();
			}
		}
		return _read();
	}

	/**
	 * Reads one byte, but does not process initialization.
	 *
	 * @return return the byte read up
	 * @throws IOException
	 */
	private final int _read() throws IOException {
		// The whole token lies between the output and the scan: the element ends here.
		if (tokenMark == tokenLength) return -1;
		// End of input, and everything scanned has been handed out; repeated calls keep returning -1.
		if (scanLead == 0) return -1;
		// The byte has been compared against the token; result is between 0 and 255.
		int result = buffer[bufferMark] & 0xFF;
		bufferMark++;
		// Wraps around the ring.
		if (bufferMark == buffer.length) bufferMark = 0;
		scanLead--;
		// Keeps the scan tokenLength bytes ahead of the output.
		scan();
		return result;
	}

	/**
	 * Compares the next byte of input against the token and moves the scan past it; does nothing
	 * at the end of input.
	 */
	private void scan() throws IOException {
		// Input is read only when the scan has used up the loaded data.
		if (bufferScanMark == refillMark && bufferEndMark == -1) refillBuffer();
		if (bufferScanMark == bufferEndMark) return;
		// If the byte matches increase the token mark, else fall back to the longest token prefix
		// that the bytes scanned end with.
		if (buffer[bufferScanMark] == token[tokenMark]) {
			tokenMark++;
		} else {
			int matched = tokenMark;
			while (tokenMark > 0 && (buffer[bufferScanMark] != token[tokenMark - 1]
					|| !Arrays.equals(token, matched - tokenMark + 1, matched, token, 0, tokenMark - 1))) tokenMark--;
		}
		bufferScanMark++;
		// Wraps around the ring.
		if (bufferScanMark == buffer.length) bufferScanMark = 0;
		scanLead++;
	}

	/**
	 * Load more data into the buffer starting at the very place where the scanMark currently
	 * is and then move the refill mark past the new data.
	 *
	 */
	private final void refillBuffer() throws IOException {
		int readPosition = bufferScanMark;
		// If the scan is catching up to the element being read, don't read past it.
		int readLength = (readPosition >= bufferMark ? buffer.length : bufferMark) - readPosition;
		// May return fewer bytes than readLength. refillMark then covers only what arrived.
		int bytesRead = input.read(buffer, readPosition, readLength);
		// The end of input is recorded at the current scan position.
		if (bytesRead == -1) bufferEndMark = bufferScanMark;
		refillMark = bufferScanMark + bytesRead;
		if (refillMark >= buffer.length) {
			refillMark -= buffer.length;
		}
	}

	/**
	 * Continue to the next element of data, which effectively shifts the start
	 * of this scanning stream.
	 *
	 * @return return whether or not the next token was reached, or false if the end of the input stream is
	 *         reached.
	 */
	public boolean nextToken() {
		// Returns false once the scan has reached the end of input.
		if (bufferEndMark == bufferScanMark) return false;
		// The new element starts after the token.
		bufferMark = bufferScanMark;
		scanLead = 0;
		tokenMark = 0;
		// The next read() repeats the lead-in scan for the new element.
		initialized = false;
		return true;
	}

	private void setRemainderBuffer(TokenScanningInputStream remainder) {

	}

	@Override
	public void close() throws IOException {
		// InputStream.close() does nothing, so the wrapped input is left for its creator to close.
		super.close();
	}

	/**
	 * Just a test driver for demonstration purposes.
	 *
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		String boundaryString = "------=_Part_0_5143025.1076193984699";
		InputStream rawStream = new FileInputStream("/tmp/sampleUpload");
		// A 45-byte buffer is only a little longer than the 36-byte boundary token, so the scan
		// wraps around the ring often.
		TokenScanningInputStream tokenScanner = new TokenScanningInputStream(rawStream, boundaryString.getBytes(), 45);
		DebugTimer dt = new DebugTimer("Creating TokenScanningInputStream");
		do {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			dt.markTime("Starting scan");
			IOUtils.writeInputToOutput(tokenScanner, bytesOut, 8192);
			dt.markTime("  Printing output");
			System.out.println("\n\n-------Scanning found this chunk: " + bytesOut);
		} while (tokenScanner.nextToken());
		dt.stop();
		rawStream.close();

		rawStream = new FileInputStream("/tmp/sampleUpload");
		dt = new DebugTimer("Reading raw FileInputStream");
		IOUtils.writeInputToOutput(rawStream, new ByteArrayOutputStream(), 8192);
		rawStream.close();
		dt.stop();
	}
}
