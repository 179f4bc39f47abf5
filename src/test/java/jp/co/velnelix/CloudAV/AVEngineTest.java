/*
 * Checks that AVEngine.collectApkInfo still uploads files of a DNA type the cloud already has an
 * entry for. The test installs an APK with two native libraries. Through CloudApi it uploads the
 * APK record and an ELF entry for lib/a.so to the CloudAvServer beforehand. It then runs the
 * engine and lists the ELF names the server holds afterwards.
 */
package jp.co.velnelix.CloudAV;

import static jp.co.branotec.c1Browser.app.MalwareCheckerTest.install;
import static jp.co.branotec.c1Browser.app.MalwareCheckerTest.server;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.branotec.c1Browser.app.MalwareChecker;
import jp.co.velnelix.CloudAV.CloudData.DNAInfo;
import jp.co.velnelix.CloudAV.CloudData.DNATypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CloudAvServer;

@RunWith(RobolectricTestRunner.class)
public class AVEngineTest {

	/** クラウドが同じ種類のDNAを一つ持っていても、名前の違う残りのファイルは送る */
	@Test
	public void otherFilesOfAListedTypeAreUploaded() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Two .so entries under lib, so the APK carries two ELF files with different names.
		String hash = install("com.ex.libs", "Libs", false, "lib/a.so", "lib/b.so");
		CloudAvServer server = server();
		MalwareChecker.getInstance().registServer(app);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
		CloudApi api = new CloudApi(new URI(server.url()));
		// CloudApi and the engine use the same account from the default preferences, read only
		// after registServer has run.
		api.setCredentials(pref.getString("malware_account", null), pref.getString("malware_password", null));
		api.uploadApkInfo(hash, "com.ex.libs", "Libs", "0", "1.0", hash);
		api.uploadDnaData(hash, "lib/a.so", DNATypes.ELF, "\177ELFlib/a.so".getBytes());

		AVEngine engine = new AVEngine(new URI(server.url()), app, null);
		engine.setAccountInfo(pref.getString("malware_account", null), pref.getString("malware_password", null));
		// The engine reads the APK from the cache directory, under the package name plus ".apk".
		engine.collectApkInfo(new Apk(new File(app.getCacheDir(), "com.ex.libs.apk").getPath(), "com.ex.libs"));
		List<String> elf = new ArrayList<String>();
		for (DNAInfo dna : api.getApkInfo(hash).dnas) {
			if (dna.dna_type == DNATypes.ELF) {
				elf.add(dna.name);
			}
		}
		// Both names, in this order: lib/a.so from the earlier upload and lib/b.so, which the
		// engine must also have sent.
		assertEquals(Arrays.asList("lib/a.so", "lib/b.so"), elf);
		server.stop();
	}
}
