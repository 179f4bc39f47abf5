/*
 * Tests the package install and remove receivers through broadcast. broadcast resolves receivers
 * the way the manifest filter would, calls them directly and waits for every thread they start.
 * Packages are installed with MalwareCheckerTest.install, and the CloudAvServer comes from
 * MalwareCheckerTest.server and is registered with MalwareChecker before any broadcast. Results
 * are read back from that server, the notification manager, the latest toast and a shared
 * preference.
 */
package jp.co.branotec.c1Browser.receiver;

import static jp.co.branotec.c1Browser.app.MalwareCheckerTest.install;
import static jp.co.branotec.c1Browser.app.MalwareCheckerTest.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.util.Set;

import jp.co.branotec.c1Browser.app.MalwareChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.CloudAvServer;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * パッケージのブロードキャストを、システムと同じくマニフェストのフィルター（data の package スキーム込み）で
	 * 宛先を解決して受信側に渡し、受信側のワーカースレッドの終わりを待つ。
	 * （Robolectric はマニフェストの受信側を action だけで登録するので、data 付きの Intent は配送されない）
	 */
	private void broadcast(String action, String pkg) throws Exception {
		Intent intent = new Intent(action, Uri.parse("package:" + pkg));
		// Threads that exist before the receivers run are recorded, so the loop below waits only
		// for threads the receivers started.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// Each resolved receiver is created from its class name through the no-argument
		// constructor and called on the test thread with the same intent.
		for (ResolveInfo ri : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(ri.activityInfo.name).newInstance()).onReceive(app, intent);
		}
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t)) {
				// Each new thread gets up to 20 seconds; a thread still running after that is left
				// alone, and the assertions see whatever it has done so far.
				t.join(20000);
			}
		}
		// Runs what the receivers posted to the main looper, so notifications and toasts exist
		// before the test reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int notifications() {
		// Counts the notifications the shadowed notification manager currently holds.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	/** インストール時のチェック：マルウェアなら通知とトースト、どちらもインストールログを送る */
	@Test
	public void installedMalwareIsWarnedAndEveryInstallUploaded() throws Exception {
		String bad = install("com.ex.bad", "Bad", false);
		String good = install("com.ex.good", "Good", false);
		// The server is given the bad package's hash, and the test expects only that package to
		// raise a warning.
		CloudAvServer server = server(bad);
		MalwareChecker.getInstance().registServer(app);

		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.ex.good");
		// Every added package, malware or not, must be recorded as installed on the server.
		assertEquals(Boolean.TRUE, server.installed(good));
		assertEquals(0, notifications());
		assertNull(ShadowToast.getLatestToast());

		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.ex.bad");
		assertEquals(Boolean.TRUE, server.installed(bad));
		assertEquals(1, notifications());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Bad"));
		// After a malware hit, the MALWARE_CLEAN entry is stored as the string "false".
		assertEquals("false", app.getSharedPreferences("LAST_MALWARE_CHECK_COMPLETE_DATE", 0).getString("MALWARE_CLEAN", null));
		server.stop();
	}

	/** アンインストール時：そのパッケージのハッシュをアンインストールとして報告する */
	@Test
	public void removedPackageIsReportedUninstalled() throws Exception {
		String hash = install("com.ex.app", "App", false);
		CloudAvServer server = server();
		MalwareChecker.getInstance().registServer(app);
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.ex.app");

		// The package is deleted before the removal broadcast, so the receiver finds it gone.
		shadowOf(app.getPackageManager()).deletePackage("com.ex.app");
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.ex.app");
		// FALSE rather than null shows that the hash was reported as uninstalled, not that it was
		// never reported.
		assertEquals(Boolean.FALSE, server.installed(hash));
		server.stop();
	}
}
