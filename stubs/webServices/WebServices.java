package webServices;

import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.Optional;

import modelosXML.getadjunto.GetadjuntoXML;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import utils.LogDatisa;

/**
 * Stand-in del servicio de adjuntos de los datos maestros del ERP, que no se puede obtener: busca
 * en la carpeta de la sesión el fichero cuyo nombre, sin extensión, es el código, y lo devuelve
 * con su contenido en Base64.
 */
public class WebServices {

	public static Optional<GetadjuntoXML> obtenerImagenDeEntidadMaestro(String codigo, String tipo,
			SessionWebServicesDatisa sesion) {
		File[] ficheros = new File(sesion.getCarpetaAdjuntos()).listFiles();
		if (ficheros != null) {
			for (File fichero : ficheros) {
				if (fichero.isFile() && FilenameUtils.getBaseName(fichero.getName()).equals(codigo)) {
					try {
						String contenido = Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(fichero));
						return Optional.of(new GetadjuntoXML(new GetadjuntoXML.Fichero(fichero.getName(), contenido)));
					} catch (IOException e) {
						LogDatisa.getLoggerAplicacion().error("Error leyendo el adjunto", e);
					}
				}
			}
		}
		return Optional.empty();
	}
}
