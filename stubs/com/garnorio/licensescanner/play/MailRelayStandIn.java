package com.garnorio.licensescanner.play;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.internet.MimeMessage;
import java.util.HashSet;
import java.util.Set;

/**
 * Launcher for GreenMail (Maven Central), the SMTP server standing in for mailrelay.example that
 * play.SendEmail and the license scanner daemons' EmailWorker mail to. It listens on the given
 * address and port (default 127.0.0.1:25) and prints each message it receives once (GreenMail keeps
 * a copy per recipient, in no set order, so messages are told apart by their Message-ID) until stopped.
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
		Set<String> printed = new HashSet<>();
		while (true) {
			for (MimeMessage m : greenMail.getReceivedMessages()) {
				String id = m.getMessageID() != null ? m.getMessageID() : GreenMailUtil.getWholeMessage(m);
				if (!printed.add(id)) {
					continue;
				}
				System.out.println("---- mail " + printed.size() + " from " + m.getFrom()[0] + " to " + GreenMailUtil.getAddressList(m.getAllRecipients()));
				System.out.println(GreenMailUtil.getHeaders(m).trim());
				System.out.println();
				System.out.println(GreenMailUtil.getBody(m));
			}
			Thread.sleep(500);
		}
	}
}
