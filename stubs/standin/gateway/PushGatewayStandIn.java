/*
 * Stand-in for the push gateway, which can't be had here: its DNS, passkey and gateway services
 * on 127.0.0.1, speaking AOI with the project's own protocol classes. The DNS service (plain TCP,
 * text) answers a REG with the gateway's address; the passkey service (TLS, text) answers PASS
 * with a passkey; the gateway service (TCP, binary coding, DES with that passkey) answers REG with
 * a token for each accepted app id plus heartbeat and config, answers ACT, POST, PSTA and LOG,
 * keeps what it was sent, and pushes a NOTI to an app id when asked.
 * Run it on its own: java -cp target/classes:<android-all jar> standin.gateway.PushGatewayStandIn [dns port]
 */
package standin.gateway;

import com.synolor.gegw.aoi.parser.ByteBufferedMessageParser;
import com.synolor.gegw.aoi.parser.ByteMessageParser;
import com.synolor.gegw.aoi.parser.CodingBufferedMessageParser;
import com.synolor.gegw.aoi.parser.DecodingBufferedMessageParser;
import com.synolor.gegw.aoi.protocol.AoiMessage;
import com.synolor.gegw.aoi.protocol.AoiMethod;
import com.synolor.gegw.aoi.protocol.ClientNumber;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.NOTI;
import com.synolor.gegw.aoi.protocol.NotiPostBase;
import com.synolor.gegw.aoi.protocol.RSP;
import com.synolor.gegw.aoi.protocol.StatusCode;
import com.synolor.gegw.aoi.protocol.factory.NotiFactory;
import com.synolor.gegw.aoi.util.ByteUtil;
import com.synolor.gegw.aoi.util.Digest;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PushGatewayStandIn implements Closeable {

	public static final String KEY_STORE = "stubs/standin/gateway/gateway.p12";
	static final String PASSWORD = "KEYSTORE_PASSWORD";
	static final int HEARTBEAT_SECONDS = 600;

	/** Every message the services received, in order. */
	public final List<IAoiMessage> received = Collections.synchronizedList(new ArrayList<IAoiMessage>());
	/** The token given to each registered app id. */
	public final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	/** When set, the DNS answers a REG with an error. */
	public volatile boolean dnsFails;
	/** When cleared, heartbeats (ACT) go unanswered. */
	public volatile boolean answerHeartbeats = true;

	private final String passkey;
	private final ServerSocket dns;
	private final ServerSocket pass;
	private final ServerSocket gateway;
	private final Map<String, OutputStream> clientsByAppId = new ConcurrentHashMap<String, OutputStream>();

	public PushGatewayStandIn(int dnsPort) throws Exception {
		byte[] key = new byte[8];
		new SecureRandom().nextBytes(key);
		passkey = ByteUtil.bytesToHexstr(key);
		InetAddress local = InetAddress.getByName("127.0.0.1");
		dns = new ServerSocket(dnsPort, 50, local);
		gateway = new ServerSocket(0, 50, local);
		KeyStore store = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(KEY_STORE);
		try {
			store.load(in, PASSWORD.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		pass = tls.getServerSocketFactory().createServerSocket(0, 50, local);
		accept(dns, false);
		accept(pass, false);
		accept(gateway, true);
	}

	public int getDnsPort() {
		return dns.getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		PushGatewayStandIn standIn = new PushGatewayStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 6500);
		System.out.println("push gateway stand-in: DNS 127.0.0.1:" + standIn.getDnsPort() + ", passkey "
				+ standIn.pass.getLocalPort() + ", gateway " + standIn.gateway.getLocalPort());
		Thread.currentThread().join();
	}

	/**
	 * Pushes a NOTI to the client that registered the app id; false when none did.
	 */
	public boolean sendNoti(String appId, int pushType, String pushProperty, String clientMsgId, byte[] content)
			throws IOException {
		OutputStream out = clientsByAppId.get(appId);
		if (out == null) {
			return false;
		}
		NOTI noti = NotiFactory.getSync(new ClientNumber(ClientNumber.ClientNumberType.APPID, appId), appId,
				new ClientNumber(ClientNumber.ClientNumberType.APPID, appId), "standin",
				NotiPostBase.ContentEncoding.identity, content);
		noti.setPushType(pushType);
		noti.setPushProperty(pushProperty);
		noti.setClientMsgId(clientMsgId);
		write(out, noti, true);
		return true;
	}

	private void accept(final ServerSocket server, final boolean coded) {
		Thread acceptor = new Thread("stand-in " + server.getLocalPort()) {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket socket = server.accept();
						new Thread("stand-in client") {
							@Override
							public void run() {
								serve(socket, server == dns, coded);
							}
						}.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void serve(Socket socket, boolean isDns, boolean coded) {
		ByteBufferedMessageParser text = new ByteBufferedMessageParser();
		DecodingBufferedMessageParser frames = new DecodingBufferedMessageParser();
		byte[] key = ByteUtil.hexstrTobytes(passkey);
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) > 0) {
				byte[] data = new byte[read];
				System.arraycopy(buffer, 0, data, 0, read);
				List<IAoiMessage> messages = new ArrayList<IAoiMessage>();
				if (coded) {
					frames.appendBytes(data);
					byte[] frame;
					while ((frame = frames.getMessage()) != null) {
						messages.add(ByteMessageParser.parseMessage(frames.decoding(frame, key)));
					}
				} else {
					text.appendBytes(data);
					IAoiMessage message;
					while ((message = text.getMessage()) != null) {
						messages.add(message);
					}
				}
				for (IAoiMessage message : messages) {
					received.add(message);
					RSP answer = answer(message, isDns, out);
					if (answer != null) {
						write(out, answer, coded);
					}
				}
			}
		} catch (Exception e) {
			// the client went away or sent what can't be read: the link ends
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private RSP answer(IAoiMessage message, boolean isDns, OutputStream out) {
		Map<String, String> headers = ((AoiMessage) message).getHeaders();
		RSP rsp = message.toResponse();
		switch (message.getType()) {
			case REG:
				if (isDns) {
					if (dnsFails) {
						rsp.setStatusCode(StatusCode._418);
					} else {
						rsp.setAoi("IP=127.0.0.1;PORT=" + gateway.getLocalPort() + ";SSLPORT=" + pass.getLocalPort());
					}
					return rsp;
				}
				rsp.setToken(register(headers.get("ID"), headers.get("ACCEPTED"), out));
				rsp.setHb(HEARTBEAT_SECONDS);
				rsp.setCnf("{\"reg\":{\"interval\":\"5\",\"retry\":\"30\"}}");
				return rsp;
			case PASS:
				rsp.setPass(passkey);
				return rsp;
			case ACT:
				return answerHeartbeats ? rsp : null;
			case RSP:
				return null;
			default:
				return rsp;
		}
	}

	/**
	 * Registers the accepted app ids ("a,b," or "+a"; "-a" removes one) and gives their tokens as
	 * "appid,token;" pairs; a token is the digest of the client's id and the app id.
	 */
	private String register(String id, String accepted, OutputStream out) {
		StringBuilder pairs = new StringBuilder();
		for (String appId : (accepted == null ? "" : accepted).split(",")) {
			appId = appId.trim();
			if (appId.startsWith("-")) {
				tokens.remove(appId.substring(1));
				clientsByAppId.remove(appId.substring(1));
				continue;
			}
			if (appId.startsWith("+")) {
				appId = appId.substring(1);
			}
			if (appId.isEmpty()) {
				continue;
			}
			String token = ByteUtil.bytesToHexstr(Digest.digest(id + "/" + appId));
			tokens.put(appId, token);
			clientsByAppId.put(appId, out);
			pairs.append(appId).append(',').append(token).append(';');
		}
		return pairs.toString();
	}

	private void write(OutputStream out, IAoiMessage message, boolean coded) throws IOException {
		byte[] bytes = coded ? CodingBufferedMessageParser.coding(message, ByteUtil.hexstrTobytes(passkey), "")
				: message.toBytes();
		synchronized (out) {
			out.write(bytes);
			out.flush();
		}
	}

	/**
	 * The messages of one method the services received.
	 */
	public List<IAoiMessage> received(AoiMethod method) {
		List<IAoiMessage> found = new ArrayList<IAoiMessage>();
		synchronized (received) {
			for (IAoiMessage message : received) {
				if (message.getType() == method) {
					found.add(message);
				}
			}
		}
		return found;
	}

	@Override
	public void close() throws IOException {
		dns.close();
		pass.close();
		gateway.close();
	}
}
