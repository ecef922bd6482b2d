package com.valvoza.jetcontacts.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A stand-in for the sync server, which can't be had here (test and start class path only, never
 * the app). It listens on a loopback port and answers the app's check, sync and send from the
 * JSON file named by the system property {@value #DATA}, default stubs/data.json, read afresh at
 * each request: one account (username, password, blocked device ids) and the synced tables.
 */
public class SyncServerStub {

    /** The app's setting (read by model.ServerParameters): the base address of the server. */
    public static final String SERVER = "jetcontacts.server";
    public static final String DATA = "jetcontacts.stub.data";
    private static final String[] TABLES = {"abbonamento", "eventi", "form", "sezioni_form", "campi",
            "campi_valori", "contatti", "campi_contatti"};

    /** The tables each device was given, by udid and the lastSync it was given with them. */
    private final Map<String, JsonObject> given = new HashMap<>();
    public static final Map<Integer, JsonObject> contacts = new HashMap<>();
    private int nextId = 1000;

    /**
     * Starts the stand-in once per JVM on a free loopback port and points the app's setting at
     * it, unless the setting is already given.
     */
    public static synchronized void startOnce() throws IOException {
        if (System.getProperty(SERVER) != null) return;
        SyncServerStub stub = new SyncServerStub();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.setProperty(SERVER, "http://127.0.0.1:" + server.getAddress().getPort() + "/ita/sottoscrizione");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        String path = exchange.getRequestURI().getPath();
        JsonObject data = read();
        String denied = denied(data.getAsJsonObject("account"), request);
        JsonObject answer = new JsonObject();
        if (denied != null) {
            answer.addProperty("result", "ko");
            answer.addProperty("msg", denied);
        } else if (path.endsWith("/check")) {
            answer.addProperty("result", "ok");
            answer.addProperty("updates", !changes(data.getAsJsonObject("tables"), previous(request)).equals(empty()));
            answer.addProperty("msg", "");
        } else if (path.endsWith("/sync")) {
            String lastSync = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            JsonObject tables = data.getAsJsonObject("tables");
            answer.addProperty("result", "ok");
            answer.addProperty("lastSync", lastSync);
            answer.add("tables", changes(tables, previous(request)));
            given.put(text(request, "udid") + "|" + lastSync, tables);
        } else if (path.endsWith("/send")) {
            answer.addProperty("result", "ok");
            answer.add("contacts", store(request.getAsJsonArray("contacts")));
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonObject read() throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(System.getProperty(DATA, "stubs/data.json")), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** Why the request is refused, or null: the app sends the SHA-1 of the password. */
    private static String denied(JsonObject account, JsonObject request) throws IOException {
        if (!text(account, "username").equals(text(request, "username"))) return "deleted";
        if (!sha1(text(account, "password")).equals(text(request, "password"))) return "pwdfail";
        for (JsonElement udid : account.getAsJsonArray("blocked_udids")) {
            if (udid.getAsString().equals(text(request, "udid"))) return "deviceblocked";
        }
        return null;
    }

    /** The tables the device was given with its lastSync; none if it has none or it is unknown. */
    private JsonObject previous(JsonObject request) {
        JsonObject tables = given.get(text(request, "udid") + "|" + text(request, "lastSync"));
        return tables == null ? new JsonObject() : tables;
    }

    private static JsonObject empty() {
        return changes(new JsonObject(), new JsonObject());
    }

    /** Per table, by id_server: rows new since before (ins), changed (upd) and gone (del). */
    private static JsonObject changes(JsonObject now, JsonObject before) {
        JsonObject tables = new JsonObject();
        for (String table : TABLES) {
            Map<String, JsonElement> old = rows(before, table), rows = rows(now, table);
            JsonArray ins = new JsonArray(), upd = new JsonArray(), del = new JsonArray();
            for (Map.Entry<String, JsonElement> row : rows.entrySet()) {
                JsonElement was = old.get(row.getKey());
                if (was == null) ins.add(row.getValue());
                else if (!was.equals(row.getValue())) upd.add(row.getValue());
            }
            for (Map.Entry<String, JsonElement> row : old.entrySet()) {
                if (!rows.containsKey(row.getKey())) del.add(row.getValue());
            }
            JsonObject changed = new JsonObject();
            // The app applies the subscription row from upd only.
            if (table.equals("abbonamento")) {
                upd.addAll(ins);
                ins = new JsonArray();
            }
            changed.add("ins", ins);
            changed.add("upd", upd);
            changed.add("del", del);
            tables.add(table, changed);
        }
        return tables;
    }

    private static Map<String, JsonElement> rows(JsonObject tables, String table) {
        Map<String, JsonElement> rows = new LinkedHashMap<>();
        if (tables.has(table)) {
            for (JsonElement row : tables.getAsJsonArray(table)) {
                rows.put(String.valueOf(row.getAsJsonObject().get("id_server")), row);
            }
        }
        return rows;
    }

    /** Keeps the sent contacts and fields, each under its server id (a new one if it has none). */
    private JsonArray store(JsonArray sent) {
        JsonArray ids = new JsonArray();
        for (JsonElement element : sent) {
            JsonObject contact = element.getAsJsonObject();
            JsonObject id = new JsonObject();
            id.add("id_client", contact.get("id_client"));
            id.addProperty("id_server", serverId(contact));
            JsonArray fieldIds = new JsonArray();
            for (JsonElement field : contact.getAsJsonArray("contact_fields")) {
                JsonObject fieldId = new JsonObject();
                fieldId.add("id_client", field.getAsJsonObject().get("id_client"));
                fieldId.addProperty("id_server", serverId(field.getAsJsonObject()));
                fieldIds.add(fieldId);
            }
            id.add("contact_fields_ids", fieldIds);
            contacts.put(id.get("id_server").getAsInt(), contact);
            ids.add(id);
        }
        return ids;
    }

    private int serverId(JsonObject row) {
        int id = row.has("id_server") ? row.get("id_server").getAsInt() : -1;
        return id > 0 ? id : nextId++;
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String sha1(String text) throws IOException {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, hash));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
