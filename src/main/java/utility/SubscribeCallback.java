package utility;

import static utility.Helper.print;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import scenari.Automa;
import scenari.Scenari;

/**
 * Handles every MQTT callback for the scenarios service. State lives in automa, configuration and
 * sending in scenari, and scenario files in esec.
 */
public class SubscribeCallback implements MqttCallback {

	private Scenari scenari;
	private Esecutore esec;
	private Automa automa;

	public SubscribeCallback(Scenari scenari, Esecutore esec, Automa automa) {
		this.scenari = scenari;
		this.esec = esec;
		this.automa = automa;
	}

	// quando rileveremo che la connessione è caduta:
	// proveremo a riconnetterci nell'intervallo di 10 minuti, poi usciamo.
	public void connectionLost(Throwable cause) {
		print("connessione persa\t" + cause);

		// The start time is taken once, so the first elapsedTime is about zero and the loop always
		// makes at least one attempt.
		Date date = new Date();
		long elapsedTime = Math.abs(new Date().getTime() - date.getTime());

		// Restarts the whole service with Scenari.main until one attempt returns without one of
		// the caught exceptions, or until 600000 ms (10 minutes) have passed.
		while (elapsedTime < 600000) {
			try {
				print("retrying...");
				Scenari.main(null);
				return;
			} catch (MqttException | JSONException | IOException e) {
				print("non sono riusciuto");
				elapsedTime = Math.abs(new Date().getTime() - date.getTime());
			}
		}
		print("fuori dal while");
		if (elapsedTime >= 600000) {
			print("Tentativo di riconnessione fallito");
			System.exit(1);
		}
	}

	public void deliveryComplete(IMqttDeliveryToken token) {
		Helper.print("inviato");
	}

	public void messageArrived(String topic, MqttMessage message) throws MqttException, JSONException, IOException {
		print("new message: " + topic + "  " + message.toString());

		// These two topics are answered before the payload is parsed, so their payload does not
		// have to be JSON.
		if (topic.equals("to/all")) {
			print("invio lo stato dell'automa");
			sendRequested(Scenari.getMqttTree("from/", "scenari/description"), false);
			return;
		}
		if (topic.equals(Scenari.getMqttTree("rpc/", "scenari"))) {
			print("invio la mia configurazione");
			sendRequested(Scenari.getMqttTree("from/", "scenari"), true);
			return;
		}

		// Every topic below needs a JSON payload. Anything else throws JSONException, which
		// propagates to the MQTT client.
		JSONObject msgJSON = new JSONObject(message.toString());


		// ricevo il learnTrigger
		if (topic.equals(Scenari.getMqttTree("from/", "gpio/" + scenari.getLearnTrigger()))) {
			print("trigger per learn\t" + !automa.getAntifurto());

			// se non sono nello stato opportuno,
			// ignoro un messaggio del genere
			if (automa.getAntifurto() ) {
				return;
			}

			int event = msgJSON.getInt("event");

			// Only event 1 starts a transition. Any other value, such as a release, is ignored.
			if (event != 1) {
				return;
			}

			handleEvent(event, scenari.getLearnTrigger());
			return;
		}


		// ricevo il antifurtoTrigger
		if (topic.equals(Scenari.getMqttTree("from/", "gpio/" + scenari.getAttivaScenari()))) {
			print("trigger per antifurto\t" + !automa.getLearn());

			// se non sono nello stato opportuno, ignoro un messaggio del genere
			if (automa.getLearn()) {
				return;
			}

			int event = msgJSON.getInt("event");
			if (event != 1) {//tento di ignorare i messaggi di rilascio.
				return;
			}
			handleEvent(event, scenari.getAttivaScenari());
			return;
		}

		// messaggi da tutti gli ingressi GPIO
		if (topic.startsWith(Scenari.getMqttTree("from/", "gpio/IN"))) {
			print("totalmente inutile per me!");
			return;
		}

		// subscribe a TUTTE LE USCITE
		if (topic.startsWith(Scenari.getMqttTree("from/", "gpio/OUT"))) {

			// Se messaggio NON contiene evento, ignoro.
			// Se entro in questo campo, modifico il file (learn)
			if(message.toString().contains("event")) {
				print("se learn==true, salvo questo event!");
				print(automa.getLearn() + "\t" + msgJSON.toString());
			}
			
			if (!automa.getLearn() || !message.toString().contains("event")) {
				return;
			}

			// creo il nuovo scenario se non presente
			if (scenarioName == null) {
				handleLearn(true);
			}

			int event = msgJSON.getInt("event");

			// prendo output da topic
			String id = topic.substring(23);

			handleLearnData(id, event);

			return;
		}

		// JSON contiene "nome" ed "event"
		// dunque cambiamo lo scenario attivo
		if (topic.equals(Scenari.getMqttTree("to/", "scenari"))) {

			print("Cambio quale scenario e' attivo, se antifurto attivo");

			// A scenario can only be switched while antifurto is on, and the payload must carry
			// both keys.
			if (!automa.getAntifurto()||!message.toString().contains("event")||!message.toString().contains("nome")) {
				return;
			}

			changeActiveScenario(msgJSON);
			return;
		}

		// comando per rinominare l'ultimo scenario
		if (topic.equals(Scenari.getMqttTree("to/", "scenari/salva"))) {
			print("rinomino l'ultimo scenario salvato");

			if (!message.toString().contains("nome")) {
				return;
			}
			renameLastScenario(msgJSON);
			return;
		}

		// comando per cambiare il sensore onOff
		if (topic.equals(Scenari.getMqttTree("to","scenari/sensoreAntifurto"  ))) {
			print("messaggio per cambiare il sensore che imposta l'antifurto");

			if (!message.toString().contains("attiva-scenari")) {
				return;
			}

			changeSensor(msgJSON);
			return;

		}

		// topic non gestito
		Helper.print("Impossibile");
	}




	private void changeSensor(JSONObject msgJSON) throws JSONException, IOException {
		String sensor = msgJSON.getString("attiva-scenari");
		scenari.setAttivaScenari(sensor);
		print("sensore cambiato in " +sensor);
	}

	private void handleEvent(int event, String trigger) throws JSONException, MqttException, IOException {

		// mi calcolo che cosa è stato toccato (learn o antifurto)
		String cosa = (trigger == scenari.getLearnTrigger()) ? "learn" : "antifurto";

		// A null command means the automaton allows no transition for this trigger in its current
		// state.
		String cmd = automa.findPossibleCommand(cosa);
		print("Cosa: " + cosa + "\tCmd: " + cmd);

		// se c'e' una transazione non consentita nel caso di con quel determinato comando,
		// allora cmd e' null, non facciamo nulla
		if (cmd == null) {
			return;
		}

		print("handling event: " + cosa + "\t" + cmd);

		// metto ora lo stato
		// esempio {"learn":"on"}
		// esempio {"antifurto" : "on"}
		automa.setStato(new JSONObject().put(cosa, cmd).toString());

		print("stato\t" + automa.getStato());

		if(Helper.compareText(cosa, "learn")) {
			
			// in base a learn on/off, gestiamo il tutto
			handleLearn(Helper.compareText(cmd, "on"));
			
			sendRequested(Scenari.getMqttTree("from/", "scenari/learn"), false);
			
			
		}
		else {
			sendRequested(Scenari.getMqttTree("from/", "scenari/antifurto"), false);
		}
	}

	/**
	 * Name of the file being recorded. It is non-null only while learn is on.
	 */
	private String scenarioName = null;

	// learn == true, se "on"
	// learn == false, se "off"
	private void handleLearn(boolean learn) throws JSONException, IOException {

		print("handleLearn " + learn + " ; " +automa.getLearn());
		
	 	automa.setStato("{\"learn\":" + (learn ? "\"on\"" : "\"off\"") + "}");

		print("\t" + automa.getLearn());


		// in base al valore di learn decido quel che faccio
		if (automa.getLearn()) {
		
			// Keeps an existing name, so a repeated "on" continues the same file. Colons are
			// replaced, so for example 2017-03-05T18:24:40.123 becomes 2017-03-05T18-24-40.123.
			if(scenarioName == null)
			scenarioName = "scenario-" + LocalDateTime.now().toString().replace(':', '-') + ".json";
		}
		else {
			// Clearing the name ends the recording. The next learn session gets a new file.
			scenarioName = null;
		}
	}



	private void handleLearnData(String luce, int cmd) throws MqttException, IOException, JSONException {
		JSONObject res = new JSONObject();

		// The time is stored with dashes, for example 18-24-40.
		res.put("tempo", LocalTime.now().format(DateTimeFormatter.ofPattern("HH-mm-ss")));
		res.put("luce", luce);
		res.put("cmd", cmd);
		
		
		Helper.appendiFile(res, "../res/db-scenari/" + scenarioName, false);
	}

	// cambio lo scenario
	// nome e' null se lo scenario richiesto non esiste
	private void  changeActiveScenario(JSONObject scenario) throws IOException, JSONException, MqttException {


		String nome = esec.getUCS().requestToChange(scenario);

		print(nome);


		JSONObject obj = new JSONObject();
		obj.put("nome", nome);

		// nome is null when the requested scenario does not exist, and it is sent anyway.
		scenari.sendMqttMessage(Scenari.getMqttTree("from/","/scenari/attiva"), obj.toString());	
	}

	private void sendRequested(String topic, boolean all) throws MqttException, JSONException, IOException {

		JSONObject risposta = new JSONObject();

		risposta.put("stato", automa.getStato());

		// all is true only for the configuration request. Otherwise only "stato" is sent.
		if (all) {
			// se di passaggio AF, LN, learn-trigger e attiva-scenari
			// devono essere inviati in quanto modificati
			risposta.put("learn", automa.getLearn());
			boolean antifurto = automa.getAntifurto();
			risposta.put("antifurto", antifurto);
			risposta.put("learn-trigger", scenari.getLearnTrigger());
			risposta.put("attiva-scenari", scenari.getAttivaScenari());

			// {"scenari-disponibili" [ { "nome": "NOME1.json", "data": "2016-12-30#TEMP" }, ...} ]}


			ArrayList<File> fileScenari = esec.getAllScenariAvailable();
			JSONArray scenariList = new JSONArray();


			for (File s: fileScenari) {

				JSONObject app = new JSONObject();

				// prendo il nome ({dbName, data#programmabile})
				String dbName = esec.getScenarioNome(s);
				print(dbName);

				// trimmo il nome+data, dato che poi passo il nome del file senza estensione
				// se il nome ha già una data, non lo tocco, se non l'ha faccio il substring
				app.put("nome", esec.isFileRenamed(dbName) ? esec.removeData(dbName) : dbName.substring(0, 28));
			
				// prendo la data nel file
				app.put("data", esec.getScenarioData(s));
				
				// lo appendo sull'array
				scenariList.put(app);
			}


			// costruisco la struttura scenari-disponibili
			risposta.put("scenari-disponibili", scenariList);

			
			// prendo il nome dallo stato attivo
			if (antifurto) {
				// prima cosa: qual è lo scenario attivo?!
				String scenario = esec.getScenarioAttivo();

				// se scenario non è nullo, e scenario!=none
				if (scenario != null && !scenario.equals("none")) {

					JSONObject scenarioA = new JSONObject();

					scenarioA.put("nome", esec.isFileRenamed(scenario) ? esec.removeData(scenario) : scenario.substring(0, 28));
					scenarioA.put("data", esec.getDataScenarioAttivo());

					risposta.put("scenario-attivo", scenarioA);
				}
			}
			
			
		}

		// mando tutto
		scenari.sendMqttMessage(topic, risposta.toString());
	}


	/**
	 * Compares parent directories of canonical paths, so a name containing "/" or ".." that leaves
	 * the folder is detected.
	 */
	private static boolean isInSameFolder(File target, File source) throws IOException {
		File targetDir = target.getCanonicalFile().getParentFile();
		File sourceDir = source.getCanonicalFile().getParentFile();
		return targetDir != null && targetDir.equals(sourceDir);
	}

	private void renameLastScenario(JSONObject scenario) throws IOException, MqttException, JSONException {

		// prendo il nome
		String name = scenario.getString("nome");
		name = name+ (name.endsWith(".json") ? "" : ".json");
		// Esempio: "af", senza data e senza .json
		// Esempio: "nomeconnumero.json"
		// li prendo lo scenario più "giusto", ovvero quello più recente con nome standard
		ArrayList<File> files = esec.getAllScenariAvailable();
		// With no scenario file there is nothing to rename. If every file is renamed, this first
		// file stays selected.
		if (files.isEmpty()) {
			return;
		}
		File res = files.get(0);
		String firstData = res.toString();

		// firstData=2017-03-29#TEMP-NAME.json;
		for (File f : files) {
			String s = f.toString();

			// s=2017-03-29#TEMP-NAME.json;

			// se già è stato rinominato, skippo
			if(esec.isFileRenamed(f)) {	
				continue;
			}
			
			// se res e' gia' stato rinominato,
			// lo sostituisco con il file non rinominato
			if(esec.isFileRenamed(res)) {
				res = f;
				firstData = s;
				continue;
			}

			// proprietà locale
			// prendo lo scenario con data senza essere rinominato più recente lessicograficamente
			if (s.compareToIgnoreCase(firstData) > 0) {
				res =f;
				firstData = s;
			}
		}

		// il file arriverà in forma: PATH/2017-03-05#TEMP-nome-scenario.json;
		// conosco il nome dell'ultimo scenario salvato.
			
		String oldName =esec.getScenarioNome(res);

		// le parti del percorso del file
		String[] parts =res.toString().split("/");

		final StringBuilder builder = new StringBuilder();
		// Rebuilds the directory with a trailing "/" by dropping the last path segment. This
		// relies on "/" separators.
		for(int i = 0; i < parts.length-1; i++) {
			builder.append(parts[i]).append('/');
		}
		
		// DB-SCENARI/2016-12-17--18-24-40.json ---> db-scenari/2016-12-17
		LocalDateTime ldt = LocalDateTime.now();
		
		// sintassi esplicita 
		String data = ldt.getYear() + "-" + ((ldt.getMonthValue() < 10) ? ("0" + ldt.getMonthValue()) : ldt.getMonthValue()) +
		"-" + ((ldt.getDayOfMonth() < 10) ? ("0" + ldt.getDayOfMonth()) : ldt.getDayOfMonth());	
		
		
		// sostituiamo il nome con quello scelto
		builder.append(esec.removeExtension(name)).append("---").append(data).append(".json");
		
		
		File target = new File(builder.toString());
		// The rename is attempted only when the target stays in the same folder. renameTo returns
		// false on failure instead of throwing.
		boolean ok = isInSameFolder(target, res) && res.renameTo(target);

		// invio il nome
		JSONObject obj = new JSONObject();
		// rimuovo la data
		obj.put("nome", esec.removeData(esec.removeExtension(ok?name:oldName)));
		obj.put("data", data);

		scenari.sendMqttMessage(Scenari.getMqttTree("from/", "scenario/salva"), obj.toString());
	}
}
