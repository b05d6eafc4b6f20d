/*
 * Runs as a background loop that sends one status e-mail per calendar day. The first check after
 * construction sends a startup notice. After that, a "still running" notice goes out whenever the
 * day of the month differs from the last one seen. The loop polls once a minute until another
 * thread sets run to false. sendEmail is static, so it can be called on its own with any Settings,
 * and it logs mail failures rather than throwing them.
 */
package com.garnorio.licensescanner.email;

import com.garnorio.licensescanner.conf.Settings;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailWorker implements Runnable {

	/**
	 * Volatile so that a false written by another thread is seen by the loop; the flag is read
	 * only after each one-minute pause.
	 */
	public volatile boolean run = true;
	private Logger log = LoggerFactory.getLogger(EmailWorker.class);
	private static Logger staticLog = LoggerFactory.getLogger(EmailWorker.class);

	private Settings settings;
	/**
	 * Zero means "not checked yet". DAY_OF_MONTH runs from 1 to 31, so the first comparison always
	 * differs and takes the startup branch.
	 */
	private int storedDayOfMonth = 0;
	
	
	public EmailWorker(Settings settings){
		this.settings = settings;
	}

	@Override
	public void run() {


		// The check comes before the first pause, so the startup e-mail goes out as soon as the
		// thread starts.
		while(run){
			// for now just check the time on each loop
			emailIfNewDay();
			
			// wait a minute before checking again
			pause(60);
		}
		log.info("EmailWorker has been asked to stop. Stopping.");
	}

	private void emailIfNewDay() {
		Calendar c = Calendar.getInstance(); 
		int foundDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		
		// Only the day number is compared. With one check a minute, any change is caught: stored
		// 31, found 1 after midnight, so a notice is sent.
		if (foundDayOfMonth != storedDayOfMonth) {
			DateFormat df = DateFormat.getInstance();
			String subject = null;
			String message = null;
			if (storedDayOfMonth == 0) {
				subject = "lscand on " + settings.getLocalHostName() + " starting up";
				message = "lscand on " + settings.getLocalHostName() + " started up at " + df.format(c.getTime());
			} else {
				message = "lscand on " + settings.getLocalHostName() + " still running as of " + df.format(c.getTime());
			}
			
			// The day is recorded before sending, so a failed send is not retried until the next
			// change of day.
			storedDayOfMonth = foundDayOfMonth;
			
			sendEmail(settings, subject, message);
		}
		
	}
	
	/**
	 * send an e-mail
	 * 
	 * @param settings
	 * @param subject null for default
	 * @param message
	 */
	public static void sendEmail(Settings settings, String subject, String message) {
		// A new SimpleEmail is built on every call, so no recipients or settings carry over
		// between sends.
		try {
			Email email = new SimpleEmail();
			email.setHostName(settings.getMailHostName());
			email.setFrom(settings.getMailFrom());
			// A null subject is replaced with "lscand on <host> notice"; any other value is used
			// as given.
			if (subject == null) {
				email.setSubject("lscand on " + settings.getLocalHostName() + " notice");
			} else {
				email.setSubject(subject);
			}
			email.setMsg(message);
			// Every configured recipient goes on the To line of the same single message.
			for (String mailTo : settings.getMailTos()) {
				email.addTo(mailTo);
			}
			email.send();
		} catch (EmailException e) {
			// The EmailException is logged and swallowed, so a caller gets no sign that the mail
			// was not sent.
			staticLog.error("Exception while trying to send e-mail", e);
		}
	}

	private void pause(int howLong) {
		try {
			TimeUnit.SECONDS.sleep(howLong);
		} catch (InterruptedException e) {
			Thread t = Thread.currentThread();
			log.info("Thread (ID: {} / Name: {}) has been interrupted. Doing nothing.", t.getId(), t.getName());
		}
	}
}
