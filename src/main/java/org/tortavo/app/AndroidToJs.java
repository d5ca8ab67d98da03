/*
 * Lists what the web page can ask of its native host: logging, dialing, connectivity, startup and
 * stored user data.
 */
package org.tortavo.app;

public interface AndroidToJs {
    void logJavaScript(String metodo, String mensaje);
    
    void llamadaTelefono(String numero);
    
    boolean getInternet();
   
    void initApp();
   
    void SavePreferences(String id, String clave, String fecha, String idCodificado);
    
    String getUser_2();
}
