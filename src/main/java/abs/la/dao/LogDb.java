/*
 * Defines one row of the logdb table through ORMLite: a database-generated id, a web user id, a
 * tag, a message, optional details and a timestamp.
 */
package abs.la.dao;

import abs.la.db.LogDbManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * LogDbManager is declared as the DAO class, so ORMLite uses it to read and write rows of this
 * type.
 */
@DatabaseTable(daoClass = LogDbManager.class, tableName = "logdb")
public class LogDb {

	/**
	 * Leaves details null, and logDbID stays zero until the row is inserted.
	 */
	public LogDb(long userID, long linenID, String tag, String logText, long logTimestamp) {
		super();
		this.tag = tag;
		this.message = logText;
		this.webUserID = userID;
		this.timestamp = logTimestamp;
	}


	public LogDb(long userID, long linenID, String tag, String logText, String details, long logTimestamp) {
		super();
		this.tag = tag;
		this.message = logText;
		this.details = details;
		this.webUserID = userID;

		this.timestamp = logTimestamp;
	}


	@DatabaseField(canBeNull = true, dataType = DataType.LONG)
	long webUserID;

	/**
	 * The database assigns this id when the row is created, and ORMLite writes it back into the
	 * object.
	 */
	@DatabaseField(generatedId = true, canBeNull = false, dataType = DataType.LONG)
	long logDbID;

	@DatabaseField(canBeNull = true, dataType = DataType.STRING)
	String tag;

	@DatabaseField(canBeNull = true, dataType = DataType.STRING)
	String message;

	@DatabaseField(canBeNull = true, dataType = DataType.STRING)
	String details;

	/**
	 * The constructors take this value from the caller rather than reading the clock themselves.
	 */
	@DatabaseField(canBeNull = true, dataType = DataType.LONG)
	long timestamp;


	/**
	 * ORMLite needs this no-argument constructor to build objects when it reads rows back.
	 */
	public LogDb() {
	}


	public String getDetails() {
		return details;
	}

	public long getLogDbID() {
		return logDbID;
	}

	public String getMessage() {
		return message;
	}

	public String getTag() {
		return tag;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getWebUserID() {
		return webUserID;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public void setLogDbID(long logDbID) {
		this.logDbID = logDbID;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setWebUserID(long webUserID) {
		this.webUserID = webUserID;
	}

}
