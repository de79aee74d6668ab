/*
 * Opens the program's two blocking JavaFX windows from FXML resources: the navigation tree and the
 * article selector. The optional web-service session is handed to ConfiguradorDeArbolFX before the
 * tree screen is loaded, and that window's close requests are routed to the same class. Both
 * methods return only when their window closes, because each ends in showAndWait.
 */
package application;

import java.io.IOException;
import java.util.Optional;

import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import webServices.SessionWebServicesDatisa;

public class LanzadorArbolFX {

	public static void arrancaArbol(Optional<SessionWebServicesDatisa> sesion) throws IOException, IllegalArgumentException {
		ConfiguradorDeArbolFX.setSession(sesion);
		VBox root = FXMLLoader.load(LanzadorArbolFX.class.getResource("/pantallas/arbol.fxml"));
	    Scene scene = new Scene(root, 800, 550);
	    Stage primaryStage = new Stage();
	    primaryStage.setTitle("Árbol de navegación");
	    primaryStage.getIcons().add(new Image(LanzadorArbolFX.class.getResourceAsStream("/recursos/logotipo_dragDrop.png")));
		primaryStage.setScene(scene);
		// The event itself is passed on so that the handler can consume it, which in JavaFX keeps
		// the window open.
		primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent we) {
				ConfiguradorDeArbolFX.compruebaTodoParaSalir(we);
			}
		});
		primaryStage.showAndWait();
	}
	
	public static void selectorElementos() throws IOException, IllegalArgumentException {
		// Any exception while loading or showing the selector is only printed, so the caller
		// returns normally even on failure.
		try {
			VBox root;
			root = FXMLLoader.load(LanzadorArbolFX.class.getResource("/pantallas/selectorPlatos.fxml"));
		    Scene scene = new Scene(root);
		    Stage primaryStage = new Stage();
		    primaryStage.setTitle("Artículos");
		    primaryStage.getIcons().add(new Image(LanzadorArbolFX.class.getResourceAsStream("/recursos/logotipo_dragDrop.png")));
			primaryStage.setScene(scene);
			primaryStage.showAndWait();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
