package com.garnorio.licensescanner.play;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.internet.MimeMessage;

/**
 * Launcher for GreenMail (Maven Central), the SMTP server standing in for mailrelay.example that
 * play.SendEmail and the license scanner daemons' EmailWorker mail to. It listens on the given
 * address and port (default 127.0.0.1:25) and prints each message it receives until stopped.
 *
 * Usage: MailRelayStandIn [host] [port]
 */
public class MailRelayStandIn {

	public static GreenMail start(String host, int port) {
		GreenMail greenMail = new GreenMail(new ServerSetup(port, host, ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		return greenMail;
	}

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 25;
		GreenMail greenMail = start(host, port);
		System.out.println("mailrelay.example stand-in (GreenMail SMTP) listening on " + host + ":" + port);
		int printed = 0;
		while (true) {
			MimeMessage[] received = greenMail.getReceivedMessages();
			for (; printed < received.length; printed++) {
				MimeMessage m = received[printed];
				System.out.println("---- mail " + (printed + 1) + " from " + m.getFrom()[0] + " to " + GreenMailUtil.getAddressList(m.getAllRecipients()));
				System.out.println(GreenMailUtil.getHeaders(m).trim());
				System.out.println();
				System.out.println(GreenMailUtil.getBody(m));
			}
			Thread.sleep(500);
		}
	}
}
