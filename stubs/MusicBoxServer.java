/*
 * Stand-in for the music box at home (the maker's own MPD-speaking device, which can't be had
 * here). It speaks the part of the MPD text protocol the app uses, on 127.0.0.1:6600, and keeps a
 * real queue, play state and volume. It plays no sound. Track, station and playlist data come from
 * tracks.tsv, stations.tsv and playlists.tsv beside this file.
 *
 * Start: java stubs/MusicBoxServer.java [port [address]]   (default 6600 on 127.0.0.1)
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MusicBoxServer {

    record Entry(String uri, String title, String artist, String album, String track, int id) {}

    static final Path DATA = Path.of(System.getProperty("stubs.dir", "stubs"));
    static final Map<String, String[]> tracks = new LinkedHashMap<>();   // id -> title, artist, album, track
    static final Map<String, String> stations = new LinkedHashMap<>();   // stream url -> name
    static final Map<String, String[]> playlists = new LinkedHashMap<>(); // name -> modified, ids

    static final List<Entry> queue = new ArrayList<>();
    static int current = -1, nextId = 1, version = 1, volume = 50;
    static String state = "stop";
    static long playingSince = 0, elapsedMillis = 0;

    public static void main(String[] args) throws IOException {
        for (String[] row : rows("tracks.tsv")) tracks.put(row[0], new String[]{row[1], row[2], row[3], row[4]});
        for (String[] row : rows("stations.tsv")) stations.put(row[0], row[1]);
        for (String[] row : rows("playlists.tsv")) playlists.put(row[0], new String[]{row[1], row[2]});
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6600;
        String address = args.length > 1 ? args[1] : "127.0.0.1";
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(address))) {
            System.out.println("Music box stand-in listening on " + address + ":" + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(DATA.resolve(file), StandardCharsets.UTF_8))
            if (!line.isBlank()) rows.add(line.split("\t"));
        return rows;
    }

    static void serve(Socket socket) {
        try (socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
            // The greeting always gives version 0.17.0, whatever version a real MPD server would
            // report.
            out.print("OK MPD 0.17.0\n");
            out.flush();
            String line;
            while ((line = in.readLine()) != null) {
                String answer;
                synchronized (MusicBoxServer.class) {
                    answer = answer(line.trim());
                }
                out.print(answer);
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** The answer lines to one request, ending in OK, or a single ACK line. */
    static String answer(String request) {
        String command = request.contains(" ") ? request.substring(0, request.indexOf(' ')) : request;
        String argument = request.substring(command.length()).trim();
        StringBuilder out = new StringBuilder();
        try {
            switch (command) {
                case "status" -> status(out);
                case "currentsong" -> {
                    if (current >= 0) entry(out, queue.get(current), true);
                }
                case "playlist", "playlistinfo" -> {
                    for (Entry entry : queue) entry(out, entry, true);
                }
                case "listplaylists" -> playlists.forEach((name, data) ->
                        out.append("playlist: ").append(name).append("\nLast-Modified: ").append(data[0]).append('\n'));
                case "listplaylistinfo" -> {
                    String[] data = playlists.get(unquote(argument));
                    if (data == null) return ack(command, "No such playlist");
                    for (String id : data[1].split(",")) entry(out, lookup("spotify:track:" + id, 0), false);
                }
                case "addid" -> {
                    String[] parts = argument.split(" ");
                    if (argument.isEmpty()) return ack(command, "wrong number of arguments");
                    int pos = parts.length > 1 ? Integer.parseInt(parts[1]) : queue.size();
                    if (pos < 0 || pos > queue.size()) return ack(command, "Bad song index");
                    Entry entry = lookup(unquote(parts[0]), nextId++);
                    queue.add(pos, entry);
                    if (current >= pos) current++;
                    version++;
                    out.append("Id: ").append(entry.id()).append('\n');
                }
                case "delete" -> {
                    int pos = Integer.parseInt(argument);
                    if (pos < 0 || pos >= queue.size()) return ack(command, "Bad song index");
                    queue.remove(pos);
                    if (pos < current) current--;
                    else if (pos == current && current >= queue.size()) stop();
                    version++;
                }
                case "play" -> {
                    int pos = argument.isEmpty() ? Math.max(current, 0) : Integer.parseInt(argument);
                    if (pos >= queue.size()) return ack(command, "Bad song index");
                    play(pos);
                }
                case "playid" -> {
                    int id = Integer.parseInt(argument);
                    int pos = -1;
                    for (int i = 0; i < queue.size(); i++) if (queue.get(i).id() == id) pos = i;
                    if (pos == -1) return ack(command, "No such song");
                    play(pos);
                }
                case "pause" -> {
                    if (state.equals("play")) {
                        elapsedMillis += System.currentTimeMillis() - playingSince;
                        state = "pause";
                    } else if (state.equals("pause")) {
                        playingSince = System.currentTimeMillis();
                        state = "play";
                    }
                }
                case "stop" -> {
                    if (current >= 0) { state = "stop"; elapsedMillis = 0; }
                }
                case "next" -> {
                    if (current >= 0 && current + 1 < queue.size()) play(current + 1);
                    else if (current >= 0) { state = "stop"; elapsedMillis = 0; }
                }
                case "previous" -> {
                    if (current >= 0) play(Math.max(current - 1, 0));
                }
                case "setvol" -> {
                    int newVolume = Integer.parseInt(argument);
                    if (newVolume < 0 || newVolume > 100) return ack(command, "Invalid volume value");
                    volume = newVolume;
                }
                // Only the commands above are known; a real MPD server accepts many more, such as
                // idle or close, which get this ACK here.
                default -> {
                    return ack(command, "unknown command \"" + command + "\"");
                }
            }
        } catch (NumberFormatException e) {
            return ack(command, "Integer expected: " + argument);
        }
        return out.append("OK\n").toString();
    }

    static String ack(String command, String message) {
        // Every error gets code 5 at list index 0, whereas a real MPD server gives each kind its
        // own code, such as 2 for a bad argument and 50 for something that does not exist.
        return "ACK [5@0] {" + command + "} " + message + "\n";
    }

    static String unquote(String text) {
        // Only strips a pair of enclosing double quotes and keeps backslash escapes inside, unlike
        // MPD, which removes them.
        return text.length() > 1 && text.startsWith("\"") && text.endsWith("\"") ? text.substring(1, text.length() - 1) : text;
    }

    /** A queue entry for the URI, named from the track or station data; unknown URIs have no title. */
    static Entry lookup(String uri, int id) {
        String[] track = uri.startsWith("spotify:track:") ? tracks.get(uri.substring(14)) : null;
        if (track != null) return new Entry(uri, track[0], track[1], track[2], track[3], id);
        return new Entry(uri, stations.getOrDefault(uri, ""), "", "", "0", id);
    }

    static void play(int pos) {
        current = pos;
        state = "play";
        playingSince = System.currentTimeMillis();
        elapsedMillis = 0;
    }

    static void stop() {
        current = -1;
        state = "stop";
        elapsedMillis = 0;
    }

    static void status(StringBuilder out) {
        out.append("volume: ").append(volume).append("\nrepeat: 0\nrandom: 0\nsingle: 0\nconsume: 0\n")
                .append("playlist: ").append(version).append("\nplaylistlength: ").append(queue.size())
                .append("\nxfade: 0\nstate: ").append(state).append('\n');
        if (current >= 0) {
            long elapsed = elapsedMillis + (state.equals("play") ? System.currentTimeMillis() - playingSince : 0);
            Entry entry = queue.get(current);
            // The total in the time line is always 0, where MPD gives the song's length, and the
            // bitrate is fixed at 320 or 128.
            out.append("song: ").append(current).append("\nsongid: ").append(entry.id())
                    .append("\ntime: ").append(elapsed / 1000).append(":0\nelapsed: ")
                    .append(String.format(java.util.Locale.ROOT, "%.3f", elapsed / 1000.0))
                    .append("\nbitrate: ").append(state.equals("stop") ? 0 : entry.uri().startsWith("spotify:") ? 320 : 128).append('\n');
        }
    }

    static void entry(StringBuilder out, Entry entry, boolean inQueue) {
        out.append("file: ").append(entry.uri()).append('\n');
        // Every queued entry reports Time: 0 instead of the song's length.
        if (inQueue) out.append("Time: 0\n");
        out.append("Artist: ").append(entry.artist()).append("\nTitle: ").append(entry.title()).append('\n');
        if (inQueue) {
            out.append("Album: ").append(entry.album()).append("\nTrack: ").append(entry.track()).append("\nPos: ").append(queue.indexOf(entry))
                    .append("\nId: ").append(entry.id()).append('\n');
        }
    }
}
