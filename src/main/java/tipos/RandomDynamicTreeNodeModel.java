package tipos;

import java.util.UUID;

/**
 * Valor de cada elemento del árbol: una categoría (nodo) o un artículo (hoja). Cada modelo tiene
 * un identificador único aleatorio, y equals y hashCode comparan solo ese identificador.
 */
public class RandomDynamicTreeNodeModel {
	private String codigo;
	private final boolean esNodo;
	private String imagen;
	private final String name;
	private String uniqueID;

	/**
	 * imagen puede ser null, una categoría recién insertada no tiene imagen.
	 */
	public RandomDynamicTreeNodeModel(String codigo, String name, boolean esNodo, String imagen) {
		this.codigo = codigo;
		this.name = name;
		this.esNodo = esNodo;
		this.imagen = imagen;
		generaNuevoUUID();
	}

	/**
	 * La copia tiene los mismos datos y un identificador único nuevo.
	 */
	public RandomDynamicTreeNodeModel(RandomDynamicTreeNodeModel origen) {
		this(origen.codigo, origen.name, origen.esNodo, origen.imagen);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof RandomDynamicTreeNodeModel && uniqueID.equals(((RandomDynamicTreeNodeModel) obj).uniqueID);
	}

	public boolean esNodo() {
		return esNodo;
	}

	public void generaNuevoUUID() {
		uniqueID = UUID.randomUUID().toString();
	}

	public String getCodigo() {
		return codigo;
	}

	public String getImagen() {
		return imagen;
	}

	public String getName() {
		return name;
	}

	public String getUniqueID() {
		return uniqueID;
	}

	@Override
	public int hashCode() {
		return uniqueID.hashCode();
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public void setImagen(String imagen) {
		this.imagen = imagen;
	}

	public void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}

	@Override
	public String toString() {
		return "RandomDynamicTreeNodeModel [name=" + name + ", esNodo=" + esNodo + ", codigo=" + codigo + ", imagen="
				+ imagen + ", uniqueID=" + uniqueID + "]";
	}
}
