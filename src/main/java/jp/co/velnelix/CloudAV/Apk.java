/*
 * Reads an installed package's archive from disk on demand. It offers a SHA-1 of the whole file,
 * computed once and cached, the list of entry names, single entries, the certificates in signature
 * blocks, and the entries that begin with the ELF magic. Every method that reads the zip reopens
 * it and closes it in finally, so nothing stays open between calls and each call sees the file as
 * it is at that moment. contains, findFileOneByName and findX509Files build on names(), and
 * extractX509Data builds on getEntry.
 */
package jp.co.velnelix.CloudAV;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 端末上のAPKファイル（zip）です。ハッシュ値と中のファイル（DNA）を取り出します。
 * ファイルは必要になった時に開きます。
 */
public class Apk {
	/** APKファイルのパス（アンインストール済みの場合はnull） */
	private String path;
	private String packageName;
	/** SHA-1ハッシュ値（16進小文字） */
	private String hash;

	/**
	 * コンストラクタ
	 * @param path APKファイルのパス
	 * @param packageName パッケージ名
	 */
	public Apk(String path, String packageName) {
		this(path, packageName, null);
	}

	/**
	 * コンストラクタ
	 * @param path APKファイルのパス
	 * @param packageName パッケージ名
	 * @param hash ハッシュ値（nullの場合はファイルから計算する）
	 */
	public Apk(String path, String packageName, String hash) {
		this.path = path;
		this.packageName = packageName;
		this.hash = hash;
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * APKファイルのSHA-1ハッシュ値を返します。ハッシュ値もパスもない場合はnullです。
	 */
	public String getHash() throws IOException {
		// A hash given to the constructor is returned as is; with neither hash nor path the method
		// returns null without reading anything.
		if (hash == null && path != null) {
			try {
				MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
				InputStream in = new FileInputStream(path);
				try {
					byte[] buf = new byte[8192];
					int n;
					// Reads in 8 KB chunks, so the file is never held whole in memory.
					while ((n = in.read(buf)) != -1) {
						sha1.update(buf, 0, n);
					}
				} finally {
					in.close();
				}
				// Signum 1 makes BigInteger treat the 20-byte digest as unsigned; %040x pads to 40
				// hex digits, so a digest starting 0x00 0x1a keeps its leading "001a".
				hash = String.format("%040x", new BigInteger(1, sha1.digest()));
			} catch (NoSuchAlgorithmException e) {
				// Wrapped so that IOException stays the method's only checked exception.
				throw new IOException(e);
			}
		}
		return hash;
	}

	/**
	 * 指定した名前のファイルを含むか
	 */
	public boolean contains(String entry) throws IOException {
		return names().contains(entry);
	}

	/**
	 * 指定した名前のファイルの中身を返します。
	 */
	public byte[] getEntry(String entry) throws IOException {
		// Needs a non-null path, since new ZipFile with a null name throws NullPointerException;
		// the same holds for every zip reader here.
		ZipFile zip = new ZipFile(path);
		try {
			ZipEntry zipEntry = zip.getEntry(entry);
			if (zipEntry == null) {
				// An absent entry is an error, not null; contains can be called first to check.
				throw new FileNotFoundException(entry);
			}
			InputStream in = zip.getInputStream(zipEntry);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// The whole entry is read into memory; zip.close in finally also closes this entry
			// stream.
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			zip.close();
		}
	}

	/**
	 * 正規表現に一致する最初のファイル名を返します。ない場合はnullです。
	 */
	public String findFileOneByName(String regex) throws IOException {
		for (String name : names()) {
			// Pattern.matches needs the whole name to match, so "classes" does not match
			// "classes.dex"; names come in archive order and the first match wins.
			if (Pattern.matches(regex, name)) {
				return name;
			}
		}
		return null;
	}

	/**
	 * 署名ブロック（META-INF/*.RSA, *.DSA, *.EC）のファイル名を返します。
	 */
	public ArrayList<String> findX509Files() throws IOException {
		ArrayList<String> list = new ArrayList<String>();
		for (String name : names()) {
			// Only files directly under META-INF match, because [^/]* stops at a slash; the
			// extension test is case-sensitive.
			if (Pattern.matches("META-INF/[^/]*\\.(RSA|DSA|EC)", name)) {
				list.add(name);
			}
		}
		return list;
	}

	/**
	 * 署名ブロック（PKCS#7）の中のX.509証明書（DER）を返します。複数あれば連結します。
	 */
	public byte[] extractX509Data(String name) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Certificate data or PKCS#7 in the entry is parsed; each certificate's DER bytes are
			// appended with no separator, so two certificates come back as one byte run.
			for (Certificate cert : CertificateFactory.getInstance("X.509")
					.generateCertificates(new ByteArrayInputStream(getEntry(name)))) {
				out.write(cert.getEncoded());
			}
			return out.toByteArray();
		} catch (CertificateException e) {
			throw new IOException(e);
		}
	}

	/**
	 * ELFファイル（先頭が0x7F 'E' 'L' 'F'）のファイル名を返します。
	 */
	public ArrayList<String> findELFFiles() throws IOException {
		ArrayList<String> list = new ArrayList<String>();
		ZipFile zip = new ZipFile(path);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				InputStream in = zip.getInputStream(entry);
				byte[] head = new byte[4];
				int len = 0;
				int n;
				// read may return fewer bytes than asked for, so this loops until four bytes are
				// in or the entry ends.
				while (len < 4 && (n = in.read(head, len, 4 - len)) != -1) {
					len += n;
				}
				// Closed once per entry, so streams do not pile up across a large archive.
				in.close();
				// Entries shorter than four bytes, directories among them, can never match and are
				// skipped.
				if (len == 4 && head[0] == 0x7F && head[1] == 'E' && head[2] == 'L' && head[3] == 'F') {
					list.add(entry.getName());
				}
			}
		} finally {
			zip.close();
		}
		return list;
	}

	/**
	 * zip内のファイル名の一覧
	 */
	private ArrayList<String> names() throws IOException {
		// Names are kept in the order the ZipFile enumeration yields them.
		ArrayList<String> list = new ArrayList<String>();
		ZipFile zip = new ZipFile(path);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				list.add(entries.nextElement().getName());
			}
		} finally {
			zip.close();
		}
		return list;
	}
}
