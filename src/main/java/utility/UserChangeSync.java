package utility;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializes scenario change requests through this object's monitor and tells waiting threads when
 * a change has finished.
 */
public class UserChangeSync {

	private boolean userWantsToChange = false;
	
	private Esecutore esec;
	public UserChangeSync(Esecutore esec) {
		this.esec = esec;
	}
	
	public synchronized boolean getUserWantsToChange() {
		return userWantsToChange;
	}
	
	
	
	// ritorna null o il nome del vero scenario, segnalant con la stringa che
	// ha fallito l'operazione
	public synchronized String requestToChange(JSONObject scenario) throws IOException, JSONException {
		// Stays true for the whole change. getUserWantsToChange blocks until the change ends.
		userWantsToChange = true;
		
		//set false to give up performing commands.
		esec.setLoopCondition(true);
		
		// aggiorno tutta la cache.
		// e a settare lo scenario attivo sara' leggendo quello appena scritto
		esec.updateAvailableScenari();
		

		String nome = scenario.getString("nome");


		Helper.print(nome);

		File f = esec.getScenarioFile(nome);

		// se passo una stringa che non esiste,
		// ritorno null
		if (f ==null) {
			userWantsToChange=false;
			// Waiting threads are woken on both exit paths.
			notifyAll();
			return null;
		}

		Helper.print(f.toString());
		
		// necessario per la lettura dei dati del file
		String attivo = esec.getScenarioAttivo();
		String name= esec.getScenarioNome(f);
		
		
		// se sono uguali
		// disattivo lo scenario attivo
		if(attivo!=null&&attivo.equals(name)) {
			esec.setLoopCondition(false);
			esec.setScenarioAttivo(new File("../res/db-scenari/" + "none"));

		}
		else {
			// lo scrivo, dopo di che l'esecutore leggera questo nuovo scenario

			esec.setScenarioAttivo(f);
		}

		// nome e' la stringa con cui potrò ricevere lo scenario
		userWantsToChange = false;
		notifyAll();
		

		return name;
	}

}
