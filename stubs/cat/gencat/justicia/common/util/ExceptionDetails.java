package cat.gencat.justicia.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in dels detalls de les excepcions del framework comú de Justícia (no disponible fora de la Generalitat):
 * les propietats amb què s'ha creat l'excepció; el missatge de log va sota "missatge".
 */
public class ExceptionDetails {

	private final Map<String, Object> properties = new HashMap<String, Object>();

	ExceptionDetails(String codi, String missatge, Object[] dades) {
		properties.put("codi", codi);
		properties.put("missatge", missatge);
		properties.put("dades", dades);
	}

	public Map<String, Object> getProperties() {
		return properties;
	}
}
