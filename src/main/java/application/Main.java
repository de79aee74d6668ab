package application;

import java.io.File;
import java.util.List;
import java.util.Optional;

import javafx.application.Application;
import javafx.stage.Stage;

import webServices.SessionWebServicesDatisa;

/**
 * Arranca el editor. Argumentos: el fichero del árbol y el fichero de elementos de la carta.
 */
public class Main extends Application {

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage stage) throws Exception {
		List<String> args = getParameters().getRaw();
		ConfiguradorDeArbolFX.setDatos(new File(args.get(0)).getAbsolutePath(), args.get(1));
		// la carpeta de adjuntos del stand-in del servicio de imágenes
		LanzadorArbolFX.arrancaArbol(Optional.of(new SessionWebServicesDatisa(System.getProperty("adjuntos"))));
	}
}
