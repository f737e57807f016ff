/*
 * Starts the service. It reads the JSON configuration and connects an MQTT client. It subscribes
 * the client to the broadcast, RPC, GPIO and scenari command topics, then starts a new Esecutore.
 * The Scenari instance shares the configuration object and client with the callback and the
 * executor. The static tree is the prefix of every topic that getMqttTree builds.
 */
package scenari;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

import utility.Esecutore;
import utility.SubscribeCallback;

/**
 * Avvio del servizio scenari: legge la configurazione, si connette al broker, si iscrive ai topic
 * e fa partire l'esecutore. Tiene la configurazione e invia i messaggi.
 */
public class Scenari {

	private static final String CONFIG = "../res/config.json";

	// l'albero MQTT, per esempio casa/salotto
	private static String tree;

	// l'esecutore della connessione attuale: quando ne parte uno nuovo, il vecchio si ferma
	private static Esecutore esecutore;

	private JSONObject config;
	private MqttClient client;

	public Scenari(JSONObject config, MqttClient client) {
		this.config = config;
		this.client = client;
	}

	public static void main(String[] args) throws MqttException, JSONException, IOException {
		JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get(CONFIG))));
		tree = config.getString("tree");

		// un client id nuovo a ogni connessione
		MqttClient client = new MqttClient(config.getString("broker"), MqttClient.generateClientId(), new MemoryPersistence());
		Scenari scenari = new Scenari(config, client);
		Automa automa = new Automa();
		Esecutore esec = new Esecutore(scenari, automa);
		// The callback is set before connect and subscribe, so no message that arrives after the
		// subscription goes unhandled.
		client.setCallback(new SubscribeCallback(scenari, esec, automa));

		client.connect();
		client.subscribe(new String[] { "to/all", getMqttTree("rpc/", "scenari"), getMqttTree("from/", "gpio/#"),
				getMqttTree("to/", "scenari/#") });

		// If main runs again, the executor of the earlier run is interrupted, so only one thread
		// named esecutore keeps running.
		if (esecutore != null) {
			esecutore.interrupt();
		}
		esecutore = esec;
		esec.start();
	}

	// prefix/albero/suffix, con una sola "/" a ogni giunzione
	public static String getMqttTree(String prefix, String suffix) {
		// Depends on tree being set by main. Example with tree casa/salotto: ("to",
		// "/scenari/attiva") gives to/casa/salotto/scenari/attiva.
		return prefix.replaceAll("/$", "") + "/" + tree + "/" + suffix.replaceAll("^/", "");
	}

	public String getLearnTrigger() {
		return config.getString("learn-trigger");
	}

	public String getAttivaScenari() {
		return config.getString("attiva-scenari");
	}

	// cambia il sensore dell'antifurto e lo scrive nella configurazione
	public void setAttivaScenari(String sensore) throws IOException {
		config.put("attiva-scenari", sensore);
		// Rewrites the whole file from the in-memory config with indent 1, so every other key in
		// it is saved too.
		Files.write(Paths.get(CONFIG), config.toString(1).getBytes());
	}

	public void sendMqttMessage(String topic, String payload) throws MqttException {
		client.publish(topic, new MqttMessage(payload.getBytes()));
	}
}
