/*
 * Builds and posts the app's single status-bar notification for pushed messages. The caller passes
 * the message extras and a pending-message count. With a count of one, the text, title, page
 * action and icon come from the extras; otherwise a fixed summary points the page at its message
 * list. Tapping the notification opens Principal through its NOTIFICACION alias, carrying the
 * action, datum and URL as extras. Principal replays them into the page once it has loaded.
 */
package org.tortavo.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

public class MannageNotifications {
    
    /**
     * Values of the numeric "tipo" extra; each one picks the large icon shown in the notification.
     */
    public static final int TIPO_GENERICO=0;
    public static final int TIPO_LOGO=1;
    public static final int TIPO_NOTICIAS=2;
    public static final int TIPO_DORSAL=3;
    public static final int TIPO_SORTEO=4;
    public static final int TIPO_FULLSCAN=5;
    public static final int TIPO_TICKETRUN_OK=6;
    public static final int TIPO_TICKETRUN_PDTE=7;
    
	/**
	 * Reads the extras, chooses an icon, and replaces any notification with id 1 by one that opens
	 * Principal; contador is the pending-message count shown on it.
	 */
	@SuppressWarnings("deprecation")
	public static void mostrarNotificacion(Context context, Intent datos,int contador)
    {
    	
    	String msg,titulo, accion,dato,urlNoty;
    	int tipo=TIPO_GENERICO;
        int smallicono=R.drawable.carrerasblack;
    	
        // Only a single message shows its own content; for 2 or more, tipo stays TIPO_GENERICO and
        // the fixed texts make the page open its list of replies.
        if(contador==1){
        	// A non-empty "entradilla" extra is shown in place of "mensaje".
        	if(!datos.getExtras().getString("entradilla").equals("")){
        		msg = datos.getExtras().getString("entradilla");
        	} else{
        		msg = datos.getExtras().getString("mensaje");
        	}
        	titulo=datos.getExtras().getString("titulo");
        	accion = datos.getExtras().getString("accion");
        	dato=datos.getExtras().getString("datos");
        	urlNoty=datos.getExtras().getString("urlprevia");
        	// The type arrives as a string extra and is parsed to an int, so "3" selects the
        	// dorsal icon below.
        	tipo=Integer.parseInt(datos.getExtras().getString("tipo"));
        } else {
        	msg="Pulse para ver todos los mensajes";
        	titulo="Tiene varios mensajes de eventos-app.example";
        	accion = "movePage";
        	dato="#respuestaMSJ";
        	urlNoty="respuestaMSJ";
        }
        NotificationManager notManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int icono;
        // Unknown types fall back to the same carreras image used by the generic and logo types.
        switch(tipo){
        	case MannageNotifications.TIPO_GENERICO:
        		icono=R.drawable.carreras;
        		break;
        	case MannageNotifications.TIPO_LOGO:
        		icono=R.drawable.carreras;
        		break;
        	case MannageNotifications.TIPO_NOTICIAS:
        		icono=R.drawable.noticias;
        		break;
        	case MannageNotifications.TIPO_DORSAL:
        		icono=R.drawable.dorsal;
        		break;
        	case MannageNotifications.TIPO_SORTEO:
        		icono=R.drawable.sorteo;
        		break;
        	case MannageNotifications.TIPO_FULLSCAN:
        		icono=R.drawable.fullscan;
        		break;
        	case MannageNotifications.TIPO_TICKETRUN_OK:
        		icono=R.drawable.ticketrun;
        		break;
        	case MannageNotifications.TIPO_TICKETRUN_PDTE:
        		icono=R.drawable.ticketrun2;
        		break;
        	default:
        		icono=R.drawable.carreras;
        		break;
        }
        
        // The chosen drawable becomes the large icon; the small icon is always carrerasblack.
        Bitmap imgBMP = BitmapFactory.decodeResource(context.getResources(), icono);
        Context contexto = context.getApplicationContext();
        // Targeting the NOTIFICACION alias is what lets Principal.onCreate tell a notification tap
        // apart from a normal launch and read these extras.
        Intent notIntent = new Intent().setClassName(contexto, Principal.NOTIFICACION);
        notIntent.putExtra("metodo",accion); 
        notIntent.putExtra("dato",dato);  
        notIntent.putExtra("urlprevia",urlNoty);
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so a tap
        // carries the newest action and datum.
        PendingIntent contIntent = PendingIntent.getActivity(contexto, 0, notIntent,
            PendingIntent.FLAG_CANCEL_CURRENT);
        // Every notification uses id 1, so a new message replaces the previous one instead of
        // stacking.
        notManager.cancel(1); 
        
        
        // Auto-cancel removes the notification when tapped, and the number shown is contador.
        Notification notif = new NotificationCompat.Builder(context)
        	    .setContentTitle(titulo)
        	    .setAutoCancel(true)
        	    .setTicker("Nuevo mensaje de eventos-app.example")
        	    .setSubText("eventos-app.example")
        	    .setContentText(msg)
        	    .setLargeIcon(imgBMP)
        	    .setSmallIcon(smallicono)
        	    .setNumber(contador)
        	    .setContentIntent(contIntent)
        	    .build();

        
        // Sound and vibration use the device defaults, added on top of the built notification.
        notif.defaults |= Notification.DEFAULT_SOUND;
        notif.defaults |= Notification.DEFAULT_VIBRATE;
        notManager.notify(1, notif);
       
    }

      
}
