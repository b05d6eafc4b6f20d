/*
 * Sends one plain-text test message through an SMTP relay with Commons Email; any EmailException
 * from building or sending it is printed and main returns normally.
 */
package com.garnorio.licensescanner.play;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;

public class SendEmail {

	public static void main(String[] args) {
		
		System.out.println("Hello");
		
		try {
			Email email = new SimpleEmail();
			email.setHostName("mailrelay.example");
			email.setFrom("someone@mail.example");
			email.setSubject("TestMail");
			email.setMsg("This is a test mail ... :-)");
			email.addTo("someone@mail.example");
			email.send();
	    } catch (EmailException e) {
			e.printStackTrace();
		}

	}

}
