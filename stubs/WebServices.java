/*
 * A stand-in for the program's web servers, which cannot be reached here: the public game list
 * (games.example/scripts/addup_mstr_2.pl and get_ml2.pl), the update check
 * (games.example/scripts/get_build.pl) and the tutorial download
 * (www.tutorial-host.example/movies/NAME). The program reaches it as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so it sees each full URL and answers by host
 * and path. It listens on the loopback address only.
 *
 *   usage, from the checkout's root:  java stubs/WebServices.java PORT BUILD
 *
 * Public games: each Master's post is kept under the address it came from and its port, and listed
 * one game a line, tab-separated and tab-ended (host, port, description, game system, current
 * players, max players = the post's licences, password, version, online 1, id); a game not posted
 * for 30 s is forgotten. The update check is answered with BUILD. Tutorials are the files of
 * stubs/tutorials/.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class WebServices {

	static final Map<String, Map<String, String>> games = new LinkedHashMap<>();
	static String build;

	public static void main(String[] args) throws IOException {
		build = args[1];
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("web services stand-in on 127.0.0.1:" + args[0] + ", build " + build);
		while (true) {
			Socket s = server.accept();
			new Thread(() -> serve(s)).start();
		}
	}

	static void serve(Socket s) {
		try (s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			String line = in.readLine();
			while (in.readLine().length() > 0) {} // headers
			URI uri = URI.create(line.split(" ")[1]);
			String where = uri.getHost() + uri.getRawPath();
			byte[] body = null;
			if (where.equals("games.example/scripts/addup_mstr_2.pl")) {
				post(s.getInetAddress().getHostAddress(), uri.getQuery());
				body = "done\n".getBytes();
			} else if (where.equals("games.example/scripts/get_ml2.pl")) {
				body = list().getBytes(StandardCharsets.UTF_8);
			} else if (where.equals("games.example/scripts/get_build.pl")) {
				body = (build + "\n").getBytes();
			} else if (where.startsWith("www.tutorial-host.example/movies/")) {
				Path f = Path.of("stubs", "tutorials", Path.of(uri.getPath()).getFileName().toString());
				if (Files.isRegularFile(f))
					body = Files.readAllBytes(f);
			}
			System.out.println(s.getInetAddress().getHostAddress() + " " + line + (body == null ? " -> 404" : ""));
			String head = body == null ? "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n" : "HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n";
			byte[] h = (head + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
			byte[] all = new byte[h.length + (body == null ? 0 : body.length)];
			System.arraycopy(h, 0, all, 0, h.length);
			if (body != null)
				System.arraycopy(body, 0, all, h.length, body.length);
			// one write, so the program's single read of what is available gets the whole reply
			OutputStream out = s.getOutputStream();
			out.write(all);
			out.flush();
		} catch (Exception e) {
			System.out.println("request failed: " + e);
		}
	}

	static synchronized void post(String host, String query) {
		Map<String, String> g = new HashMap<>();
		for (String kv : query.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				g.put(kv.substring(0, i), kv.substring(i + 1));
		}
		g.put("host", host);
		g.put("time", Long.toString(System.currentTimeMillis()));
		games.put(host + ":" + g.get("port"), g);
	}

	static synchronized String list() {
		StringBuilder sb = new StringBuilder();
		for (Iterator<Map<String, String>> i = games.values().iterator(); i.hasNext(); ) {
			Map<String, String> g = i.next();
			if (System.currentTimeMillis() - Long.parseLong(g.get("time")) > 30000) {
				i.remove();
				continue;
			}
			for (String k : new String[] {"host", "port", "desc", "sys", "clients", "lics", "pw", "ver"})
				sb.append(g.get(k)).append('\t');
			sb.append("1\t").append(g.get("id")).append("\t\n");
		}
		return sb.toString();
	}
}
