/*
 * Drives the real tree window through Fx: each test writes a saved tree, opens it, acts through
 * context menu items and key and mouse events fired on the JavaFX thread, answers dialogs with
 * responde, and then checks the tree items or the files written. Positions are given with en, so
 * en(1, 0) is the first child of the root's second child; in ARBOL, Entrantes, Bebidas and Café
 * solo sit at indexes 0, 1 and 2. Some tests skip the file choosers by calling the XmlUtils,
 * Ficheros and ConfiguradorDeArbolFX steps directly, and cierra hides every window after each
 * test.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipFile;

import javafx.event.Event;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.robot.Robot;
import javafx.stage.WindowEvent;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import elemento.Elemento;
import tipos.RandomDynamicTreeNodeModel;
import util.XmlUtils;
import utils.Ficheros;
import utils.Ruta;

/**
 * Un test por cada trabajo de la ventana del árbol, hecho como lo hace el usuario.
 */
class VentanaTest extends Fx {

	/**
	 * Three starts: with no arbol.xml the window creates the file and an empty root named after
	 * the window; with a saved tree the items follow the XML; with a carta that has no elements
	 * the launch fails.
	 */
	@Test
	void abreUnArbolNuevoYUnoGuardado() throws Exception {
		abre(null);
		assertTrue(new File(dir, "arbol.xml").exists());
		assertEquals("Árbol de navegación", arbol.getRoot().getValue().getName());
		assertTrue(arbol.getRoot().getChildren().isEmpty());
		cierra();

		imagen(new File(dir, "foto.png"));
		// The replaced text only matches the B001 leaf, the one just before </nodo><hoja, so en(1,
		// 0) gets foto.png and is the item checked for a graphic.
		abre(ARBOL.replace("imagen=\"\"/></nodo><hoja", "imagen=\"foto.png\"/></nodo><hoja"));
		assertEquals(List.of("Entrantes", "Bebidas", "Café solo"), nombres(arbol.getRoot()));
		assertEquals(List.of("Ensalada mixta", "Croquetas caseras"), nombres(en(0)));
		assertTrue(en(0).getValue().esNodo());
		assertFalse(en(2).getValue().esNodo());
		assertNotNull(en(1, 0).getGraphic());
		cierra();

		File vacio = new File(dir, "vacio.xml");
		Files.writeString(vacio.toPath(), "<elementos/>");
		ConfiguradorDeArbolFX.setDatos(new File(dir, "arbol.xml").getAbsolutePath(), vacio.getPath());
		String error = fx(() -> {
			try {
				LanzadorArbolFX.arrancaArbol(null);
				return null;
			} catch (IOException e) {
				// The assertion checks the message of the cause, not of the IOException that wraps
				// it.
				return e.getCause().getMessage();
			}
		});
		assertEquals("No existen platos en carta", error);
	}

	@Test
	void insertaCategorias() {
		// el árbol guardado ya tiene una categoría con el código 0
		abre(ARBOL.replace("codigo=\"E\"", "codigo=\"0\""));
		// With code 0 already taken, the two inserts are named Categoría 1 and Categoría 2 and the
		// second gets code 2, while guardaYCierra shows the first insert is numbered 0 when no
		// code is taken; inserting also expands the parent.
		selecciona(en(1));
		menu("insertarCategoria");
		menu("insertarCategoria");
		assertEquals(List.of("Agua mineral", "Categoría 1", "Categoría 2"), nombres(en(1)));
		assertEquals("2", en(1, 2).getValue().getCodigo());
		assertTrue(en(1, 2).getValue().esNodo());
		assertTrue(en(1).isExpanded());
	}

	@Test
	void insertaPlatosDeLaCarta() {
		abre(ARBOL);
		selecciona(en(1));
		menu("insertarPlato");
		Scene selector = espera(s -> "Artículos".equals(s.getTitle())).getScene();
		TableView<Elemento> tabla = (TableView<Elemento>) selector.lookup("#table");
		// Typing CAF leaves one row, B003; category Bebidas with family Barra leaves two, and
		// clearing the filters brings back all seven.
		haz(() -> ((TextField) selector.lookup("#nameFilterField")).setText("CAF"));
		assertEquals("B003", tabla.getItems().get(0).getCodigo());
		assertEquals(1, tabla.getItems().size());
		haz(() -> ((Button) selector.lookup("#quitaFiltros")).fire());
		haz(() -> ((ComboBox<String>) selector.lookup("#comboCategoria")).setValue("Bebidas"));
		haz(() -> ((ComboBox<String>) selector.lookup("#comboFamilia")).setValue("Barra"));
		assertEquals(2, tabla.getItems().size());
		haz(() -> ((Button) selector.lookup("#quitaFiltros")).fire());
		assertEquals(7, tabla.getItems().size());

		// Enter sin fila seleccionada no marca nada
		tecla(tabla, KeyEvent.KEY_RELEASED, KeyCode.ENTER, false);
		// doble click, Enter y la casilla marcan una fila cada uno; B001 ya está en la categoría
		haz(() -> tabla.getSelectionModel().clearAndSelect(0));
		// A primary click with a click count of 2 is the double click that marks the selected row
		// 0.
		haz(() -> Event.fireEvent(tabla, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2, false,
				false, false, false, true, false, false, false, false, false, null)));
		haz(() -> tabla.getSelectionModel().clearAndSelect(1));
		tecla(tabla, KeyEvent.KEY_RELEASED, KeyCode.ENTER, false);
		// Ticking row 4 adds no item, which is why only rows 0 and 1 follow Agua mineral after F2
		// confirms the selection; F2 is sent to the scene root, not the table.
		haz(() -> ((CheckBox) tabla.getColumns().get(0).getCellData(4)).setSelected(true));
		tecla(selector.getRoot(), KeyEvent.KEY_RELEASED, KeyCode.F2, false);
		assertEquals(List.of("Agua mineral", tabla.getItems().get(0).getDescripcion(),
				tabla.getItems().get(1).getDescripcion()), nombres(en(1)));
		assertFalse(en(1, 1).getValue().esNodo());

		menu("insertarPlato");
		Scene otra = espera(s -> "Artículos".equals(s.getTitle())).getScene();
		TableView<Elemento> tabla2 = (TableView<Elemento>) otra.lookup("#table");
		haz(() -> ((CheckBox) tabla2.getColumns().get(0).getCellData(6)).setSelected(true));
		// Escape closes the second selector without adding the row ticked there, so Bebidas keeps
		// three children.
		tecla(otra.getRoot(), KeyEvent.KEY_RELEASED, KeyCode.ESCAPE, false);
		assertEquals(3, en(1).getChildren().size());
	}

	@Test
	void iconoDeLaCacheODelServicio() throws Exception {
		// The cache lives under the user's home at Ruta.obtenerRuta(); it is wiped first so the
		// first open cannot be served from an earlier run.
		File carpeta = new File(System.getProperty("user.home"), Ruta.obtenerRuta());
		FileUtils.deleteDirectory(carpeta);
		adjuntos = new File(dir, "adjuntos");
		adjuntos.mkdirs();
		imagen(new File(adjuntos, "B001.png"));
		// The first open takes B001's image from the session's adjuntos folder and stores it in
		// the cache as Datos/cacheImagenes/B001; only that leaf gets a graphic, as the category
		// and the Entrantes leaves have no file there.
		abre(ARBOL);
		assertTrue(new File(carpeta, "Datos/cacheImagenes/B001").isFile());
		assertNotNull(en(1, 0).getGraphic());
		assertNull(en(1).getGraphic());
		assertNull(en(0, 0).getGraphic());
		cierra();

		FileUtils.deleteDirectory(adjuntos);
		// With adjuntos deleted, the icon still appears, so this second open reads it from the
		// cache.
		abre(ARBOL);
		assertNotNull(en(1, 0).getGraphic());
	}

	@Test
	void copiaYPega() {
		abre(ARBOL);
		selecciona(en(0));
		// sin nada copiado, pegar no hace nada
		tecla(arbol, KeyEvent.KEY_PRESSED, KeyCode.V, true);
		tecla(arbol, KeyEvent.KEY_PRESSED, KeyCode.C, true);
		selecciona(en(1));
		tecla(arbol, KeyEvent.KEY_PRESSED, KeyCode.V, true);
		assertEquals(List.of("Entrantes", "Bebidas", "Café solo"), nombres(arbol.getRoot()));
		assertEquals(List.of("Agua mineral", "Entrantes"), nombres(en(1)));
		assertEquals(List.of("Ensalada mixta", "Croquetas caseras"), nombres(en(1, 1)));
		// The pasted category gets another code than E, and its children get new uniqueIDs.
		assertNotEquals("E", en(1, 1).getValue().getCodigo());
		assertNotEquals(en(0, 0).getValue().getUniqueID(), en(1, 1, 0).getValue().getUniqueID());

		selecciona(en(1, 0));
		menu("copiar");
		selecciona(en(2));
		menu("pegar");
		// Pasting onto a leaf opens an error dialog instead of adding.
		assertEquals("No se pueden añadir elementos a un artículo", responde(ButtonType.OK));
		selecciona(en(1));
		menu("pegar");
		// Bebidas already holds B001, so pasting the copied Agua mineral adds nothing and the
		// count stays at 2, Agua mineral and the pasted Entrantes.
		assertEquals(2, en(1).getChildren().size());
	}

	@Test
	void cortaYPega() {
		abre(ARBOL);
		// Cut marks Croquetas caseras and Café solo; moving Ensalada mixta down before the paste
		// shows the cut items are found again by identity, not by their old positions, and the
		// paste appends them in selection order while removing them from where they were.
		selecciona(en(0, 1), en(2));
		menu("cortar");
		selecciona(en(0, 0));
		menu("moverAbajo");
		selecciona(en(1));
		menu("pegar");
		assertEquals(List.of("Agua mineral", "Croquetas caseras", "Café solo"), nombres(en(1)));
		assertEquals(List.of("Entrantes", "Bebidas"), nombres(arbol.getRoot()));
		assertEquals(List.of("Ensalada mixta"), nombres(en(0)));
	}

	@Test
	void eliminaSiSeConfirma() {
		abre(ARBOL);
		selecciona(en(0, 0), en(0, 1));
		// Delete opens a Yes/No question, and No keeps both leaves.
		tecla(arbol, KeyEvent.KEY_PRESSED, KeyCode.DELETE, false);
		responde(ButtonType.NO);
		assertEquals(2, en(0).getChildren().size());
		// de varias categorías y con la raíz, que no se borra
		selecciona(en(0, 0), en(1, 0), arbol.getRoot());
		menu("eliminar");
		// The root is in the selection but survives; Ensalada mixta and Agua mineral go, so
		// Bebidas ends empty and the root still has three children.
		responde(ButtonType.YES);
		assertEquals(List.of("Croquetas caseras"), nombres(en(0)));
		assertTrue(en(1).getChildren().isEmpty());
		assertEquals(3, arbol.getRoot().getChildren().size());
	}

	@Test
	void cambiaLaImagen() throws Exception {
		// la imagen que se elige en el diálogo: gris con alfa (TYPE_CUSTOM), 300x200, con el centro blanco
		BufferedImage gris = ImageTypeSpecifier.createGrayscale(8, DataBuffer.TYPE_BYTE, false, false)
				.createBufferedImage(300, 200);
		for (int x = 50; x < 250; x++) {
			for (int y = 0; y < 200; y++) {
				gris.setRGB(x, y, 0xFFFFFFFF);
			}
		}
		File elegida = new File(dir, "elegida/gris.png");
		elegida.mkdirs();
		ImageIO.write(gris, "png", elegida);
		assertEquals(BufferedImage.TYPE_CUSTOM, ImageIO.read(elegida).getType());

		// guardaImagen is private, so it is reached through reflection on a new
		// ConfiguradorDeArbolFX; it writes into the given folder under the chosen file's name.
		Method guardaImagen = ConfiguradorDeArbolFX.class.getDeclaredMethod("guardaImagen", File.class, String.class);
		guardaImagen.setAccessible(true);
		guardaImagen.invoke(new ConfiguradorDeArbolFX(), elegida, dir.getPath());
		BufferedImage guardada = ImageIO.read(new File(dir, "gris.png"));
		assertEquals(128, guardada.getWidth());
		assertEquals(128, guardada.getHeight());
		// Both corners are white, so the 300x200 picture was cut to its central 200x200 square, x
		// from 50 to 249, before being scaled to 128x128; scaling the whole frame would keep the
		// uncovered edges in the corners.
		assertEquals(0xFFFFFFFF, guardada.getRGB(0, 0));
		assertEquals(0xFFFFFFFF, guardada.getRGB(127, 127));

		// con paleta de dos colores, rojo y azul, 200x300, con el centro azul
		BufferedImage paleta = new BufferedImage(200, 300, BufferedImage.TYPE_BYTE_BINARY,
				new IndexColorModel(1, 2, new byte[] { -1, 0 }, new byte[] { 0, 0 }, new byte[] { 0, -1 }));
		for (int x = 0; x < 200; x++) {
			for (int y = 50; y < 250; y++) {
				paleta.setRGB(x, y, 0xFF0000FF);
			}
		}
		File conPaleta = new File(dir, "elegida/paleta.png");
		ImageIO.write(paleta, "png", conPaleta);
		guardaImagen.invoke(new ConfiguradorDeArbolFX(), conPaleta, dir.getPath());
		// In the 200x300 palette picture the central square is rows 50 to 249, all blue, so pixel
		// (64, 64) of the result must come out blue, not red.
		assertEquals(0xFF0000FF, ImageIO.read(new File(dir, "paleta.png")).getRGB(64, 64));
	}

	@Test
	void mueveArribaYAbajo() {
		abre(ARBOL);
		selecciona(en(2));
		// Café solo moves up one place; then moving the first item up and the last item down both
		// leave the order unchanged.
		menu("moverArriba");
		assertEquals(List.of("Entrantes", "Café solo", "Bebidas"), nombres(arbol.getRoot()));
		selecciona(en(0));
		menu("moverArriba");
		menu("moverAbajo");
		assertEquals(List.of("Café solo", "Entrantes", "Bebidas"), nombres(arbol.getRoot()));
		selecciona(en(2));
		menu("moverAbajo");
		assertEquals(List.of("Café solo", "Entrantes", "Bebidas"), nombres(arbol.getRoot()));
	}

	@Test
	void renombra() {
		abre(ARBOL);
		selecciona(en(1));
		menu("renombrar");
		// ENTRANTES clashes with the sibling Entrantes once case is ignored, so the name stays and
		// the cell keeps editing; an empty name also keeps the old name but ends the edit.
		escribeYPulsaEnter("ENTRANTES");
		assertEquals("Bebidas", en(1).getValue().getName());
		assertNotNull(arbol.getEditingItem());
		escribeYPulsaEnter("");
		assertEquals("Bebidas", en(1).getValue().getName());
		assertNull(arbol.getEditingItem());

		menu("renombrar");
		escribeYPulsaEnter("Refrescos");
		assertEquals("Refrescos", en(1).getValue().getName());
	}

	/**
	 * While a cell is editing its graphic is the TextField; the new text is set on it and Enter is
	 * sent to the field itself as a key release.
	 */
	private void escribeYPulsaEnter(String nombre) {
		// la celda en edición que se ve, no la que la lista usa para medir
		TextField texto = fx(() -> (TextField) arbol.lookupAll(".tree-cell").stream().map(c -> (TreeCell<?>) c)
				.filter(c -> c.isEditing() && c.getParent().isVisible()).findFirst().get().getGraphic());
		haz(() -> texto.setText(nombre));
		tecla(texto, KeyEvent.KEY_RELEASED, KeyCode.ENTER, false);
	}

	@Test
	void arrastraYSuelta() {
		abre(ARBOL);
		// Entrantes must be expanded so its children have cells to aim at.
		haz(() -> en(0).setExpanded(true));
		arrastra(centro(en(0, 1)), centro(en(0, 0)));
		// Dropping Croquetas caseras onto its sibling puts it first in the category.
		assertEquals(List.of("Croquetas caseras", "Ensalada mixta"), nombres(en(0)));
		arrastra(centro(en(2)), centro(en(1)));
		assertEquals(List.of("Entrantes", "Bebidas"), nombres(arbol.getRoot()));
		// Dropping the Café solo leaf onto the Bebidas category moves it inside, after Agua
		// mineral.
		assertEquals(List.of("Agua mineral", "Café solo"), nombres(en(1)));
		// al hueco vacío bajo el último elemento no se suelta nada
		arrastra(centro(en(1)), centro(en(1)).add(0, 200));
		assertEquals(List.of("Entrantes", "Bebidas"), nombres(arbol.getRoot()));
	}

	/**
	 * The JavaFX Robot moves the real pointer, so a visible screen is needed; it goes in ten equal
	 * steps with pauses so the drag is detected and drag-over events fire along the way. Example:
	 * from (100, 100) to (100, 200) the steps land at y = 110, 120 and so on up to 200.
	 */
	private void arrastra(Point2D desde, Point2D hasta) {
		Robot robot = fx(Robot::new);
		haz(() -> {
			robot.mouseMove(desde);
			robot.mousePress(MouseButton.PRIMARY);
		});
		for (int i = 1; i <= 10; i++) {
			Point2D punto = desde.add(hasta.subtract(desde).multiply(i / 10.0));
			fx(() -> {
				robot.mouseMove(punto);
				return null;
			});
			dormir(50);
		}
		haz(() -> robot.mouseRelease(MouseButton.PRIMARY));
		// The pause and the empty haz let the drop finish on the JavaFX thread and turn any
		// exception a handler let escape into a test failure.
		dormir(300);
		haz(() -> {
		});
	}

	private Point2D centro(TreeItem<RandomDynamicTreeNodeModel> item) {
		return fx(() -> {
			// layout first so every shown item has a cell; the point is 40 pixels in from the
			// cell's left edge at its vertical centre, in screen coordinates as Robot expects.
			arbol.layout();
			Node celda = arbol.lookupAll(".tree-cell").stream()
					.filter(c -> ((TreeCell<?>) c).getTreeItem() == item).findFirst().get();
			Bounds b = celda.localToScreen(celda.getBoundsInLocal());
			return new Point2D(b.getMinX() + 40, b.getCenterY());
		});
	}

	@Test
	void exportaUnaRama() throws Exception {
		abre(ARBOL);
		selecciona(en(0));
		// lo que hace exportar tras elegir dir/menu.zip en el diálogo
		File carpeta = new File(dir, "menu");
		carpeta.mkdirs();
		fx(() -> {
			// Given a selected item, generaXML writes only that branch: Entrantes and its leaves,
			// nothing from Bebidas; the folder is then packed with arbol.xml at the zip root and
			// deleted.
			XmlUtils.generaXML(arbol, arbol.getSelectionModel().getSelectedItem(), carpeta + File.separator + "arbol.xml");
			Ficheros.pack(carpeta.getPath(), carpeta + ".zip");
			Ficheros.BorrarDirectorio(carpeta.getPath());
			return null;
		});
		assertFalse(carpeta.exists());
		try (ZipFile zip = new ZipFile(new File(dir, "menu.zip"))) {
			String xml = new String(zip.getInputStream(zip.getEntry("arbol.xml")).readAllBytes(), "UTF-8");
			assertTrue(xml.contains("<nodo codigo=\"E\" descripcion=\"Entrantes\""));
			assertTrue(xml.contains("codigo=\"P002\""));
			assertFalse(xml.contains("Bebidas"));
		}
		// si no se puede grabar el XML, falla
		assertThrows(IOException.class, () -> XmlUtils.generaXML(arbol, en(0), new File(dir, "no/arbol.xml").getPath()));
	}

	@Test
	void importaUnaRama() throws Exception {
		abre(ARBOL);
		File zip = new File(dir, "rama.zip");
		File rama = new File(dir, "rama");
		rama.mkdirs();
		Files.writeString(new File(rama, "arbol.xml").toPath(),
				"<nodo descripcion=\"Postres\" imagen=\"\"><hoja codigo=\"Q1\" descripcion=\"Flan\" imagen=\"\"/></nodo>");
		Ficheros.pack(rama.getPath(), zip.getPath());
		selecciona(en(1));
		// lo que hace importar tras elegir el zip en el diálogo
		fx(() -> {
			File temp = Files.createTempDirectory("temp").toFile();
			Ficheros.descomprimirFicheroZipEnRuta(zip.getPath(), temp.getPath());
			XmlUtils.insertarNodosAarbolNodo(arbol, arbol.getSelectionModel().getSelectedItem(),
					temp + File.separator + "arbol.xml");
			return null;
		});
		assertEquals(List.of("Agua mineral", "Postres"), nombres(en(1)));
		assertEquals(List.of("Flan"), nombres(en(1, 1)));
	}

	@Test
	void guardaYCierra() throws Exception {
		// un fichero del usuario que el árbol no usa
		File notas = new File(dir, "notas.txt");
		Files.writeString(notas.toPath(), "notas");
		imagen(new File(dir, "foto.png"));
		abre(ARBOL.replace("descripcion=\"Bebidas\" imagen=\"\"", "descripcion=\"Bebidas\" imagen=\"foto.png\""));
		selecciona(en(0));
		menu("insertarCategoria");
		// Validar saves and closes; the file gets the new category with code 0 and keeps foto.png
		// on Bebidas, and both foto.png and notas.txt are still in the folder afterwards.
		haz(() -> ((Button) stage.getScene().lookup("#validar")).fire());
		assertFalse(stage.isShowing());
		String xml = Files.readString(new File(dir, "arbol.xml").toPath());
		assertTrue(xml.contains("<nodo codigo=\"0\" descripcion=\"Categoría 0\""));
		assertTrue(xml.contains("imagen=\"foto.png\""));
		assertTrue(new File(dir, "foto.png").exists());
		assertTrue(notas.exists());
	}

	@Test
	void cierraPreguntandoSiHayCambios() {
		abre(ARBOL);
		selecciona(en(0));
		menu("insertarCategoria");
		// After a change, the Cerrar button, the window close request and Escape each ask before
		// leaving: Cancel keeps the window open and OK closes it.
		haz(() -> ((Button) stage.getScene().lookup("#cerrar")).fire());
		assertEquals("La información ha sido modificada. ¿Desea abandonar?", responde(ButtonType.CANCEL));
		assertTrue(stage.isShowing());
		haz(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
		responde(ButtonType.CANCEL);
		assertTrue(stage.isShowing());
		tecla(arbol, KeyEvent.KEY_RELEASED, KeyCode.ESCAPE, false);
		responde(ButtonType.OK);
		assertFalse(stage.isShowing());
	}

	@Test
	void menuContextualYTeclas() {
		abre(ARBOL);
		selecciona(en(2));
		// A secondary-button click opens the context menu; on a leaf both insert items are
		// disabled while renombrar stays enabled.
		haz(() -> Event.fireEvent(arbol, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.SECONDARY, 1,
				false, false, false, false, false, false, true, false, false, false, null)));
		assertTrue(item("insertarCategoria").isDisable());
		assertTrue(item("insertarPlato").isDisable());
		assertFalse(item("renombrar").isDisable());

		selecciona(en(0));
		tecla(arbol, KeyEvent.KEY_RELEASED, KeyCode.F10, false);
		assertTrue(arbol.getContextMenu().isShowing());
		// On a category both insert items are enabled, and F10 opens the same menu as the click.
		assertFalse(item("insertarCategoria").isDisable());
		assertFalse(item("insertarPlato").isDisable());
		haz(() -> arbol.getContextMenu().hide());

		selecciona(en(0), en(1));
		tecla(arbol, KeyEvent.KEY_RELEASED, KeyCode.F10, false);
		// With two items selected, moving and changing the image are disabled while renombrar
		// stays enabled.
		assertTrue(item("moverArriba").isDisable());
		assertTrue(item("cambiarImagen").isDisable());
		assertFalse(item("renombrar").isDisable());
		haz(() -> arbol.getContextMenu().hide());

		selecciona(en(0));
		// Keypad right toggles expansion: the first press expands Entrantes, the second collapses
		// it.
		tecla(arbol, KeyEvent.KEY_RELEASED, KeyCode.KP_RIGHT, false);
		assertTrue(en(0).isExpanded());
		tecla(arbol, KeyEvent.KEY_RELEASED, KeyCode.KP_RIGHT, false);
		assertFalse(en(0).isExpanded());
	}
}
