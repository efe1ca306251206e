package com.zenrivio.metadata;

/**
 * A Facebook tid map entry: the name is the file tid, the password the Facebook file id.
 */
public class Credentials {

	private String password;
	private String name;
	
	public String getPassword() {
		return password;
	}
	public String getName() {
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public void setPassword(String password)
	{
		this.password = password;
	}
}
