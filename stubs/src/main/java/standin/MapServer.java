/*
 * The stand-in for the map server that can't be had: one program that answers
 * the suite's requests from its own small data file (standin/mapdata.txt) on
 * 127.0.0.1 only. Part 001 (Ezmap2MIDlet) talks HTTP to it (Ezmap2Protocol).
 *
 *   java -cp stubs/target/classes standin.MapServer <http port for 001> [<tcp port> <http port> for 002]
 *
 * MapMIDlet (002) talks to it over TCP and HTTP (EzmapServer). Each request line is
 * printed; mail, suggestions, registrations and payment reports are printed and
 * kept in the outbox, never sent.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Starts and stops the stand-in's listeners and keeps a record of what reached it. */
public final class MapServer {
	private final MapService service;
	private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final List<String> outbox = Collections.synchronizedList(new ArrayList<String>());
	private HttpListener http;
	/** MapMIDlet's (002) listeners, TCP and HTTP; null until startEzmap. */
	private EzmapServer ezmap;

	private MapServer(MapService service) {
		this.service = service;
	}

	/** Loads the data and starts the 001 HTTP listener on 127.0.0.1:httpPort (0 = a free port). */
	public static MapServer start(int httpPort) throws IOException {
		return start(httpPort, MapData.load());
	}

	/** As start(int), with other data. */
	public static MapServer start(int httpPort, MapData data) throws IOException {
		MapServer server = new MapServer(new MapService(data));
		server.http = new HttpListener(httpPort, new Ezmap2Protocol(server.service, server.requests, server.outbox));
		System.out.println("[standin] 001 HTTP on http://127.0.0.1:" + server.http.getPort() + "/");
		return server;
	}

	/** The bound port of the 001 HTTP listener. */
	public int getHttpPort() {
		return http.getPort();
	}

	/** The prefix to put in Ezmap2MIDlet's "http" setting: http://127.0.0.1:&lt;port&gt;/ezmap2? */
	public String getHttpSetting() {
		return "http://127.0.0.1:" + getHttpPort() + "/ezmap2?";
	}

	public MapService getService() {
		return service;
	}

	public MapData getData() {
		return service.data();
	}

	/**
	 * The requests received so far, oldest first, each as its decoded query (W..E values decoded),
	 * e.g. {username=..., class=...Ezmap2_Command_MapView, command=MapCenter, width=240, city=成都市}.
	 */
	public List<Map<String, String>> getRequests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	/** The last request of that command (e.g. "MapCenter"), or null. */
	public Map<String, String> lastRequest(String command) {
		synchronized (requests) {
			for (int i = requests.size() - 1; i >= 0; i--) {
				if (command.equals(requests.get(i).get("command"))) {
					return requests.get(i);
				}
			}
		}
		return null;
	}

	/** What the real server would have mailed or recorded (mail, suggestions, registrations, payment reports). */
	public List<String> getOutbox() {
		synchronized (outbox) {
			return new ArrayList<>(outbox);
		}
	}

	public void clearRecords() {
		requests.clear();
		outbox.clear();
	}

	/** Starts MapMIDlet's (002) TCP and HTTP listeners on 127.0.0.1 (0 = a free port), same data and outbox. */
	public EzmapServer startEzmap(int tcpPort, int wapPort) throws IOException {
		ezmap = EzmapServer.start(service, outbox, tcpPort, wapPort);
		return ezmap;
	}

	public void stop() {
		if (ezmap != null) {
			ezmap.stop();
		}
		if (http != null) {
			http.close();
		}
	}

	/** args[0]: HTTP port for Ezmap2MIDlet (001), default 18080; args[1], args[2]: TCP and HTTP ports for MapMIDlet (002), default 18081, 18082. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		MapServer server = start(port);
		server.startEzmap(args.length > 1 ? Integer.parseInt(args[1]) : 18081, args.length > 2 ? Integer.parseInt(args[2]) : 18082);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("[standin] " + server.getData().cities().size() + " cities; http setting: " + server.getHttpSetting());
		Thread.currentThread().join();
	}
}
