package jp.co.velnelix.CloudAV;

import java.util.ArrayList;

import jp.co.velnelix.CloudAV.CloudData.InstallInfo;

/**
 * インストールログ（{@link InstallInfo}）の配列です。
 */
public class InstallInfoArray extends ArrayList<InstallInfo> {
}
