/*
 * Holds one process-wide proxy configuration: address, port, a proxy code, an AMACH code, a
 * license and the domains that pass. Callers fill it through the setters. They then ask useProxy()
 * whether the address and port are usable, and ask isProxyPass() for each URL whether it matches
 * the pass list. reset() clears the proxy settings before a new configuration is loaded. All state
 * lives in the single instance created at class load, so every caller sees the same values.
 */
package jp.co.branotec.c1Browser.app;

import java.util.ArrayList;
import java.util.List;

import jp.co.branotec.c1Browser.Constants;
import jp.co.branotec.c1Browser.tools.StringUtil;

public class ProxyManager implements Constants {

    /**
     * 唯一のシングルトンオブジェクト
     */
    private static final ProxyManager singleton = new ProxyManager();

    /**
     * Returns the instance built when the class was loaded; no other instance is ever created,
     * since the constructor is private.
     */
    public static ProxyManager getInstance() {
        return singleton;
    }

    private String proxyAddress = null;
    private int proxyPort = 0;
    /**
     * Domain suffixes filled by setAmachPass and tested by isProxyPass; setAmachPass only appends,
     * so entries from earlier calls stay until reset().
     */
    private List<String> amacheDomainList = new ArrayList<String>();
    private boolean allPass = false;
    private String proxyCode = null;
    private String amacehCode = null;
    private String license = null;



    /**
     * コンストラクタ
     */
    private ProxyManager() {
    }

    /**
     * AMACHコードを返す
     * @return
     */
	public String getAmacehCode() {
		return amacehCode;
	}

	/**
	 * ライセンスを返す
	 * @return
	 */
    public String getLicense() {
		return license;
	}

    /**
     * プロキシ・アドレスを返す
     *
     * @return
     */
    public String getProxyAddress() {
        return proxyAddress;
    }

    /**
     * プロキシコードを返す
     *
     * @return
     */
    public String getProxyCode() {
        return proxyCode;
    }

    /**
     * プロキシコードから変換した、読みやすい文字列を返す。
     *
     * @return
     */
    public String getProxyCodeStr() {

        return StringUtil.translateProxyCode(proxyCode);
    }

    /**
     * プロキシ・ポートを返す
     *
     * @return
     */
    public int getProxyPort() {
        return proxyPort;
    }

    public boolean isProxyPass(String url) {
        // 全パス指定のときは、即TRUEを返す
        if (allPass) {
            return true;
        }
        // 該当のURLがパスリストに含まれているか探す
        for (int i = 0; i < amacheDomainList.size(); i++) {
            if (url.endsWith(amacheDomainList.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 保持している値をリセットする。
     */
    public void reset() {
        // Leaves amacehCode and license as they are.
        proxyAddress = null;
        proxyPort = 0;
        allPass = false;
        amacheDomainList.clear();
        proxyCode = null;
    }

    /**
     * AMACHコードを設定する
     * @param amacehCode
     */
    public void setAmacehCode(String amacehCode) {
		this.amacehCode = amacehCode;
	}

    /**
     * プロキシパスを設定する
     *
     * @param domainList
     */
    public void setAmachPass(String domainList) {

        // An empty list means every URL passes.
        if ( StringUtil.isEmpty(domainList)) {
            allPass = true;
            return;
        }

        // Entries are split on '|'. Empty segments are skipped and '*' sets allPass, so "a.jp||*"
        // adds "a.jp" and also lets everything pass.
        String[] domains = domainList.split("\\|");

        // ドメイン名のPASSが設定されているとき
        for (String str : domains) {
            if (str != null && str.length() > 0) {
                if (str.equals("*")) {
                    allPass = true;
                } else {
                    amacheDomainList.add(str);
                }
            }
        }
    }

    public void setLicense(String license) {
		this.license = license;
	}

    /**
     * プロキシ・アドレスを設定する
     *
     * @param proxyAddress
     */
    public void setProxyAddress(String proxyAddress) {
        this.proxyAddress = proxyAddress;
    }

    /**
     * プロキシコードを設定する。
     * @param proxyCode
     */
    public void setProxyCode(String proxyCode) {
        this.proxyCode = proxyCode;
    }

    /**
     * プロキシ・ポートを設定する
     *
     * @param proxyPort
     */
    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    /**
     * Proxyの設定が、利用可能か、判断する。
     *
     * @return
     */
    public boolean useProxy() {
        return (proxyAddress != null && proxyAddress.length() > 0 && proxyPort > 0);
    }
}
