/*
 * Holds the learn and antifurto switches as a JSON object and lets a change through only when it
 * is the one transition allowed from the current state, so the two are never on together. Every
 * method locks the instance, so other threads see each change whole.
 */
package scenari;

import org.json.JSONObject;

/**
 * Automa a stati finiti del servizio: learn e antifurto, ciascuno "on" o "off", mai entrambi "on".
 */
public class Automa {

	// lo stato, nella stessa forma dei cambi: {"learn":"off","antifurto":"off"}
	private JSONObject stato = new JSONObject().put("learn", "off").put("antifurto", "off");

	public synchronized boolean getLearn() {
		return stato.getString("learn").equals("on");
	}

	public synchronized boolean getAntifurto() {
		return stato.getString("antifurto").equals("on");
	}

	public synchronized String getStato() {
		return stato.toString();
	}

	// il comando che l'automa accetta per cosa ("learn" o "antifurto") dallo stato attuale,
	// null se non c'e' transizione
	public synchronized String findPossibleCommand(String cosa) {
		// Example: with learn on, cosa "learn" gives "off"; with learn off and antifurto on it
		// gives null, so setStato ignores {"learn":"on"}.
		if (stato.getString(cosa).equals("on")) {
			return "off";
		}
		// si accende solo se e' tutto spento
		return (getLearn() || getAntifurto()) ? null : "on";
	}

	// applica un cambio come {"learn":"on"}, se l'automa ha quella transizione
	public synchronized void setStato(String json) {
		JSONObject cambio = new JSONObject(json);
		for (String cosa : cambio.keySet()) {
			if (cambio.getString(cosa).equals(findPossibleCommand(cosa))) {
				stato.put(cosa, cambio.getString(cosa));
			}
		}
	}
}
