package de.elbelio.tourenplaner.client.data;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One correction a user sent for a map object (place size, path state, ...). Kept in feedback.gz
 * by the FileDataSource and stored in the table FeedbackInfos by the DBDataSource.
 */
public class FeedbackInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String objecttype;
	private final String mode;
	private final long id;
	private final String value;
	/** creation time in ms */
	private final long time;

	/** time the feedback was sent, as text (yyyy-MM-dd HH-mm-ss) */
	public String submittedTime;
	/** user id of the sender */
	public long submitterId;

	public FeedbackInfo(String objecttype, String mode, long id, String value) {
		this.objecttype = objecttype;
		this.mode = mode;
		this.id = id;
		this.value = value;
		this.time = System.currentTimeMillis();
		this.submittedTime = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date(time));
	}

	public String getObjecttype() {
		return objecttype;
	}

	public String getMode() {
		return mode;
	}

	public long getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

	public long getTime() {
		return time;
	}

	@Override
	public String toString() {
		return objecttype + "/" + mode + " " + id + "=" + value;
	}
}
