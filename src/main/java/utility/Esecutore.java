/*
 * Lists the JSON scenario files in the scenario folder, maps the names the configuration uses to
 * those files, and plays the active scenario on its own thread. Each row of a scenario is a JSON
 * object with tempo (HH-mm-ss), luce and cmd. While antifurto is on, loopCondition is set and an
 * active file is chosen, each row whose tempo matches the current second is sent to its light.
 * Other threads switch scenario through the volatile fields and pause the loop with the shared
 * UserChangeSync monitor.
 */
package utility;

import static utility.Helper.print;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONException;
import org.json.JSONObject;

import scenari.Automa;
import scenari.Scenari;

/**
 * Tiene i file degli scenari in ../res/db-scenari/ e, mentre l'antifurto e' attivo, esegue lo
 * scenario attivo: all'ora di ogni riga invia il suo comando alla luce.
 */
public class Esecutore extends Thread {

	private static final String CARTELLA = "../res/db-scenari/";

	private Scenari scenari;
	private Automa automa;
	private UserChangeSync ucs = new UserChangeSync(this);

	// gli scenari in cui cerca getScenarioFile, aggiornati da updateAvailableScenari
	private ArrayList<File> scenariDisponibili = new ArrayList<>();

	private volatile File scenarioAttivo = new File(CARTELLA + "none");
	private volatile boolean loopCondition = false;

	public Esecutore(Scenari scenari, Automa automa) {
		super("esecutore");
		this.scenari = scenari;
		this.automa = automa;
	}

	public UserChangeSync getUCS() {
		return ucs;
	}

	// i file .json ora presenti nella cartella degli scenari
	public ArrayList<File> getAllScenariAvailable() {
		File[] files = new File(CARTELLA).listFiles((dir, nome) -> nome.endsWith(".json"));
		// listFiles gives null when the folder is missing, and that becomes an empty list.
		return new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
	}

	public void updateAvailableScenari() {
		scenariDisponibili = getAllScenariAvailable();
	}

	// il file il cui nome, come lo elenca la configurazione, e' nome; null se non c'e'
	public File getScenarioFile(String nome) {
		for (File f : scenariDisponibili) {
			String n = getScenarioNome(f);
			// Renamed files match on the part before ---, and recorded ones on their first 28
			// characters. So scenario-2026-01-03T10-20-30.5.json matches
			// scenario-2026-01-03T10-20-30, and prova---2026-01-02.json matches prova.
			if ((isFileRenamed(n) ? removeData(n) : n.substring(0, 28)).equals(nome)) {
				return f;
			}
		}
		return null;
	}

	public String getScenarioNome(File f) {
		return f.getName();
	}

	// un file rinominato ha la forma nome---YYYY-MM-DD.json
	public boolean isFileRenamed(String nome) {
		return nome.contains("---");
	}

	public boolean isFileRenamed(File f) {
		return isFileRenamed(f.getName());
	}

	public String removeData(String nome) {
		int i = nome.indexOf("---");
		return i < 0 ? nome : nome.substring(0, i);
	}

	public String removeExtension(String nome) {
		return nome.endsWith(".json") ? nome.substring(0, nome.length() - 5) : nome;
	}

	// la data YYYY-MM-DD nel nome: dopo "---" se rinominato, dopo "scenario-" se registrato
	public String getScenarioData(File f) {
		String n = f.getName();
		// Example: prova---2026-01-02.json gives index 8 and 2026-01-02;
		// scenario-2026-01-03T10-20-30.5.json gives index 9 and 2026-01-03.
		int i = isFileRenamed(n) ? n.indexOf("---") + 3 : n.indexOf("scenario-") + 9;
		return n.substring(i, i + 10);
	}

	public String getScenarioAttivo() {
		return scenarioAttivo.getName();
	}

	public String getDataScenarioAttivo() {
		return getScenarioData(scenarioAttivo);
	}

	public void setScenarioAttivo(File f) {
		scenarioAttivo = f;
	}

	public void setLoopCondition(boolean loopCondition) {
		this.loopCondition = loopCondition;
	}

	// a ogni nuovo secondo esegue le righe dello scenario attivo con quel "tempo";
	// si ferma quando Scenari fa partire l'esecutore di una nuova connessione
	public void run() {
		String ultimo = "";
		try {
			while (!isInterrupted()) {
				// aspetto che finisca il cambio di scenario in corso
				synchronized (ucs) {
					while (ucs.getUserWantsToChange()) {
						ucs.wait();
					}
				}
				String ora = LocalTime.now().format(DateTimeFormatter.ofPattern("HH-mm-ss"));
				// Sleeping 200 ms sees each second several times. Comparing with ultimo runs a
				// second's rows once, and ultimo moves on even when esegui failed or was skipped.
				if (!ora.equals(ultimo) && automa.getAntifurto() && loopCondition && !getScenarioAttivo().equals("none")) {
					try {
						esegui(ora);
					} catch (IOException | JSONException | MqttException e) {
						print("scenario non eseguito\t" + e);
					}
				}
				ultimo = ora;
				sleep(200);
			}
		} catch (InterruptedException e) {
			print("esecutore fermato");
		}
	}

	private void esegui(String ora) throws IOException, JSONException, MqttException {
		// The file is read again every second, so edits take effect without reselecting it. A row
		// that is not valid JSON stops the remaining rows for that second.
		for (String riga : Files.readAllLines(scenarioAttivo.toPath())) {
			JSONObject r = new JSONObject(riga);
			if (r.getString("tempo").equals(ora)) {
				scenari.sendMqttMessage(Scenari.getMqttTree("to/", "gpio/" + r.getString("luce")),
						new JSONObject().put("event", r.getInt("cmd")).toString());
			}
		}
	}
}
