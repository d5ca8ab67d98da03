/*
 * Hosts the app's local web page in a WebView and exposes itself to the page's script as
 * "androidInterface". The page calls in to start up, dial, check connectivity, or read and save
 * the user kept in the "preferences" shared preferences. The activity answers by calling named
 * JavaScript functions through metodosJavascript. When launched from a notification, the requested
 * function and datum wait in static fields and run once the page finishes loading. Links outside
 * the bundled assets are held behind a confirmation dialog before being handed to other apps.
 */
package org.tortavo.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

@SuppressLint(value = "JavascriptInterface")
public class Principal extends Activity implements AndroidToJs{
	/**
	 * Keys in the "preferences" file; getUser_2 reads them in a fixed order that the page's script
	 * splits on ";".
	 */
	private static final String PROPERTY_ID_GCM = "idGCM";
	private static final String PROPERTY_USER = "user"; 
	private static final String PROPERTY_MOVIL = "movil";
	private static final String PROPERTY_NOMBRE = "nombre";
	private static final String PROPERTY_APELLIDO = "apellidos";
	private static final String PROPERTY_FECHA = "fecha";
	private static final String PROPERTY_CLAVE = "clave";
	private static final String PROPERTY_ID_CODIFICADO = "idCodificado";
	private static final String PROPERTY_AVISO_MOSTRADO="avisoMostrado";
	private GoogleCloudMessaging gcm;
	private Context context;
	private String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Static so the static metodosJavascript can reach the page; it stays null until onCreate
	 * assigns it, and calls made before that are dropped.
	 */
	private static WebView mWebView=null;
	
	private AlertDialog alerta;
	
	/**
	 * Pending page call from a notification tap, set in onCreate and consumed by onPageFinished.
	 */
	private static String intentMetodo = "";  
    private static String intentDato = "";     
    private static String intentUrl = ""; 
	private String urlLanzar="";
	static final String NOTIFICACION = "org.tortavo.app.AbrirNotificacion";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		this.context=getApplicationContext();
		
		checkPlayServices();
		
		mWebView = (WebView) findViewById(R.id.webview);
		
		// A 1 percent initial scale combined with the wide viewport lets the WebView fit the page
		// to the screen width.
		mWebView.setInitialScale(1); 
			   
        mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(this,"androidInterface");
	    mWebView.getSettings().setLoadsImagesAutomatically(true);
	    mWebView.setWebViewClient(new MiWebViewClient());
	    mWebView.setWebChromeClient(new MiWebCromeClient());
	    
	    Intent intent = getIntent();    
        Bundle extras = null;           
        if(intent!=null){                
        	extras = intent.getExtras();
        }                                                                                   

        /* Solo la notificación de la app (alias no exportado) indica un metodo de la pagina */
        if(extras != null && intent.getComponent().getClassName().equals(NOTIFICACION)){  
        	// Opening from the notification sets the stored message count back to 1.
        	resetNotificationCont();
        	intentMetodo = extras.getString("metodo");   
        	intentDato = extras.getString("dato");
        	intentUrl = extras.getString("urlprevia");
        	
        	/* Anulo la intent */
        	extras=null; 
        	// Clearing the extras keeps the same call from being taken again from this intent.
        	intent.replaceExtras(extras);
        }  

        // Loading starts after the pending call is stored, because MiWebViewClient.onPageFinished
        // is what runs it.
        mWebView.loadUrl("file:///android_asset/www/index.html"); 
		
	}

	@Override
	protected void onResume()
	{
	    super.onResume();
	}
	
	/**
	 * Returns true only when Play services is available; otherwise it shows the recovery dialog
	 * or, if the error cannot be recovered, closes the activity.
	 */
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	        	finish();
	        }
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Registers for cloud messages off the main thread and passes the registration id to the
	 * page's register_GCM function; on an IOException the page is not called.
	 */
	private class TareaRegistroGCM extends AsyncTask<String,Integer,String> {
		 
		@Override
		protected String doInBackground(String... params) {
			String msg = "";
		    try {
		        if (gcm == null) {
		            gcm = GoogleCloudMessaging.getInstance(context);
		        }
		        String regid = gcm.register(SENDER_ID);
		        
		        Principal.metodosJavascript("register_GCM",regid);
		        
		    } catch (IOException ex) {
		    }
		    return msg;
		}
	}	
	
	@Override
	public void onBackPressed() {
	   // Back steps through the page history first and leaves the activity only when there is
	   // none.
	   if(mWebView.canGoBack() == true){
	      mWebView.goBack();
	   }else{
	      super.onBackPressed();
	   }
	}
	
	public void llamadaTelefono(String numero){
		// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
		Intent intent= new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+numero));
		startActivity(intent);
	}
	
	
	public boolean getInternet(){
		return hasInternet(this);
	}
	
	/**
	 * Joins nine stored values with ';' in the order user, clave, fecha, idGCM, movil, nombre,
	 * apellidos, avisoMostrado, idCodificado, using "no" for each missing key, so a fresh install
	 * yields nine "no" fields.
	 */
	public String getUser_2(){
		final SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
		
		
	    	String user = settings.getString(PROPERTY_USER,"no");
	    	String clave=settings.getString(PROPERTY_CLAVE, "no");
	    	String idGCM=settings.getString(PROPERTY_ID_GCM, "no");
	    	String fecha=settings.getString(PROPERTY_FECHA, "no");
	    	String movil=settings.getString(PROPERTY_MOVIL, "no");
	    	String nombre=settings.getString(PROPERTY_NOMBRE, "no");
	    	String apellidos=settings.getString(PROPERTY_APELLIDO, "no");
	    	String mostrarAviso=settings.getString(PROPERTY_AVISO_MOSTRADO, "no");
	    	String idCodificado=settings.getString(PROPERTY_ID_CODIFICADO, "no");
	    	
	    	String datos="";
	    	datos=datos+user+";"+clave+";"+fecha+";"+idGCM+";"+movil+";"+nombre+";"+apellidos+";"+mostrarAviso+";"+idCodificado;
	    	
	    	return datos;
	    
	}
	
	/**
	 * Called by the page at startup; the stored record decides whether to show the notice and
	 * whether to create a user or load the existing one.
	 */
	public void initApp(){
		String datos = "";
		String datoString = "";
		datos= getUser_2();
		datoString=datos;
		String[] dato = datos.split(";");
		
		// Field 7 is avisoMostrado; on the first run the page is told to show the notice and "si"
		// is recorded so later runs skip it.
		if (dato[7].equals("no")){
			metodosJavascript("setMostrarAviso","si");
			UpdatePreferences(PROPERTY_AVISO_MOSTRADO,"si");
		}
		
		// Field 0 is the user id; "no" means none has been saved yet.
		if (dato[0].equals("no")){
			//No hay usuario creado: se pide crearlo con los datos del dispositivo
			datos="android";
	    	datos=datos+";"+Build.VERSION.RELEASE; //Version del sistema
	    	// Sent to crearUser in the form android;RELEASE;MANUFACTURER -- MODEL.
	    	datos=datos+";"+Build.MANUFACTURER + " -- "+ Build.MODEL;  
			
			metodosJavascript("crearUser",datos);
		} else{
			metodosJavascript("loadUserData",datoString);
		}
	}
	
	/**
	 * Reuses a stored registration id when one exists; otherwise it starts background
	 * registration, but only if Play services is available.
	 */
	public void checkIdGCM(){
		 final SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
		 String registrationId = settings.getString(PROPERTY_ID_GCM,"no");
		 if (registrationId.equals("no")){
			 if (checkPlayServices()) {
				 TareaRegistroGCM tarea = new TareaRegistroGCM();
				 tarea.execute();
			 }
		 } else {
			 metodosJavascript("register_GCM",registrationId);
		 }
	}

	/**
	 * Saves the identity fields from the page, then sends the re-read record back through
	 * loadUserData; commit writes synchronously, so the re-read sees the new values.
	 */
	public void SavePreferences(String id, String clave, String fecha,String idCodificado){
		SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString(PROPERTY_USER, id);
	    editor.putString(PROPERTY_FECHA, fecha);
	    editor.putString(PROPERTY_CLAVE, clave);
	    editor.putString(PROPERTY_ID_CODIFICADO,idCodificado);
	    editor.commit();
	    
	    metodosJavascript("loadUserData",getUser_2());
  
	}
	
	/**
	 * Writes one string under any key, for example avisoMostrado = "si" from initApp.
	 */
	public void UpdatePreferences(String campo,String dato){
		SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString(campo, dato);
	    editor.commit();
	}
	
	public void logJavaScript(String metodo,String mensaje){
		Log.i("AndroidToJs", metodo+": "+mensaje);
	}
	
	public void resetNotificationCont(){
		SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putInt("contador", 1);
	    editor.commit();
	}
	
	@SuppressLint("JavascriptInterface")
	private final class MiWebCromeClient extends WebChromeClient {
	   @Override
	  	public boolean onJsAlert(WebView view, String url, String message,final JsResult result) 
	  	{
	    	alerta = new AlertDialog.Builder(view.getContext()).create(); 
	    	alerta.setCanceledOnTouchOutside(true);
	    	alerta.setMessage(message);
	    	alerta.show(); 
	    	// The script resumes at once instead of waiting for the dialog, and returning true
	    	// marks the alert as handled.
	    	result.confirm(); 
	    	return true; 
	    };
	}	
	
	private class MiWebViewClient extends WebViewClient 
	{
	
		
		@Override 
		public void onPageFinished(WebView view, String url)
		{
			// Runs the call saved from a notification tap, then clears it so later page loads do
			// not repeat it.
			if(intentMetodo!=null && !intentMetodo.equals("")){  
				view.loadUrl("javascript:"+intentMetodo+"('"+escaparJs(intentDato)+"')");
	        }
			
			intentMetodo="";
			intentDato="";
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A URL without "asset" is kept out of the WebView and opened in another app only
			// after the user confirms.
			if (!url.contains("asset")){	
				/* Someter a la ventana de confirmación */
				metodosJavascript("completado","");
				urlLanzar = url;
				String msg = "";
				if (url.contains("tel:")){ msg = "Se marcará un número de teléfono\n"; } else {msg = "Se abrirá el enlace en su navegador\n";}
				msg=msg+"\t\t   ¿Desea continuar?";
				AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
				builder.setTitle("Confirmar acción");
				builder.setCancelable(false);
				builder.setMessage(msg);
				
				builder.setPositiveButton("Aceptar",
				    new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int id) {
				        	// Reads the urlLanzar field, since the click arrives after this method
				        	// has returned.
				        	Intent viewIntent = new Intent("android.intent.action.VIEW",Uri.parse(urlLanzar));
							startActivity(viewIntent); 
				           dialog.cancel();
				        }
				    });
				
				builder.setNegativeButton("Cancelar",
					new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					       dialog.cancel();
					    }
					});

				builder.show();				
			}
			
			// Returning true stops the WebView from loading the URL itself; asset URLs return
			// false and load in place.
			return !url.contains("asset");
		}
	}

	/**
	 * Calls a global page function with one quoted string, for example ("loadUserData", "a'b")
	 * loads javascript:loadUserData('a\'b'); nothing happens before the WebView exists.
	 */
	public static void metodosJavascript(String metodo,String dato){
		if (mWebView!=null){
			mWebView.loadUrl("javascript:"+metodo+"('"+escaparJs(dato)+"')");
		}
	}
	
	/* Escapa el dato para insertarlo como literal de cadena JavaScript */
	private static String escaparJs(String dato){
		// The caller wraps the result in quotes, so a null datum reaches the page as the string
		// 'null'.
		if (dato == null){
			return "null";
		}
		// Backslashes are escaped first so that the backslashes added for quotes and line breaks
		// are not doubled again.
		return dato.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * Returns true when any network is in the CONNECTED state, and false when none is or the list
	 * is empty.
	 */
	public static boolean hasInternet(Activity activity)
	{
		boolean hasConnected = false;
		ConnectivityManager connectivityManager =
		        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
		
		for (NetworkInfo ni : networkInfo){
		    if (ni.getState() ==  NetworkInfo.State.CONNECTED)
		        hasConnected = true;
		}
		
		return hasConnected;
	}
 
	
}
