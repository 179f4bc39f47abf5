/*
 * Plain holder for one bookmark row: its id, title and URL, each set and read through accessors
 * with no checks.
 */
package jp.co.branotec.c1Browser;

/**
 * ブックマーク1件（tbl_bookmark の b_id, name, url）.<br>
 * idがnullの項目は「ブックマークを追加」の行。
 */
public class BookmarkEntry {

	private String id;
	private String title;
	private String url;

	public String getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	public String getUrl() {
		return url;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
