/*
 * Runs the scenari service in the test JVM against a local MQTT broker and drives it only through
 * MQTT messages and the files it reads and writes. A second client subscribed to every topic
 * queues each message it sees. The helpers publish a request and then wait for the matching reply
 * or show that none came. The methods run in name order because later tests use state that earlier
 * ones leave, such as the recordings from test06Registra that test07Salva renames.
 */
package scenari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * I lavori del servizio, attraverso Scenari.main e il broker su localhost:1883. I test girano in
 * target/run: ../res e' una copia di res/ in target/. Ogni test lascia learn e antifurto spenti.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScenariTest {

	private static final String BROKER = "tcp://localhost:1883";
	private static final Path CARTELLA = Paths.get("../res/db-scenari");
	private static final String OGGI = LocalDate.now().toString();
	private static final String EVENTO = "{\"event\":1}";
	private static final String IN1 = "from/casa/salotto/gpio/IN1", IN2 = "from/casa/salotto/gpio/IN2";
	private static final String DESCRIZIONE = "from/casa/salotto/scenari/description", RPC = "rpc/casa/salotto/scenari";
	private static final String CONFIGURAZIONE = "from/casa/salotto/scenari", LEARN = "from/casa/salotto/scenari/learn";
	private static final String ANTIFURTO = "from/casa/salotto/scenari/antifurto", ATTIVA = "from/casa/salotto/scenari/attiva";
	private static final String SCENARI = "to/casa/salotto/scenari", SALVA = "to/casa/salotto/scenari/salva";
	private static final String SALVATO = "from/casa/salotto/scenario/salva", SENSORE = "to/casa/salotto/scenari/sensoreAntifurto";

	private static MqttClient prova;
	/**
	 * Every message seen on "#", including the test's own publications, as {topic, payload}.
	 */
	private static LinkedBlockingQueue<String[]> arrivati = new LinkedBlockingQueue<>();

	@BeforeClass
	public static void avvia() throws Exception {
		// Empties the scenario folder and restores the configuration so each run starts from the
		// same files. The two empty files give one renamed name and one recorded name.
		Files.createDirectories(CARTELLA);
		for (File f : CARTELLA.toFile().listFiles()) {
			f.delete();
		}
		Files.copy(Paths.get("../../res/config.json"), Paths.get("../res/config.json"), StandardCopyOption.REPLACE_EXISTING);
		Files.write(CARTELLA.resolve("prova---2026-01-02.json"), new byte[0]);
		Files.write(CARTELLA.resolve("scenario-2026-01-03T10-20-30.5.json"), new byte[0]);
		Scenari.main(null);
		prova = new MqttClient(BROKER, MqttClient.generateClientId(), new MemoryPersistence());
		prova.connect();
		prova.subscribe("#", (topic, m) -> arrivati.add(new String[] { topic, m.toString() }));
	}

	// pubblica e aspetta il primo messaggio su risposta; null se in 3 secondi non arriva
	private static String chiedi(String topic, String payload, String risposta) throws Exception {
		// Clearing first drops replies left over from earlier requests, which could otherwise be
		// taken for this one.
		arrivati.clear();
		prova.publish(topic, new MqttMessage(payload.getBytes()));
		return attendi(risposta, 3000);
	}

	private static String attendi(String topic, long ms) throws InterruptedException {
		long fine = System.currentTimeMillis() + ms;
		String[] m;
		// Waits only for the time left of ms. Messages on other topics are dropped, and a timeout
		// makes poll return null.
		while ((m = arrivati.poll(fine - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			if (m[0].equals(topic)) {
				return m[1];
			}
		}
		return null;
	}

	// un messaggio che il servizio ignora: prima della risposta a to/all non arriva nulla su vietato
	private static void ignorato(String topic, String payload, String vietato) throws Exception {
		arrivati.clear();
		prova.publish(topic, new MqttMessage(payload.getBytes()));
		// to/all always gets a description reply, so that reply marks the point by which a reply
		// to the first message would already be queued, given in-order handling. With vietato ""
		// no topic matches, so the call just waits for that point.
		prova.publish("to/all", new MqttMessage("x".getBytes()));
		String[] m;
		while (!(m = arrivati.poll(3, TimeUnit.SECONDS))[0].equals(DESCRIZIONE)) {
			assertNotEquals(vietato, m[0]);
		}
	}

	private static JSONObject stato(String risposta) {
		// The description carries the state as a JSON string under stato, so it is parsed twice.
		return new JSONObject(new JSONObject(risposta).getString("stato"));
	}

	private static long esecutori() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("esecutore")).count();
	}

	private static String fra(int secondi) {
		return LocalTime.now().plusSeconds(secondi).format(DateTimeFormatter.ofPattern("HH-mm-ss"));
	}

	@Test
	public void test01Avvio() {
		// A prefix without its slash and a suffix with a leading one still give exactly one slash
		// at each join.
		assertEquals("to/casa/salotto/scenari/attiva", Scenari.getMqttTree("to", "/scenari/attiva"));
		assertEquals(1, esecutori());
	}

	@Test
	public void test02Stato() throws Exception {
		JSONObject s = stato(chiedi("to/all", "x", DESCRIZIONE));
		assertEquals("off", s.getString("learn"));
		assertEquals("off", s.getString("antifurto"));
	}

	@Test
	public void test03Configurazione() throws Exception {
		JSONObject c = new JSONObject(chiedi(RPC, "x", CONFIGURAZIONE));
		assertEquals("IN1", c.getString("learn-trigger"));
		assertEquals("IN2", c.getString("attiva-scenari"));
		// Nothing is active at start, so both flags are false and scenario-attivo is absent.
		assertFalse(c.getBoolean("learn") || c.getBoolean("antifurto") || c.has("scenario-attivo"));
		Set<String> scenari = new HashSet<>();
		for (Object s : c.getJSONArray("scenari-disponibili")) {
			scenari.add(((JSONObject) s).getString("nome") + " " + ((JSONObject) s).getString("data"));
		}
		// Names appear as getScenarioFile matches them: the part before --- and the first 28
		// characters. Each date comes from the file name.
		assertEquals(new HashSet<>(Arrays.asList("prova 2026-01-02", "scenario-2026-01-03T10-20-30 2026-01-03")), scenari);
	}

	@Test
	public void test04Learn() throws Exception {
		// IN1 is the learn trigger and each event 1 toggles learn, so two presses end off.
		assertEquals("on", stato(chiedi(IN1, EVENTO, LEARN)).getString("learn"));
		assertEquals("off", stato(chiedi(IN1, EVENTO, LEARN)).getString("learn"));
	}

	@Test
	public void test05Antifurto() throws Exception {
		assertEquals("on", stato(chiedi(IN2, EVENTO, ANTIFURTO)).getString("antifurto"));
		assertEquals("off", stato(chiedi(IN2, EVENTO, ANTIFURTO)).getString("antifurto"));
	}

	@Test
	public void test06Registra() throws Exception {
		// Each chiedi waits for the learn reply. So, given in-order handling, the OUT events
		// published between two calls fall in the session those calls open and close.
		chiedi(IN1, EVENTO, LEARN);
		prova.publish("from/casa/salotto/gpio/OUT3", new MqttMessage(EVENTO.getBytes()));
		prova.publish("from/casa/salotto/gpio/OUT3", new MqttMessage("{\"event\":0}".getBytes()));
		chiedi(IN1, EVENTO, LEARN);
		chiedi(IN1, EVENTO, LEARN);
		prova.publish("from/casa/salotto/gpio/OUT1", new MqttMessage(EVENTO.getBytes()));
		chiedi(IN1, EVENTO, LEARN);

		// una sessione di learn, un file
		List<Path> nuovi = Files.list(CARTELLA).filter(p -> p.getFileName().toString().startsWith("scenario-" + OGGI))
				.sorted().collect(Collectors.toList());
		// Only this day's recordings match. Sorted by name, which carries the time, the first
		// session comes first with its two OUT3 rows.
		assertEquals(2, nuovi.size());
		List<String> righe = Files.readAllLines(nuovi.get(0));
		assertEquals(2, righe.size());
		JSONObject r = new JSONObject(righe.get(1));
		assertEquals("OUT3", r.getString("luce"));
		assertEquals(0, r.getInt("cmd"));
		assertTrue(r.getString("tempo").matches("\\d\\d-\\d\\d-\\d\\d"));
		assertEquals(1, Files.readAllLines(nuovi.get(1)).size());
	}

	@Test
	public void test07Salva() throws Exception {
		JSONObject r = new JSONObject(chiedi(SALVA, "{\"nome\":\"sera\"}", SALVATO));
		assertEquals("sera", r.getString("nome"));
		assertEquals(OGGI, r.getString("data"));
		// il piu' recente non rinominato: la seconda registrazione di test06Registra, di una riga
		assertEquals(1, Files.readAllLines(CARTELLA.resolve("sera---" + OGGI + ".json")).size());

		// senza scenari non rinomina nulla e l'antifurto resta acceso
		Path via = Paths.get("../res/via");
		// With the folder moved away the service sees no scenario files. It is moved back at the
		// end for the later tests.
		Files.move(CARTELLA, via);
		chiedi(IN2, EVENTO, ANTIFURTO);
		ignorato(SALVA, "{\"nome\":\"notte\"}", SALVATO);
		assertEquals("on", stato(chiedi("to/all", "x", DESCRIZIONE)).getString("antifurto"));
		chiedi(IN2, EVENTO, ANTIFURTO);
		Files.move(via, CARTELLA);
	}

	@Test
	public void test08Attiva() throws Exception {
		String richiesta = "{\"nome\":\"prova\",\"event\":1}";
		chiedi(IN2, EVENTO, ANTIFURTO);
		// The request names the scenario by the part before ---, and the reply gives the full file
		// name.
		assertEquals("{\"nome\":\"prova---2026-01-02.json\"}", chiedi(SCENARI, richiesta, ATTIVA));
		JSONObject attivo = new JSONObject(chiedi(RPC, "x", CONFIGURAZIONE)).getJSONObject("scenario-attivo");
		assertEquals("prova", attivo.getString("nome"));
		assertEquals("2026-01-02", attivo.getString("data"));

		// chiesto di nuovo, si disattiva
		chiedi(SCENARI, richiesta, ATTIVA);
		assertFalse(new JSONObject(chiedi(RPC, "x", CONFIGURAZIONE)).has("scenario-attivo"));
		chiedi(IN2, EVENTO, ANTIFURTO);
	}

	@Test
	public void test09Sensore() throws Exception {
		// Not waited for. The next request is answered with the new sensor only because the
		// service handles the two messages in order.
		prova.publish(SENSORE, new MqttMessage("{\"attiva-scenari\":\"IN3\"}".getBytes()));
		assertEquals("on", stato(chiedi("from/casa/salotto/gpio/IN3", EVENTO, ANTIFURTO)).getString("antifurto"));
		// The change is also written to the configuration file, not just kept in memory.
		assertEquals("IN3", new JSONObject(new String(Files.readAllBytes(Paths.get("../res/config.json")))).getString("attiva-scenari"));
		chiedi("from/casa/salotto/gpio/IN3", EVENTO, ANTIFURTO);
		// Restores IN2, which later tests use as the antifurto sensor.
		prova.publish(SENSORE, new MqttMessage("{\"attiva-scenari\":\"IN2\"}".getBytes()));
	}

	@Test
	public void test10Esegui() throws Exception {
		Path scenario = CARTELLA.resolve("esegui---2026-01-02.json");
		String richiesta = "{\"nome\":\"esegui\",\"event\":1}";
		// One row timed three seconds ahead, enough for the two requests below to be handled
		// first.
		Files.write(scenario, ("{\"tempo\":\"" + fra(3) + "\",\"luce\":\"OUT5\",\"cmd\":1}\n").getBytes());
		chiedi(IN2, EVENTO, ANTIFURTO);
		chiedi(SCENARI, richiesta, ATTIVA);
		assertEquals(EVENTO, attendi("to/casa/salotto/gpio/OUT5", 5000));
		// The row is sent once: its second passes and the executor does not repeat it.
		assertNull(attendi("to/casa/salotto/gpio/OUT5", 1500));

		// disattivato, non invia piu' nulla
		chiedi(SCENARI, richiesta, ATTIVA);
		// A new row two seconds ahead on another light checks that a deactivated scenario is no
		// longer read.
		Files.write(scenario, ("{\"tempo\":\"" + fra(2) + "\",\"luce\":\"OUT6\",\"cmd\":1}\n").getBytes());
		assertNull(attendi("to/casa/salotto/gpio/OUT6", 4000));
		chiedi(IN2, EVENTO, ANTIFURTO);
	}

	@Test
	public void test11Riconnessione() throws Exception {
		// un client con l'id del servizio: il broker chiude la connessione del servizio
		String id = Thread.getAllStackTraces().keySet().stream().map(Thread::getName)
				.filter(n -> n.startsWith("MQTT Rec: ") && !n.endsWith(prova.getClientId())).findFirst().get().substring(10);
		MqttClient doppio = new MqttClient(BROKER, id, new MemoryPersistence());
		// An MQTT broker closes an existing session when a client connects with the same id, which
		// cuts the service off.
		doppio.connect();
		String risposta = null;
		// Up to five tries of three seconds each give the service time to reconnect and subscribe
		// again.
		for (int i = 0; i < 5 && risposta == null; i++) {
			risposta = chiedi("to/all", "x", DESCRIZIONE);
		}
		assertNotNull(risposta);
		assertNotNull(chiedi(RPC, "x", CONFIGURAZIONE));
		assertEquals(1, esecutori());
		doppio.disconnect();
	}

	@Test
	public void test12Ignorati() throws Exception {
		// Only event 1 on the trigger toggles learn; event 0 is ignored.
		ignorato(IN1, "{\"event\":0}", LEARN);
		chiedi(IN2, EVENTO, ANTIFURTO);
		// With antifurto on, learn can't be turned on.
		ignorato(IN1, EVENTO, LEARN);
		// An unknown name gets an empty reply rather than none.
		assertEquals("{}", chiedi(SCENARI, "{\"nome\":\"nessuno\",\"event\":1}", ATTIVA));
		chiedi(IN2, EVENTO, ANTIFURTO);
		ignorato(SCENARI, "{\"nome\":\"prova\",\"event\":1}", ATTIVA);
		chiedi(IN1, EVENTO, LEARN);
		ignorato(IN2, EVENTO, ANTIFURTO);
		chiedi(IN1, EVENTO, LEARN);

		// un'uscita con learn spento non si registra
		long file = Files.list(CARTELLA).count();
		// With vietato "", ignorato only waits until the output event has been handled before the
		// files are counted.
		ignorato("from/casa/salotto/gpio/OUT1", EVENTO, "");
		assertEquals(file, Files.list(CARTELLA).count());

		// un nome che esce dalla cartella non si applica: la risposta ha il vecchio nome
		assertTrue(new JSONObject(chiedi(SALVA, "{\"nome\":\"../fuori\"}", SALVATO)).getString("nome").startsWith("scenario-" + OGGI));
		assertFalse(Files.exists(Paths.get("../res/fuori---" + OGGI + ".json")));

		// senza "attiva-scenari" il sensore resta IN2
		ignorato(SENSORE, "{}", "");
		// IN2 still toggles antifurto after the empty sensor change, and the next call turns it
		// off again.
		assertNotNull(chiedi(IN2, EVENTO, ANTIFURTO));
		chiedi(IN2, EVENTO, ANTIFURTO);
	}
}
