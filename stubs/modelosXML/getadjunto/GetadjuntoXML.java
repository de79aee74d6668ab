package modelosXML.getadjunto;

/**
 * Stand-in de la respuesta del servicio de adjuntos del ERP, que no se puede obtener: el fichero
 * adjunto, con su nombre y su contenido en Base64.
 */
public class GetadjuntoXML {

	public static class Fichero {
		private final String nombre;
		private final String content;

		public Fichero(String nombre, String content) {
			this.nombre = nombre;
			this.content = content;
		}

		public String getContent() {
			return content;
		}

		public String getNombre() {
			return nombre;
		}
	}

	private final Fichero fichero;

	public GetadjuntoXML(Fichero fichero) {
		this.fichero = fichero;
	}

	public Fichero getFichero() {
		return fichero;
	}
}
