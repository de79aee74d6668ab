/*
 * Elemento holds one item's code, description, image, family and category as JavaFX string
 * properties that views can bind to, plus a plain selection flag, all filled by the constructor.
 */
package elemento;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Elemento {
	private final StringProperty categoria = new SimpleStringProperty(); // contiene el género
	private final StringProperty codigo = new SimpleStringProperty();
	private final StringProperty descripcion = new SimpleStringProperty();
	private final StringProperty familia = new SimpleStringProperty();
	private final StringProperty imagen = new SimpleStringProperty();
	/**
	 * Plain boolean rather than a property, so bound views are not notified when setSeleccionado
	 * changes it.
	 */
	private boolean seleccionado;

	/**
	 * The genero argument is stored in categoria, and the argument order (codigo, descripcion,
	 * imagen, genero, familia) differs from the field order.
	 */
	public Elemento(String codigo, String descripcion, String imagen, String genero, String familia) {
		this.codigo.set(codigo);
		this.descripcion.set(descripcion);
		this.imagen.set(imagen);
		this.familia.set(familia);
		this.categoria.set(genero);
	}

	public final String getCategoria() {
		return categoria.get();
	}

	/**
	 * Property getters return the live property, so binding to it or setting it changes this
	 * element directly.
	 */
	public final StringProperty getCategoriaProperty() {
		return categoria;
	}

	public final String getCodigo() {
		return codigo.get();
	}

	public final StringProperty getCodigoProperty() {
		return codigo;
	}

	public final String getDescripcion() {
		return descripcion.get();
	}

	public final StringProperty getImagenProperty() {
		return imagen;
	}

	public final StringProperty getDescripcionProperty() {
		return descripcion;
	}

	public String getFamilia() {
		return familia.get();
	}

	/**
	 * Familia and categoria have no setter, so after construction they change only through their
	 * returned properties.
	 */
	public StringProperty getFamiliaProperty() {
		return familia;
	}

	public final String getImagen() {
		return imagen.get();
	}

	public boolean isSeleccionado() {
		return seleccionado;
	}

	public Boolean Seleccionado() {
		return false;
	}

	public final void setCodigo(String codigo) {
		this.codigo.set(codigo);
	}

	public final void setDescripcion(String descripcion) {
		this.descripcion.set(descripcion);
	}

	public final void setImagen(String imagen) {
		this.imagen.set(imagen);
	}

	public void setSeleccionado(boolean seleccionado) {
		this.seleccionado = seleccionado;
	}

	@Override
	public String toString() {
		// Categoria is printed under the label genero.
		return "Elemento [codigo=" + codigo.get() + ", imagen=" + imagen.get() + ", descripcion=" + descripcion.get()
				+ ", familia=" + familia.get() + ", genero=" + categoria.get() + ", seleccionado=" + seleccionado + "]";
	}

}
