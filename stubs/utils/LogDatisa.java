package utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in de la librería de utilidades de la empresa, que no se puede obtener: da el logger de
 * la aplicación, de log4j.
 */
public class LogDatisa {

	public static Logger getLoggerAplicacion() {
		return LogManager.getLogger("aplicacion");
	}
}
