/*
 * Checks a stream built with 10 and 3 that is fed eight bytes and then closed. The chunks come out
 * as abc, def and the two-byte rest gh. After that, hasNext is false, next gives an empty array
 * and writing throws. The constructor arguments 1 and 0 are refused.
 */
package org.n52.security.service.pdp.xacml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

public class BlockingByteArrayPullOutputStreamTest {

	@Test
	public void chunksComeOutInOrderUntilClose() throws Exception {
		BlockingByteArrayPullOutputStream stream = new BlockingByteArrayPullOutputStream(10, 3);
		stream.write("abcdefgh".getBytes("US-ASCII"));
		stream.close();
		StringBuilder chunks = new StringBuilder();
		while (stream.hasNext()) {
			chunks.append(new String((byte[]) stream.next(), "US-ASCII")).append('|');
		}
		assertEquals("abc|def|gh|", chunks.toString());
		assertFalse(stream.hasNext());
		assertEquals(0, ((byte[]) stream.next()).length);
		try {
			stream.write('x');
			fail();
		} catch (IllegalStateException e) {
		}
		try {
			new BlockingByteArrayPullOutputStream(1, 0);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}
}
