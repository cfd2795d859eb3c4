/*
 * Shows a scrollable list of daily entries scraped from the ".pricing" elements of a paged web
 * page, and keeps them in the internal file test.dat as a sequence of writeUTF records. On
 * creation it reads that file into yemekListesi, marks the entry containing today's date and
 * scrolls to it, offering a refresh popup when no entry matches. FetchDescription downloads the
 * pages on a background thread, rewrites test.dat, then rereads it and scrolls on the main thread.
 * A floating button toggles a three-item menu that refreshes or opens Kahvalti or hacettepeDuvari.
 * The activity also schedules a daily alarm broadcast to AlarmReceiver, and can save a date into
 * liste.dat or share text.
 */
package com.belravia.deniz.belravia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class MainActivity extends AppCompatActivity {
    /**
     * Base address of the source pages; doInBackground appends the page offset k to it.
     */
    private static String URL = "http://www.sksdb.hacettepe.edu.tr/new/grid.php?parameters=qbapuL6kmaScnHaup8DEm1B8maqturW8haidnI%2Bsq8F%2FgY1fiZWdnKShq8bTlaOZXq%2BmwWjLzJyPlpmcpbm1kNORopmYXI22tLzHXKmVnZykwafFhImVnZWipbq0f8qRnJ%2BioF6go7%2FOoplWqKSltLa805yVj5agnsGmkNORopmYXam2qbi%2Bo5mqlXRt&page=";
    private ListView listemiz;
    /**
     * Running index of the next scraped card across all pages, shared with FetchDescription and
     * written on its background thread; reset to 0 at the start of each fetch.
     */
    private int i = 0;
    /**
     * Backing list handed to the adapter; listeyiYenile clears and refills this same object rather
     * than replacing it, so the adapter's reference stays valid.
     */
    List<yemekler> yemekListesi = new ArrayList<>();
    private ProgressDialog progressDialog;
    private Adapterim adaptorumuz;
    private Animation fabOpenAnimation;
    private Animation fabCloseAnimation;
    RelativeLayout floatmenu;
    FloatingActionButton myfab3, myfab2, myfab1;
    private boolean isFabMenuOpen = false;
    /**
     * Starts true for each new instance, so the initial load in onCreate runs once per created
     * activity.
     */
    private boolean yenilensinmi = true;
    /**
     * Position of today's entry in yemekListesi, or -1 when none matched; set by listeyiYenile and
     * read by gununyemegi.
     */
    private int gün;

    Intent intentDuvar;
    Intent intentExtra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        FloatingActionButton myfab = (FloatingActionButton) findViewById(R.id.myFAB);
        myfab1 = (FloatingActionButton) findViewById(R.id.myFAB1);
        myfab2 = (FloatingActionButton) findViewById(R.id.myFAB2);
        myfab3 = (FloatingActionButton) findViewById(R.id.myFAB3);
        listemiz = (ListView) findViewById(R.id.asd);

        floatmenu = (RelativeLayout) findViewById(R.id.floatmenu);

        fabOpenAnimation = AnimationUtils.loadAnimation(this, R.anim.fab_open);
        fabCloseAnimation = AnimationUtils.loadAnimation(this, R.anim.fab_close);

        intentDuvar = new Intent(this, hacettepeDuvari.class);
        intentExtra = new Intent(this, Kahvalti.class);

        //Bildirim oluşturma
        handleNotification();

        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        adView.loadAd(adRequest);

        myfab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabOnClick();
            }
        });
        // Starts a refresh; the notify here runs before the task finishes, and onPostExecute
        // notifies again once test.dat has been rewritten.
        myfab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabOnClick();
                new FetchDescription().execute();
                adaptorumuz.notifyDataSetChanged();
            }
        });
        myfab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabOnClick();
                startActivity(intentExtra);
            }
        });
        myfab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabOnClick();
                startActivity(intentDuvar);

            }
        });

        // The adapter must exist before listeyiYenile, because a missing file starts a fetch whose
        // onPostExecute calls adaptorumuz.notifyDataSetChanged.
        adaptorumuz = new Adapterim(this, yemekListesi);
        listemiz.setAdapter(adaptorumuz);
        listemiz.setScrollingCacheEnabled(false);
        if (yenilensinmi) {
            listeyiYenile();
            gununyemegi();
            adaptorumuz.notifyDataSetChanged();
            yenilensinmi = false;
        }
    }

    /**
     * setPackage limits ACTION_SEND to that one package, and the chooser wraps the intent with the
     * given title.
     */
    public void share(String str) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Hacettepe Yemekhane");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, str);
        sharingIntent.setPackage("com.whatsapp");
        startActivity(Intent.createChooser(sharingIntent, "Paylaşmak İçin Seçiniz"));
    }


    /**
     * Takes the 12 characters right after the first ")" in str as the key to save; str needs at
     * least 12 characters after that bracket, and a str without ")" does nothing.
     */
    public void hatirlatma(String str) {

        FileOutputStream fos2 = null;
        String tarih;
        int g = str.indexOf(")");
        if (g != -1) {  //indexof != -1 ise tarih içeriyor
            tarih = str.substring(g + 1, g + 13);
            if (listedeVarmi(tarih))
                Toast.makeText(this, "Bu gün daha önce eklenmiş : " + tarih, Toast.LENGTH_SHORT).show();
            else {  //Kaydetme bölümü
                Toast.makeText(this, "Listeye Eklediniz : " + tarih, Toast.LENGTH_SHORT).show();
                try {
                    // MODE_APPEND adds one writeUTF record per saved key, which listedeVarmi reads
                    // back record by record.
                    fos2 = this.openFileOutput("liste.dat", Context.MODE_APPEND);
                    DataOutputStream dos = new DataOutputStream(fos2);
                    dos.writeUTF(tarih);

                } catch (Exception ex) {
                    Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();

                } finally {
                    if (fos2 != null)
                        try {
                            fos2.close();
                        } catch (Exception ex) {
                        }
                }


            }
        }
    }

    /**
     * Each menu button calls this first, so picking an item also closes the menu; clickability is
     * switched together with the menu's visibility.
     */
    private void fabOnClick() {

        if (!isFabMenuOpen) {

            floatmenu.setVisibility(View.VISIBLE);
            floatmenu.startAnimation(fabOpenAnimation);
            myfab1.setClickable(true);
            myfab2.setClickable(true);
            myfab3.setClickable(true);
            isFabMenuOpen = true;
        } else {
            floatmenu.startAnimation(fabCloseAnimation);
            floatmenu.setVisibility(View.GONE);
            myfab1.setClickable(false);
            myfab2.setClickable(false);
            myfab3.setClickable(false);
            isFabMenuOpen = false;
        }
    }

    /**
     * MODE_PRIVATE opens test.dat truncated and writeBytes("") adds nothing, leaving an empty file
     * whose first readUTF hits end of file.
     */
    private void clearFile() {

        try {
            FileOutputStream fosc = this.openFileOutput("test.dat", Context.MODE_PRIVATE);
            DataOutputStream dosc = new DataOutputStream(fosc);
            dosc.writeBytes("");
            fosc.close();
        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();

        }
    }


    /**
     * Appends one record: writeUTF writes a two-byte length followed by modified UTF-8, the layout
     * readUTF in listeyiYenile expects; text whose encoding exceeds 65535 bytes throws and is
     * reported in the toast.
     */
    private void DosyayaYaz(String str) {
        FileOutputStream fos = null;
        try {
            fos = this.openFileOutput("test.dat", Context.MODE_APPEND);

            DataOutputStream dos = new DataOutputStream(fos);
            dos.writeUTF(str);

        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();

        } finally {
            if (fos != null)
                try {
                    fos.close();
                } catch (Exception ex) {
                }
        }
    }

    /**
     * Rebuilds yemekListesi from test.dat; EOFException is the normal end of the records, while
     * any other failure, such as the file not existing, starts a fetch.
     */
    private void listeyiYenile() {
        FileInputStream fis = null;
        try {
            fis = this.openFileInput("test.dat");
            DataInputStream dis = new DataInputStream(fis);
            String str;

            yemekListesi.clear();
            int a = 0;
            String tarih;
            gün = -1; //Bulunamazsa listenin yenilenmesi gerektiği
            tarih = zaman();      //Bugünün tarihi
            while (true) {
                str = dis.readUTF();

                if (!str.equals(null)) {
                    // An entry counts as today's when its text contains the dd.MM.yyyy string from
                    // zaman().
                    int sonuc = str.indexOf(tarih);             //Günün yemeğini saptama

                    if (sonuc == -1) {
                        yemekListesi.add(new yemekler(str, false));
                        a++;
                    } else if (sonuc != -1) {
                        yemekListesi.add(new yemekler("Günün Yemegi\n" + str, false));
                        // a counts entries added so far, so it equals this entry's list position;
                        // a match on the third record gives gün = 2.
                        gün = a;
                        a++;

                    }

                    // After the 31st entry a becomes 31 and reading stops, matching the 31 slots
                    // of desc.
                    if (a > 30) {
                        Toast.makeText(this, "Liste Yenilenmesi Durduruldu.", Toast.LENGTH_SHORT).show();
                        Toast.makeText(this, "Liste Break", Toast.LENGTH_SHORT).show();
                        break;
                    }

                } else {
                    Toast.makeText(this, "Liste Break", Toast.LENGTH_SHORT).show();
                    break;
                }

            }

        } catch (EOFException ex) {

        } catch (Exception ex) {
            Toast.makeText(this, "Liste Bulunamadı", Toast.LENGTH_SHORT).show();
            // When this fetch finishes, onPostExecute rereads the file; doInBackground creates
            // test.dat if absent, so that reread ends at EOF instead of starting another fetch.
            new FetchDescription().execute();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posting to the list defers the scroll and the popup until queued work on the main thread has
     * run, so the list holds its new data and the popup has a window to attach to.
     */
    private void gununyemegi() {
        listemiz.post(new Runnable() {
            @Override
            public void run() {
                listemiz.setSelection(gün);
                if (gün == -1)
                    window();
            }
        });
    }

    private class FetchDescription extends AsyncTask<Void, Void, Void> {
        /**
         * One slot per scraped card, indexed by i, so at most 31 cards fit.
         */
        private String desc[] = new String[31];

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in the activity field so onPostExecute can dismiss it.
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setTitle("Hacettepe Yemekhane");
            progressDialog.setMessage("Liste Yenileniyor...");
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            i = 0;
            Document doc;
            // test.dat is truncated only when the first card arrives, so the appends below replace
            // the old list, and a failed fetch keeps it. A first start still gets the empty file.
            if (!getFileStreamPath("test.dat").exists()) clearFile();
            int a;

            // Requests nine pages with offsets 0, 4, …, 32; each page's cards are indexed as i -
            // k, so after page 0 yields four cards (i = 4), page k = 4 starts at element.get(0).
            for (int k = 0; k < 33; k = k + 4) {
                try {
                    doc = Jsoup.connect(URL + k).get();
                    Elements element = doc.select(".pricing");
                    a = i;
                    // Copies cards until one has empty text; an index past the page's elements
                    // throws, which is caught below and moves on to the next page.
                    while (!(element.get(i - k).text().isEmpty())) {
                        desc[i] = element.get(i - k).toString();
                        desc[i] = desc[i].replaceAll("<br />", "\n");
                        // Runs after the <br /> replacement so line breaks survive; the non-greedy
                        // pattern removes every remaining tag.
                        desc[i] = desc[i].replaceAll("\\<.*?>", "");
                        // Turns the entity names for Turkish letters left in the text into the
                        // characters themselves.
                        desc[i] = desc[i].replaceAll("&Ccedil;", "Ç");
                        desc[i] = desc[i].replaceAll("&ccedil;", "ç");
                        desc[i] = desc[i].replaceAll("&uuml;", "ü");
                        desc[i] = desc[i].replaceAll("&Uuml;", "Ü");
                        desc[i] = desc[i].replaceAll("&Ouml;", "Ö");
                        desc[i] = desc[i].replaceAll("&ouml;", "ö");
                        if (i == 0) clearFile();
                        DosyayaYaz(desc[i]);
                        i++;

                    }
                    // Stops fetching when a page added no cards (a == i) or more than 30 have been
                    // collected.
                    if (a == i || i > 30) {
                        break;
                    }
                } catch (Exception e) {
                    // A failed page is only logged; the loop goes on to the next offset.
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread, so the list and adapter can be touched here.
            progressDialog.dismiss();
            listeyiYenile();
            adaptorumuz.notifyDataSetChanged();
            gununyemegi();

        }
    }

    /**
     * Formats the current time with the default time zone as dd.MM.yyyy, the same pattern
     * listeyiYenile searches for in each entry.
     */
    private String zaman() {
        Date simdikiZaman = new Date();

        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        return df.format(simdikiZaman);
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every onCreate, so
     * setRepeating replaces the earlier alarm instead of adding another.
     */
    private void handleNotification() {
        Intent alarmIntent = new Intent(this, AlarmReceiver.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Only the hour is set, and minutes and seconds stay at the current time. If that hour has
        // already passed today, the first alarm is tomorrow's.
        if (calendar.get(Calendar.HOUR_OF_DAY) > 10) calendar.add(Calendar.DAY_OF_MONTH, 1);
        // For example, at 14:25 the date moves forward and the alarm is set for 10:25 the next
        // day, while at 09:40 it is set for 10:40 today.
        calendar.set(Calendar.HOUR_OF_DAY, 10);


        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires against wall-clock time and wakes the device; INTERVAL_DAY repeats it
        // once a day.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

    }


    @NonNull
    private Boolean listedeVarmi(String tarih) {
        FileInputStream fis = null;
        String str;
        try {

            fis = this.openFileInput("liste.dat");
            DataInputStream dis = new DataInputStream(fis);


            while (true) {
                str = dis.readUTF();
                if (!str.equals(null)) {
                    int sonuc = str.indexOf(tarih);
                    if (sonuc != -1) {
                        return true;
                    }
                } else {
                    break;
                }
            }

        } catch (EOFException ex) {
        } catch (Exception ex) {
            Toast.makeText(this, "Hatırlatma listesini denediniz mi?", Toast.LENGTH_SHORT).show();

        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return false;
    }

    /**
     * Builds a focusable popup from R.layout.yenile with one button that starts a fetch and one
     * that only closes the popup.
     */
    private void window() {
        final PopupWindow popupW;

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) inflater.inflate(R.layout.yenile, null);

        popupW = new PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.activity_main);
        // Centered on the main layout and shifted 200 pixels down.
        popupW.showAtLocation(relativeLayout, Gravity.CENTER, 0, 200);

        Button Wgüncel = (Button) container.findViewById(R.id.button2);
        Button Wiptal = (Button) container.findViewById(R.id.button3);
        Wgüncel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupW.dismiss();
                new FetchDescription().execute();
                adaptorumuz.notifyDataSetChanged();
            }
        });
        Wiptal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupW.dismiss();
            }
        });
        // Any touch reaching the container closes the popup; returning false leaves the event
        // unconsumed.
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popupW.dismiss();
                return false;
            }
        });
    }

}
