package webServices;

/**
 * Stand-in de la sesión iniciada con los servicios web del ERP (el inicio de sesión no se
 * rehace): guarda la carpeta donde el servicio de WebServices tiene los adjuntos.
 */
public class SessionWebServicesDatisa {

	private final String carpetaAdjuntos;

	public SessionWebServicesDatisa(String carpetaAdjuntos) {
		this.carpetaAdjuntos = carpetaAdjuntos;
	}

	public String getCarpetaAdjuntos() {
		return carpetaAdjuntos;
	}
}
