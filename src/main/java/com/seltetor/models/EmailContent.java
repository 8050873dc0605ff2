/*
 * A named, dated entry that is set once in the constructor and never read here.
 */
package com.seltetor.models;

import java.util.Date;

public class EmailContent {
	private String name;
	private Date date;

	public EmailContent(String name, Date date) {
		this.name = name;
		this.date = date;
	}
}
