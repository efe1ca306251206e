package com.zenrivio.metadata;

/**
 * Name can only be written here. Only the password has a getter.
 */
public class Credentials {

	private String password;
	private String name;
	
	public String getPassword() {
		return password;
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
