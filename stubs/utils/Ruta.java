package utils;

/**
 * Stand-in de la librería de utilidades de la empresa, que no se puede obtener: da la carpeta del
 * programa bajo el home del usuario. Se cambia con -Druta=carpeta.
 */
public class Ruta {

	public static String obtenerRuta() {
		return System.getProperty("ruta", "ArbolNavegacion");
	}
}
