/*
 * One list row; FormPrinters puts a device address in titulo and its name in subTitulo.
 */
package co.com.GarviRia;

import java.io.Serializable;

public class ItemListView implements Serializable{
	
	private static final long serialVersionUID = 6L;	
	
	public int icono;
	public String referencia;
	public String titulo;
	public String subTitulo;
	public String extension = "";

}
