// Stand-in for the app's back end (the real server can't be had): the in-memory store behind StubServer.
// It is seeded from stubs/server/seed.json and keeps whatever the app posts for the life of the process.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {

	/** Seed values that are not collections (company, settings, language pack...). */
	final JsonObject seed;
	/** Collections of records by name; every record has a string "id". */
	private final Map<String, List<JsonObject>> collections = new LinkedHashMap<String, List<JsonObject>>();
	/** Uploaded files by id. */
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** Function ids marked bought: always empty, the server buys nothing; only test code may add to it. */
	public final Set<String> bought = new HashSet<String>();
	private long nextId = 1000;

	Store(JsonObject seed) {
		this.seed = seed;
		// new ids follow the largest numeric id of the seed
		for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
			if (e.getValue().isJsonArray()) {
				for (JsonElement item : e.getValue().getAsJsonArray()) {
					JsonElement id = item.getAsJsonObject().get("id");
					if (id != null && id.getAsString().matches("\\d{1,15}")) {
						nextId = Math.max(nextId, Long.parseLong(id.getAsString()));
					}
				}
			}
		}
		for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
			if (e.getValue().isJsonArray()) {
				List<JsonObject> list = collection(e.getKey());
				for (JsonElement item : e.getValue().getAsJsonArray()) {
					JsonObject record = item.getAsJsonObject().deepCopy();
					if (!record.has("id")) {
						record.addProperty("id", newId());
					}
					list.add(record);
				}
			}
		}
	}

	/** Reads the seed from -Dstubs.server.seed, else ${basedir}/stubs/server/seed.json, else the class path. */
	static Store load() throws Exception {
		String path = System.getProperty("stubs.server.seed");
		if (path == null) {
			path = System.getProperty("basedir", System.getProperty("user.dir")) + "/stubs/server/seed.json";
		}
		File file = new File(path);
		if (file.isFile()) {
			try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				return new Store(JsonParser.parseReader(r).getAsJsonObject());
			}
		}
		InputStream in = Store.class.getResourceAsStream("/seed.json");
		if (in == null) {
			throw new IllegalStateException("seed.json not found at " + path);
		}
		try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			return new Store(JsonParser.parseReader(r).getAsJsonObject());
		}
	}

	synchronized String newId() {
		return String.valueOf(++nextId);
	}

	public synchronized List<JsonObject> collection(String name) {
		List<JsonObject> list = collections.get(name);
		if (list == null) {
			list = new ArrayList<JsonObject>();
			collections.put(name, list);
		}
		return list;
	}

	synchronized JsonObject find(String name, String key, String value) {
		if (value == null) {
			return null;
		}
		for (JsonObject o : collection(name)) {
			if (o.has(key) && !o.get(key).isJsonNull() && value.equals(o.get(key).getAsString())) {
				return o;
			}
		}
		return null;
	}

	synchronized JsonObject get(String name, String id) {
		return find(name, "id", id);
	}

	/** Adds a record (a new id unless it has one) and returns it. */
	public synchronized JsonObject add(String name, JsonObject record) {
		if (!record.has("id") || record.get("id").getAsString().isEmpty()) {
			record.addProperty("id", newId());
		}
		collection(name).add(record);
		return record;
	}

	/** Copies the fields over the stored record; null when there is none with that id. */
	synchronized JsonObject update(String name, String id, JsonObject fields) {
		JsonObject o = get(name, id);
		if (o != null) {
			for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
				if (!"id".equals(e.getKey())) {
					o.add(e.getKey(), e.getValue());
				}
			}
		}
		return o;
	}

	/** Removes the records with these ids (comma separated); returns how many went. */
	synchronized int remove(String name, String ids) {
		int n = 0;
		if (ids != null) {
			for (String id : ids.split(",")) {
				JsonObject o = get(name, id.trim());
				if (o != null && collection(name).remove(o)) {
					n++;
				}
			}
		}
		return n;
	}

	synchronized JsonArray toArray(List<JsonObject> list) {
		JsonArray a = new JsonArray();
		for (JsonObject o : list) {
			a.add(o.deepCopy());
		}
		return a;
	}
}
