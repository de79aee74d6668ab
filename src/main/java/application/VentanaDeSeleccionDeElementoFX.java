/*
 * Controller for a dialog where the user ticks articles in a filterable, sortable table. The
 * articles are loaded once from an XML string into static state through setPlatosXML, which has to
 * run before this FXML is loaded because initialize reads data to fill both combo boxes and the
 * table. Three predicate properties, driven by the category combo, the family combo and the text
 * field, are ANDed into the filter of a FilteredList wrapped in a SortedList that follows the
 * table's sort order. Ticks live on each Elemento via setSeleccionado, so callers read the
 * selection from getData after the window closes.
 */
package application;

import elemento.Elemento;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Callback;

import util.XmlUtils;

public class VentanaDeSeleccionDeElementoFX implements Initializable {

	private static String platosXML;
	/**
	 * Static and shared by every controller instance; it stays null until setPlatosXML has run,
	 * and its elements carry the selection state.
	 */
	private static ObservableList<Elemento> data = null;
	ObjectProperty<Predicate<Elemento>> categoriaFilter = new SimpleObjectProperty<>();
	
	@FXML
    private Button cerrar;
	@FXML
    private Button validar;
	@FXML
    private Button quitaFiltros;
	@FXML
    private TableColumn<Elemento, CheckBox> checkBoxes;
	@FXML
	ComboBox<String> comboFamilia;
	@FXML
	ComboBox<String> comboCategoria;
	@FXML
	private TableColumn<Elemento, String> descripcion;
	@FXML
	private TableColumn<Elemento, String> codigo;
	@FXML
	private TableColumn<Elemento, String> categoria;
	@FXML
	private TableColumn<Elemento, String> familia;
	ObjectProperty<Predicate<Elemento>> familiaFilter = new SimpleObjectProperty<>();
	ObjectProperty<Predicate<Elemento>> nameFilter = new SimpleObjectProperty<>();
	@FXML
	private TextField nameFilterField;
	@FXML
	private TableView<Elemento> table;
	@FXML
    private VBox vbox;

	/**
	 * A null result from XmlUtils is stored as is; only an empty list raises the exception.
	 */
	private static void cargarPlatos(String platosXML) throws IllegalArgumentException {
		data = XmlUtils.cargaDatos(platosXML);
		if (data != null && data.isEmpty()) {
			throw new IllegalArgumentException("No existen platos en carta");
		}
	}

	public static ObservableList<Elemento> getData() {
		return data;
	}
	
	/**
	 * Clears every tick so a new selection starts from none; data must already be loaded or the
	 * forEach throws NullPointerException.
	 */
	public static void initArticulos() {
		data.forEach(articulo -> {
			articulo.setSeleccionado(false);
		});
	}

	public static void setPlatosXML(String platos) throws IllegalArgumentException {
		platosXML = platos;
		cargarPlatos(platosXML);
	}

	private void checkElementSeleccionado() {
		// sin fila seleccionada no hay nada que marcar
		if (table.getSelectionModel().getSelectedItem() == null) {
			return;
		}
		if (table.getSelectionModel().getSelectedItem().isSeleccionado()) {
			table.getSelectionModel().getSelectedItem().setSeleccionado(false);
			checkBoxes.getCellData(table.getSelectionModel().getSelectedItem()).setSelected(false);
		} else {
			table.getSelectionModel().getSelectedItem().setSeleccionado(true);
			checkBoxes.getCellData(table.getSelectionModel().getSelectedItem()).setSelected(true);
		}
		table.refresh();
	}

	/**
	 * Wraps data in a FilteredList whose predicate is recomputed whenever any of the three filter
	 * properties changes. generaBind has to run first so that all three hold predicates.
	 */
	private void creaTableOrdenada() {
		final FilteredList<Elemento> filteredItems = new FilteredList<Elemento>(FXCollections.observableList(data));
		filteredItems.predicateProperty()
				.bind(Bindings.createObjectBinding(() -> nameFilter.get().and(categoriaFilter.get().and(familiaFilter.get())), nameFilter, categoriaFilter, familiaFilter));
		table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

		final SortedList<Elemento> sortedData = new SortedList<>(filteredItems);
		// Clicking a column header changes table.comparatorProperty, and the bound SortedList
		// re-sorts to match.
		sortedData.comparatorProperty().bind(table.comparatorProperty());

		table.setItems(sortedData);
	}

	@FXML
    void doubleClickTabla(MouseEvent mouseEvent) {
		// Only a double click with the primary button toggles the tick; single clicks just move
		// the selection.
		if (mouseEvent.getButton().equals(MouseButton.PRIMARY) && mouseEvent.getClickCount() == 2) {
			checkElementSeleccionado();
		}
    }
	
	/**
	 * Cancelling clears the ticks of all articles, so getData reports nothing selected afterwards,
	 * whereas ejecutarValidarAction closes and keeps them.
	 */
	@FXML
	void ejecutarCerrarAction() {
		Stage stage = (Stage) cerrar.getScene().getWindow();
		data.forEach(p -> {
			p.setSeleccionado(false);
		});
		table.refresh();
		stage.close();
	}

	@FXML
	private void ejecutarValidarAction() {
		Stage stage = (Stage) validar.getScene().getWindow();
		stage.close();
	}
	
	@FXML
    void enterEnTabla(KeyEvent event) {
		if (event.getCode().equals(KeyCode.ENTER)) {
			checkElementSeleccionado();
		}
    }

	@FXML
    void eventosGlobalesKeyReleased(KeyEvent event) {
    	// F2 validates and Escape cancels; any other key is ignored.
    	switch (event.getCode()) {
		case F2:
			ejecutarValidarAction();
			break;
		case ESCAPE:
			ejecutarCerrarAction();
			break;
		default:
			break;
		}
    }

	/**
	 * Each filter property is rebound to a new predicate whenever its control changes. A null
	 * combo value lets every element through, and the name test lowercases both sides, so typing
	 * "SOPA" matches the description "Sopa de ajo", while empty text matches everything because
	 * contains("") is true.
	 */
	private void generaBind() {
		// crea los binding para filtros
		categoriaFilter.bind(
				Bindings.createObjectBinding(
						() -> elemento -> comboCategoria.getValue() == null
								|| comboCategoria.getValue().equals(elemento.getCategoria())
						, comboCategoria.valueProperty()));

		familiaFilter.bind(
				Bindings.createObjectBinding(
						() -> elemento -> comboFamilia.getValue() == null
								|| comboFamilia.getValue().equals(elemento.getFamilia())
						, comboFamilia.valueProperty()));

		nameFilter.bind(
				Bindings.createObjectBinding(
						() -> elemento -> elemento.getDescripcion().toLowerCase()
								.contains(nameFilterField.getText().toLowerCase())
						, nameFilterField.textProperty()));		
	}

	public String getPlatosXML() {
		return platosXML;
	}

	/**
	 * The model, not the control, holds the state: each CheckBox is built from isSeleccionado, and
	 * its listener writes later clicks back into the Elemento.
	 */
	private void inicializaColumnaDeCheckboxes() {
		checkBoxes.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Elemento, CheckBox>, ObservableValue<CheckBox>>() {

			@Override
			public ObservableValue<CheckBox> call(TableColumn.CellDataFeatures<Elemento, CheckBox> cellData) {
				final Elemento articulo = cellData.getValue();

				CheckBox checkBox = new CheckBox();
				checkBox.selectedProperty().setValue(articulo.isSeleccionado());

				checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
					public void changed(ObservableValue<? extends Boolean> ov, Boolean old_val, Boolean new_val) {
						articulo.setSeleccionado(new_val);
					}
				});
				return new SimpleObjectProperty<CheckBox>(checkBox);
			}

		});
	}

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// The combos are filled and the filters bound before creaTableOrdenada combines the
		// predicates and shows the rows.
		generaBind();
		populaFamilia();
		populaCategoria();

		inicializaColumnaDeCheckboxes();

		descripcion.setCellValueFactory((cellData) -> cellData.getValue().getDescripcionProperty());
		categoria.setCellValueFactory((cellData) -> cellData.getValue().getCategoriaProperty());
		familia.setCellValueFactory((cellData) -> cellData.getValue().getFamiliaProperty());
		codigo.setCellValueFactory((cellData) -> cellData.getValue().getCodigoProperty());
		
		creaTableOrdenada();
		
		// Setting both combos to null and emptying the text makes each predicate accept every
		// element, so the full list shows again.
		quitaFiltros.setOnAction(e -> {
			comboCategoria.setValue(null);
			comboFamilia.setValue(null);
			nameFilterField.clear();
		});
	}

	/**
	 * Adds each distinct category once, skipping values already present, then sorts the combo;
	 * populaFamilia does the same for families.
	 */
	private void populaCategoria() {
		data.forEach(elemento -> {
			String genero = elemento.getCategoria();
			if (!comboCategoria.getItems().contains(genero)) {
				comboCategoria.getItems().add(genero);
			}
		});
		FXCollections.sort(comboCategoria.getItems());
	}

	private void populaFamilia() {
		data.forEach(elemento -> {
			String familia = elemento.getFamilia();
			if (!comboFamilia.getItems().contains(familia)) {
				comboFamilia.getItems().add(familia);
			}
		});
		FXCollections.sort(comboFamilia.getItems());
	}
}
