/**
 * A call-log record, filled either field by field through the setters or from one tab-separated
 * UTF-8 buffer.
 */
public final class CallLogEntry
{
	String callNumber;
	String contactName;
	Long   timestamp;
	Integer callType;
	String displayText;
	Integer    durationSeconds;
	String notes;
	String location;
	String memo;
	
	public final String getDisplayText()
	{
		return displayText;
	}
	
	public final Long getTimestamp()
	{
		return timestamp;
	}
	
	public final String getNotes()
	{
		return notes;
	}
	
	public final String getCallNumber()
	{
		return callNumber;
	}
	
	public final Integer getDurationSeconds()
	{
		return durationSeconds;
	}
	
	public final String getContactName()
	{
		return contactName;
	}
	
	public final String getLocation()
	{
		return location;
	}
	
	public final void setDisplayText(String displayText)
	{
		this.displayText = displayText;
	}
	
	public final void setTimestamp(Long t)
	{
		this.timestamp = t;
	}
	
	public final void setNotes(String notes)
	{
		this.notes = notes;
	}
	
	public final void setCallNumber(String callNumber)
	{
		this.callNumber = callNumber;
	}
	
	public final void setDurationSeconds(Integer sec)
	{
		// A null duration is stored as -1, so this getter never returns null after a set.
		this.durationSeconds = (sec == null) ? new Integer(-1) : sec;
	}
	
	public final void setContactName(String contactName)
	{
		this.contactName = contactName;
	}
	
	public final void setLocation(String location)
	{
		this.location = location;
	}
	
	public final void setMemo(String memo)
	{
		this.memo = memo;
	}
	
	public final String getMemo()
	{
		return memo;
	}
	
	public CallLogEntry() { } 
	
	/**
	 * Expects at least nine tab-separated fields in fixed order; fewer fields throw
	 * ArrayIndexOutOfBoundsException, and a non-numeric type, time or duration throws
	 * NumberFormatException.
	 */
	public CallLogEntry(byte[] buffer)
	{
		String newString = Utf8Codec.decodeUtf8(buffer);
		String[] parameters = ChatClient.split(newString, "\t");
		this.callNumber = parameters[0];
		this.contactName = parameters[1];
		// Field 2 is the call type and has no getter; it is only set here.
		this.callType = new Integer(Integer.parseInt(parameters[2]));
		this.displayText = parameters[3];
		this.location = parameters[4];
		this.timestamp = new Long(Long.parseLong(parameters[5]));
		this.durationSeconds = new Integer(Integer.parseInt(parameters[6]));
		this.notes = parameters[7];
		this.memo = parameters[8];
	}
}
