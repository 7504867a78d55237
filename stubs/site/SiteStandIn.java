/*
 * Stand-in for the betting site that the app reads, which can't be reached from here.
 * It serves the front page, match pages, the bets page, the profile page and images (a small
 * solid-colour PNG each, its colour from its name) in the markup that the app's parsers read,
 * built on each request from a data file (site-data.txt beside this file).
 * A page for a signed-in user belongs to the user whose id the request's "id" cookie holds;
 * without one, it answers as to a visitor.
 * The app names the site's own addresses: point the JVM's http.proxyHost and http.proxyPort here.
 * Run: java -cp target/classes site.SiteStandIn PORT [DATA_FILE]
 */
package site;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class SiteStandIn implements Closeable
{
	static final String IMAGES = "http://cdn.dota2lounge.com/img/";

	private final ServerSocket server;
	private final Path data;

	public SiteStandIn(int port, Path data) throws IOException
	{
		this.data = data;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accepter = new Thread(this::accept, "site-stand-in");
		accepter.setDaemon(true);
		accepter.start();
	}

	public static void main(String[] args) throws Exception
	{
		SiteStandIn site = new SiteStandIn(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/site/site-data.txt"));
		System.out.println("Site stand-in on 127.0.0.1:" + site.getPort());
		Thread.currentThread().join();
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException
	{
		server.close();
	}

	private void accept()
	{
		while (!server.isClosed())
		{
			try
			{
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
			catch (IOException e)
			{
				// closed
			}
		}
	}

	/** Answers one request: its line may name the full address, as requests through a proxy do. */
	private void serve(Socket socket)
	{
		try (socket)
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			String[] request = String.valueOf(in.readLine()).split(" ");
			String user = null;
			for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine())
			{
				if (header.toLowerCase().startsWith("cookie:"))
				{
					for (String cookie : header.substring(7).split(";"))
					{
						String[] pair = cookie.trim().split("=", 2);
						if (pair[0].equals("id") && pair.length == 2 && record("user", pair[1]) != null)
							user = pair[1];
					}
				}
			}
			URI uri = URI.create(request.length > 1 ? request[1] : "/");
			String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
			String query = uri.getQuery() == null ? "" : uri.getQuery();

			String page = null;
			byte[] body;
			String type = "text/html; charset=UTF-8";
			if (path.endsWith(".png"))
			{
				body = image(path.substring(path.lastIndexOf('/') + 1));
				type = "image/png";
			}
			else
			{
				if (path.equals("/"))
					page = frontPage(user);
				else if (path.equals("/match") && query.startsWith("m="))
					page = matchPage(query.substring(2), user);
				else if (path.equals("/mybets"))
					page = betsPage(user);
				else if (path.equals("/myprofile"))
					page = profilePage(user);
				body = (page == null ? "Not found" : page).getBytes(StandardCharsets.UTF_8);
			}
			String status = path.endsWith(".png") || page != null ? "200 OK" : "404 Not Found";
			OutputStream out = socket.getOutputStream();
			out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
			out.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private List<String[]> records(String kind) throws IOException
	{
		List<String[]> found = new ArrayList<>();
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8))
		{
			if (line.startsWith(kind + "|"))
				found.add(line.split("\\|", -1));
		}
		return found;
	}

	private String[] record(String kind, String id) throws IOException
	{
		for (String[] fields : records(kind))
		{
			if (fields[1].equals(id))
				return fields;
		}
		return null;
	}

	private String page(String title, String user, String main) throws IOException
	{
		String header = user == null
				? "<a id=\"login\" href=\"" + esc(records("login").get(0)[1]) + "\">Sign in</a>"
				: "<a id=\"logout\" href=\"/logout\">Sign out</a>";
		return "<!DOCTYPE html><html><head><title>" + esc(title) + "</title></head><body><header>" + header
				+ "</header><main id=\"main\">" + main + "</main></body></html>";
	}

	private String frontPage(String user) throws IOException
	{
		if (!records("maintenance").isEmpty())
			return "<html><head><title>Maintenance...</title></head><body>Back soon.</body></html>";
		StringBuilder games = new StringBuilder();
		for (String[] m : records("match"))
		{
			games.append("<div class=\"matchmain\"><div class=\"matchheader\"><div class=\"whenm\">").append(esc(m[2]))
					.append("</div><div class=\"eventm\">").append(esc(m[3])).append("</div></div><div class=\"match")
					.append(m[8].equals("-") ? "" : " notavailable").append("\" style=\"background-image: url(")
					.append(imageUrl("leagues", m[3])).append(")\"><div class=\"matchleft\"><a href=\"match?m=").append(m[1])
					.append("\">").append(team(m[4], m[5], m[8].equals("a"))).append("<span> vs </span>")
					.append(team(m[6], m[7], m[8].equals("b"))).append("</a></div></div></div>");
		}
		return page("Dota 2 Lounge", user, "<div class=\"box\">Matches</div><div class=\"box\">" + games + "</div>");
	}

	private String team(String name, String percent, boolean won)
	{
		return "<div class=\"team\" style=\"background: url('" + imageUrl("teams", name) + "')\">"
				+ (won ? "<img src=\"" + IMAGES + "won.png\">" : "") + "</div><div><b>" + esc(name) + "</b> <i>" + esc(percent) + "</i></div>";
	}

	private String matchPage(String id, String user) throws IOException
	{
		String[] m = record("match", id);
		if (m == null)
			return null;
		String chosen = "";
		for (String[] bet : records("bet"))
		{
			if (bet[1].equals(user) && bet[2].equals(id))
				chosen = bet[3];
		}
		StringBuilder main = new StringBuilder("<div class=\"box\"><div class=\"half\">" + esc(m[2]) + "</div><div class=\"half\">"
				+ esc(m[9]) + "</div><div class=\"half\">" + esc(m[10]) + "</div>");
		main.append("<a class=\"team").append(chosen.equals("a") ? " active" : "").append("\"><b>").append(esc(m[4])).append("</b> <i>")
				.append(esc(m[5])).append("</i></a><a class=\"team").append(chosen.equals("b") ? " active" : "").append("\"><b>")
				.append(esc(m[6])).append("</b> <i>").append(esc(m[7])).append("</i></a></div>");
		main.append("<div class=\"box full\"><div class=\"half\">Key ").append(esc(m[11])).append(" Value ").append(esc(m[12]))
				.append("</div><div class=\"half\">Value ").append(esc(m[13])).append(" Key ").append(esc(m[14])).append("</div></div>");
		if (!m[15].equals("-"))
			main.append("<div id=\"stream\"><iframe src=\"").append(esc(m[15])).append("\"></iframe></div>");
		if (user != null && m[8].equals("-"))
			main.append("<div class=\"box\" id=\"backpack\">Backpack</div><a id=\"placebut\" class=\"button\">Place Bet</a>");
		return page(m[4] + " vs " + m[6], user, main.toString());
	}

	private String betsPage(String user) throws IOException
	{
		if (user == null)
			return page("Dota 2 Lounge - My Bets", null, "");
		String queue = record("user", user)[3];
		StringBuilder main = new StringBuilder(queue.equals("-") ? ""
				: "<div id=\"queue\"><a class=\"button\" href=\"" + esc(queue) + "\">Accept the offer</a></div>");
		main.append("<div class=\"full\" id=\"freeze\">").append(items("requested", user)).append("</div><div class=\"full\">")
				.append(items("won", user)).append("<a class=\"button\">Request items</a></div><div class=\"box\">");
		for (String[] bet : records("bet"))
		{
			if (!bet[1].equals(user))
				continue;
			String[] m = record("match", bet[2]);
			main.append("<div class=\"matchmain\"><a href=\"match?m=").append(m[1]).append("\"></a><div class=\"matchheader\">");
			if (bet[5].equals("-"))
				main.append("<div class=\"whenm\">").append(esc(m[2])).append("</div>");
			else
				main.append("Protection code ").append(Math.abs((user + m[1]).hashCode()) % 10000).append(bet[5].equals("waiting") ? ""
						: " <a class=\"buttonright\" href=\"" + esc(bet[5]) + "\">Offer is ready</a>");
			main.append("</div><div class=\"half\">").append(betTeam(m[4], m[5], bet[3].equals("a"))).append("<span>vs</span>")
					.append(betTeam(m[6], m[7], bet[3].equals("b"))).append("</div>")
					.append(items(bet[6].split(","))).append("<div class=\"potwin\">").append(esc(bet[4])).append("</div></div>");
		}
		return page("Dota 2 Lounge - My Bets", user, main + "</div>");
	}

	private String betTeam(String name, String percent, boolean chosen)
	{
		return "<span><b>" + esc(name) + "</b> <i>" + esc(percent) + "</i>" + (chosen ? " your type" : "") + "</span>";
	}

	private String items(String kind, String user) throws IOException
	{
		String[] owned = record(kind, user);
		return owned == null ? "" : items(owned[2].split(","));
	}

	private String items(String[] ids) throws IOException
	{
		StringBuilder html = new StringBuilder();
		for (String id : ids)
		{
			String[] item = record("item", id);
			if (item != null)
				html.append("<div class=\"item\"><img class=\"smallimg\" src=\"").append(IMAGES).append("items/").append(id)
						.append(".png\" alt=\"").append(esc(item[2])).append("\"><div class=\"name\"><b>").append(esc(item[2]))
						.append("</b></div><div class=\"rarity\">").append(esc(item[3])).append("</div></div>");
		}
		return html.toString();
	}

	private String profilePage(String user) throws IOException
	{
		if (user == null)
			return page("Dota 2 Lounge", null, "");
		return page("Dota 2 Lounge - My Profile", user, "<section id=\"profile\"><div><div><h1>" + esc(record("user", user)[2])
				+ "</h1><img src=\"" + imageUrl("avatars", user) + "\"></div></div><div>Trade offers</div></section>");
	}

	private static String imageUrl(String folder, String name)
	{
		return IMAGES + folder + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8) + ".png";
	}

	/** A small PNG of one light colour, which its name decides, so that text stays readable on it. */
	private static byte[] image(String name) throws IOException
	{
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[32 * 32];
		Arrays.fill(pixels, new Color(name.hashCode() & 0xFFFFFF | 0x808080).getRGB());
		image.setRGB(0, 0, 32, 32, pixels, 0, 32);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static String esc(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
