/*
 * Plain holder for one tbl_clash_report row. ClashLog.setClashLog fills it column by column, and
 * ClashLogAdapter and the list click handler read it.
 */
package jp.co.branotec.c1Browser;

public class ClashLogEntry {

	/**
	 * The integer primary key, held as the string the cursor returned.
	 */
	private String id;
	private String username;
	private String password;
	private String clashDatetime;
	private String sendDatetime;
	private String contents;
	/**
	 * Send status: ClashLogAdapter draws 0 as no icon and 1 and 2 as its two status icons.
	 */
	private int send;

	public String getClashDatetime() {
		return clashDatetime;
	}
	public String getContents() {
		return contents;
	}
	public String getId() {
		return id;
	}
	public String getPassword() {
		return password;
	}
	public int getSend() {
		return send;
	}
	public String getSendDatetime() {
		return sendDatetime;
	}
	public String getUsername() {
		return username;
	}
	public void setClashDatetime(String clashDatetime) {
		this.clashDatetime = clashDatetime;
	}
	public void setContents(String contents) {
		this.contents = contents;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setSend(int send) {
		this.send = send;
	}
	public void setSendDatetime(String sendDatetime) {
		this.sendDatetime = sendDatetime;
	}
	public void setUsername(String username) {
		this.username = username;
	}

}
