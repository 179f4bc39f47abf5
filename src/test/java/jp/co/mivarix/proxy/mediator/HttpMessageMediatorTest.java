/*
 * Checks two edge cases of HttpMessageMediator's static readers: a stream that closes before the
 * declared length, and a read timeout in the middle of chunked data.
 */
package jp.co.mivarix.proxy.mediator;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.SocketTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpMessageMediatorTest {

	/** 宣言した長さに届く前に閉じられたら、届いた分を返す */
	@Test
	public void getAllDatasReturnsWhatCameBeforeClose() throws Exception {
		// The stream holds 3 bytes while 10 are declared, and those 3 must come back.
		assertEquals("abc", new String(HttpMessageMediator.getAllDatas(new ByteArrayInputStream("abc".getBytes()), 10)));
	}

	/** 行の読み込みがタイムアウトしたら、空行とみなさずにタイムアウトを伝える */
	@Test(expected = SocketTimeoutException.class)
	public void readTimeoutIsNotTakenForALineEnd() throws Exception {
		// Throws on every read, behaving like a socket whose read timed out.
		InputStream timesOut = new InputStream() {
			@Override
			public int read() throws SocketTimeoutException {
				throw new SocketTimeoutException("Read timed out");
			}
		};
		// The first chunk, size 3 with data abc, is read from the byte array; the next size line
		// then reads from timesOut, and the exception must reach the caller.
		HttpMessageMediator.getChunkedDatas(new SequenceInputStream(new ByteArrayInputStream("3\r\nabc\r\n".getBytes()), timesOut));
	}
}
