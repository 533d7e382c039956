/*
 * Checks that TokenScanningInputStream splits a stream into the pieces between occurrences of a
 * token. The scanner reads up to the next token as if the stream ended there; nextToken moves past
 * that token and returns false when none follows, so chunks collects one string per piece,
 * including an empty first one when the input starts with the token.
 */
package com.nortetix.io;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class TokenScanningInputStreamTest {

    @Test
    @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void multipartBodySplitsIntoItsPartsAtTheBoundary() throws IOException {
        String boundary = "------=_Part_0_5143025.1076193984699";
        List<String> parts = List.of("", "\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nHello\r\n",
                "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n\r\n"
                        + "The quick brown fox jumped over the lazy dogs.\nSecond line of the file.\r\n",
                "--\r\n");
        // Joining puts one token between each pair of parts, so the expected pieces are exactly
        // the list, the first one empty.
        byte[] body = String.join(boundary, parts).getBytes(StandardCharsets.UTF_8);
        InputStream whole = new ByteArrayInputStream(body);
        // a network stream hands over a few bytes at a time
        InputStream trickle = new FilterInputStream(new ByteArrayInputStream(body)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // At most 7 bytes per read, so a token straddles several reads.
                return super.read(b, off, Math.min(len, 7));
            }
        };
        for (InputStream raw : List.of(whole, trickle)) {
            // the buffer size of main, little more than the boundary, so the ring wraps often
            TokenScanningInputStream scanner = new TokenScanningInputStream(raw, boundary.getBytes(StandardCharsets.UTF_8), 45);
            assertEquals(parts, chunks(scanner));
        }
    }

    @Test
    void tokenAfterOneMoreOfItsFirstByteIsFound() throws IOException {
        String boundary = "------=_Part_0_5143025.1076193984699";
        // The '-' before the token repeats its first byte, so a match starting there fails and the
        // scanner must restart one byte later; that '-' stays in the first piece.
        byte[] body = ("first\r\n-" + boundary + "\r\nsecond").getBytes(StandardCharsets.UTF_8);
        TokenScanningInputStream scanner = new TokenScanningInputStream(new ByteArrayInputStream(body), boundary.getBytes(StandardCharsets.UTF_8), 45);
        assertEquals(List.of("first\r\n-", "\r\nsecond"), chunks(scanner));
    }

    /** Each element up to the next token, as the scanner hands them out. */
    private static List<String> chunks(TokenScanningInputStream scanner) throws IOException {
        List<String> found = new ArrayList<>();
        do {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies until the scanner reports the end of the current piece.
            IOUtils.writeInputToOutput(scanner, out, 8192);
            found.add(out.toString(StandardCharsets.UTF_8));
        } while (scanner.nextToken());
        return found;
    }
}
