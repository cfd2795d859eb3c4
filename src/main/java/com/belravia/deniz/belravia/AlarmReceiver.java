/*
 * Reminds the user of reminder-list entries due today and removes them. Each broadcast checks the
 * hour, and only at hour 10 does it look in liste.dat for a record containing today's date in
 * dd.MM.yyyy form. When it finds one, it posts notification 1, which opens MainActivity with its
 * parent stack, and then rewrites liste.dat without today's records. The files are sequences of
 * writeUTF records, read until EOFException. The context field is set at the start of onReceive,
 * and the helpers that read and write files and show toasts use it.
 */
package com.belravia.deniz.belravia;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.app.NotificationCompat;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver {
    private Context context;
    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored for the helper methods below, which open files and show toasts through it; they
        // are reached only from this call, after the field is set.
        this.context=context;
        Calendar cal=Calendar.getInstance();
        int saat=cal.get(Calendar.HOUR_OF_DAY);
        // Only a broadcast that arrives during local hour 10 (10:00 to 10:59) does anything; at
        // other hours the receiver returns without reading any file.
        if(saat==10) {
            if (bugunListedeVarmi()) {
                //hatırlatma bildirimi
                NotificationCompat.Builder mBuilder =
                        (NotificationCompat.Builder) new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.noticon)
                                .setContentTitle(context.getResources().getString(R.string.message_box_title))
                                .setContentText(context.getResources().getString(R.string.message_timesheet_not_up_to_date));
                Intent resultIntent = new Intent(context, MainActivity.class);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                // Adds the parent chain declared for MainActivity, so that Back from the opened
                // screen goes through those activities.
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(resultIntent);
                // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent
                // is reused and its extras are replaced.
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 1 makes a later reminder replace this notification instead of
                // adding another.
                mNotificationManager.notify(1, mBuilder.build());

                //bildirimi izledikten sonra listeden silmek
                günüsil();
            }
        }
    }
    /**
     * Returns today's date as "dd.MM.yyyy", day and month padded to two digits as the menu's dates
     * that MainActivity stores. Entries are matched by substring, so stored entries must use the
     * same pattern.
     */
    private String zaman(){
        Date simdikiZaman = new Date();
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        return df.format(simdikiZaman);
    }
    @NonNull
    private Boolean bugunListedeVarmi() {
        String str;
        FileInputStream fis = null;
        Boolean bulundu= null;
        try{
            fis = context.openFileInput("liste.dat");
            DataInputStream dis = new DataInputStream(fis);
            String tarih= zaman();
            // Records are read until readUTF throws EOFException at the end of the file, which is
            // caught below; the first record containing today's date sets bulundu and ends the
            // loop.
            while(true){
                str=dis.readUTF();
                if(str.equals(null))break;
                if(str.indexOf(tarih)!=-1){
                    bulundu=true; // an entry for today's date was found
                    break;
                }
            }
        }catch(EOFException e){
        }catch (Exception e) {
            // Any other failure, such as liste.dat not existing, shows this toast, and the method
            // then reports that there is no entry.
            Toast.makeText(context,"Hatırlatma listesini denediniz mi?",Toast.LENGTH_SHORT).show();
        }
        if(fis!=null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // bulundu is set only on a match, so null here means there is no entry for today.
        if(bulundu==null){
            return false;
        }
        else
            return true;
    }
    //alarm girudü menuyu döndürmesi
    private String gününyemegi() {
        // Returns the first record of test.dat that contains today's date, or null when none
        // matches, the file ends, or reading fails.
        String str;
        int a=0;
        FileInputStream fis = null;
        try{
            fis = context.openFileInput("test.dat");
            DataInputStream dis = new DataInputStream(fis);
            String tarih= zaman();
            while(true){
                str=dis.readUTF();
                if(str.equals(null))break;
                if(str.indexOf(tarih)!=-1){
                    return str;
                }
                a++;
                // At most 31 records are examined: a rises after each record that doesn't match,
                // and the 31st miss makes a equal 31, which is over 30 and stops the loop.
                if(a>30){
                    break;
                }
            }
        }catch(EOFException e){
            }catch (Exception e) {
            Toast.makeText(context,"Liste Bulunamadı",Toast.LENGTH_SHORT).show();
        }
        if(fis!=null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    //tarihi geçmiş listeyi silmek
    private void günüsil(){
        String str;
        FileInputStream fis = null;
        try{
            fis = context.openFileInput("liste.dat");
            DataInputStream dis = new DataInputStream(fis);
            String tarih= zaman();
            while(true){
                str=dis.readUTF();
                if(str.equals(null))break;
                // Records without today's date are copied to liste2.dat in their original order;
                // records dated today are the ones dropped.
                if(str.indexOf(tarih)==-1){
                    tempwriter(str);
                }
            }
        }catch(EOFException e){
        }catch (Exception e) {
            Toast.makeText(context,"Hatırlatma listesini denediniz mi?",Toast.LENGTH_SHORT).show();
        }
        if(fis!=null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // liste.dat is deleted before the rename, so whatever liste2.dat holds becomes the whole
        // list; when no record survived the copy, tempwriter never ran in this pass.
        File path=context.getFilesDir();
        File file = new File(path,"liste.dat");
        file.delete();
        File file1=new File(path,"liste2.dat");
        file1.renameTo(file);

    }
    /**
     * Appends one length-prefixed UTF record to liste2.dat per call, in the format
     * bugunListedeVarmi and günüsil read back.
     */
    private void tempwriter(String str){
        FileOutputStream fos3=null;
        try{
            // MODE_APPEND keeps the records already written; each call opens and closes the file,
            // so there is one stream per record.
            fos3 = context.openFileOutput("liste2.dat",Context.MODE_APPEND);
            DataOutputStream dos = new DataOutputStream(fos3);
            dos.writeUTF(str);
        }
        catch (Exception ex){
            Toast.makeText(context,ex.getMessage(),Toast.LENGTH_SHORT).show();
        }
        if(fos3!=null) {
            try {
                fos3.close();
            } catch (Exception ex) {
            }
        }
    }
}
