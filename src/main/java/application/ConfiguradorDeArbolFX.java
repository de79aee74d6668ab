/*
 * Drives a JavaFX window that edits a tree of categories and items stored as XML. setDatos and
 * setSession store static values before the FXML loader creates the controller, and initialize
 * reads fichero and platos to load the tree and feed the item-selection window. Menu actions and
 * shortcuts edit the TreeView directly. Copy and cut fill a clipboard list that one paste
 * consumes. Every edit raises the static modificado and seHaModificadoUnaVez flags, which
 * compruebaTodoParaSalir checks before letting the window close. Validate and F2 write the whole
 * tree back to fichero through XmlUtils.
 */
package application;

import celda.DnDCell;

import elemento.Elemento;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;
import javafx.util.Duration;

import javax.imageio.ImageIO;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FilenameUtils;

import pantallas.MensajeAlerta;

import tipos.RandomDynamicTreeNodeModel;

import util.TreeUtils;
import util.XmlUtils;

import utils.Ficheros;
import utils.LogDatisa;

import webServices.SessionWebServicesDatisa;

public class ConfiguradorDeArbolFX implements Initializable {
	@FXML
	private static VBox box;
	/**
	 * Path of the tree XML. Its parent directory is the working directory: resized images are
	 * written there, and clones are made relative to it.
	 */
	public static String fichero;
	/**
	 * Chosen images are stored as 128x128 squares by resizeImage. In the tree they are shown at
	 * 16x16.
	 */
	private static final int IMG_HEIGHT = 128;
	private static final int IMG_WIDTH = 128;
	/**
	 * Raised by every edit and reset by initialize. compruebaTodoParaSalir only asks for
	 * confirmation while it is true.
	 */
	public static boolean modificado = false;

	private static String platos;

	/**
	 * Raised together with modificado and reset by initialize. It is also cleared when the user
	 * confirms leaving through the Stage path.
	 */
	public static boolean seHaModificadoUnaVez = false;

	/**
	 * Stored by setSession and returned unchanged by getSession.
	 */
	private static Optional<SessionWebServicesDatisa> session;

	/**
	 * Next candidate code for insertarCategoria. initialize resets it to 0.
	 */
	private int categoriaContador;

	@FXML
	private ContextMenu cm;

	public static Optional<SessionWebServicesDatisa> getSession() {
		return session;
	}

	/**
	 * Accepts either a close-request WindowEvent or a Stage. For an event, a confirmed cancel
	 * consumes it, so the window stays open; otherwise the event goes on and the window closes.
	 * For a Stage, the stage is closed directly when nothing changed, or after the user declines
	 * to cancel. The user's answer is read from the static MensajeAlerta.cancelar flag after the
	 * dialog call.
	 */
	public static void compruebaTodoParaSalir(Object we) {

		if (we instanceof WindowEvent) {
			WindowEvent weW = (WindowEvent) we;
			if (we != null) {
				if (modificado) {
					MensajeAlerta.muestraElementosModificados("",
							"La información ha sido modificada. ¿Desea abandonar?");
					if (MensajeAlerta.cancelar) {
						weW.consume();
					}
				}
			}
		}

		if (we instanceof Stage) {
			Stage stage = (Stage) we;
			if (modificado) {
				MensajeAlerta.muestraElementosModificados("",
						"La información ha sido modificada. ¿Desea abandonar?");
				if (!MensajeAlerta.cancelar) {
					seHaModificadoUnaVez = false;
					stage.close();
				}
			} else {
				stage.close();
			}
		}
	}

	/**
	 * Crops the centre square and then scales it to IMG_WIDTH x IMG_HEIGHT. For a 400x200 image,
	 * x1 = 200 - 100 = 100, so the square (100,0) to (300,200) is kept and drawn at 128x128.
	 * Square images skip the crop. The result is a new image of the given type.
	 */
	private static BufferedImage resizeImage(BufferedImage originalImage, int type) {
		BufferedImage imagenRecortada = originalImage;
		// si la imagen es mas ancha
		if (originalImage.getWidth() > originalImage.getHeight()) {
			int x1 = (originalImage.getWidth() / 2) - (originalImage.getHeight() / 2);
			int y2 = originalImage.getHeight();
			imagenRecortada = originalImage.getSubimage(x1, 0, y2, y2);
			Graphics2D g = imagenRecortada.createGraphics();
			g.drawImage(imagenRecortada, 0, 0, null);
			g.dispose();
			// si la imagen es mas alta
		} else if (originalImage.getWidth() < originalImage.getHeight()) {
			int y1 = (originalImage.getHeight() / 2) - (originalImage.getWidth() / 2);
			int x2 = originalImage.getWidth();
			imagenRecortada = originalImage.getSubimage(0, y1, x2, x2);
			Graphics2D g = imagenRecortada.createGraphics();
			g.drawImage(imagenRecortada, 0, 0, null);
			g.dispose();
		}
		BufferedImage imagenEscalada = new BufferedImage(IMG_WIDTH, IMG_HEIGHT, type);
		Graphics2D g = imagenEscalada.createGraphics();
		g.drawImage(imagenRecortada, 0, 0, IMG_WIDTH, IMG_HEIGHT, null);
		g.dispose();
		return imagenEscalada;
	}

	/**
	 * Both values are read by initialize, so this runs before the FXML is loaded. elementos is
	 * passed on to VentanaDeSeleccionDeElementoFX.
	 */
	public static void setDatos(String arbol, String elementos) {
		platos = elementos;
		fichero = arbol;
	}

	static void setSession(Optional<SessionWebServicesDatisa> sesion) {
		session = sesion;
	}

	TreeItem<RandomDynamicTreeNodeModel> elementoBorrar = null;
	TreeItem<RandomDynamicTreeNodeModel> elementoDelPortapapeles = null;
	/**
	 * Clones of the cut items that keep the originals' uniqueID. pegar uses them to find and
	 * remove the originals.
	 */
	private ObservableList<TreeItem<RandomDynamicTreeNodeModel>> elementosBorrar;
	/**
	 * Clipboard filled by copiar or cortar and read by pegar. It stays null until the first copy
	 * or cut, which is why pegar starts disabled.
	 */
	private ObservableList<TreeItem<RandomDynamicTreeNodeModel>> elementosSeleccionadosPortapapeles;
	@FXML
	private MenuItem insertarCategoria;
	@FXML
	private MenuItem insertarPlato;
	@FXML
	private MenuItem cortar;
	@FXML
	private MenuItem copiar;
	@FXML
	private MenuItem pegar;
	@FXML
	private MenuItem eliminar;
	@FXML
	private MenuItem cancelar;
	@FXML
	private MenuItem cambiarImagen;
	@FXML
	private MenuItem moverArriba;
	@FXML
	private MenuItem moverAbajo;
	@FXML
	private MenuItem renombrar;
	@FXML
	private MenuItem exportar;
	@FXML
	private MenuItem importar;
	/**
	 * True from cortar until a paste runs on a category. That paste also removes the originals.
	 */
	private boolean isCortar = false;

	/**
	 * Combinations tested one by one in arbolKeyPressed.
	 */
	final KeyCombination keyCombinationCtrlC = new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_ANY);
	final KeyCombination keyCombinationCtrlV = new KeyCodeCombination(KeyCode.V, KeyCombination.SHORTCUT_ANY);
	final KeyCombination keyCombinationCtrlX = new KeyCodeCombination(KeyCode.X, KeyCombination.SHORTCUT_ANY);
	final KeyCombination keyCombinationCtrlE = new KeyCodeCombination(KeyCode.E, KeyCombination.CONTROL_ANY);
	final KeyCombination keyCombinationCtrlI = new KeyCodeCombination(KeyCode.I, KeyCombination.CONTROL_ANY);

	/**
	 * Passed as owner to the export save dialog.
	 */
	Stage primaryStage;

	@FXML
	private TreeView<RandomDynamicTreeNodeModel> treeView;

	/**
	 * Directory of the last chosen image. The next image chooser opens there.
	 */
	private String ultimoDir;

	@FXML
	private Button validar;

	@FXML
	private Button cerrar;

	/**
	 * Each combination is tested independently, so one event can trigger more than one action.
	 * Delete goes through eliminar's confirmation dialog.
	 */
	@FXML
	void arbolKeyPressed(KeyEvent event) {
		if (keyCombinationCtrlC.match(event))
			copiar();
		// el atajo pega solo cuando el menú lo permite: tras copiar o cortar, una vez
		if (keyCombinationCtrlV.match(event) && !pegar.isDisable())
			pegar();
		if (keyCombinationCtrlX.match(event))
			cortar();
		if (keyCombinationCtrlI.match(event))
			importar();
		if (keyCombinationCtrlE.match(event))
			exportar();
		if (event.getCode() == KeyCode.DELETE)
			eliminar();

	}

	@FXML
	void arbolKeyReleased(KeyEvent e) {
		// F10 sets the menu items for the current selection the same way a right click does, and
		// then opens the menu at the tree's top-left corner on screen.
		if (e.getCode() == KeyCode.F10) {
			TreeItem<RandomDynamicTreeNodeModel> elementoSeleccionado = treeView.getSelectionModel().getSelectedItem();

			if ((elementoSeleccionado.getValue()).esNodo()) {
				habilitaBotones();
			} else {
				deshabilitaBotones();
			}

			// obtiene la posicion del TreeView en pantalla
			Bounds boundsInScreen = treeView.localToScreen(treeView.getBoundsInLocal());
			double x = boundsInScreen.getMinX();
			double y = boundsInScreen.getMinY();
			cm.show(treeView, x, y);

		}
		// Keypad right arrow toggles the selected item between expanded and collapsed.
		if (e.getCode() == KeyCode.KP_RIGHT) {
			TreeItem<RandomDynamicTreeNodeModel> elementoSeleccionado = treeView.getSelectionModel().getSelectedItem();
			if (elementoSeleccionado.isExpanded()) {
				elementoSeleccionado.setExpanded(false);
			} else {
				elementoSeleccionado.setExpanded(true);
			}

		}
	}

	/**
	 * The icon is built from the chosen file. The model's image path points to a copy with the
	 * same file name in the working directory, which guardaImagen writes at 128x128. A file picked
	 * from the working directory itself is overwritten by that resized copy. The flags are raised
	 * even if saving the image fails.
	 */
	@FXML
	public void cambiarImagen() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Selecciona una imagen");
		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter("Image Files (PNG,JPG,GIF)", "*.png", "*.jpg", "*.gif"));
		if (ultimoDir != null)
			fileChooser.setInitialDirectory(new File(ultimoDir));
		File selectedFile = fileChooser.showOpenDialog(cm.getOwnerWindow());
		if (selectedFile != null) {
			if (selectedFile.isFile()) {
				ultimoDir = selectedFile.getParentFile().getPath();
				Image img = new Image(selectedFile.toURI().toString());
				// coloca la imagen en tamaño del icono
				ImageView imgView = new ImageView(img);
				imgView.setFitHeight(16);
				imgView.setFitWidth(16);
				imgView.autosize();
				String dirDeTrabajo = new File(ConfiguradorDeArbolFX.fichero).getParent();
				treeView.getSelectionModel().getSelectedItem().setGraphic(imgView);
				treeView.getSelectionModel().getSelectedItem().getValue()
						.setImagen(dirDeTrabajo + File.separator + selectedFile.getName());
				try {
					guardaImagen(selectedFile, dirDeTrabajo);
				} catch (IOException e) {
					MensajeAlerta.muestraException("Error",
							"Error guardando la imagen " + selectedFile.getAbsolutePath(), e);
					LogDatisa.getLoggerAplicacion().error("Error Guardando la imagen", e);
				}
				modificado = true;
				seHaModificadoUnaVez = true;
			}
		}
		// Runs even when the dialog was cancelled.
		treeView.refresh();
	}

	@FXML
	private void cancelar() {
	}

	@FXML
	private void copiar() {
		elementosSeleccionadosPortapapeles = FXCollections.observableArrayList();
		treeView.getSelectionModel().getSelectedItems().forEach(elementosSeleccionado -> {
			TreeItem<RandomDynamicTreeNodeModel> elem = TreeUtils.clonarConRutaDeDatos(elementosSeleccionado,
					new File(fichero).getParent());
			if (elem.getValue().esNodo())
				elem.getValue().setCodigo(UUID.randomUUID().toString());
			elementosSeleccionadosPortapapeles
					.add(TreeUtils.clonarConRutaDeDatos(elem, new File(ConfiguradorDeArbolFX.fichero).getParent()));
		});
		pegar.setDisable(false);
	}

	@FXML
	private void cortar() {
		isCortar = true;
		elementosSeleccionadosPortapapeles = FXCollections.observableArrayList();
		elementosBorrar = FXCollections.observableArrayList();
		treeView.getSelectionModel().getSelectedItems().forEach(elementosSeleccionado -> {
			TreeItem<RandomDynamicTreeNodeModel> elementoACopiar = TreeUtils.clonarConRutaDeDatos(elementosSeleccionado,
					new File(ConfiguradorDeArbolFX.fichero).getParent());
			TreeItem<RandomDynamicTreeNodeModel> elementoABorrar = TreeUtils.clonarConRutaDeDatos(elementosSeleccionado,
					new File(ConfiguradorDeArbolFX.fichero).getParent());
			elementoABorrar.getValue().setUniqueID(elementosSeleccionado.getValue().getUniqueID());
			elementosBorrar.add(elementoABorrar);
			if (elementoACopiar.getValue().esNodo()) {
				elementoACopiar.getValue().setCodigo(UUID.randomUUID().toString());
			}

			elementosSeleccionadosPortapapeles
					.add(TreeUtils.clonarConRutaDeDatos(elementoACopiar, new File(fichero).getParent()));
		});
		System.out.println("Elementos a borrar " + elementosSeleccionadosPortapapeles);
		pegar.setDisable(false);
	}

	/**
	 * For a leaf selection, both insert items are disabled and the rest are enabled. With several
	 * rows selected, moving, image, insert, paste, export and import are disabled, and rename
	 * stays enabled. A single selection leaves pegar as it was.
	 */
	private void deshabilitaBotones() {
		insertarCategoria.setDisable(true);
		insertarPlato.setDisable(true);
		renombrar.setDisable(false);
		exportar.setDisable(false);
		importar.setDisable(false);
		cambiarImagen.setDisable(false);
		moverAbajo.setDisable(false);
		moverArriba.setDisable(false);
		// si hay mas de una fila
		if (treeView.getSelectionModel().getSelectedItems().size() > 1) {
			moverAbajo.setDisable(true);
			moverArriba.setDisable(true);
			cambiarImagen.setDisable(true);
			insertarCategoria.setDisable(true);
			insertarPlato.setDisable(true);
			renombrar.setDisable(false);
			pegar.setDisable(true);
			exportar.setDisable(true);
			importar.setDisable(true);
		}

	}

	@FXML
	private void ejecutarCerrarAction() {
		Stage stage = (Stage) cerrar.getScene().getWindow();
		compruebaTodoParaSalir(stage);
	}

	@FXML
	private void ejecutarValidarAction() {
		LogDatisa.getLoggerAplicacion().info("- ejecutarValidarAction - Inicio");
		GuardaArbolXML(ConfiguradorDeArbolFX.fichero);
		Stage stage = (Stage) validar.getScene().getWindow();
		stage.close();
		LogDatisa.getLoggerAplicacion().info("- ejecutarValidarAction - Fin");
	}

	@FXML
	private void eliminar() {
		MensajeAlerta.muestraSiNo("", " Los elementos serán eliminado ¿Esta seguro? (SI/NO)");
		if (MensajeAlerta.esSI) {
			// Each selected item is removed from its own parent. The root has none and stays.
			new ArrayList<>(treeView.getSelectionModel().getSelectedItems()).forEach(item -> {
				if (item.getParent() != null)
					item.getParent().getChildren().remove(item);
			});
			modificado = true;
			seHaModificadoUnaVez = true;
		}
	}

	@FXML
	private void eventosGlobales(KeyEvent event) {
		if (event.getCode() == KeyCode.ESCAPE) {
			Stage stage = (Stage) cerrar.getScene().getWindow();
			compruebaTodoParaSalir(stage);
		}

		if (event.getCode() == KeyCode.F2) {
			seHaModificadoUnaVez = true;
			modificado = true;
			GuardaArbolXML(ConfiguradorDeArbolFX.fichero);
			Stage stage = (Stage) validar.getScene().getWindow();
			stage.close();
		}
	}

	@FXML
	void exportar() {
		FileChooser fileChooser = new FileChooser();
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Escriba el nombre del fichero", "*");
		fileChooser.getExtensionFilters().add(extFilter);

		File file = fileChooser.showSaveDialog(primaryStage);
		if (file != null) {
			if (file.exists()) {
				Ficheros.BorrarDirectorio(file.getAbsolutePath());
			}

			// Si existe se borra el fichero
			file.delete();

			// Choosing "menu" or "menu.zip" gives the archive "menu.zip". It is packed from a new
			// temporary working directory, deleted afterwards. Only the selected subtree is written.
			String zip = FilenameUtils.removeExtension(file.getAbsolutePath()) + ".zip";

			try {
				file = Files.createTempDirectory("exportar").toFile();
				XmlUtils.generaXML(treeView, treeView.getSelectionModel().getSelectedItem(),
						file.getAbsolutePath() + File.separator + "arbol.xml");
				Ficheros.pack(file.getAbsolutePath(), zip);
				Ficheros.BorrarDirectorio(file.getAbsolutePath());
			} catch (ParserConfigurationException | IOException e) {
				MensajeAlerta.muestraException("Error", "Error generando el XML", e);
				LogDatisa.getLoggerAplicacion().error("Error generando el XML", e);
			}

		}
	}

	/**
	 * Writes the whole tree to path. Failures are shown and logged but not rethrown, so callers
	 * carry on as if the save worked.
	 */
	public void GuardaArbolXML(String path) {
		try {
			LogDatisa.getLoggerAplicacion().info("- GuardarArbolXML - Inicio");
			XmlUtils.generaXML(treeView, path);
			LogDatisa.getLoggerAplicacion().info("- GuardarArbolXML - Fin");
		} catch (ParserConfigurationException | TransformerException e) {
			MensajeAlerta.muestraException("Error", "Error Guardando XML", e);
			LogDatisa.getLoggerAplicacion().error("Error Guardando XML", e);
		} catch (IOException e) {
			MensajeAlerta.muestraException("Error", "Error Guardando XML", e);
			LogDatisa.getLoggerAplicacion().error("Error Guardando XML", e);
		}
	}

	/**
	 * Reads the chosen file and resizes it with resizeImage. The copy is written to the working
	 * directory under the same name, in the format given by the file's extension.
	 */
	private void guardaImagen(File selectedFile, String dirDeTrabajo) throws IOException {
		BufferedImage originalImage = ImageIO.read(new File(selectedFile.getAbsolutePath()));
		// TYPE_CUSTOM cannot be used to create a new image, so ARGB is used instead. A new image
		// of an indexed type (a GIF or a PNG with a palette) would not have the source's palette,
		// so it gets ARGB too.
		int type = originalImage.getType() == BufferedImage.TYPE_CUSTOM || originalImage.getColorModel() instanceof IndexColorModel
				? BufferedImage.TYPE_INT_ARGB : originalImage.getType();
		BufferedImage imagenEscalada = resizeImage(originalImage, type);
		ImageIO.write(imagenEscalada, FilenameUtils.getExtension(selectedFile.getName()),
				new File(dirDeTrabajo + File.separator + selectedFile.getName()));
	}

	/**
	 * For a category selection, every menu item is enabled. With several rows selected, the same
	 * items as in deshabilitaBotones are disabled, pegar included.
	 */
	private void habilitaBotones() {
		insertarCategoria.setDisable(false);
		insertarPlato.setDisable(false);
		renombrar.setDisable(false);
		exportar.setDisable(false);
		importar.setDisable(false);
		moverAbajo.setDisable(false);
		moverArriba.setDisable(false);
		cambiarImagen.setDisable(false);
		// si hay mas de una fila
		if (treeView.getSelectionModel().getSelectedItems().size() > 1) {
			moverAbajo.setDisable(true);
			moverArriba.setDisable(true);
			insertarCategoria.setDisable(true);
			insertarPlato.setDisable(true);
			renombrar.setDisable(false);
			cambiarImagen.setDisable(true);
			pegar.setDisable(true);
			exportar.setDisable(true);
			importar.setDisable(true);
		}
	}

	@FXML
	void importar() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Importar elemento");
		fileChooser.getExtensionFilters()
				.addAll(new FileChooser.ExtensionFilter("Fichero zip", "*.zip"));
		File selectedFile = fileChooser.showOpenDialog(cm.getOwnerWindow());
		if (selectedFile != null) {
			try {
				Path temp = Files.createTempDirectory("temp");
				System.out.println(selectedFile.getAbsolutePath());
				System.out.println(temp.toAbsolutePath().toString());
				Ficheros.descomprimirFicheroZipEnRuta(selectedFile.getAbsolutePath(), temp.toAbsolutePath().toString());
				XmlUtils.insertarNodosAarbolNodo(treeView, treeView.getSelectionModel().getSelectedItem(),
						temp.toAbsolutePath().toString() + File.separator + "arbol.xml");
				modificado = true;
				seHaModificadoUnaVez = true;
			} catch (IOException e) {
				MensajeAlerta.muestraException("Error", "Error importando", e);
				LogDatisa.getLoggerAplicacion().error("Error importando", e);
			} catch (Exception e) {
				MensajeAlerta.muestraException("Error", "Error importando", e);
				LogDatisa.getLoggerAplicacion().error("Error importando", e);
			}
		}
	}

	/**
	 * Tags each menu item with an integer from 1 to 11; exportar and importar get no tag. pegar
	 * starts disabled because the clipboard is still empty.
	 */
	private void initDatosMenuContextual() {

		insertarCategoria.setUserData(1);

		eliminar.setUserData(2);

		cambiarImagen.setUserData(3);

		cancelar.setUserData(4);

		insertarPlato.setUserData(5);

		copiar.setUserData(6);

		pegar.setUserData(7);
		pegar.setDisable(true);

		cortar.setUserData(8);

		renombrar.setUserData(9);

		moverArriba.setUserData(10);

		moverAbajo.setUserData(11);

	}

	private void initEventosArbol() {
		// On right click, the menu items are enabled according to the clicked selection, and then
		// cm is set as the tree's context menu.
		treeView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent t) {
				if (t.getButton() == MouseButton.SECONDARY) {

					if (treeView.getSelectionModel().getSelectedItem().getValue().esNodo()) {
						habilitaBotones();
					} else {
						deshabilitaBotones();
					}

					treeView.setContextMenu(cm);
				}
			}
		});
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		seHaModificadoUnaVez = false;
		modificado = false;
		VentanaDeSeleccionDeElementoFX.setPlatosXML(platos);
		initDatosMenuContextual();
		setCellFactoryArbol();
		initEventosArbol();
		XmlUtils.insertarNodosAarbol(treeView, fichero);
		categoriaContador = 0;
		treeView.setShowRoot(true);
		treeView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// expande el primer nodo
		treeView.getRoot().setExpanded(true);
		// Each expand or collapse of the root fades the whole tree in, from opacity 0 to 1 over
		// one second.
		treeView.getRoot().expandedProperty().addListener(new ChangeListener<Boolean>() {
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				new Timeline(new KeyFrame(Duration.seconds(0), new KeyValue(treeView.opacityProperty(), 0.0)),
						new KeyFrame(Duration.seconds(1), new KeyValue(treeView.opacityProperty(), 1.0))).play();
			}
		});

	}

	@FXML
	private void insertarCategoria() {
		// The counter restarts at 0 each time the window initializes, giving codes "0", "1", and
		// so on. A code the tree already holds is skipped.
		while (TreeUtils.existeCodigo(treeView.getRoot(), String.valueOf(categoriaContador)))
			categoriaContador++;
		// Built like the items in insertarPlato, but with true and no image.
		RandomDynamicTreeNodeModel hijo = new RandomDynamicTreeNodeModel(String.valueOf(categoriaContador),
				"Categoría " + categoriaContador, true, null);
		TreeItem<RandomDynamicTreeNodeModel> Item = new TreeItem<>(hijo);
		treeView.getSelectionModel().getSelectedItem().getChildren().add(Item);
		System.out.println("Categoría creada ");
		treeView.getSelectionModel().getSelectedItem().setExpanded(true);
		categoriaContador++;
		modificado = true;
		seHaModificadoUnaVez = true;
	}

	@FXML
	private void insertarPlato() throws IOException {
		VentanaDeSeleccionDeElementoFX.initArticulos();

		LanzadorArbolFX.selectorElementos();
		List<Elemento> result = VentanaDeSeleccionDeElementoFX.getData().stream().filter(e -> e.isSeleccionado())
				.collect(Collectors.toList());
		result.forEach(e -> {
			RandomDynamicTreeNodeModel aux = new RandomDynamicTreeNodeModel(e.getCodigo(), e.getDescripcion(), false,
					e.getImagen());
			TreeItem<RandomDynamicTreeNodeModel> elemento = new TreeItem<>(aux);
			// si no existe
			if (!TreeUtils.existeHijoIgualConCodigo(treeView.getSelectionModel().getSelectedItem(),
					elemento.getValue().getCodigo())) {
				// si ya esta configurado
				TreeUtils.aniadeImagenSiTieneYaConfigurada(elemento);
				treeView.getSelectionModel().getSelectedItem().getChildren().add(elemento);
			}
		});
		if (!result.isEmpty()) {
			modificado = true;
			seHaModificadoUnaVez = true;
		}
	}

	@FXML
	private void moverAbajo() {
		// The root has no parent, so the tree is unchanged. Even so, the flags are raised and the
		// selection is reset.
		TreeItem<RandomDynamicTreeNodeModel> item = treeView.getSelectionModel().getSelectedItem();
		if (item.getParent() instanceof TreeItem<?>) {
			TreeItem<RandomDynamicTreeNodeModel> parent = item.getParent();
			ObservableList<TreeItem<RandomDynamicTreeNodeModel>> hijos = parent.getChildren();
			// The children are rebuilt from the same instances, so selection and the cut clipboard
			// can still find them. For [A,B,C], moving A gives [B,A,C]. On the last child the order
			// is kept.
			List<TreeItem<RandomDynamicTreeNodeModel>> list = new ArrayList<TreeItem<RandomDynamicTreeNodeModel>>();
			hijos.forEach(e -> {
				list.add(e);
			});
			int indice = hijos.indexOf(item);
			if ((indice + 1) < list.size()) {
				TreeItem<RandomDynamicTreeNodeModel> itemClonado = hijos.get(indice);
				list.remove(indice);
				list.add(indice + 1, itemClonado);
			}
			parent.getChildren().clear();
			parent.getChildren().addAll(list);

		}
		modificado = true;
		seHaModificadoUnaVez = true;
		treeView.getSelectionModel().clearSelection();
		treeView.getSelectionModel().select(item);
	}

	@FXML
	private void moverArriba() {
		TreeItem<RandomDynamicTreeNodeModel> item = treeView.getSelectionModel().getSelectedItem();
		if (item.getParent() instanceof TreeItem<?>) {
			TreeItem<RandomDynamicTreeNodeModel> parent = item.getParent();
			List<TreeItem<RandomDynamicTreeNodeModel>> list = new ArrayList<>();
			TreeItem<RandomDynamicTreeNodeModel> prev = null;
			for (TreeItem<RandomDynamicTreeNodeModel> child : parent.getChildren()) {
				if (child == item) {
					list.add(child);
					item = child;
					continue;
				}
				if (prev != null) {
					list.add(prev);
				}
				prev = child;
			}
			if (prev != null) {
				list.add(prev);
			}

			parent.getChildren().clear();

			parent.getChildren().addAll(list);
		}
		// The selection is cleared and set again so that only the moved item stays selected.
		treeView.getSelectionModel().clearSelection();
		treeView.getSelectionModel().select(item);
		modificado = true;
		seHaModificadoUnaVez = true;
	}

	@FXML
	private void pegar() {
		TreeItem<RandomDynamicTreeNodeModel> elementoSeleccionado = treeView.getSelectionModel().getSelectedItem();
		if (elementoSeleccionado.getValue().esNodo() == false) {
			MensajeAlerta.muestra("ERROR", "No se pueden añadir elementos a un artículo");
		} else {
			System.out.println("Elementos a borrar " + elementosSeleccionadosPortapapeles);
			elementosSeleccionadosPortapapeles.forEach(elementoDelPortapapeles -> {
				if (TreeUtils.sePuedePegar(elementoSeleccionado, elementoDelPortapapeles)) {
					if (elementoSeleccionado == elementoDelPortapapeles) {
						System.out.println("Son iguales");
						elementoDelPortapapeles = TreeUtils.clonar(elementoSeleccionado);
					}
					// A new clone is inserted each time, so the clipboard item itself never enters
					// the tree.
					elementoSeleccionado.getChildren().add(TreeUtils.clonar(elementoDelPortapapeles));
					TreeUtils.aniadeImagenSiTieneYaConfigurada(elementoDelPortapapeles);
					modificado = true;
					seHaModificadoUnaVez = true;

				}
			});

			// The originals are removed only after their copies have been added.
			if (isCortar) {
				elementosBorrar.forEach(elementoBorrar -> {
					TreeUtils.buscaYElimina(treeView, elementoBorrar);
				});
				isCortar = false;
				modificado = true;
			}
			// One paste per copy or cut. Both the menu item and the Ctrl+V check in
			// arbolKeyPressed depend on this.
			pegar.setDisable(true);
		}
	}

	@FXML
	private void renombrar() {
		seHaModificadoUnaVez = true;
		modificado = true;
		treeView.edit(treeView.getSelectionModel().getSelectedItem());

	}

	/**
	 * Every row is rendered by a DnDCell. It receives both the view passed to the factory and this
	 * controller's treeView.
	 */
	private void setCellFactoryArbol() {
		treeView.setCellFactory(
				new Callback<TreeView<RandomDynamicTreeNodeModel>, TreeCell<RandomDynamicTreeNodeModel>>() {
					@Override
					public TreeCell<RandomDynamicTreeNodeModel> call(TreeView<RandomDynamicTreeNodeModel> param) {
						return new DnDCell(param, treeView);
					}
				});
	}

}
