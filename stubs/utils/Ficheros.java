package utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Stand-in de la librería de utilidades de la empresa, que no se puede obtener: comprime y
 * descomprime carpetas en zip y borra carpetas.
 */
public class Ficheros {

	public static void BorrarDirectorio(String ruta) {
		FileUtils.deleteQuietly(new File(ruta));
	}

	public static void descomprimirFicheroZipEnRuta(String zip, String carpeta) throws IOException {
		try (ZipFile fichero = new ZipFile(zip)) {
			Enumeration<? extends ZipEntry> entradas = fichero.entries();
			while (entradas.hasMoreElements()) {
				ZipEntry entrada = entradas.nextElement();
				File destino = new File(carpeta, entrada.getName());
				if (entrada.isDirectory()) {
					destino.mkdirs();
				} else {
					try (InputStream in = fichero.getInputStream(entrada)) {
						FileUtils.copyInputStreamToFile(in, destino);
					}
				}
			}
		}
	}

	public static void pack(String carpeta, String zip) throws IOException {
		Path origen = Paths.get(carpeta);
		try (OutputStream out = new FileOutputStream(zip); ZipOutputStream zos = new ZipOutputStream(out)) {
			for (File fichero : FileUtils.listFiles(origen.toFile(), null, true)) {
				zos.putNextEntry(new ZipEntry(origen.relativize(fichero.toPath()).toString().replace(File.separatorChar, '/')));
				Files.copy(fichero.toPath(), zos);
				zos.closeEntry();
			}
		}
	}
}
