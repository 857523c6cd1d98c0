// A stand-in for the real online store of D.M. Design, for runs and tests on this machine.
// It signs users in, stores the apps they upload and serves them back, with the pages that
// Login, MyStore, UploadStore and the version check read.
//
// Start: java stubs/store/StoreServer.java PORT DATA_FOLDER
// and put http://127.0.0.1:PORT/ on line 5 of html/settings.txt.
// DATA_FOLDER/accounts/USER holds USER's password (a new name makes an account at its first login),
// DATA_FOLDER/upload/USER/ the files USER uploaded, DATA_FOLDER/version.txt (when present) the newest
// D.M. Design version Version.php tells, else 0.8.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreServer {

	static File data;

	public static void main(String[] args) throws IOException {
		data = new File(args[1]);
		new File(data, "accounts").mkdirs();
		new File(data, "upload").mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", StoreServer::handle);
		server.start();
		System.out.println("Store stand-in on http://127.0.0.1:" + args[0] + "/ with data in " + data);
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		try {
			if (path.startsWith("/upload/")) {
				File file = new File(data, path.substring(1));
				if (file.isFile()) reply(exchange, 200, Files.readAllBytes(file.toPath()));
				else reply(exchange, 404, "Not found");
			} else if (path.equals("/Version.php")) {
				File version = new File(data, "version.txt");
				page(exchange, "<version parameter=\"" + (version.isFile() ? Files.readString(version.toPath()).trim() : "0.8") + "\">");
			} else if (path.equals("/login.php")) {
				login(exchange, query.get("user"), query.get("pass"));
			} else if (path.equals("/logout.php")) {
				page(exchange, "<logout>You are logged out.");
			} else if (path.equals("/MyStore.php")) {
				myStore(exchange, query.get("User"), query.get("Password"), query.containsKey("download"));
			} else if (path.equals("/Download.php")) {
				page(exchange, "<download parameters=\"" + query.get("owner") + "," + query.get("app") + ",&download=1\">Downloading " + html(query.get("app")) + "...");
			} else if (path.equals("/ManageAccount.php")) {
				manageAccount(exchange, query.get("User"), query.get("Password"));
			} else if (path.equals("/FileExist.php")) {
				if (query.get("file") == null) page(exchange, "");
				else {
					String owner = owner(query.get("file"));
					page(exchange, owner == null ? "<false>" : owner.equals(query.get("user")) ? "<true>" : "<trueerror>");
				}
			} else if (path.equals("/UploadFile.php")) {
				upload(exchange, query.get("FileName"), query.get("user"), query.get("pass"));
			} else {
				reply(exchange, 404, "Not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(exchange, 500, "Error: " + e);
		}
	}

	// A new name makes an account; a known one must repeat its password
	static void login(HttpExchange exchange, String user, String pass) throws IOException {
		String error = "";
		if (user != null && pass != null) {
			File account = new File(data, "accounts/" + user);
			if (!user.matches("[\\w-]+") || pass.isEmpty() || pass.contains(",")) {
				error = "Insert a user name (letters, digits, - and _) and a password without commas.";
			} else if (!account.isFile()) {
				Files.writeString(account.toPath(), pass);
			}
			if (error.isEmpty() && Files.readString(account.toPath()).equals(pass)) {
				page(exchange, "<logged parameters=\"" + user + "," + pass + ",\">Welcome " + html(user) + "!");
				return;
			}
			if (error.isEmpty()) error = "Wrong password for " + html(user) + ".";
		}
		page(exchange, "<h2>D.M. Store - Login</h2><font color=\"red\">" + error + "</font>"
				+ "<form action=\"login.php\" method=\"get\">User <input type=\"text\" name=\"user\"><br>"
				+ "Password <input type=\"password\" name=\"pass\"><br><input type=\"submit\" value=\"Login\"></form>"
				+ "<p>A new user name makes a new account.</p>");
	}

	static boolean signedIn(String user, String pass) throws IOException {
		File account = new File(data, "accounts/" + user);
		return user != null && user.matches("[\\w-]+") && account.isFile() && Files.readString(account.toPath()).equals(pass);
	}

	static void myStore(HttpExchange exchange, String user, String pass, boolean download) throws IOException {
		if (!signedIn(user, pass)) {
			page(exchange, "Wrong user or password. <a href=\"login.php\">Login</a>");
			return;
		}
		String account = "User=" + user + "&Password=" + pass;
		StringBuilder body = new StringBuilder("<a href=\"MyStore.php?" + account + "\">My apps</a> | <a href=\"MyStore.php?" + account
				+ "&download=1\">Download apps</a> | <a href=\"logout.php\">Logout</a>");
		body.append(download ? "<h2>Apps in the store</h2>" : "<h2>Apps of " + html(user) + "</h2>").append("<table>");
		for (String owner : download ? names(new File(data, "upload"), "") : List.of(user)) {
			for (String app : names(new File(data, "upload/" + owner), ".dmi")) {
				List<String> info = Files.readAllLines(new File(data, "upload/" + owner + "/" + app + ".dmi").toPath());
				String link = "upload/" + owner + "/" + app;
				body.append("<tr><td>");
				if (new File(data, link + ".png").isFile()) body.append("<img src=\"" + link + ".png\" width=\"90\" height=\"90\">");
				body.append("</td><td><b>" + html(info.size() > 1 ? info.get(1) : app) + "</b> (" + html(app) + ")<br>"
						+ html(String.join(" ", info.subList(Math.min(3, info.size()), info.size()))) + "<br>");
				if (new File(data, link + ".pdf").isFile()) body.append("<a href=\"" + link + ".pdf\">Manual</a> ");
				if (download) body.append("by " + html(owner) + " <a href=\"Download.php?owner=" + owner + "&app=" + app + "\">Download</a>");
				body.append("</td></tr>");
			}
		}
		page(exchange, body.append("</table>").toString());
	}

	static void manageAccount(HttpExchange exchange, String user, String pass) throws IOException {
		if (!signedIn(user, pass)) {
			page(exchange, "Wrong user or password. <a href=\"login.php\">Login</a>");
			return;
		}
		List<String> apps = names(new File(data, "upload/" + user), ".dmi");
		page(exchange, "<h2>Account " + html(user) + "</h2>Apps in the store (" + apps.size() + "): " + html(String.join(", ", apps))
				+ "<br><a href=\"logout.php\">Logout</a>");
	}

	// Stores the part fileToUpload as upload/USER/its file name
	static void upload(HttpExchange exchange, String fileName, String user, String pass) throws IOException {
		String owner = owner(fileName);
		if (!signedIn(user, pass) || (owner != null && !owner.equals(user))) {
			reply(exchange, 403, "Refused");
			return;
		}
		String boundary = "--" + exchange.getRequestHeaders().getFirst("Content-Type").split("boundary=")[1];
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String part : body.split(boundary)) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd == -1 || !part.substring(0, headerEnd).contains("name=\"fileToUpload\"")) continue;
			String name = new File(part.substring(0, headerEnd).split("filename=\"")[1].split("\"")[0]).getName();
			File folder = new File(data, "upload/" + user);
			folder.mkdirs();
			Files.write(new File(folder, name).toPath(), part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
			reply(exchange, 200, "File " + name + " uploaded");
			return;
		}
		reply(exchange, 400, "No fileToUpload");
	}

	// The user holding the app FILE (its .dms), or null
	static String owner(String file) {
		for (String user : names(new File(data, "upload"), "")) {
			if (new File(data, "upload/" + user + "/" + file + ".dms").isFile()) return user;
		}
		return null;
	}

	// Sorted names in a folder ending with the extension, without it
	static List<String> names(File folder, String extension) {
		String[] names = folder.list((dir, name) -> name.endsWith(extension));
		if (names == null) return List.of();
		Arrays.sort(names);
		return Arrays.stream(names).map(name -> name.substring(0, name.length() - extension.length())).toList();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw == null) return query;
		for (String pair : raw.split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	static String html(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static void page(HttpExchange exchange, String body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		reply(exchange, 200, "<html><body>" + body + "</body></html>");
	}

	static void reply(HttpExchange exchange, int status, String text) throws IOException {
		reply(exchange, status, text.getBytes(StandardCharsets.UTF_8));
	}

	static void reply(HttpExchange exchange, int status, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
