package com.garnorio.licensescanner.play;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for dbhost.example, the PostgreSQL server that TestIntLong and
 * TestTransactionIsolationLevels reach with an empty user name and password. A real PostgreSQL
 * refuses a session without a user name, so this stand-in accepts those sessions on the given
 * addresses and relays them to the local PostgreSQL, signing in there as the given role (MD5,
 * cleartext or SCRAM-SHA-256 password). Everything after the sign-in is relayed unchanged.
 *
 * Usage: DbhostStandIn &lt;pg-host&gt; &lt;pg-port&gt; &lt;role&gt; &lt;password&gt; &lt;listen-host:port&gt;...
 */
public class DbhostStandIn {

	private final String pgHost;
	private final int pgPort;
	private final String role;
	private final String password;

	public DbhostStandIn(String pgHost, int pgPort, String role, String password) {
		this.pgHost = pgHost;
		this.pgPort = pgPort;
		this.role = role;
		this.password = password;
	}

	public static void main(String[] args) throws IOException {
		DbhostStandIn standIn = new DbhostStandIn(args[0], Integer.parseInt(args[1]), args[2], args[3]);
		for (int i = 4; i < args.length; i++) {
			String[] hostPort = args[i].split(":");
			standIn.listen(hostPort[0], Integer.parseInt(hostPort[1]));
			System.out.println("dbhost.example stand-in listening on " + args[i] + ", relaying to " + args[0] + ":" + args[1] + " as " + args[2]);
		}
	}

	/** Accepts sessions on host:port in a background thread; returns the bound socket. */
	public ServerSocket listen(String host, int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(host));
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					new Thread(() -> relay(client)).start();
				} catch (IOException e) {
					return;
				}
			}
		}, "dbhost-stand-in-" + port);
		t.start();
		return server;
	}

	private void relay(Socket client) {
		try (Socket pg = new Socket(pgHost, pgPort)) {
			DataInputStream fromClient = new DataInputStream(client.getInputStream());
			OutputStream toClient = client.getOutputStream();
			DataInputStream fromPg = new DataInputStream(pg.getInputStream());
			DataOutputStream toPg = new DataOutputStream(pg.getOutputStream());

			byte[] startup = readStartup(fromClient, toClient);
			Map<String, String> params = new HashMap<>();
			String user = signInUser(startup, params);
			toPg.write(startup(params));
			if (!authenticate(fromPg, toPg, toClient, user)) {
				return;
			}
			Thread up = new Thread(() -> copy(fromClient, toPg));
			up.start();
			copy(fromPg, toClient);
		} catch (IOException | GeneralSecurityException e) {
			System.err.println("dbhost.example stand-in: " + e);
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** Reads the client's startup message, declining SSL and GSS encryption requests first. */
	private static byte[] readStartup(DataInputStream in, OutputStream out) throws IOException {
		while (true) {
			byte[] body = new byte[in.readInt() - 4];
			in.readFully(body);
			// Any other code, a cancel request included, is taken as a startup message and
			// forwarded as one; PostgreSQL itself acts on a cancel request by cancelling the
			// running query rather than opening a session.
			int code = ByteBuffer.wrap(body).getInt();
			// SSL and GSS encryption requests always get 'N', so sessions stay unencrypted,
			// whereas a PostgreSQL server set up for SSL answers 'S'.
			if (code == 80877103 || code == 80877104) {
				out.write('N');
				out.flush();
			} else {
				return body;
			}
		}
	}

	/** Parses the startup parameters into params, putting in the role where the user is empty. */
	private String signInUser(byte[] startup, Map<String, String> params) {
		String[] parts = new String(startup, 4, startup.length - 4, StandardCharsets.UTF_8).split("\0");
		for (int i = 0; i + 1 < parts.length; i += 2) {
			params.put(parts[i], parts[i + 1]);
		}
		if (params.getOrDefault("user", "").isEmpty()) {
			params.put("user", role);
		}
		return params.get("user");
	}

	private static byte[] startup(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		params.forEach((k, v) -> sb.append(k).append('\0').append(v).append('\0'));
		sb.append('\0');
		byte[] p = sb.toString().getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(8 + p.length).putInt(8 + p.length).putInt(196608).put(p).array();
	}

	/** Answers the server's password requests; on success passes AuthenticationOk to the client. */
	private boolean authenticate(DataInputStream in, DataOutputStream out, OutputStream toClient, String user) throws IOException, GeneralSecurityException {
		String clientFirstBare = null;
		String nonce = null;
		while (true) {
			int type = in.readUnsignedByte();
			byte[] body = new byte[in.readInt() - 4];
			in.readFully(body);
			ByteBuffer b = ByteBuffer.wrap(body);
			int auth = type == 'R' ? b.getInt() : -1;
			if (type != 'R' || auth == 0) {
				toClient.write(ByteBuffer.allocate(5 + body.length).put((byte) type).putInt(4 + body.length).put(body).array());
				toClient.flush();
				return type == 'R';
			}
			if (auth == 3) {
				message(out, (password + "\0").getBytes(StandardCharsets.UTF_8));
			} else if (auth == 5) {
				byte[] salt = new byte[4];
				b.get(salt);
				String inner = hex(md5(password.getBytes(StandardCharsets.UTF_8), user.getBytes(StandardCharsets.UTF_8)));
				message(out, ("md5" + hex(md5(inner.getBytes(StandardCharsets.US_ASCII), salt)) + "\0").getBytes(StandardCharsets.US_ASCII));
			} else if (auth == 10) {
				byte[] n = new byte[18];
				new SecureRandom().nextBytes(n);
				nonce = Base64.getEncoder().encodeToString(n);
				clientFirstBare = "n=,r=" + nonce;
				byte[] first = ("n,," + clientFirstBare).getBytes(StandardCharsets.US_ASCII);
				byte[] mech = "SCRAM-SHA-256\0".getBytes(StandardCharsets.US_ASCII);
				message(out, ByteBuffer.allocate(mech.length + 4 + first.length).put(mech).putInt(first.length).put(first).array());
			} else if (auth == 11) {
				String serverFirst = new String(body, 4, body.length - 4, StandardCharsets.US_ASCII);
				Map<String, String> attrs = new HashMap<>();
				for (String kv : serverFirst.split(",")) {
					attrs.put(kv.substring(0, 1), kv.substring(2));
				}
				String finalNoProof = "c=biws,r=" + attrs.get("r");
				PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(attrs.get("s")), Integer.parseInt(attrs.get("i")), 256);
				byte[] salted = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
				byte[] clientKey = hmac(salted, "Client Key");
				byte[] signature = hmac(MessageDigest.getInstance("SHA-256").digest(clientKey), clientFirstBare + "," + serverFirst + "," + finalNoProof);
				for (int i = 0; i < clientKey.length; i++) {
					clientKey[i] ^= signature[i];
				}
				message(out, (finalNoProof + ",p=" + Base64.getEncoder().encodeToString(clientKey)).getBytes(StandardCharsets.US_ASCII));
			}
		}
	}

	private static void message(DataOutputStream out, byte[] body) throws IOException {
		out.writeByte('p');
		out.writeInt(4 + body.length);
		out.write(body);
		out.flush();
	}

	private static byte[] md5(byte[] a, byte[] b) throws GeneralSecurityException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(a);
		return md.digest(b);
	}

	private static byte[] hmac(byte[] key, String data) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data.getBytes(StandardCharsets.US_ASCII));
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte x : bytes) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	private static void copy(InputStream in, OutputStream out) {
		byte[] buf = new byte[8192];
		try {
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// the other side closed the session
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
