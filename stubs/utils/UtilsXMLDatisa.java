package utils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Stand-in de la librería de utilidades de la empresa, que no se puede obtener: pasa un documento
 * XML a texto o a un fichero, en UTF-8.
 */
public class UtilsXMLDatisa {

	private static void transforma(Document documento, Result destino) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(documento), destino);
	}

	public static String toString(Document documento) {
		StringWriter texto = new StringWriter();
		try {
			transforma(documento, new StreamResult(texto));
		} catch (TransformerException e) {
			LogDatisa.getLoggerAplicacion().error("Error convirtiendo el XML", e);
		}
		return texto.toString();
	}

	public static void guardaXmlNodeAFichero(Document documento, String fichero) throws IOException, TransformerException {
		transforma(documento, new StreamResult(new File(fichero)));
	}
}
