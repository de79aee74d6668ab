package application;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ButtonType;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import tipos.RandomDynamicTreeNodeModel;

import webServices.SessionWebServicesDatisa;

/**
 * Arranca JavaFX una vez y abre la ventana del árbol como lo hace el programa, con
 * LanzadorArbolFX, sobre un árbol guardado y la carta de stubs/.
 */
abstract class Fx {
	static final String ARBOL = "<root descripcion=\"Carta\" imagen=\"\">"
			+ "<nodo codigo=\"E\" descripcion=\"Entrantes\" imagen=\"\">"
			+ "<hoja codigo=\"P001\" descripcion=\"Ensalada mixta\" imagen=\"\"/>"
			+ "<hoja codigo=\"P002\" descripcion=\"Croquetas caseras\" imagen=\"\"/></nodo>"
			+ "<nodo codigo=\"B\" descripcion=\"Bebidas\" imagen=\"\">"
			+ "<hoja codigo=\"B001\" descripcion=\"Agua mineral\" imagen=\"\"/></nodo>"
			+ "<hoja codigo=\"B003\" descripcion=\"Café solo\" imagen=\"\"/></root>";

	/**
	 * La última excepción que un manejador de eventos deja escapar en el hilo de JavaFX.
	 */
	static volatile Throwable error;

	static {
		Platform.startup(() -> Thread.currentThread().setUncaughtExceptionHandler((hilo, e) -> error = e));
		Platform.setImplicitExit(false);
	}

	@TempDir
	File dir;
	File adjuntos;
	TreeView<RandomDynamicTreeNodeModel> arbol;
	Stage stage;

	/**
	 * Escribe el árbol guardado en dir/arbol.xml y abre la ventana sobre él.
	 */
	void abre(String xml) {
		try {
			if (xml != null) {
				Files.writeString(new File(dir, "arbol.xml").toPath(), xml);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		adjuntos = new File(dir, "adjuntos");
		ConfiguradorDeArbolFX.setDatos(new File(dir, "arbol.xml").getAbsolutePath(), "stubs/elementos.xml");
		haz(() -> {
			try {
				LanzadorArbolFX.arrancaArbol(Optional.of(new SessionWebServicesDatisa(adjuntos.getPath())));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		stage = espera(s -> "Árbol de navegación".equals(s.getTitle()));
		arbol = (TreeView<RandomDynamicTreeNodeModel>) stage.getScene().lookup("#treeView");
	}

	@AfterEach
	void cierra() {
		haz(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
	}

	static <T> T fx(Callable<T> tarea) {
		FutureTask<T> futuro = new FutureTask<>(tarea);
		Platform.runLater(futuro);
		try {
			return futuro.get(20, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Ejecuta en el hilo de JavaFX y espera a que acabe o a que abra un diálogo modal. Falla si
	 * se ha escapado una excepción en ese hilo.
	 */
	static void haz(Runnable accion) {
		Platform.runLater(accion);
		fx(() -> null);
		Throwable escapada = error;
		error = null;
		if (escapada != null) {
			throw new AssertionError(escapada);
		}
	}

	static Stage espera(Predicate<Stage> condicion) {
		for (int i = 0; i < 200; i++) {
			Optional<Stage> stage = fx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing())
					.map(w -> (Stage) w).filter(condicion).findFirst());
			if (stage.isPresent()) {
				return stage.get();
			}
			dormir(50);
		}
		throw new AssertionError("no se abre la ventana");
	}

	static void dormir(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Escribe una imagen PNG pequeña en el fichero dado.
	 */
	static void imagen(File fichero) throws IOException {
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", fichero);
	}

	/**
	 * Contesta el diálogo abierto con el botón dado y devuelve su texto.
	 */
	static String responde(ButtonType boton) {
		DialogPane dialogo = (DialogPane) espera(s -> s.getScene().getRoot() instanceof DialogPane).getScene().getRoot();
		haz(() -> ((Button) dialogo.lookupButton(boton)).fire());
		return dialogo.getContentText();
	}

	void menu(String id) {
		haz(() -> item(id).fire());
	}

	MenuItem item(String id) {
		return arbol.getContextMenu().getItems().stream().filter(i -> id.equals(i.getId())).findFirst().get();
	}

	static void tecla(Node destino, EventType<KeyEvent> tipo, KeyCode codigo, boolean control) {
		haz(() -> Event.fireEvent(destino, new KeyEvent(tipo, "", "", codigo, false, control, false, false)));
	}

	@SafeVarargs
	final void selecciona(TreeItem<RandomDynamicTreeNodeModel>... items) {
		haz(() -> {
			arbol.getSelectionModel().clearSelection();
			for (TreeItem<RandomDynamicTreeNodeModel> item : items) {
				arbol.getSelectionModel().select(item);
			}
		});
	}

	/**
	 * El hijo i de la raíz, o de sus hijos siguiendo los índices.
	 */
	TreeItem<RandomDynamicTreeNodeModel> en(int... indices) {
		TreeItem<RandomDynamicTreeNodeModel> item = arbol.getRoot();
		for (int i : indices) {
			item = item.getChildren().get(i);
		}
		return item;
	}

	static List<String> nombres(TreeItem<RandomDynamicTreeNodeModel> padre) {
		return padre.getChildren().stream().map(h -> h.getValue().getName()).collect(Collectors.toList());
	}
}
