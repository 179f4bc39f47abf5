/*
 * Calls AmacheAuthHelper with the same builder chain BizReisen uses, against an AmacheServer that
 * refuses activation, and expects the refusal to arrive as a HandleException whose message ends in
 * 401.
 */
package jp.co.mivarix.proxy;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.security.KeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.ssl.NoSecuritySSLSocketFactory;
import standin.AmacheServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AmacheAuthHelperTest {

	/** BizReisen と同じ呼び方。代役はアクティベーションを 401 で拒否する */
	@Test
	public void activationIsRefusedWith401() throws Exception {
		AmacheServer amache = new AmacheServer();
		KeyStore localTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		localTrustStore.load(null, null);
		try {
			AmacheAuthHelper.build()
					.withAmacheAddress("127.0.0.1", amache.getPort())
					.withHeader("X-UDID", "udid")
					.withHeader("User-Agent", "ua")
					.withAmacheDomain("abc")
					.withAmacheAuthCredential("activation-code", "pass")
					.withCustomSSLSocketFactory(new NoSecuritySSLSocketFactory(localTrustStore))
					.executeAuth();
			// Reached only if executeAuth returns normally, which counts as a failure.
			fail();
		} catch (HandleException e) {
			// The message doubles as the assertion message, so a mismatch prints what actually
			// came back.
			assertTrue(e.getMessage(), e.getMessage().endsWith("401"));
		} finally {
			amache.close();
		}
	}
}
