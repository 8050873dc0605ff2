package com.seltetor.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seltetor.utils.Utils;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the hotel platform's web API. An HTTP server on 127.0.0.1 at the address of
 * ApiBaseUrl in app.properties (when that port is taken, on a free port, and ApiBaseUrl then names
 * it) answers from stubs/hotel-api-data.json (or the file named by the system property
 * hotelapi.data) and keeps devices, look-ups, member sessions, codes, key holders and an outbox of
 * sent messages in memory. The hotel is chosen by the X-Client header, the phone by X-Device.
 */
public class HotelApiServer {
	private static final Gson gson = new Gson();
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MM/dd/yy");
	private static final DateTimeFormatter ASKED_DAY = DateTimeFormatter.ofPattern("MM/dd/yyyy");
	private static final Random random = new Random();
	private static final Set<String> devices = new HashSet<>();
	private static final Map<String, JsonObject> sessions = new HashMap<>();
	private static final Map<String, JsonArray> lookups = new HashMap<>();
	private static final Map<String, String> validationCodes = new HashMap<>();
	private static final Map<String, JsonObject> accessCodes = new HashMap<>();
	private static final List<JsonObject> outbox = new ArrayList<>();
	private static final AtomicInteger busy = new AtomicInteger();
	private static volatile long quietSince;
	private static HttpServer server;
	private static JsonObject data;

	public static synchronized void start() {
		if (server != null) {
			return;
		}
		URI base = URI.create(Utils.getProperties().getProperty("ApiBaseUrl"));
		try {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
			} catch (BindException e) {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
				base = base.resolve("//127.0.0.1:" + server.getAddress().getPort() + base.getPath());
				Utils.getProperties().setProperty("ApiBaseUrl", base.toString());
			}
			String text = new String(Files.readAllBytes(Paths.get(System.getProperty("hotelapi.data", "stubs/hotel-api-data.json"))),
					StandardCharsets.UTF_8);
			data = JsonParser.parseString(text.replace("{host}", "http://" + base.getAuthority())).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		LocalDate today = LocalDate.now();
		for (JsonElement hotel : data.getAsJsonArray("hotels")) {
			for (JsonElement r : array(hotel, "reservations")) {
				LocalDate arrival = today.plusDays(r.getAsJsonObject().get("arrivalDays").getAsInt());
				r.getAsJsonObject().addProperty("arrival", arrival.format(DAY));
				r.getAsJsonObject().addProperty("departure", arrival.plusDays(r.getAsJsonObject().get("nights").getAsInt()).format(DAY));
			}
			for (JsonElement e : array(hotel, "events")) {
				LocalDate day = today.plusDays(e.getAsJsonObject().get("startDays").getAsInt());
				e.getAsJsonObject().addProperty("startDate", day + "T" + str(e, "time") + ":00");
			}
		}
		devices.clear();
		sessions.clear();
		lookups.clear();
		validationCodes.clear();
		accessCodes.clear();
		outbox.clear();
		server.createContext("/", HotelApiServer::exchange);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/**
	 * The messages of one kind ("email", "sms", "offers", "geofence/log"...) sent so far.
	 */
	public static List<JsonObject> outbox(String kind) {
		List<JsonObject> sent = new ArrayList<>();
		synchronized (outbox) {
			for (JsonObject message : outbox) {
				if (str(message, "kind").equals(kind)) {
					sent.add(message);
				}
			}
		}
		return sent;
	}

	/**
	 * True while a request is being answered or was answered in the last 50 ms: tests wait for this
	 * to pass before leaving a screen.
	 */
	public static boolean busy() {
		return busy.get() > 0 || System.nanoTime() - quietSince < 50_000_000;
	}

	private static void exchange(HttpExchange exchange) throws IOException {
		busy.incrementAndGet();
		try {
			answer(exchange);
		} finally {
			quietSince = System.nanoTime();
			busy.decrementAndGet();
		}
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String answer;
		if (path.startsWith("/web/")) {
			answer = "<html><body><h1>" + path.substring(5) + "</h1></body></html>";
		} else {
			try {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				JsonObject in = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
				synchronized (outbox) {
					answer = answer(path.replaceFirst("^/api/", ""), in, exchange.getRequestHeaders()).toString();
				}
			} catch (RuntimeException e) {
				status = e instanceof Failure ? ((Failure) e).status : 500;
				answer = object("userMessage", e.getMessage()).toString();
			}
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", (path.startsWith("/web/") ? "text/html" : "application/json") + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static JsonElement answer(String path, JsonObject in, Headers headers) {
		String device = headers.getFirst("X-Device");
		JsonObject hotel = hotel(headers.getFirst("X-Client"));
		String hotelName = str(hotel.get("config"), "hotelName");
		String conf = str(in, "confirmationNumber");
		// A look-up by e-mail names no confirmation number: the reservation is the e-mail's while the
		// phone validates, then the one this phone holds a key for.
		if (conf.isEmpty() && path.startsWith("digitalkeys/")) {
			boolean validating = path.startsWith("digitalkeys/validation");
			for (JsonElement r : array(hotel, "reservations")) {
				if (validating ? !str(in, "email").isEmpty() && str(r, "email").equalsIgnoreCase(str(in, "email")) : holds(r.getAsJsonObject(), device)) {
					conf = str(r, "confirmationNumber");
					in.addProperty("lastName", str(r, "lastName"));
					break;
				}
			}
		}
		JsonObject reservation = reservation(hotel, conf, str(in, "lastName"));
		JsonObject numbered = reservation(hotel, conf, null);
		switch (path) {
			case "config":
				return hotel.get("config");
			case "config/screen":
				return part(hotel.getAsJsonObject("config"), "screenConfig");
			case "config/multi":
				JsonArray properties = new JsonArray();
				for (JsonElement h : data.getAsJsonArray("hotels")) {
					properties.add(h.getAsJsonObject().get("property"));
				}
				return object("properties", properties);
			case "devices":
				String token = "dev-" + UUID.randomUUID();
				devices.add(token);
				return object("deviceToken", token);
			case "components/explore":
			case "components/info":
			case "components/toolbar":
			case "components/menu":
				JsonElement menu = part(hotel, "menus").getAsJsonObject().get(path.endsWith("info") ? "info" + str(in, "typeId") : path.substring(11) + (bool(in, "member") ? "Member" : ""));
				return menu == null ? new JsonArray() : menu;
			case "components/welcome":
			case "components/branding":
			case "components/links":
				return part(hotel, path.substring(11));
			case "property/basic":
				return part(hotel, "property");
			case "property/data":
				return part(hotel, "propertyData");
			case "weather":
				return part(hotel, "weather");
			case "notifications":
				return object("messages", array(hotel, "notifications"));
			case "widgets/carousel":
			case "widgets/quicklinks":
			case "widgets/bottomsheet":
				return part(part(hotel, "widgetConfigs"), in.has("id") ? str(in, "id") : "bottomSheet");
			case "content/events":
			case "content/events/member":
				boolean forMember = path.endsWith("member");
				if (forMember) {
					session(headers.getFirst("X-Token"));
				}
				JsonArray events = new JsonArray();
				for (JsonElement e : array(hotel, "events")) {
					if (forMember || !bool(e, "memberOnly")) {
						events.add(e);
					}
				}
				return events;
			case "content/custom":
				return part(part(hotel, "customContent"), str(in, "id"));
			case "content/offers":
				return array(hotel, "offers");
			case "content/offers/signup":
				String email = str(in, "email");
				if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
					return result(false, "Please enter a valid e-mail address.");
				}
				send("offers", email, hotelName + " offers", "You will receive our offers.");
				return result(true, "Thank you. Our offers will come to " + email + ".");
			case "content/listings":
				String category = str(in, "category");
				JsonArray listings = new JsonArray();
				for (JsonElement l : array(hotel, "listings")) {
					if (category.isEmpty() || category.equalsIgnoreCase(str(l, "category"))) {
						listings.add(l);
					}
				}
				return listings;
			case "share":
				JsonObject share = new JsonObject();
				for (Map.Entry<String, JsonElement> t : part(hotel, "share").getAsJsonObject().entrySet()) {
					if (str(in, "type").equals("All") || str(in, "type").equals(t.getKey())) {
						share.add(t.getKey(), object("subject", String.format(str(t.getValue(), "subject"), hotelName, str(in, "sharingType")),
								"body", String.format(str(t.getValue(), "body"), hotelName, str(in, "sharingType"))));
					}
				}
				return share;
			case "email":
				String kind = str(in, "emailType");
				String to = str(in, "emailAddress");
				if (kind.equals("ConciergeRequest")) {
					if (reservation == null) {
						return result(false, "We could not find your reservation.");
					}
					to = str(part(part(hotel, "propertyData"), "information"), "conciergeEmail");
				}
				if (!to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
					return result(false, "Please enter a valid e-mail address.");
				}
				send("email", to, kind, in.toString());
				return result(true, "Your message was sent to " + to + ".");
			case "folio":
				return object("folioCharges", found(reservation, "We could not find your reservation.").get("folioCharges"));
			case "reservations/retrieve":
				if (reservation == null) {
					return object("bookingNotFoundMessage", "No reservation matches this last name and confirmation number.");
				}
				return detail(reservation, device);
			case "reservations/lookups/save":
				found(reservation, "We could not find your reservation.");
				JsonArray saved = lookups.computeIfAbsent(known(device) + hotelName, k -> new JsonArray());
				JsonObject lookup = object("confirmationNumber", conf, "lastName", str(reservation, "lastName"));
				if (!saved.contains(lookup)) {
					saved.add(lookup);
				}
				return result(true, "");
			case "reservations/lookups":
				return object("reservationLookups", lookups.getOrDefault(known(device) + hotelName, new JsonArray()));
			case "reservations/list":
				String member = str(session(str(in, "token")).get("member"), "memberReference");
				LocalDate from = LocalDate.parse(str(in, "startDate"), ASKED_DAY);
				LocalDate until = LocalDate.parse(str(in, "endDate"), ASKED_DAY);
				JsonArray stays = new JsonArray();
				for (JsonElement r : array(hotel, "reservations")) {
					if (member.equals(str(r, "memberReference")) && !LocalDate.parse(str(r, "arrival"), DAY).isAfter(until)
							&& !LocalDate.parse(str(r, "departure"), DAY).isBefore(from)) {
						stays.add(detail(r.getAsJsonObject(), device));
					}
				}
				return object("reservations", stays);
			case "members/login":
				for (JsonElement m : data.getAsJsonArray("members")) {
					if (str(m, "userName").equalsIgnoreCase(str(in, "userName")) && str(m, "password").equals(str(in, "password"))) {
						String expiry = ZonedDateTime.now(ZoneOffset.UTC).plusDays(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
						JsonObject session = object("member", m, "memberAuthToken", UUID.randomUUID().toString(), "memberAuthTokenExpiration", expiry);
						String sessionToken = UUID.randomUUID().toString();
						sessions.put(sessionToken, session);
						return memberInfo(sessionToken, session);
					}
				}
				throw new Failure(401, "The user name or password is not correct.");
			case "members/validate":
				JsonObject session = sessions.get(str(in, "token"));
				if (session == null || !str(session, "memberAuthToken").equals(str(in, "memberAuthToken"))
						|| !str(session.get("member"), "memberReference").equals(str(in, "memberReference"))) {
					return object("userMessage", "Your member session has ended. Please log in again.");
				}
				return memberInfo(str(in, "token"), session);
			case "members/logout":
				return sessions.remove(str(in, "token")) != null ? result(true, "You are logged out.") : result(false, "You are not logged in.");
			case "digitalkeys/validation/send":
				if (reservation == null) {
					return result(false, "We could not find your reservation.");
				}
				boolean sms = str(in, "validationTypeName").equals("Sms");
				String address = sms ? str(reservation, "phone") : str(in, "email").isEmpty() ? str(reservation, "email") : str(in, "email");
				if (address.isEmpty()) {
					return result(false, "There is no " + (sms ? "phone number" : "e-mail address") + " for this reservation.");
				}
				String code = String.format("%06d", random.nextInt(1000000));
				validationCodes.put(known(device) + conf, code);
				send(sms ? "sms" : "email", address, hotelName + " digital key", "Your validation code is " + code);
				return result(true, "A validation code was sent to " + address + ".");
			case "digitalkeys/validation/confirm":
				if (numbered == null || !str(in, "validationCode").equals(validationCodes.get(device + conf))) {
					return result(false, "The validation code is not correct.");
				}
				validationCodes.remove(device + conf);
				hold(numbered, device, true);
				return result(true, "");
			case "digitalkeys/access/request":
				send("email", str(found(numbered, "We could not find your reservation."), "email"), hotelName + " digital key", str(in, "guestName") + " asks you to share your room key.");
				return object("message", "Your request was sent to the guest who holds the key.");
			case "digitalkeys/access/code":
				admin(found(reservation, "We could not find your reservation."), device);
				String accessCode = Integer.toString(100000000 + random.nextInt(900000000), 36).toUpperCase();
				accessCodes.put(accessCode, reservation);
				return object("accessCode", accessCode, "message", "Share this code with your guest: " + accessCode);
			case "digitalkeys/access/confirm":
				JsonObject shared = accessCodes.remove(str(in, "accessCode"));
				if (shared == null) {
					return object("isValidCode", false, "message", "This access code is not valid.");
				}
				hold(shared, known(device), false);
				return object("isValidCode", true, "reservation", detail(shared, device));
			case "digitalkeys/devices":
				JsonArray keys = new JsonArray();
				for (JsonElement holder : holders(found(numbered, "We could not find your reservation."))) {
					if (!str(holder, "deviceToken").equals(device)) {
						keys.add(object("confirmationNumber", conf, "deviceToken", str(holder, "deviceToken")));
					}
				}
				return keys;
			case "digitalkeys/devices/delete":
				JsonArray holders = holders(admin(found(numbered, "We could not find your reservation."), device));
				for (int i = 0; i < holders.size(); i++) {
					if (str(holders.get(i), "deviceToken").equals(str(in, "deviceToken"))) {
						holders.remove(i);
						return result(true, "The key was revoked.");
					}
				}
				throw new Failure(404, "There is no such key.");
			case "geofence/config":
				return part(hotel, "geofence");
			case "geofence/log":
			case "geofence/analytics":
			case "geofence/region":
				in.addProperty("kind", path);
				in.addProperty("device", device);
				outbox.add(in);
				return result(true, "");
			default:
				throw new Failure(404, "There is no such service.");
		}
	}

	private static JsonObject hotel(String client) {
		for (JsonElement hotel : data.getAsJsonArray("hotels")) {
			if (str(hotel.getAsJsonObject().get("config"), "hotelName").equals(client)) {
				return hotel.getAsJsonObject();
			}
		}
		throw new Failure(404, "There is no hotel named " + client + ".");
	}

	private static JsonElement part(JsonElement object, String name) {
		return found(object.getAsJsonObject().get(name), "There is no " + name + " here.");
	}

	/**
	 * The reservation with this confirmation number and, unless lastName is null, this last name.
	 */
	private static JsonObject reservation(JsonObject hotel, String confirmationNumber, String lastName) {
		for (JsonElement r : array(hotel, "reservations")) {
			if (str(r, "confirmationNumber").equalsIgnoreCase(confirmationNumber) && (lastName == null || str(r, "lastName").equalsIgnoreCase(lastName.trim()))) {
				return r.getAsJsonObject();
			}
		}
		return null;
	}

	/**
	 * The reservation as a phone sees it: with the state of its digital keys for that phone.
	 */
	private static JsonObject detail(JsonObject reservation, String device) {
		boolean holds = false, admin = false, anyAdmin = false;
		for (JsonElement holder : holders(reservation)) {
			anyAdmin |= bool(holder, "admin");
			if (str(holder, "deviceToken").equals(device)) {
				holds = true;
				admin = bool(holder, "admin");
			}
		}
		JsonObject detail = reservation.deepCopy();
		detail.remove("folioCharges");
		detail.remove("holders");
		detail.add("digitalKeyStatus", object("isDigitalKeyAdmin", admin, "deviceHasValidated", holds, "deviceHasDigitalKey", holders(reservation).size() > 0,
				"hasDigitalKeyAdmin", anyAdmin));
		return detail;
	}

	private static JsonArray holders(JsonObject reservation) {
		if (!reservation.has("holders")) {
			reservation.add("holders", new JsonArray());
		}
		return reservation.getAsJsonArray("holders");
	}

	private static boolean holds(JsonObject reservation, String device) {
		for (JsonElement holder : holders(reservation)) {
			if (str(holder, "deviceToken").equals(device)) {
				return true;
			}
		}
		return false;
	}

	private static void hold(JsonObject reservation, String device, boolean admin) {
		JsonArray holders = holders(reservation);
		for (int i = holders.size() - 1; i >= 0; i--) {
			if (str(holders.get(i), "deviceToken").equals(device)) {
				holders.remove(i);
			}
		}
		holders.add(object("deviceToken", device, "admin", admin));
	}

	private static JsonObject admin(JsonObject reservation, String device) {
		for (JsonElement holder : holders(reservation)) {
			if (str(holder, "deviceToken").equals(device) && bool(holder, "admin")) {
				return reservation;
			}
		}
		throw new Failure(403, "Only the guest who holds the key of this reservation may do this.");
	}

	private static JsonObject memberInfo(String token, JsonObject session) {
		JsonObject info = session.getAsJsonObject("member").deepCopy();
		info.remove("password");
		info.addProperty("token", token);
		info.add("memberAuthToken", session.get("memberAuthToken"));
		info.add("memberAuthTokenExpiration", session.get("memberAuthTokenExpiration"));
		return info;
	}

	private static JsonObject session(String token) {
		JsonObject session = sessions.get(token);
		if (session == null) {
			throw new Failure(401, "Please log in.");
		}
		return session;
	}

	private static String known(String device) {
		if (!devices.contains(device)) {
			throw new Failure(401, "This phone is not registered.");
		}
		return device;
	}

	private static <T> T found(T value, String message) {
		if (value == null) {
			throw new Failure(404, message);
		}
		return value;
	}

	private static void send(String kind, String to, String subject, String text) {
		outbox.add(object("kind", kind, "to", to, "subject", subject, "text", text));
	}

	private static JsonObject result(boolean success, String message) {
		return object("success", success, "message", message);
	}

	private static JsonObject object(Object... namesAndValues) {
		JsonObject object = new JsonObject();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			object.add((String) namesAndValues[i], gson.toJsonTree(namesAndValues[i + 1]));
		}
		return object;
	}

	private static JsonArray array(JsonElement object, String name) {
		JsonElement array = object.getAsJsonObject().get(name);
		return array == null ? new JsonArray() : array.getAsJsonArray();
	}

	private static String str(JsonElement object, String name) {
		JsonElement value = object.getAsJsonObject().get(name);
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}

	private static boolean bool(JsonElement object, String name) {
		JsonElement value = object.getAsJsonObject().get(name);
		return value != null && value.getAsBoolean();
	}

	private static class Failure extends RuntimeException {
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}
