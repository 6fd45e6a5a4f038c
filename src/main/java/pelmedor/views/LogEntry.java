/*
 * Plain holder for one history record: a resource, a type, an int revision, an author, a date and
 * a comment. Each is exposed through a getter and setter with no checks or conversion.
 */
package pelmedor.views;

public class LogEntry {
	private String resouce;
	private String type;
	/**
	 * Stays 0 until setRevision is called; the date is kept as the text given and never parsed.
	 */
	private int revision;
	private String author;
	private String date;
	private String comment;

	public String getDate() {
		return date;
	}
	public String getResouce() {
		return resouce;
	}
	public int getRevision() {
		return revision;
	}
	public String getType() {
		return type;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public void setResouce(String resouce) {
		this.resouce = resouce;
	}
	public void setRevision(int revision) {
		this.revision = revision;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getAuthor() {
		return author;
	}
	public String getComment() {
		return comment;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}

}
