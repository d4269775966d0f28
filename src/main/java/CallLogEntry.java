/**
 * A user's profile, filled either field by field through the setters or from one tab-separated
 * UTF-8 buffer.
 */
public final class CallLogEntry
{
	String firstName;
	String lastName;
	Long   birthDate;
	Integer callType;
	String address;
	Integer    gender;
	String email;
	String phone;
	String about;
	
	public final String getAddress()
	{
		return address;
	}
	
	public final Long getBirthDate()
	{
		return birthDate;
	}
	
	public final String getEmail()
	{
		return email;
	}
	
	public final String getFirstName()
	{
		return firstName;
	}
	
	public final Integer getGender()
	{
		return gender;
	}
	
	public final String getLastName()
	{
		return lastName;
	}
	
	public final String getPhone()
	{
		return phone;
	}
	
	public final void setAddress(String address)
	{
		this.address = address;
	}
	
	public final void setBirthDate(Long t)
	{
		this.birthDate = t;
	}
	
	public final void setEmail(String email)
	{
		this.email = email;
	}
	
	public final void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}
	
	public final void setGender(Integer gender)
	{
		// A null gender is stored as -1, so its getter never returns null after a set.
		this.gender = (gender == null) ? new Integer(-1) : gender;
	}
	
	public final void setLastName(String lastName)
	{
		this.lastName = lastName;
	}
	
	public final void setPhone(String phone)
	{
		this.phone = phone;
	}
	
	public final void setAbout(String about)
	{
		this.about = about;
	}
	
	public final String getAbout()
	{
		return about;
	}
	
	/**
	 * Leaves every field null until the setters run.
	 */
	public CallLogEntry() { } 
	
	/**
	 * Expects at least nine tab-separated fields in this order: first name, last name, call type,
	 * address, phone, birth date, gender, email, about. Fields three, six and seven must parse as
	 * numbers, else a NumberFormatException escapes, and fewer than nine parts throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public CallLogEntry(byte[] buffer)
	{
		String newString = Utf8Codec.decodeUtf8(buffer);
		String[] parameters = ChatClient.split(newString, "\t");
		this.firstName = parameters[0];
		this.lastName = parameters[1];
		// callType is set only here; the no-argument constructor leaves it null and no setter
		// changes it.
		this.callType = new Integer(Integer.parseInt(parameters[2]));
		this.address = parameters[3];
		this.phone = parameters[4];
		this.birthDate = new Long(Long.parseLong(parameters[5]));
		// A gender read here is stored exactly as parsed, without the -1 substitution that
		// setGender applies.
		this.gender = new Integer(Integer.parseInt(parameters[6]));
		this.email = parameters[7];
		this.about = parameters[8];
	}
}
