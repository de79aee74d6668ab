package pantallas;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;

/**
 * Diálogos modales de la aplicación. Cada uno espera la respuesta, así que los flags se leen justo
 * después de la llamada.
 */
public class MensajeAlerta {
	/**
	 * true si el usuario no confirma que quiere abandonar
	 */
	public static boolean cancelar;
	/**
	 * true si el usuario contesta que sí
	 */
	public static boolean esSI;

	private static Optional<ButtonType> espera(AlertType tipo, String titulo, String mensaje, ButtonType... botones) {
		Alert alerta = new Alert(tipo, mensaje, botones);
		alerta.setTitle(titulo);
		alerta.setHeaderText(null);
		return alerta.showAndWait();
	}

	public static void muestra(String titulo, String mensaje) {
		espera(AlertType.INFORMATION, titulo, mensaje);
	}

	public static void muestraElementosModificados(String titulo, String mensaje) {
		cancelar = !espera(AlertType.CONFIRMATION, titulo, mensaje).equals(Optional.of(ButtonType.OK));
	}

	public static void muestraException(String titulo, String mensaje, Exception e) {
		espera(AlertType.ERROR, titulo, mensaje + "\n" + e);
	}

	public static void muestraSiNo(String titulo, String mensaje) {
		esSI = espera(AlertType.CONFIRMATION, titulo, mensaje, ButtonType.YES, ButtonType.NO).equals(Optional.of(ButtonType.YES));
	}
}
